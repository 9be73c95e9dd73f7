package com.privinex.piqup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command (README): mvn test -Dtest=StartApp [-Dphotos=FOLDER]
 * Starts the app as Android's launcher does under Robolectric, answers the start-up's one-time dialogs
 * with their positive button, follows it to its next screen, prints what that screen shows and saves
 * target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		// An unset or empty property passes null, and AppHost chooses the photo folder.
		String folder = System.getProperty("photos", "");
		// 1L << 30 is 1 GiB, enough for the start-up's free-space check; StartTest's 10 MiB stops
		// the start.
		AppHost host = new AppHost(folder.isEmpty() ? null : new File(folder), 1L << 30);
		try {
			Activity screen = AppHost.start(AppHost.launcherIntent());
			// At most five steps, so a screen that keeps opening screens or dialogs cannot hold
			// the run forever.
			for (int step = 0; step < 5; step++) {
				Intent next = AppHost.waitForNextActivity(5000);
				if (next == null) {
					// No new screen within 5 s: an open AlertDialog is answered, otherwise the
					// start has come to rest.
					Dialog dialog = ShadowDialog.getLatestDialog();
					if (dialog instanceof AlertDialog && dialog.isShowing()) {
						System.out.println("[start] dialog on " + screen.getClass().getSimpleName() + ", answered OK");
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						// An answered dialog uses up a step too, so the next turn waits for the
						// screen it leads to.
						continue;
					}
					break;
				}
				screen = AppHost.start(next);
				System.out.println("[start] opened " + screen.getClass().getName());
			}
			// Lets the last screen's background loading finish before it is described and drawn.
			AppHost.settle(3000);
			System.out.println("[start] screen: " + screen.getClass().getName() + " (photos from " + host.photos + ")");
			System.out.print(AppHost.describe(screen.getWindow().getDecorView()));
			File png = new File("target/start.png");
			AppHost.screenshot(screen, png);
			System.out.println("[start] screenshot: " + png.getAbsolutePath());
		} finally {
			// Runs when a step throws as well, so the host never outlives the run.
			host.stop();
		}
	}
}
