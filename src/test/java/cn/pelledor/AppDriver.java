/*
 * Test helper that walks the app's screens under Robolectric, doing what the system and the user
 * would. launch() and follow() build each activity through its full start and record its
 * controller in a shared static list; endApp() later tears down everything in that list and drops
 * DbHelper's static database, so each test must call it once at its end. Timing comes in two
 * kinds: idle() runs main-looper tasks on the virtual clock, while waitFor() and settle() give
 * background threads real time and keep draining the looper. The rest are small probes: network
 * toggling, direct HTTP calls and collecting the texts on screen.
 */
package cn.pelledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: drives the app's screens the way the system would, against the backend stand-in. */
public final class AppDriver {

	private AppDriver() {
	}

	/**
	 * Every controller made by launch(), in launch order, until endApp() clears it. Activities
	 * built straight with Robolectric.buildActivity are not in it and must be torn down by their
	 * own test.
	 */
	private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	/**
	 * Ends a test's app (call it after each test): its screens are paused and destroyed, so their
	 * polling timers stop and don't reach the next test's app. DbHelper keeps the database of the
	 * app it was first built on in a static: it is closed and dropped, so every app opens its own.
	 */
	public static void endApp() throws Exception {
		// Newest first, so a screen is destroyed before the screens beneath it that started it.
		for (int i = launched.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = launched.get(i);
			// A screen the app or the test has already destroyed is skipped; taking it through
			// pause again would fail on its lifecycle state.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		launched.clear();
		// The static field is private, so it is reached by reflection; a rename of DbHelper.helper
		// makes this throw NoSuchFieldException in every test's teardown.
		java.lang.reflect.Field helper = cn.pelledor.data.DbHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((cn.pelledor.data.DbHelper) helper.get(null)).close();
		}
		// Cleared even when it was already null, so the next app's first DbHelper use builds a new
		// helper on that app's context.
		helper.set(null, null);
	}

	/** Starts the app from its launcher through the guide (skipped) or the splash into MainActivity. */
	public static MainActivity startIntoMain() {
		Activity screen = AppDriver.launch(StartUpActivity.class, null);
		// Each pass moves one screen forward; the loop ends only on MainActivity or on the
		// assertion once no further start is queued.
		while (!(screen instanceof MainActivity)) {
			if (screen instanceof StartFirstActivity) {
				// The first-run guide waits for its jump button, so it is tapped here; the splash
				// moves on by itself.
				screen.findViewById(R.id.tv_jump).performClick();
			}
			// 3000 ms of virtual time lets the splash or guide timers fire and post their
			// startActivity before follow() looks for it.
			AppDriver.idle(3000);
			screen = AppDriver.follow();
			if (screen == null) {
				throw new AssertionError("the start stopped before MainActivity");
			}
		}
		return (MainActivity) screen;
	}

	/** Launches an activity through its whole start (create, start, resume, visible). */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// Registered before setup() runs, so a screen whose start throws is still destroyed by
		// endApp().
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		launched.add(screen);
		return screen.setup().get();
	}

	/** The activity intent the app started last, taken off the list, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the activity that the app asked the system to start last, or returns null. */
	public static Activity follow() {
		// Returns the intent popped by nextStarted(), so one call consumes it; a second follow()
		// sees the start queued before it, or null.
		Intent next = nextStarted();
		if (next == null) {
			return null;
		}
		try {
			// The intent must name its component; the class is loaded by that name and checked to
			// be an Activity before it is launched with the same intent, extras included.
			return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper's tasks due within the given time. */
	public static void idle(long millis) {
		// Advances the main looper's virtual clock by millis and runs what falls due; background
		// threads get no real time here.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets background work (network) finish and its results reach the main thread. */
	public static boolean waitFor(BooleanSupplier done) {
		// The condition is tested against a 15 s wall-clock deadline; on timeout false is
		// returned, never thrown, so callers wrap it in assertTrue when the wait must succeed.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Each round runs what background threads have posted to the main looper, then tests
			// the condition, so a result is seen in the round after it is posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag rather than swallowing it; the loop keeps running
				// until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** Gives background work the given real time, running what it hands to the main thread. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition turns true only once the time has passed, so this drains the looper for
		// about millis of real time; waitFor's own deadline caps it at 15 s, and its result is
		// ignored.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Logs in through the real login screen; the seeded user demo01 / 123456 unless named. */
	public static void login(String name, String password) {
		cn.pelledor.ui.my.LoginActivity login = launch(cn.pelledor.ui.my.LoginActivity.class, null);
		type(login, R.id.tv_uname_input, name);
		type(login, R.id.tv_pwd_input, password);
		login.findViewById(R.id.tv_login).performClick();
		// The login screen finishes in the background, so the shared login state is polled instead
		// of the screen.
		if (!waitFor(() -> GApp.instance().isLogin())) {
			throw new AssertionError("login failed for " + name);
		}
	}

	/** Takes the network away, as the app's request layer sees it (false), or gives back the one taken (true). */
	public static void network(boolean on) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (!on) {
			// The active network is saved only when it is taken away; the true branch hands back
			// that saved value, so calls must pair false then true.
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/**
	 * Shared by both calls of network(); null until network(false) has run once.
	 */
	private static android.net.NetworkInfo network;

	/** Posts an action to the backend stand-in as the app does (JSON sent as text/plain) and returns its reply. */
	public static org.json.JSONObject post(String action, String token, String... kv) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api.service.example" + action).openConnection();
		c.setDoOutput(true);
		// The app's content type (HttpURLConnection would call the JSON a form).
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		// The token goes in a header, not the JSON body.
		c.setRequestProperty("token", token);
		org.json.JSONObject body = new org.json.JSONObject();
		// kv holds name, value pairs; for ("uid", "7", "page", "1") the body is
		// {"uid":"7","page":"1"}.
		for (int i = 0; i < kv.length; i += 2) {
			body.put(kv[i], kv[i + 1]);
		}
		c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// Reading the reply sends the request; a non-2xx status makes getInputStream throw an
		// IOException, which reaches the caller unwrapped.
		try (java.io.InputStream in = c.getInputStream()) {
			return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	/** The rows of a list, without its header and footer views. */
	public static int count(android.widget.ListView list) {
		// With 17 adapter items, one header and one footer, this gives 15 order rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The load-more footer of a pull list (its last item), shown or not. */
	public static View more(android.widget.ListView list) {
		// A footer view is built anew from the adapter for the last position, not taken from the
		// list's laid-out children, so the result reflects the footer's state whether or not it is
		// on screen.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
	}

	/** The body at this URL, fetched as a browser would; fails unless it answers 200. */
	public static byte[] fetch(String url) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			// getResponseCode() performs the request; any other status, redirects included, fails
			// the test with the URL and code.
			if (c.getResponseCode() != 200) {
				throw new AssertionError(url + " answered " + c.getResponseCode());
			}
			return c.getInputStream().readAllBytes();
		} catch (java.io.IOException e) {
			throw new AssertionError(url, e);
		}
	}

	/** The page at this URL as text, fetched as a browser would; fails unless it answers 200. */
	public static String page(String url) {
		return new String(fetch(url), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Types a text into an edit field of a screen. */
	public static void type(Activity screen, int id, String text) {
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	/** The texts of the visible text views of an activity, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden view drops its whole subtree, since isShown() is false for every child of a
		// hidden parent.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			// An EditText is a TextView, so typed text is collected as well; texts blank after
			// trimming are skipped.
			String t = ((TextView) v).getText().toString().trim();
			if (t.length() > 0) {
				out.add(t);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
