/*
 * Static entry point returning the DbHelper singleton's writable database.
 */
package cn.pelledor.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app database through the shared DbHelper; the helper caches the connection.
 */
public class DatabaseManager {

    private DatabaseManager() {
    }

    public static SQLiteDatabase open() {
        // Each call goes to the helper; nothing is stored here.
        return DbHelper.getInstance().getWritableDatabase();
    }
}
