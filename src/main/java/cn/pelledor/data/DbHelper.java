/*
 * Singleton SQLite helper for the database file "evcharge.db" at version 1, built on
 * GApp.instance(); creating the database creates only the users table from EUserInfoDB.
 */
package cn.pelledor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.pelledor.GApp;

public class DbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static String DATABASE_NAME = "evcharge.db";

    private static DbHelper helper = null;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper.
     */
    public static synchronized DbHelper getInstance() {
        if (helper == null) {
            helper = new DbHelper(GApp.instance());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        db.execSQL(EUserInfoDB.CREATE_TABLE_SQL);

    }

    /**
     * Empty, so raising DATABASE_VERSION would leave existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
