package com.pelderio.smartvideophone.ansheng.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;
import backend.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The app's start (README): the launcher run in Robolectric, its host, with the stand-in backend up and
 * the server settings pointed at it; prints the screen it reaches and its controls.
 *   mvn -B -ntp test -Dtest=LaunchRun
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

	@Test
	public void run() throws Exception {
		Backend backend = TestBackend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app may set its own default handler; restoring the runner's afterwards keeps it from
		// applying beyond this run.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		try {
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			print(splash);
			// Advances the main looper's clock by 800 ms, so the splash's delayed start of the
			// next screen runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			Intent next = shadowOf(splash).getNextStartedActivity();
			// Builds whichever screen the splash started, with the intent it was given.
			Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// the update check and the other replies arrive
			TestBackend.idleUntil(() -> false, 3000);
			print(home);
			// Dialogs already dismissed are left out.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					System.out.println("dialog:");
					print(d.getWindow().getDecorView(), "  ");
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
			backend.stop();
		}
	}

	private static void print(Activity a) {
		System.out.println("screen " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : "") + ":");
		print(a.getWindow().getDecorView(), "  ");
	}

	/** Every shown view that has an id, with its text. */
	private static void print(View v, String indent) {
		// A hidden view is skipped together with everything inside it.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's own package (high byte 0x7f) are printed. NO_ID (-1) and framework
		// ids are skipped, since they have no entry name here.
		if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
			// Newlines become " / " so each view stays on one line.
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText().toString().replace("\n", " / ") + "\"" : "";
			System.out.println(indent + v.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")" + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
