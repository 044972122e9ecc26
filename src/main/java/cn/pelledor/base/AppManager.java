/*
 * Holds one process-wide list of live activities, filled and emptied from the activities' own
 * lifecycle calls. appExit walks that list and finishes each entry. All access goes through
 * synchronized methods on the single instance.
 */
package cn.pelledor.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are alive (BaseActivity adds and removes itself) so the app can
 * close them all at once.
 */
public class AppManager {

    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    /**
     * Package-private, so only classes in cn.pelledor.base can register; duplicates are not
     * filtered.
     */
    synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every activity still open, newest first.
     */
    public synchronized void appExit() {
        // Walks from the end because entries are appended in creation order, so the newest
        // activity comes first.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing here means the later removeActivity calls from each onDestroy find nothing left
        // to remove.
        activities.clear();
    }
}
