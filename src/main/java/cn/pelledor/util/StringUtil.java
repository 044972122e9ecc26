/*
 * Null-safe blank checks and two-decimal formatting for amounts shown in the app.
 */
package cn.pelledor.util;

import java.util.Locale;

public class StringUtil {

    /**
     * True for null and for text that is empty or only blanks.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Two decimals, e.g. 3.5 gives "3.50".
     */
    public static String getCast2(double value) {
        // Locale.US keeps the decimal mark a '.' whatever the device's language.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Two decimals for a number given as text; text that is not a number comes back unchanged,
     * and null or blank gives "0.00".
     */
    public static String getCast2(String value) {
        if (isEmptyString(value)) {
            return getCast2(0);
        }
        try {
            // The text is trimmed first, so " 12.3 " gives "12.30", while "1e400" parses to
            // Infinity and gives "Infinity".
            return getCast2(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
