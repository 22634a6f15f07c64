/*
 * Tests the live survey screen UI_Video against a backend that provides a message server, data
 * tables, a dispatch queue and a voice channel. setUp starts the backend with the prefs UI_Home
 * leaves. open() builds the screen and creates its camera surface by hand. Each test then has the
 * backend send a command and polls reply() for the frame the phone sends back, or polls the data
 * tables. Native graphics and ShadowJpegYuvImage let preview frames and photos encode as real
 * JPEGs. The static helpers startWithHomePrefs, close and shootAs are shared with the chat and
 * form photo tests.
 */
package com.pelderio.smartvideophone.ansheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import com.example.chattest.db.ChatDatabase;
import com.pelderio.smartvideophone.ansheng.activity.UI_Home;
import com.pelderio.smartvideophone.ansheng.net.MessageReceiveThread;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.threads.ApmEncodeThread;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;

import com.pelderio.smartvideophone.astp.R;

import backend.Backend;
import backend.MessageServer;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;

/** The live video survey screen as UI_Home starts it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowJpegYuvImage.class)
public class VideoSurveyTest {
	/**
	 * Package-private so the other screen tests use the same phone, case and desk.
	 */
	static final String PHONE = "13800000001", CASE = "2026121200001", DESK = "desk01";
	private Backend backend;
	private ActivityController<UI_Video> controller;
	private UI_Video screen;

	@Before
	public void setUp() throws Exception {
		backend = startWithHomePrefs();
	}

	@After
	public void tearDown() throws Exception {
		close(controller, backend);
	}

	/** The backend, a mounted card and the prefs UI_Home leaves for the survey screen. */
	static Backend startWithHomePrefs() throws Exception {
		Backend backend = TestBackend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so each test builds a new LocationManager for its own application.
		LocationManager.instance = null;
		AppPrefs prefs = PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication());
		prefs.setPhoneNum(PHONE);
		prefs.setWebDev(DESK);
		return backend;
	}

	/** Closes the screen as the system does and waits until its threads have let go of the backend. */
	static void close(ActivityController<UI_Video> controller, Backend backend) throws Exception {
		if (controller != null) {
			// The surface is destroyed before the lifecycle ends. The wait lets the phone go
			// offline and the receive thread stop before the backend stops; its result is not
			// checked.
			HK_SurfaceView view = controller.get().findViewById(R.id.videoView);
			view.surfaceDestroyed(view.getHolder());
			controller.pause().stop().destroy();
			TestBackend.idleUntil(() -> !backend.message.isOnline(PHONE) && !MessageReceiveThread.running, 5000);
		}
		backend.stop();
	}

	private void open() {
		// The case goes into prefs before the screen is built.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setCaseNum(CASE);
		open(new Intent());
	}

	private void open(Intent in) {
		controller = Robolectric.buildActivity(UI_Video.class, in).setup();
		screen = controller.get();
		HK_SurfaceView view = screen.findViewById(R.id.videoView);
		// No window exists, so the surface callbacks are called by hand at 640×480; this is what
		// gives HK_SurfaceView its camera.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
	}

	private void online() throws Exception {
		assertTrue(TestBackend.idleUntil(() -> backend.message.isOnline(PHONE), 5000));
	}

	/** Waits, looping the main thread, for a frame the phone sends back. */
	private MessageServer.Frame reply(int type, String prefix) throws Exception {
		// A one-element array lets the lambda keep the frame it found. It stays null after 8 s
		// without a match, which assertNotNull then reports.
		MessageServer.Frame[] f = new MessageServer.Frame[1];
		TestBackend.idleUntil(() -> (f[0] = find(type, prefix)) != null, 8000);
		return f[0];
	}

	private MessageServer.Frame find(int type, String prefix) {
		// Scans everything the phone has sent so far and returns the first frame with the type and
		// text prefix.
		for (MessageServer.Frame f : backend.message.received(PHONE)) {
			if (f.type == type && f.text.startsWith(prefix)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void loginAnsweredReportsOnline() throws Exception {
		open();
		assertNotNull(reply(26, DESK + "#phoneonline#" + PHONE));
	}

	@Test
	public void deskStartsVideoFramesReachBackendAndAreRecordedThenStopAndExit() throws Exception {
		// Video storing is switched on so the session is also written to a file.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setVideoStore(true);
		open();
		online();
		backend.message.startVideo(PHONE);
		assertNotNull(reply(21, "200"));
		// One 320×240 NV21 frame: 76800 luma bytes plus half as many chroma bytes, 115200 in all,
		// filled with mid grey 128.
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int i = 0; i < 5; i++) {
			// Five frames fed 250 ms apart; at least two must reach the backend's video table.
			shadowOf(HK_SurfaceView.camera).invokePreviewCallback(nv21);
			TestBackend.idleUntil(() -> false, 250);
		}
		assertTrue(TestBackend.idleUntil(() -> backend.data.rows("video").size() >= 2, 5000));

		backend.message.stopVideo(PHONE);
		assertNotNull(reply(22, "200"));
		// Exactly one recording, named after the case, must be in the video folder.
		File[] videos = new File(Environment.getExternalStorageDirectory(), "ASTP/Video").listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().startsWith(CASE + "-"));
		// After the stop, the file's first five bytes are expected to read "Etime".
		assertTrue(TestBackend.idleUntil(() -> startsWith(videos[0], "Etime"), 3000));

		screen.findViewById(R.id.m_btn_home).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(screen.isFinishing());
		assertNotNull(reply(26, DESK + "#phoneoffline#" + PHONE));
	}

	@Test
	public void remotePhotoOfTheDispatchedCaseIsWatermarkedAndUploadedWithTheChosenCarAndItsGps() throws Exception {
		// The third party's plate, which the car list is expected to offer at index 1.
		backend.data.add("party", "case", CASE, "side", "third", "plate", "沪B67890");
		open(fromHome(true));
		online();
		assertTrue(TestBackend.idleUntil(() -> ChatDatabase.getInstance(screen).findGroupId(CASE) == 7, 5000));
		screen.findViewById(R.id.m_btn_car).performClick();
		ListView cars = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview_msg);
		// Picking item 1 must put the third-party label and plate on the car button.
		cars.performItemClick(null, 1, 1);
		assertEquals("三者车    沪B67890", ((Button) screen.findViewById(R.id.m_btn_car)).getText().toString());
		AMapLocation fix = new AMapLocation("gps");
		fix.setLongitude(121.5);
		fix.setLatitude(31.2);
		fix.setAddress("上海市浦东新区世纪大道100号");
		screen.findViewById(R.id.m_btn_VideoPhoto).performClick();
		shootAs(HK_SurfaceView.camera, 0xFF1565C0);
		assertTrue(TestBackend.idleUntil(() -> backend.data.where("upload", "case", CASE).size() == 1, 8000));
		// The first upload happens before any location fix, so the case row has no longitude yet.
		assertNull("no site GPS before a fix", backend.data.find("case", "no", CASE).get("lng"));
		// The fix is delivered straight to the listener instead of through a location service.
		LocationManager.getInstance(RuntimeEnvironment.getApplication()).locationListener.onLocationChanged(fix);

		// A desk command, answered with a type 13 frame, triggers the second shot.
		backend.message.command(PHONE, "CMPS001$");
		assertNotNull(reply(13, "MCPS0OK1$"));
		shootAs(HK_SurfaceView.camera, 0xFF1565C0);
		assertTrue(TestBackend.idleUntil(() -> backend.data.where("upload", "case", CASE).size() == 2, 8000));
		Map<String, String> up = backend.data.where("upload", "case", CASE).get(1);
		// The second upload must carry car 2 and kind 10.
		assertEquals("2", up.get("car"));
		assertEquals("10", up.get("kind"));
		byte[] jpeg = Files.readAllBytes(new File(backend.data.files, up.get("file")).toPath());
		Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The picture was shot at 1920×1080 and is expected to be stored at 1280×720.
		assertEquals(1280, stored.getWidth());
		assertEquals(720, stored.getHeight());
		// The background is blue (0xFF1565C0), so a strong red with little blue at (35, 634) shows
		// that the watermark was drawn there.
		int logo = stored.getPixel(35, 634);
		assertTrue(Integer.toHexString(logo), Color.red(logo) > 150 && Color.blue(logo) < 100);
		assertTrue(TestBackend.idleUntil(() -> "121.5".equals(backend.data.find("case", "no", CASE).get("lng")), 5000));
		assertFalse(StorageManager.getInstance().listPicFiles().isEmpty());
	}

	/** UI_Home's 重新登录 with the case open: when queued, the phone waits until the desk takes it; UI_Home opens the survey. */
	private Intent fromHome(boolean queued) throws Exception {
		// Saved before UI_Home is built so it can be put back afterwards.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Cleared so the click starts a login whatever an earlier test left in this static flag.
		UserListThread.loginInProgress = false;
		UI_Home home = Robolectric.buildActivity(UI_Home.class, new Intent()).setup().get();
		// UI_Home's crash handler would end the test JVM on a stray exception
		Thread.setDefaultUncaughtExceptionHandler(handler);
		home.findViewById(R.id.button_self).performClick();
		if (queued) {
			// When queued, the phone must appear in the dispatch queue before the desk can take
			// it; take must succeed.
			assertTrue(TestBackend.idleUntil(() -> backend.dispatch.waiting().contains(PHONE), 5000));
			assertTrue(backend.dispatch.take(PHONE, DESK));
		}
		Intent[] next = new Intent[1];
		// Loops until UI_Home's next started activity is UI_Video, and returns that intent so
		// open(Intent) builds the screen exactly as UI_Home would.
		assertTrue(TestBackend.idleUntil(() -> (next[0] = shadowOf(home).peekNextStartedActivity()) != null
				&& UI_Video.class.getName().equals(next[0].getComponent().getClassName()), 8000));
		return next[0];
	}

	@Test
	public void deskVoiceFlowsBothWaysUntilStopped() throws Exception {
		// Microphone input is a 16-bit sine of amplitude 6000, written low byte first. Each read
		// sleeps size/16 ms, so 320 bytes take 20 ms, which paces capture like a live source.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int t;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2, t++) {
					short v = (short) (6000 * Math.sin(t / 4.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		AtomicInteger played = new AtomicInteger();
		// Counts every byte written to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		open();
		online();
		backend.message.startVoice(PHONE, "dev9");
		assertNotNull(reply(2, "200#dev9"));
		// Waits for 21 voice packets from the phone, sends them back as the other device, and
		// expects at least 20 × 320 = 6400 bytes played.
		assertTrue(TestBackend.idleUntil(() -> backend.voice.heard(PHONE).size() >= 21, 8000));
		backend.voice.speak("dev9", backend.voice.heard(PHONE).subList(0, 21));
		assertTrue(TestBackend.idleUntil(() -> played.get() >= 20 * 320, 8000));

		backend.message.stopVoice(PHONE);
		// Stopping must be answered and must leave the audio session not running.
		assertNotNull(reply(23, "200#dev9"));
		assertFalse(AudioSession.getInstance().isRunning());
	}

	@Test
	public void refusedLoginReconnectsUntilTheDeviceIsKnown() throws Exception {
		// A phone number the backend does not know: its login (type 11) must be tried at least
		// twice. Once the device row exists, the phone must get online.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setPhoneNum("13900000009");
		open();
		assertTrue(TestBackend.idleUntil(() -> backend.message.received("13900000009").stream().filter(f -> f.type == 11).count() >= 2, 10000));
		backend.data.add("device", "phone", "13900000009", "dev", "DEV9");
		assertTrue(TestBackend.idleUntil(() -> backend.message.isOnline("13900000009"), 10000));
	}

	@Test
	public void entryResumesTheVideoTheDeskHolds() throws Exception {
		// The dispatch row and the started video exist before the screen opens, so entry through
		// UI_Home (not queued) must start the video sender on its own.
		backend.data.add("dispatch", "phone", PHONE, "case", CASE, "state", "video", "desk", DESK);
		backend.message.startVideo(PHONE);
		open(fromHome(false));
		assertTrue(TestBackend.idleUntil(() -> screen.videoSender.isRunning(), 8000));
	}

	@Test
	public void deskCommandsAreObeyedAndAnswered() throws Exception {
		open();
		online();
		// Each desk command is answered with its own type 13 frame; the test checks the torch and
		// the text shown in txt_info.
		backend.message.command(PHONE, "CMVL001$");
		assertNotNull(reply(13, "MCVL0OK1$"));
		assertEquals(HK_SurfaceView.FlashMode.TORCH, ((HK_SurfaceView) screen.findViewById(R.id.videoView)).getFlashMode());
		backend.message.command(PHONE, "CMM00请拍摄车牌1$");
		backend.message.command(PHONE, "CMVS101$");
		assertNotNull(reply(13, "MCVS1OK1$"));
		assertEquals("请拍摄车牌", ((TextView) screen.findViewById(R.id.txt_info)).getText().toString());

		// The ask for another case shows a dialog. Its negative button still answers ok, and the
		// asked case number replaces the one in prefs.
		backend.message.askVideo(PHONE, DESK, "2026121200002");
		assertTrue(TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertNotNull(reply(26, DESK + "#askvideo#ok"));
		assertEquals("2026121200002", PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).getCaseNum());

		// Once the case is finished, the home button must finish the screen without the confirm
		// dialog the earlier video test needed.
		backend.message.caseFinished(PHONE);
		TestBackend.idleUntil(() -> false, 300);
		screen.findViewById(R.id.m_btn_home).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void flashGuideAndCasePhotos() throws Exception {
		open();
		ImageButton light = screen.findViewById(R.id.imageButton_light);
		HK_SurfaceView camera = screen.findViewById(R.id.videoView);
		// Each click steps the flash: torch, then off, then auto.
		light.performClick();
		assertEquals(HK_SurfaceView.FlashMode.TORCH, camera.getFlashMode());
		light.performClick();
		assertEquals(HK_SurfaceView.FlashMode.OFF, camera.getFlashMode());
		light.performClick();
		assertEquals(HK_SurfaceView.FlashMode.AUTO, camera.getFlashMode());

		ListView guide = screen.findViewById(R.id.listView);
		// The guide has 14 entries; picking index 3 must show icon_l4.
		assertEquals(14, guide.getAdapter().getCount());
		guide.performItemClick(null, 3, 3);
		ImageView shown = screen.findViewById(R.id.m_image_guide);
		assertEquals(R.drawable.icon_l4, shadowOf(shown.getDrawable()).getCreatedFromResId());

		// One picture for this case and one empty file for another case; the gallery must list
		// only this case's one file.
		String pic = StorageManager.getInstance().getPicPath(CASE + "-20261212093000.jpg");
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) {
			b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		new File(StorageManager.getInstance().getPicPath("2026121299999-20261212093000.jpg")).createNewFile();
		screen.findViewById(R.id.m_btn_file).performClick();
		Gallery gallery = screen.findViewById(R.id.gallery);
		assertTrue(TestBackend.idleUntil(() -> gallery.getAdapter() != null, 5000));
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(1, gallery.getAdapter().getCount());
	}

	@Test
	public void encoderKeepsThePcmAfterTheLastWholeFrame() throws Exception {
		// getInstance first so the session's static buffers exist; running stays true while the
		// encode thread loops.
		AudioSession.getInstance();
		AudioSession.running = true;
		AudioSession.pcmBuffer.reset();
		// 1100 bytes hold three whole 320-byte frames (960). Each frame is expected to encode to
		// 42 bytes, 126 in all, leaving 140 bytes of PCM unread.
		AudioSession.pcmBuffer.write(new byte[1100]);
		new ApmEncodeThread().start();
		boolean encoded = TestBackend.idleUntil(() -> AudioSession.encodedBuffer.size() == 3 * 42, 3000);
		AudioSession.running = false;
		assertTrue(encoded);
		assertEquals(1100 - 3 * 320, AudioSession.pcmBuffer.size());
	}

	/** The camera delivers a picture of one colour, as the device does after the focus the shot asked for. */
	public static void shootAs(Camera camera, int color) throws Exception {
		// Focus success comes first. The JPEG callback is then read from Camera's private
		// mJpegCallback field, where the shot's callback was stored, and called with the encoded
		// picture.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Bitmap picture = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Field f = Camera.class.getDeclaredField("mJpegCallback");
		f.setAccessible(true);
		((Camera.PictureCallback) f.get(camera)).onPictureTaken(jpeg.toByteArray(), camera);
	}

	private static boolean startsWith(File f, String s) {
		try {
			// Compares the first five bytes as ASCII. A missing, short or unreadable file throws
			// and gives false, so the polling simply continues.
			return new String(Files.readAllBytes(f.toPath()), 0, 5, "US-ASCII").equals(s);
		} catch (Exception e) {
			return false;
		}
	}
}
