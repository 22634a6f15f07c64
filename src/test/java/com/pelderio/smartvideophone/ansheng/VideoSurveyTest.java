package com.pelderio.smartvideophone.ansheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.pelderio.smartvideophone.ansheng.net.MessageReceiveThread;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;

import backend.Backend;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;

/** The live video survey screen as UI_Home starts it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class VideoSurveyTest {
	private static final String PHONE = "13800000001", CASE = "2026121200001", DESK = "desk01";
	private Backend backend;
	private ActivityController<UI_Video> controller;
	private UI_Video screen;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationManager.instance = null;
		AppPrefs prefs = PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication());
		prefs.setPhoneNum(PHONE);
		prefs.setCaseNum(CASE);
		prefs.setWebDev(DESK);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			HK_SurfaceView view = screen.findViewById(com.pelderio.smartvideophone.astp.R.id.videoView);
			view.surfaceDestroyed(view.getHolder());
			controller.pause().stop().destroy();
			TestBackend.idleUntil(() -> !backend.message.isOnline(PHONE) && !MessageReceiveThread.running, 5000);
		}
		backend.stop();
	}

	private void open() {
		controller = Robolectric.buildActivity(UI_Video.class, new Intent()).setup();
		screen = controller.get();
		HK_SurfaceView view = screen.findViewById(com.pelderio.smartvideophone.astp.R.id.videoView);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
	}

	@Test
	public void loginAnsweredReportsOnline() throws Exception {
		open();
		assertNotNull(backend.message.await(PHONE, 26, DESK + "#phoneonline#" + PHONE, 5000));
	}
}
