package cn.pelledor.util;

import android.util.Log;

public class LogUtil
{

    public static final int DEBUG = 0x6f;
    /**
     * While this is false, every show method returns without writing anything.
     */
    private static final boolean LOGON = false;
    public static final int ERROR = 0x70;
    public static final int INFO = 0x71;
    public static final int VERBOSE = 0x72;
    public static final int WARN = 0x73;

    public LogUtil()
    {
    }

    /**
     * Style must be one of the constants above, and any other value logs nothing. Messages are
     * written as "==Message==".
     */
    public static void show(String Tag, String Message, int Style)
    {
        if (!LOGON)
            return;
        switch (Style)
        {
        case DEBUG:
            Log.d(Tag, "==" + Message + "==");
            break;
        case ERROR:
            Log.e(Tag, "==" + Message + "==");
            break;
        case INFO:
            Log.i(Tag, "==" + Message + "==");
            break;
        case VERBOSE:
            Log.v(Tag, "==" + Message + "==");
            break;
        case WARN:
            Log.w(Tag, "==" + Message + "==");
            break;
        }
    }

    public static void show(String Message)
    {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        if (LOGON)
            Log.w("AppLog", "==".concat(String.valueOf(Message)).concat("=="));
    }

    public static void show(String Tag, String Message)
    {
        if (LOGON)
            Log.w(Tag, "==".concat(String.valueOf(Message)).concat("=="));
    }

    public static void show(Class cl, String message)
    {
        // cl must not be null, since getSimpleName is called on it.
        if (LOGON)
            Log.w(cl.getSimpleName(), "==".concat(String.valueOf(message)).concat("=="));
    }
}
