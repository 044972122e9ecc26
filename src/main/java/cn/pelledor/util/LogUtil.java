/*
 * Wraps Android's Log behind a single switch, LOGON, and because it is false every show overload
 * returns before writing anything. The three-argument show picks the log level from a style
 * constant. The other overloads always log at warn level, with the tag given directly, taken from
 * a class's simple name, or defaulting to "AppLog".
 */
package cn.pelledor.util;

import android.util.Log;

public class LogUtil
{

    /**
     * These are distinct codes used only to select a style for show. LOGON sits among them but is
     * a private switch, not a style.
     */
    public static final int DEBUG = 0x6f;
    private static final boolean LOGON = false;
    public static final int ERROR = 0x70;
    public static final int INFO = 0x71;
    public static final int VERBOSE = 0x72;
    public static final int WARN = 0x73;

    public LogUtil()
    {
    }

    /**
     * style must be one of the constants above, and any other value logs nothing. Messages are
     * written as "==message==".
     */
    public static void show(String tag, String message, int style)
    {
        if (!LOGON)
            return;
        switch (style)
        {
        case DEBUG:
            Log.d(tag, "==" + message + "==");
            break;
        case ERROR:
            Log.e(tag, "==" + message + "==");
            break;
        case INFO:
            Log.i(tag, "==" + message + "==");
            break;
        case VERBOSE:
            Log.v(tag, "==" + message + "==");
            break;
        case WARN:
            Log.w(tag, "==" + message + "==");
            break;
        }
    }

    public static void show(String message)
    {
        if (LOGON)
            Log.w("AppLog", "==".concat(String.valueOf(message)).concat("=="));
    }

    public static void show(String tag, String message)
    {
        if (LOGON)
            Log.w(tag, "==".concat(String.valueOf(message)).concat("=="));
    }

    public static void show(Class cl, String message)
    {
        if (LOGON)
            Log.w(cl.getSimpleName(), "==".concat(String.valueOf(message)).concat("=="));
    }
}
