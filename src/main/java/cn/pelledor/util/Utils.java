/*
 * Turns Chinese city names into pinyin, reads the installed app version, and keeps sign-in cookies
 * in PrefManager as text. saveCookies writes one line per cookie under KEY_COOKIES, and
 * getLocalCookies splits that text back on line breaks, so the two must keep the same separator.
 */
package cn.pelledor.util;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.pelledor.data.pref.PrefManager;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.cookie.Cookie;

import java.util.List;

public class Utils {

    /**
     * PrefManager key shared by saveCookies and getLocalCookies.
     */
    private static final String KEY_COOKIES = "cookies";

    /**
     * Pinyin of a Chinese city name, lower case without tones, e.g. "深圳" gives "shenzhen".
     * Other characters are kept, lower-cased; null gives "".
     */
    public static String getEnNameByCn(String cityCn) {
        if (cityCn == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so a character read lü gives "lv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : cityCn.toCharArray()) {
            String[] pinyin = null;
            try {
                // A character with several readings returns all of them, and only the first is
                // kept below. Characters that are not Chinese, such as letters or digits, return
                // null and fall to the else branch. A bad format combination also leaves pinyin
                // null, so that character is kept as it is.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyin != null && pinyin.length > 0) {
                sb.append(pinyin[0]);
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * The installed versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The leading numeric part of the versionName, e.g. "1.2.0" for "1.2.0-beta".
     */
    public static String getBaseAppVersionName(Context context) {
        // Everything from the first character that is neither a digit nor a dot is cut, so "2.1
        // build 7" gives "2.1" and a name starting with a letter, such as "v1.2", gives "".
        return getVersionName(context).replaceAll("[^0-9.].*$", "");
    }

    /**
     * Stores the sign-in cookies as "name=value; domain=...; path=..." lines in PrefManager.
     */
    public static void saveCookies(List<Cookie> cookies) {
        StringBuilder sb = new StringBuilder();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The line break goes before every cookie but the first, so no separator trails.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(cookie.getName()).append('=').append(cookie.getValue());
                if (cookie.getDomain() != null) {
                    sb.append("; domain=").append(cookie.getDomain());
                }
                if (cookie.getPath() != null) {
                    sb.append("; path=").append(cookie.getPath());
                }
            }
        }
        // A null or empty list stores "", which getLocalCookies reads as no cookies.
        PrefManager.setPrefString(KEY_COOKIES, sb.toString());
    }

    /**
     * The cookies saved by saveCookies, one per entry; empty when none are saved.
     */
    public static String[] getLocalCookies() {
        String saved = PrefManager.getPrefString(KEY_COOKIES, "");
        // Splitting an empty string would give one empty entry, so the empty case returns a
        // zero-length array instead.
        if (saved == null || saved.length() == 0) {
            return new String[0];
        }
        return saved.split("\n");
    }
}
