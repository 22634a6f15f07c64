package com.pelderio.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelderio.ocr.recognize.RecognizeActivity;
import com.pelderio.smartvideophone.ansheng.activity.UI_OCR_Photo;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;

/**
 * Document photos and card scans read by the backend's tesseract: pictures are drawn here (real
 * pixels, so native graphics) and handed to the screens as the camera or the gallery would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
	private static final String HOTLINE = "您的证件未正确识别或登记，请致电400-555-0100咨询";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
		HK_SurfaceView.camera = null;
	}

	/** A 1280x720 JPEG (the screen's photo size) with the lines printed large, black on white. */
	static byte[] picture(String... lines) {
		Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(48);
		for (int i = 0; i < lines.length; i++) {
			c.drawText(lines[i], 60, 140 + i * 110, p);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The system's callbacks when the window's surface comes up. */
	static void surfaceCreated(SurfaceView v) {
		SurfaceHolder h = v.getHolder();
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(h);
			cb.surfaceChanged(h, 0, 1280, 720);
		}
	}

	private static UI_OCR_Photo openCamera(String type, String path) {
		UI_OCR_Photo a = Robolectric.buildActivity(UI_OCR_Photo.class,
				new Intent().putExtra("PHOTO_TYPE", type).putExtra("PHOTO_PATH", path)).setup().get();
		surfaceCreated(a.findViewById(R.id.videoView));
		return a;
	}

	/** Shutter, focus done, then the device hands over the JPEG it took. */
	private static void shoot(UI_OCR_Photo a, byte[] jpeg) {
		a.findViewById(R.id.m_btn_VideoPhoto).performClick();
		Camera camera = HK_SurfaceView.camera;
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Camera.PictureCallback taken = ReflectionHelpers.getField(camera, "mJpegCallback");
		taken.onPictureTaken(jpeg, camera);
	}

	private static String pref(String key) {
		return PrefStore.getInstance(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	@Test
	public void idCardPhotoFillsNameAndNumber() throws Exception {
		UI_OCR_Photo a = openCamera("1", null);
		shoot(a, picture("姓名 张三", "公民身份号码 110101199003071234"));
		assertTrue(TestBackend.idleUntil(a::isFinishing, 30000));
		assertEquals(101, shadowOf(a).getResultCode());
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("PHOTO_TYPE"));
		assertEquals("110101199003071234", pref("PHOTO_OCR_ID_VALUE"));
		assertEquals("张三", pref("PHOTO_OCR_NAME_VALUE"));
	}

	@Test
	public void vehicleLicencePhotoFillsPlateVinEngineAndOwner() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = StorageManager.getInstance().getZlbcPath("20261212093000_行驶证正面照.jpg");
		UI_OCR_Photo a = openCamera("2", path);
		shoot(a, picture("号牌号码 沪A12345", "所有人 李四", "车辆识别代号 LSVAU2180N2123456", "发动机号码 EA211456789"));
		assertTrue(TestBackend.idleUntil(a::isFinishing, 30000));
		assertEquals(101, shadowOf(a).getResultCode());
		assertEquals("沪A12345", pref("PHOTO_OCR_CHEPAI_ID"));
		assertEquals("LSVAU2180N2123456", pref("PHOTO_OCR_CHEJIA_ID"));
		assertEquals("EA211456789", pref("PHOTO_OCR_FDJ_ID"));
		assertEquals("李四", pref("PHOTO_OCR_NAME_VALUE"));
		assertTrue(PrefStore.getInstance(a).getBoolean("PHOTO_OCR_XSZ_ZM_FLAG", false));
		assertEquals(path, shadowOf(a).getResultIntent().getStringExtra("PHOTO_PATH"));
		byte[] saved = Files.readAllBytes(new File(path).toPath());
		assertEquals(0xD8, saved[1] & 0xFF);
	}

	@Test
	public void unreadablePhotoShowsTheErrorThenTheHotlineOnTheThirdTry() throws Exception {
		UI_OCR_Photo a = openCamera("1", null);
		byte[] blank = picture();
		for (int i = 1; i <= 3; i++) {
			ShadowToast.reset();
			shoot(a, blank);
			assertTrue(TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null, 30000));
			assertEquals(i < 3 ? "未识别到姓名、公民身份号码" : HOTLINE, ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isFinishing());
		assertEquals("", pref("PHOTO_OCR_ID_VALUE"));
	}

	/** Robolectric's getBitmap answers a blank 100x100 bitmap: read the picture as the framework does. */
	@Implements(MediaStore.Images.Media.class)
	public static class GalleryMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			try (InputStream in = cr.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** Taps the gallery button and comes back with the picture picked. */
	private static void pick(ActivityController<RecognizeActivity> c, byte[] jpeg) {
		RecognizeActivity a = c.get();
		a.findViewById(R.id.imageView_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/" + jpeg.length);
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
		c.pause();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		c.resume();
	}

	@Test
	@Config(shadows = GalleryMedia.class)
	public void bankCardFromTheGalleryReturnsTheNumberRead() throws Exception {
		ServerPrefs s = PrefsProvider.getServerPrefs(RuntimeEnvironment.getApplication());
		ActivityController<RecognizeActivity> c = Robolectric.buildActivity(RecognizeActivity.class, new Intent()
				.putExtra("OCR_Type", 0).putExtra("Device_Id", "358240051111110")
				.putExtra("OCR_IP", s.getLoginOcrIp()).putExtra("OCR_Port", s.getLoginOcrPort())).setup();
		RecognizeActivity a = c.get();
		pick(c, picture());
		surfaceCreated(a.findViewById(R.id.surface_view));
		// a picture without a number is answered "[bankid:]": the scan goes on
		assertTrue(TestBackend.idleUntil(() -> backend.data.rows("ocr").size() == 1, 30000));
		TestBackend.idleUntil(() -> false, 500);
		assertFalse(a.isFinishing());
		pick(c, picture("6222 0212 3456 7890 123"));
		assertTrue(TestBackend.idleUntil(a::isFinishing, 30000));
		assertEquals(R.id.return_scan_result, shadowOf(a).getResultCode());
		assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("Type", -1));
		assertEquals("[bankid:6222021234567890123]", shadowOf(a).getResultIntent().getStringExtra("Result"));
		c.pause();
	}
}
