/*
 * Checks the start under Robolectric against the backend started once for the class. A first run
 * goes StartUpActivity, guide, splash, MainActivity; once the "version" preference holds the
 * running version, the guide is skipped. Tests that need a path set that preference before
 * launching, and AppDriver.endApp runs after each test so no screen carries over.
 */
package cn.pelledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.SplashActivity;
import cn.pelledor.ui.more.MoreFragment;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the guide or the splash into MainActivity, and the tabs' login gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void backend() {
		backend.Backend.start();
	}

	@org.junit.After
	public void endApp() throws Exception {
		AppDriver.endApp();
	}

	@Test
	public void firstStartShowsTheGuideThenSavesTheVersionAndOpensTheIndexTab() {
		Activity first = AppDriver.launch(StartUpActivity.class, null);
		// StartUpActivity only routes: it finishes right after starting the next screen.
		assertTrue(first.isFinishing());
		Activity guide = AppDriver.follow();
		assertTrue(guide instanceof StartFirstActivity);
		guide.findViewById(R.id.tv_jump).performClick();
		// Skipping the guide stores the running version name, the value a later start compares to
		// go straight to the splash.
		assertEquals(Utils.getVersionName(guide), PrefManager.getPrefString("version", "0"));
		// Three seconds of idle time let the timed hand-over to the next screen run.
		AppDriver.idle(3000);
		assertTrue(AppDriver.follow() instanceof SplashActivity);
		AppDriver.idle(3000);
		MainActivity main = (MainActivity) AppDriver.follow();
		assertTrue(main.findViewById(R.id.tab_index).isSelected());
		assertTrue(AppDriver.texts(main).contains("扫码充电"));
	}

	@Test
	public void laterStartGoesThroughTheSplash() {
		// Saving the running version marks the guide as already seen.
		PrefManager.setPrefString("version", Utils.getVersionName(GApp.instance()));
		AppDriver.launch(StartUpActivity.class, null);
		assertTrue(AppDriver.follow() instanceof SplashActivity);
		AppDriver.idle(3000);
		assertTrue(AppDriver.follow() instanceof MainActivity);
	}

	@Test
	public void myAndFavoriteTabsAskForLoginAndMoreShows() {
		MainActivity main = AppDriver.startIntoMain();
		main.findViewById(R.id.tab_my).performClick();
		// With no one logged in, My and Favorite start LoginActivity, while More opens its
		// fragment tagged "more".
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		main.findViewById(R.id.tab_favorite).performClick();
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		main.findViewById(R.id.tab_more).performClick();
		AppDriver.idle(100);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("more") instanceof MoreFragment);
		assertTrue(main.findViewById(R.id.tab_more).isSelected());
	}

	@Test
	public void mainKeepsTheLocatedCityAndEndsTheHomeTimerWithItsView() {
		// Threads alive before the start are remembered, so only timers made by this launch are
		// counted.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		MainActivity main = AppDriver.startIntoMain();
		assertEquals("汕头市", PrefManager.getPrefString(Global.KEY_CURRENT_CITY, ""));
		java.util.List<Thread> timers = new java.util.ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && !before.contains(t)) {
				timers.add(t);
			}
		}
		assertEquals(1, timers.size()); // the home tab's ad timer
		main.recreate(); // as on a rotation: the home tab's view is made again
		// Passes only once the timer thread made for the old home view has ended.
		assertTrue(AppDriver.waitFor(() -> !timers.get(0).isAlive()));
	}
}
