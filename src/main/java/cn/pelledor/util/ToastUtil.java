/*
 * Shows short, long and centred toasts. Every entry point goes through show, which builds the
 * toast when on the main thread and otherwise reposts the same call there.
 */
package cn.pelledor.util;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import cn.pelledor.GApp;

/**
 * Toasts on the application context; callers on other threads are moved to the main looper.
 */
public class ToastUtil {

    public static void showShort(String msg) {
        show(msg, Toast.LENGTH_SHORT, false);
    }

    public static void showLong(String msg) {
        show(msg, Toast.LENGTH_LONG, false);
    }

    public static void showCenter(String msg) {
        show(msg, Toast.LENGTH_SHORT, true);
    }

    private static void show(final String msg, final int duration, final boolean center) {
        // On a thread with no looper, myLooper is null, which also differs from the main looper,
        // so such callers are reposted too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The reposted call runs on the main thread, so this second pass goes straight
                    // to makeText.
                    show(msg, duration, center);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(GApp.instance(), msg, duration);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
