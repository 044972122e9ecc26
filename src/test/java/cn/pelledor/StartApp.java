/*
 * Walks the start screens in order, printing each screen's texts and any showing dialog, until
 * MainActivity is reached.
 */
package cn.pelledor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"). Starts the backend
 * stand-in, launches StartUpActivity with the real GApp, lets the guide or splash run into
 * MainActivity and prints each screen it reaches. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		backend.Backend.start();
		Activity screen = AppDriver.launch(StartUpActivity.class, null);
		while (screen != null) {
			// The idle and settle give each screen's timers and background loads time to finish
			// before its texts are printed.
			AppDriver.idle(3000);
			AppDriver.settle(1500);
			System.out.println("== " + screen.getClass().getName());
			for (String text : AppDriver.texts(screen)) {
				System.out.println("   " + text);
			}
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("   [dialog]");
				for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
					System.out.println("      " + text);
				}
			}
			if (screen instanceof StartFirstActivity) {
				// The guide moves on only through its skip button.
				screen.findViewById(R.id.tv_jump).performClick();
			}
			// MainActivity ends the loop; otherwise follow gives the next started screen, and a
			// null from it ends the loop too.
			screen = screen instanceof MainActivity ? null : AppDriver.follow();
		}
	}
}
