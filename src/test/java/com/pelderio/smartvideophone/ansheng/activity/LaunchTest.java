/*
 * Runs the launch path in Robolectric against a fresh TestBackend for each test, checking prefs,
 * backend device and dispatch rows, started activities and services, dialogs and toasts. setUp
 * clears static state from earlier tests, LocationManager.instance and
 * UserListThread.loginInProgress, and sets a fixed ANDROID_ID. devId is then read through
 * SocketConnector and compared with the "dev" column of the device rows the app registers.
 * tearDown reverses what the app switches on during a test: the poll thread flag, the logger and
 * the default uncaught exception handler. Waits on network replies go through
 * TestBackend.idleUntil.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.PhoneSetActivity;
import com.pelderio.smartvideophone.ansheng.UI_Config;
import com.pelderio.smartvideophone.ansheng.UI_UserSet;
import com.pelderio.smartvideophone.ansheng.UI_Video;
import com.pelderio.smartvideophone.ansheng.UI_VideoTest;
import com.pelderio.smartvideophone.ansheng.net.CaseNumPollThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.pushmsg.HK_PushMessageComUI;
import com.pelderio.smartvideophone05.pushmsg.HK_PushMessageService;
import com.pelderio.smartvideophone05.pushmsg.PushMessageHandler;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.caselist.CaseListActivity;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** The launch path as the host starts it: splash, home, phone registration, login and dispatch, update, settings. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * PHONE is the number given a device row by the tests that need one; NEW_PHONE starts with no
	 * device row and is registered during the tests.
	 */
	private static final String PHONE = "13800000001", NEW_PHONE = "13900000003";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved before the app runs so tearDown can put it back.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Backend backend;
	/**
	 * The device id the app should register, read once per test after ANDROID_ID is set.
	 */
	private String devId;

	@Before
	public void setUp() throws Exception {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		backend = TestBackend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted up front so code checking READ_PHONE_STATE finds it granted.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A fixed ANDROID_ID keeps devId the same in every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Clears static state a previous test may have left, so each test starts from a fresh
		// login state.
		LocationManager.instance = null;
		UserListThread.loginInProgress = false;
		// Read after the settings above, so it matches the id the app itself computes.
		devId = SocketConnector.getInstance().getDeviceId(app);
	}

	@After
	public void tearDown() {
		// Ends the poll loop a test may have started, so it does not run on into the next test.
		CaseNumPollThread.running = false;
		AppLogger.getInstance().setEnabled(false);
		// the app's crash handler would end the test JVM on a stray exception
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		backend.stop();
	}

	private AppPrefs appPrefs() {
		return PrefsProvider.getAppPrefs(app);
	}

	/**
	 * Runs setup, meaning create, start and resume, and returns the controller so a test can later
	 * destroy the activity or send it a new intent.
	 */
	private ActivityController<UI_Home> home() {
		return Robolectric.buildActivity(UI_Home.class, new Intent(app, UI_Home.class)).setup();
	}

	/**
	 * Null when the backend holds no device row for the phone.
	 */
	private String dev(String phone) {
		Map<String, String> d = backend.data.find("device", "phone", phone);
		return d == null ? null : d.get("dev");
	}

	/**
	 * Drains the started-service queue, so a second call returns only services started since the
	 * first.
	 */
	private java.util.List<String> startedServices() {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	/** The last dialog shown that holds this view. */
	static Dialog dialogWith(int id) {
		// Later dialogs replace earlier ones, so the last showing dialog that holds the view wins.
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				found = d;
			}
		}
		return found;
	}

	private static String customToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView_toast)).getText().toString();
	}

	private static Class<?> next(Activity a) throws ClassNotFoundException {
		// Pops the next started activity and fails with NullPointerException if none was started.
		return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashOpensHomeWhichAsksForThePhoneAndRegistersIt() throws Exception {
		// Turned on so the splash writes its description to the log; tearDown turns it off again.
		AppLogger.getInstance().setEnabled(true);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String described = ShadowLog.getLogsForTag("SplashActivity").get(0).msg;
		assertTrue(described, described.startsWith("packageName:com.pelderio.smartvideophone.astp\r\nversionName:1.0\r\n"));
		assertTrue(described, described.contains("MODEL:" + android.os.Build.MODEL));
		// Nothing starts before the delay; idling the main looper for 800 ms lets the splash go on
		// to the home screen.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent toHome = shadowOf(splash).getNextStartedActivity();
		assertEquals(UI_Home.class.getName(), toHome.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		UI_Home home = Robolectric.buildActivity(UI_Home.class, toHome).setup().get();
		Dialog phoneDialog = dialogWith(R.id.edit_username);
		EditText edit = phoneDialog.findViewById(R.id.edit_username);
		View confirm = phoneDialog.findViewById(R.id.btn_confirm);
		// Empty input and too-short input each give a toast and keep the dialog open.
		confirm.performClick();
		assertEquals("手机号码不能为空", customToast());
		edit.setText("123");
		confirm.performClick();
		assertEquals("请输入正确的11位手机号码", customToast());
		// "T" is taken as a request for the config screen rather than as a phone number, so the
		// dialog stays open.
		edit.setText("T");
		confirm.performClick();
		assertEquals(UI_Config.class, next(home));
		assertTrue(phoneDialog.isShowing());

		// a login asked for before the phone is known waits for the registration and the stage query
		home.findViewById(R.id.button_self).performClick();
		edit.setText(NEW_PHONE);
		confirm.performClick();
		// A valid number closes the dialog and is stored straight away. The backend then gets a
		// device row with devId.
		assertFalse(phoneDialog.isShowing());
		assertEquals(NEW_PHONE, appPrefs().getPhoneNum());
		assertTrue(TestBackend.idleUntil(() -> devId.equals(dev(NEW_PHONE)), 5000));
		// Registration also starts the push message service.
		assertTrue(startedServices().contains(HK_PushMessageService.class.getName()));
		// the registration reply's user list is stored
		assertTrue(TestBackend.idleUntil(() -> "安盛天平财产保险".equals(
				app.getSharedPreferences("Serv_Prefs", 0).getString("Company", "")), 5000));
		// then the login runs and the dispatch queue answers that this phone has no case to survey
		assertTrue(TestBackend.idleUntil(() -> "您当前还没有视频查勘案件，请联系查勘岗".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// The login stored the message port that the backend announced.
		assertEquals(backend.port("message"), PrefsProvider.getServerPrefs(app).getMsgPort());
	}

	@Test
	public void storedPhoneIsCheckedAtStartAndAnUnknownDeviceReRegisters() throws Exception {
		// The stored phone has a device row carrying this device's id, plus a note that would be
		// lost if the row were written again.
		appPrefs().setPhoneNum(PHONE);
		backend.data.remove("device", "phone", PHONE);
		backend.data.add("device", "phone", PHONE, "dev", devId, "note", "kept");
		home();
		// The start-up queries store the counts the backend returns for PHONE in Serv_Prefs.
		assertTrue(TestBackend.idleUntil(() -> app.getSharedPreferences("Serv_Prefs", 0).getInt("Case_Num", 0) == 2, 5000));
		assertEquals(1, app.getSharedPreferences("Serv_Prefs", 0).getInt("Dispatch_Case_Num", 0));
		// a known device is not registered again (registering replaces the record)
		assertEquals("kept", backend.data.find("device", "phone", PHONE).get("note"));

		// The row now names another device, so starting home again must register this device anew.
		backend.data.remove("device", "phone", PHONE);
		backend.data.add("device", "phone", PHONE, "dev", "OTHER-DEVICE");
		home();
		assertTrue(TestBackend.idleUntil(() -> devId.equals(dev(PHONE)), 8000));
	}

	@Test
	public void loginQueuesForTheDeskAndOpensTheVideoSurveyWhenTaken() throws Exception {
		appPrefs().setPhoneNum(PHONE);
		backend.data.add("device", "phone", PHONE, "dev", devId);
		// A phone already waiting ahead of PHONE, so the login lands in second place.
		backend.data.add("dispatch", "phone", "13700000007", "case", "2026121200009", "state", "waiting");
		UI_Home home = home().get();
		home.findViewById(R.id.button_self).performClick();

		ServerPrefs s = PrefsProvider.getServerPrefs(app);
		assertTrue(TestBackend.idleUntil(() -> s.getMsgPort() == backend.port("message"), 5000));
		assertEquals(Backend.HOST, s.getMsgIp());
		assertEquals(Backend.HOST, s.getForwardIp());
		assertEquals(backend.port("photoUp"), s.getForwardPhotoUpPort());
		assertEquals(backend.port("photoDown"), s.getForwardPhotoDownPort());

		assertTrue(TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		ProgressDialog queue = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The position in the message matches the queue, where PHONE is second after 13700000007.
		assertEquals("您当前排在第2位，预计等待时间为6分钟，请稍候……", shadowOf(queue).getMessage().toString());
		assertEquals("[13700000007, " + PHONE + "]", backend.dispatch.waiting().toString());
		// The login stores PHONE's open case number.
		assertEquals("2026121200001", appPrefs().getCaseNum());

		// Once a desk takes PHONE, home starts the video screen and stores the desk id.
		assertTrue(backend.dispatch.take(PHONE, "desk01"));
		assertTrue(TestBackend.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 8000));
		assertEquals(UI_Video.class, next(home));
		assertEquals("desk01", appPrefs().getWebDev());
		assertEquals("1@沪A12345", new PrefStore(app).getString("USER_CAR_INFO", ""));
		// The queue dialog closes after the desk has taken the call.
		assertTrue(TestBackend.idleUntil(() -> !queue.isShowing(), 2000));
	}

	@Test
	public void offeredUpdateIsDownloadedAndRefusedForItsSignature() throws Exception {
		appPrefs().setPhoneNum(PHONE);
		backend.data.add("device", "phone", PHONE, "dev", devId);
		UI_Home home = home().get();
		// The update check offers version 1.2.0 in a dialog with a cancel button.
		assertTrue(TestBackend.idleUntil(() -> dialogWith(R.id.imageButton_cancel) != null, 5000));
		Dialog update = dialogWith(R.id.imageButton_cancel);
		String text = ((TextView) update.findViewById(R.id.textView_content)).getText().toString();
		assertTrue(text, text.startsWith("当前版本:1.0\n最新版本:1.2.0\n更新内容:\n1. 视频查勘画面更流畅\n2."));
		update.findViewById(R.id.imageButton_update).performClick();

		// The download finishes but installing is refused, which shows this toast.
		assertTrue(TestBackend.idleUntil(() -> "下载安装失败".equals(ShadowToast.getTextOfLatestToast()), 8000));
		File apk = new File(StorageManager.getInstance().getAstpFilePath("1.2.0.apk"));
		// The saved apk holds exactly the bytes the backend served.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/astp-1.2.0.apk").toPath()), Files.readAllBytes(apk.toPath()));
		Intent started = shadowOf(home).getNextStartedActivity();
		// No ACTION_VIEW install screen was started after the refusal.
		assertTrue(started == null || !Intent.ACTION_VIEW.equals(started.getAction()));
		// the installer would get the file through the registered provider
		assertEquals("content://com.pelderio.smartvideophone.astp.provider/astp/1.2.0.apk",
				FileProvider.getUriForFile(app, app.getPackageName() + ".provider", apk).toString());
	}

	@Test
	public void homeControlsOpenTheirScreensShowUnreadPushesAndClearTmpOnDestroy() throws Exception {
		appPrefs().setPhoneNum(PHONE);
		ActivityController<UI_Home> controller = home();
		UI_Home home = controller.get();
		// Each button paired with the screen it must start; next pops one start per click.
		Object[][] buttons = { { R.id.button_report, OnlineReportStep1Activity.class }, { R.id.button_bill, CaseListActivity.class },
				{ R.id.button_msg, HK_PushMessageComUI.class }, { R.id.button_user, UI_BillService.class },
				{ R.id.btn_icon_wd, ServiceNoteListActivity.class }, { R.id.btn_icon_xlc, XiuliChangActivity.class },
				{ R.id.btn_icon_lpxz, OptGuideActivity.class }, { R.id.btn_icon_syzn, UI_UserGuide.class },
				{ R.id.btn_icon_sz, UI_UserSet.class } };
		for (Object[] b : buttons) {
			home.findViewById((Integer) b[0]).performClick();
			assertEquals(b[1], next(home));
		}

		View tip = home.findViewById(R.id.img_top_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// A single touch down hides the top tip and stores the flag false, so it is not shown
		// again.
		tip.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, tip.getVisibility());
		assertFalse(new PrefStore(app).getBoolean("UI_HOME_TIP_FLAG", true));

		TextView badge = home.findViewById(R.id.textView_num);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		// A push message raises the unread badge from hidden to 1 once the main looper runs the
		// update.
		new PushMessageHandler(app).handlePushMessage(1, "7#安盛天平财产保险#1#您的案件已受理");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// A file in the tmp directory must be gone after home is destroyed.
		File tmp = new File(StorageManager.getInstance().getTmpPath("draft.jpg"));
		Files.write(tmp.toPath(), new byte[] { 1 });
		controller.pause().stop().destroy();
		assertFalse(tmp.exists());
	}

	@Test
	public void settingsToggleAndANewPhoneReRegistersThroughHome() throws Exception {
		appPrefs().setPhoneNum(PHONE);
		backend.data.add("device", "phone", PHONE, "dev", devId);
		ActivityController<UI_Home> homeController = home();

		UI_UserSet set = Robolectric.buildActivity(UI_UserSet.class).setup().get();
		// Each click flips its setting: GPS goes off and video storing goes on, with the on icon
		// shown.
		set.findViewById(R.id.img_gps_set).performClick();
		set.findViewById(R.id.img_video_set).performClick();
		assertFalse(appPrefs().isGpsOpen());
		assertTrue(appPrefs().isVideoStore());
		assertEquals(R.drawable.icon_on, shadowOf(((android.widget.ImageView) set.findViewById(R.id.img_video_set)).getDrawable()).getCreatedFromResId());
		set.findViewById(R.id.btn_support_set).performClick();
		assertEquals(UI_VideoTest.class, next(set));
		set.findViewById(R.id.btn_reg_set).performClick();
		assertEquals(PhoneSetActivity.class, next(set));

		PhoneSetActivity phoneSet = Robolectric.buildActivity(PhoneSetActivity.class).setup().get();
		EditText edit = phoneSet.findViewById(R.id.edit_phone);
		assertEquals(PHONE, edit.getText().toString());
		// A number with a letter is refused and the stored phone stays PHONE.
		edit.setText("1390000000x");
		phoneSet.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入正确的11位手机号码", customToast());
		assertEquals(PHONE, appPrefs().getPhoneNum());
		// A valid number is saved and the screen returns to home and finishes.
		edit.setText(NEW_PHONE);
		phoneSet.findViewById(R.id.btn_save).performClick();
		assertEquals(NEW_PHONE, appPrefs().getPhoneNum());
		Intent back = shadowOf(phoneSet).getNextStartedActivity();
		assertEquals(UI_Home.class.getName(), back.getComponent().getClassName());
		assertTrue(phoneSet.isFinishing());

		// Saving the number alone does not register it.
		assertNull(dev(NEW_PHONE));
		// Home registers the new number when it receives the intent the phone screen sent.
		homeController.newIntent(back);
		assertTrue(TestBackend.idleUntil(() -> devId.equals(dev(NEW_PHONE)), 5000));
	}
}
