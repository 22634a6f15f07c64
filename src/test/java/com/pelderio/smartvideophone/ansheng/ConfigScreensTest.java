/*
 * Covers three screens under Robolectric: UI_Config, which validates and saves server addresses;
 * UI_VideoTest, which steps the camera through its settings; and UI_WebView, which shows a page
 * under a title. setUp resets shared singletons and clears the static camera of UI_VideoTest, so
 * no test sees another test's camera or prefs. Only the first test starts a backend, to prove the
 * saved login address is reachable. tearDown stops the backend only when one was started.
 */
package com.pelderio.smartvideophone.ansheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import backend.Backend;
import backend.TestBackend;
import backend.TestBackend.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The server settings screen, the camera hardware test and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
	/**
	 * Host the backend listens on; every address field is filled with it, except the slave
	 * registration address.
	 */
	private static final String H = Backend.HOST;
	private Backend backend;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestBackend.resetSingletons();
		// UI_VideoTest keeps its camera in a static field, which would otherwise carry over
		// between tests.
		UI_VideoTest.camera = null;
	}

	@After
	public void tearDown() {
		// Logging is switched off after every test so its state does not reach the next one.
		AppLogger.getInstance().setEnabled(false);
		if (backend != null) {
			backend.stop();
		}
	}

	/**
	 * "" + text turns the int ports into strings, so callers can pass numbers or text alike.
	 */
	private static void type(Activity a, int id, Object text) {
		((EditText) a.findViewById(id)).setText("" + text);
	}

	@Test
	public void savedAddressesAreWhatTheAppThenUses() throws Exception {
		backend = Backend.start(true);
		Activity a = Robolectric.buildActivity(UI_Config.class).setup().get();
		assertEquals("服务器配置", ((TextView) a.findViewById(R.id.txt)).getText().toString());
		// Surrounding spaces are typed on purpose; the stored login host must equal H without
		// them.
		type(a, R.id.edit_login_ip, " " + H + " ");
		type(a, R.id.edit_login_port, backend.port("login"));
		type(a, R.id.edit_web_ip, H);
		type(a, R.id.edit_web_port, backend.port("web"));
		type(a, R.id.edit_reg_master_ip, H);
		type(a, R.id.edit_reg_slave_ip, "localhost");
		type(a, R.id.edit_reg_port, backend.port("registration"));
		type(a, R.id.edit_push_ip, H);
		type(a, R.id.edit_push_port, 4001);
		type(a, R.id.edit_update_ip, H);
		type(a, R.id.edit_update_port, backend.port("update"));
		type(a, R.id.edit_ocr_ip, H);
		type(a, R.id.edit_ocr_port, 4002);
		type(a, R.id.edit_msg_ip, H);
		((CheckBox) a.findViewById(R.id.cb_debug)).setChecked(true);
		a.findViewById(R.id.btn_save).performClick();

		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		ServerPrefs s = PrefsProvider.getServerPrefs(app);
		assertEquals(H, s.getLoginHost());
		assertEquals(H, s.getWebHost());
		// The web port is read back through getPort.
		assertEquals(backend.port("web"), s.getPort());
		assertEquals(H, s.getRegMasterIp());
		assertEquals("localhost", s.getRegSlaveIp());
		assertEquals(backend.port("registration"), s.getRegPort());
		assertEquals(H, s.getPushIp());
		assertEquals(4001, s.getPushPort());
		assertEquals(H, s.getUpdateHost());
		assertEquals(backend.port("update"), s.getUpdatePort());
		assertEquals(H, s.getLoginOcrIp());
		assertEquals(4002, s.getLoginOcrPort());
		assertEquals(H, s.getMsgIp());
		assertTrue(PrefsProvider.getAppPrefs(app).getLogSetting());

		// the login thread reaches the backend at the saved address
		Recorder handler = new Recorder();
		// The login thread is built only from the saved host and port, so reaching the backend
		// proves the save took effect.
		new UserListThread(s.getLoginHost(), s.getLoginPort(), handler, "13800000001#13800000001#222222#").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(200, 2), 5000));

		// opened again, the screen shows what was saved
		Activity again = Robolectric.buildActivity(UI_Config.class).setup().get();
		// A freshly built screen must show the saved login port and the checked debug box.
		assertEquals("" + backend.port("login"),
				((EditText) again.findViewById(R.id.edit_login_port)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_debug)).isChecked());
	}

	@Test
	public void emptyOrNonNumericPortIsRefusedAndNothingIsSaved() {
		Activity a = Robolectric.buildActivity(UI_Config.class).setup().get();
		type(a, R.id.edit_login_ip, H);
		// Fields are checked in order and the first bad one is reported: "abc" fails the login
		// port, then after fixing it the empty web port fails.
		type(a, R.id.edit_login_port, "abc");
		a.findViewById(R.id.btn_save).performClick();
		assertEquals("登录服务器端口必须是1-65535的数字", ShadowToast.getTextOfLatestToast());

		type(a, R.id.edit_login_port, 3300);
		type(a, R.id.edit_web_port, "");
		a.findViewById(R.id.btn_save).performClick();
		assertEquals("WEB服务器端口必须是1-65535的数字", ShadowToast.getTextOfLatestToast());

		assertFalse(a.isFinishing());
		ServerPrefs s = PrefsProvider.getServerPrefs(app);
		// Defaults prove nothing was written: an empty login host, login port 0 and web port 3201.
		assertEquals("", s.getLoginHost());
		assertEquals(0, s.getLoginPort());
		assertEquals(3201, s.getWebPort());
	}

	private static String lastToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView_toast)).getText().toString();
	}

	/** Opens the test screen and gives it its surface, as the window would. */
	private UI_VideoTest openCameraTest() {
		// No window exists, so the surface callbacks are invoked by hand at 640×480 to let the
		// screen open the camera and start the preview.
		UI_VideoTest a = Robolectric.buildActivity(UI_VideoTest.class).setup().get();
		SurfaceHolder holder = ((SurfaceView) a.findViewById(R.id.videoView)).getHolder();
		for (SurfaceHolder.Callback c : shadowOf((SurfaceView) a.findViewById(R.id.videoView)).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, 640, 480);
		}
		return a;
	}

	@Test
	public void cameraTestAppliesEachSettingAndEndsWithSuccess() {
		UI_VideoTest a = openCameraTest();
		Camera camera = UI_VideoTest.camera;
		assertTrue(shadowOf(camera).isPreviewing());

		// One click runs the whole sequence. The final parameters expected are preview width 320,
		// picture width 640, JPEG quality 100 and flash off.
		a.findViewById(R.id.m_btn_VideoPhoto).performClick();
		assertEquals("测试结束，硬件正常！", lastToast());
		Camera.Parameters p = camera.getParameters();
		assertEquals(320, p.getPreviewSize().width);
		assertEquals(640, p.getPictureSize().width);
		assertEquals(100, p.getJpegQuality());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, p.getFlashMode());

		// Destroying the surface must release the camera and clear the static field.
		a.surfaceDestroyed(null);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(UI_VideoTest.camera);
	}

	@Test
	public void cameraTestStopsAtAPictureSizeItCannotSet() {
		UI_VideoTest a = openCameraTest();
		Camera.Parameters p = UI_VideoTest.camera.getParameters();
		// Only 320x240 and 1600x1200 are left as supported picture sizes, so the 640-wide size the
		// test otherwise ends with is not offered and the picture size step is expected to fail.
		p.set("picture-size-values", "320x240,1600x1200");
		UI_VideoTest.camera.setParameters(p);

		a.findViewById(R.id.m_btn_VideoPhoto).performClick();
		assertEquals("照片分辨率设置失败", lastToast());
	}

	@Test
	public void webPageLoadsTheGivenUrlUnderTheGivenTitle() {
		String url = "http://" + H + "/notice.html";
		Intent i = new Intent(app, UI_WebView.class).putExtra("WEB_VIEW_URL", url).putExtra("WEB_VIEW_TITLE", "保单详情");
		ActivityController<UI_WebView> c = Robolectric.buildActivity(UI_WebView.class, i).setup();
		Activity a = c.get();
		WebView web = (WebView) a.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("保单详情", ((TextView) a.findViewById(R.id.txt)).getText().toString());

		// Reports a load error (code -2) through the page's own WebViewClient; the screen must
		// answer with a toast.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net", url);
		assertEquals("数据加载失败", ShadowToast.getTextOfLatestToast());

		View back = a.findViewById(R.id.leftBtn);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(a.isFinishing());
	}
}
