/*
 * Stores the user profile in the users table through static methods, each of which opens the
 * database with DatabaseManager.open(). saveUserInfo updates the rows matching the username if
 * hasUserInfo finds one, and otherwise inserts a row; toValues and parser map five fields between
 * EUserinfo and the columns. getUserInfo and getToken scan all rows and stop at the first one with
 * a non-empty value. Query and write exceptions are caught, so failures show up as null, empty or
 * false results; clearUserInfo deletes every row.
 */
package cn.pelledor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.pelledor.entry.EUserinfo;
import cn.pelledor.util.StringUtil;

public class EUserInfoDB {

    private static String TABLE_NAME = "users";

    private static final String KEY_ID = "_id";

    private static final String KEY_USER_NAME = "username";

    private static final String KEY_TOKEN = "token";
    private static final String KEY_HEAD_URL = "headurl";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_NICK_NAME = "nikename";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE "
            + TABLE_NAME + " ("
            + KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + KEY_USER_NAME + " TEXT,"
            + KEY_HEAD_URL + " TEXT,"
            + KEY_TOKEN + " TEXT,"
            + KEY_USER_TYPE + " INTEGER,"
            + KEY_NICK_NAME + " TEXT"
            + ");";

    public static final String DROP_USERINFO =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Returns 0 only for a null user and 1 otherwise; a caught database exception does not change
     * the return value.
     */
    public static int saveUserInfo(EUserinfo user) {
        if (user == null) {
            return 0;
        }

        try {
            SQLiteDatabase sqLiteDatabase = DatabaseManager.open();
            // The username is both the lookup key and the WHERE filter for the update.
            if (hasUserInfo(user.uname)) {
                // Only this user's rows take the new values.
                sqLiteDatabase.update(TABLE_NAME, toValues(user),
                        KEY_USER_NAME + " = ?", new String[]{user.uname});
            } else {
                sqLiteDatabase.insert(TABLE_NAME,
                        null, toValues(user));
            }
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Returns null when the table is empty or the query throws. If no row has a non-empty
     * username, the last row read is returned: with rows holding usernames "" and then "a", it
     * returns the second row, but with "a" and then "", it stops at the first.
     */
    public static EUserinfo getUserInfo() {
        EUserinfo userInfo = null;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.open();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query(TABLE_NAME,
                    null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    userInfo = parser(cursor);
                    // Stops at the first row whose username is neither null nor empty.
                    if (userInfo != null && userInfo.uname != null && !"".equals(userInfo.uname)) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return userInfo;
    }

    /**
     * Returns "" when there are no rows. If every token is empty, it returns the value from the
     * last row, which is null when that column is NULL.
     */
    public static String getToken() {
        String token = "";
        SQLiteDatabase sqLiteDatabase = DatabaseManager.open();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query(TABLE_NAME, new String[]{KEY_TOKEN},
                    null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    token = cursor.getString(cursor
                            .getColumnIndex(KEY_TOKEN));
                    if (!TextUtils.isEmpty(token)) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return token;
    }

    public static boolean hasUserInfo(String userid) {
        return hasUserInfoByUid(userid);
    }

    public static boolean hasUserInfoByUid(String userid) {
        boolean exists = false;

        SQLiteDatabase sqLiteDatabase = DatabaseManager.open();
        Cursor cursor = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            // When StringUtil.isEmptyString reports the id as empty, no filter is applied, so the
            // result is true whenever the table has any row.
            if (!StringUtil.isEmptyString(userid)) {
                selection = KEY_USER_NAME + " = ?";
                selectionArgs = new String[]{userid};
            }
            cursor = sqLiteDatabase.query(TABLE_NAME, null,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    public static void clearUserInfo() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.open();
        // Null where-clause and arguments delete every row; exceptions here are not caught and
        // reach the caller.
        sqLiteDatabase.delete(TABLE_NAME, null, null);
    }

    /**
     * Reads columns by name, so it needs a cursor that includes all five columns, as the
     * all-column query in getUserInfo provides.
     */
    private static EUserinfo parser(Cursor c) {
        EUserinfo userInfo = new EUserinfo();
        userInfo.head = c.getString(c.getColumnIndex(KEY_HEAD_URL));
        userInfo.uname = c.getString(c.getColumnIndex(KEY_USER_NAME));
        userInfo.token = c.getString(c.getColumnIndex(KEY_TOKEN));
        userInfo.nick = c.getString(c.getColumnIndex(KEY_NICK_NAME));
        // user_type is read back as a string, which matches the way toValues stores level.
        userInfo.level = c.getString(c.getColumnIndex(KEY_USER_TYPE));
        return userInfo;
    }

    /**
     * Keys must match the columns in CREATE_TABLE_SQL; SQLite stores non-numeric level text in the
     * INTEGER user_type column as text.
     */
    private static ContentValues toValues(EUserinfo user) {
        ContentValues values = new ContentValues();
        values.put(KEY_HEAD_URL, user.head);
        values.put(KEY_TOKEN, user.token);
        values.put(KEY_USER_NAME, user.uname);
        values.put(KEY_USER_TYPE, user.level);
        values.put(KEY_NICK_NAME, user.nick);

        return values;
    }

}
