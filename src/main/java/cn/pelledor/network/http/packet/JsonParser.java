/*
 * Base for response parsers: callers hand raw JSON text to parser(String), which builds a
 * JSONObject and passes it to the subclass's parser(JSONObject), and the results are then read
 * from the subclass's public fields. Any exception, from bad text or from a subclass, is printed
 * and swallowed, so a failed parse leaves result fields null or partly filled; fields are not
 * cleared before a parse. Static helpers read single values and arrays with defaults instead of
 * throwing.
 */
package cn.pelledor.network.http.packet;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser {

    int mInt;
    String mString;

    public void parser(String jsonStr) {
        try {
            // Malformed text makes the JSONObject constructor throw, so the subclass parser never
            // runs.
            parser(new JSONObject(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void parser(JSONObject json) throws Exception;

    /**
     * Returns "" when the key is missing, the value is empty, or it reads "null" in any case after
     * trimming (" NULL " gives ""); otherwise the untrimmed value.
     */
    public static final String getString(JSONObject json, String key) throws JSONException {
        if (!json.has(key)) {
            return "";
        } else {
            String str = json.getString(key);
            return TextUtils.isEmpty(str) ? "" :
                    (str.trim().toLowerCase().equals("null") ? "" : str);
        }
    }

    public Object getResult() {
        return null;
    }

    /**
     * Returns 0 when the key is missing or its value can't be read as a long; getInteger below
     * does the same for int.
     */
    public static final long getLong(JSONObject json, String key) throws JSONException {
        long r = 0;
        if (json.has(key)) {
            r = json.optLong(key, 0);
        }
        return r;
    }

    public static final int getInteger(JSONObject json, String key) throws JSONException {
        int r = 0;
        if (json.has(key)) {
            r = json.optInt(key, 0);
        }
        return r;
    }

    /**
     * Returns null when the key is missing, JSON null, not an array or empty; each element is
     * converted through its text.
     */
    public static final String[] getStringArray(JSONObject json, String key) throws JSONException {
        String[] result = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                JSONArray array = json.optJSONArray(key);
                if (array != null && array.length() > 0) {
                    result = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        // Html.fromHtml strips markup and decodes entities, e.g. "a &amp; b" gives
                        // "a & b".
                        result[i] = String.valueOf(Html.fromHtml((array.get(i).toString())));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final int[] getIntegerArray(JSONObject json, String key) throws JSONException {
        int[] result = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                JSONArray array = json.optJSONArray(key);
                if (array != null && array.length() > 0) {
                    result = new int[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        // A non-integer element throws and the catch below returns the array as
                        // filled so far, e.g. ["3","x","5"] gives [3,0,0].
                        result[i] = Integer.parseInt((array.get(i).toString()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static final long[] getLongArray(JSONObject json, String key) throws JSONException {
        long[] result = null;
        try {
            if (json.has(key) && !json.isNull(key)) {
                JSONArray array = json.optJSONArray(key);
                if (array != null && array.length() > 0) {
                    result = new long[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        result[i] = Long.parseLong((array.get(i).toString()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when the key is missing or its value is not a JSON object; an object, even {}, has
     * non-empty text other than "null", so it yields false.
     */
    public static final boolean isEmpty(JSONObject json, String key) {
        boolean isEmpty = true;
        try {
            JSONObject obj = json.optJSONObject(key);
            if (obj != null) {
                String value = obj.toString().trim();
                isEmpty = TextUtils.isEmpty(value);
                if (isEmpty)
                    return isEmpty;
                isEmpty = "null".equalsIgnoreCase(value);
            }
        } catch (Exception e) {
            isEmpty = true;
            e.printStackTrace();
        }
        return isEmpty;
    }

    /**
     * Returns the first candidate, in argument order, that the object contains, or null if none
     * does.
     */
    public static final String findKey(JSONObject json, String... candidates) {
        String key = null;
        for (String candidate : candidates) {
            if (json.has(candidate)) {
                key = candidate;
                break;
            }
        }
        return key;
    }
}
