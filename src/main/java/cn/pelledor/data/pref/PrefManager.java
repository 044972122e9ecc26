/*
 * Static wrappers that read and write typed values in the application's shared preference file.
 * Every call fetches the SharedPreferences object from GApp again.
 */
package cn.pelledor.data.pref;

import android.content.SharedPreferences;

import cn.pelledor.GApp;

/**
 * Static access to the app's one preference file, GApp.getSharedSettings() ("system").
 */
public class PrefManager {

    private PrefManager() {
    }

    private static SharedPreferences prefs() {
        return GApp.instance().getSharedSettings();
    }

    public static String getPrefString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setPrefString(String key, String value) {
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is dropped here.
        prefs().edit().putString(key, value).commit();
    }

    public static int getPrefInt(String key, int defValue) {
        // A missing key yields defValue.
        return prefs().getInt(key, defValue);
    }

    public static void setPrefInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static long getPrefLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }
}
