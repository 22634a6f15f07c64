/*
 * Drives the online accident report wizard, the dial dialog and the repair shop screens under
 * Robolectric, checking both the screens and the records the backend keeps. Each test builds a
 * screen, clicks through it, and builds the following screen from the intent it started, using
 * next(). Network work runs in the background, so the tests wait on it with TestBackend.idleUntil,
 * which keeps the looper running until a condition holds or the time runs out. setUp resets shared
 * static state: the location singleton and PhotoStore's path list. It also gives the car's policy
 * a period around today, and tearDown stops the backend.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import static com.pelderio.smartvideophone.ansheng.activity.LaunchTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.pelderio.smartvideophone.ansheng.UI_TakePhoto;
import com.pelderio.smartvideophone.ansheng.VideoSurveyTest;
import com.pelderio.smartvideophone.ansheng.photo.PhotoStore;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.ReportStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.caselist.CaseListActivity;
import com.pelderio.sunshine.prefs.PrefsProvider;

import backend.Backend;
import backend.TestBackend;

import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The online accident report wizard and the nearby repair shops, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class OnlineReportTest {
	/**
	 * The phone is stored as the app's own number in setUp and is the key the filed cases are
	 * found by; plate, frame and engine are the values the licence OCR hands back in the first
	 * test.
	 */
	private static final String PHONE = "13800000001", PLATE = "沪A12345", FRAME = "LSVAU2180N2123456", ENGINE = "EA211456789";
	/** The car's compulsory and commercial policies (stubs/backend/data.txt). */
	private static final String CTPL = "P3101002026000001", VOLUNTARY = "P3101002026000002";
	/**
	 * Robolectric's application, which every screen, PrefStore and ReportStore built in a test
	 * shares.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own backend, stopped in tearDown; backend.data is where the
		// assertions read the stored records.
		backend = TestBackend.start();
		PrefsProvider.getAppPrefs(app).setPhoneNum(PHONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the static instance makes the next LocationManager.getInstance build a new
		// manager, so a location fix pushed in one test is not seen by the next.
		LocationManager.instance = null;
		// photoPaths is static and outlives a test; step 5's grid and loader count it, so it must
		// start empty.
		PhotoStore.photoPaths.clear();
		// the car's policies cover today
		backend.data.set("policy", "plate", PLATE, "period", LocalDate.now().minusMonths(6) + "至" + LocalDate.now().plusMonths(6));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Works for EditText fields too, since EditText extends TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees the next start in
	 * order. The screen is built with that same intent, so its extras reach it as they would in
	 * the app.
	 */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/**
	 * Dialogs on the app's dialog layout carry their text in R.id.message.
	 */
	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	/** Name and distance of each row. */
	private static String rows(ListView list) {
		// Each row is built fresh from the adapter with a null convertView, so the result follows
		// the adapter's data and not the laid-out list. The second field holds a distance on step
		// 6 but a phone number on the shop search screen, giving e.g. "A 0.4公里;B 4.0公里;".
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			s.append(((TextView) row.findViewById(R.id.tv_com_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_location_distance)).getText()).append(';');
		}
		return s.toString();
	}

	/**
	 * A real 320x240 JPEG at quality 80, so code that decodes draft photos finds an image.
	 */
	private static void writeJpeg(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}

	/** The dial dialog's close (or a report's abort) sent CancelReport with the stored policies. */
	private boolean cancelled() {
		// The cancel record is found by the commercial policy number and counts only if the same
		// record names the compulsory policy, so both stored numbers must have been sent.
		Map<String, String> c = backend.data.find("cancel", "voluntary", VOLUNTARY);
		return c != null && CTPL.equals(c.get("ctpl"));
	}

	@Test
	public void singleCarReportWithTwoPhotosAndASignatureBecomesACaseTheListShows() throws Exception {
		OnlineReportStep1Activity s1 = Robolectric.buildActivity(OnlineReportStep1Activity.class,
				new Intent(app, OnlineReportStep1Activity.class)).setup().get();
		// Choosing a single car and going on starts step 2 directly, with no dial dialog, because
		// no injury is set.
		s1.findViewById(R.id.radioButton_single).performClick();
		s1.findViewById(R.id.btn_next).performClick();
		ActivityController<OnlineReportStep2Activity> c2 = next(s1, OnlineReportStep2Activity.class);
		OnlineReportStep2Activity s2 = c2.get();
		// A single car hides the other party's section.
		assertEquals(View.GONE, s2.findViewById(R.id.rl_other).getVisibility());
		assertEquals(PHONE, text(s2, R.id.et_reporter_phone));

		// the licence photo's fields, as the OCR screen leaves them
		s2.findViewById(R.id.button_ocr_camera).performClick();
		// The licence photo is requested as type "2"; the OCR screen itself is not run here.
		Intent ocr = shadowOf(s2).getNextStartedActivity();
		assertEquals(UI_OCR_Photo.class.getName(), ocr.getComponent().getClassName());
		assertEquals("2", ocr.getStringExtra("PHOTO_TYPE"));
		// Step 2 reads the OCR results back from these PrefStore keys on the result, so writing
		// them and delivering result code 101 is enough to fill the three fields.
		PrefStore prefs = new PrefStore(app);
		prefs.setString("PHOTO_OCR_CHEPAI_ID", PLATE);
		prefs.setString("PHOTO_OCR_CHEJIA_ID", FRAME);
		prefs.setString("PHOTO_OCR_FDJ_ID", ENGINE);
		shadowOf(s2).receiveResult(ocr, 101, new Intent().putExtra("PHOTO_TYPE", "2"));
		assertEquals(PLATE, text(s2, R.id.et_carnum));
		assertEquals(FRAME, text(s2, R.id.et_chejia));
		assertEquals(ENGINE, text(s2, R.id.et_fdj));
		type(s2, R.id.et_reporter, "张三");

		// the reason: a single car is offered reasons 1 to 5
		s2.findViewById(R.id.et_reason).performClick();
		OnlineReportStep4Activity s4 = next(s2, OnlineReportStep4Activity.class).get();
		// btn_001 is the two-car collision, hidden for a single car.
		assertEquals(View.GONE, s4.findViewById(R.id.btn_001).getVisibility());
		// Picking a reason finishes the reason screen; the case filed at the end records it as
		// reasonIndex "2".
		s4.findViewById(R.id.btn_02).performClick();
		assertTrue(s4.isFinishing());
		// the place, searched
		s2.findViewById(R.id.button_pos).performClick();
		// Step 2 is paused while the place screen is in front and resumed after the pick; its
		// resume is what shows the chosen place and reason.
		c2.pause();
		UI_LocationSelect place = next(s2, UI_LocationSelect.class).get();
		type(place, R.id.edittext_search, "世纪");
		place.findViewById(R.id.img_search).performClick();
		ListView found = place.findViewById(R.id.pos_list);
		// The search answer arrives asynchronously, so the wait is for exactly one result, up to 5
		// s.
		assertTrue(TestBackend.idleUntil(() -> found.getAdapter().getCount() == 1, 5000));
		found.performItemClick(null, 0, 0);
		assertTrue(place.isFinishing());
		c2.resume();
		assertEquals("上海市浦东新区世纪大道", text(s2, R.id.et_pos));
		assertEquals(text(s4, R.id.btn_02), text(s2, R.id.et_reason));

		// a photo kept from the draft, one taken now
		writeJpeg(StorageManager.getInstance().getOnlineReportPath("online-20261212090000.jpg"));
		s2.findViewById(R.id.btn_next).performClick();
		// Step 2 checks the policy and the place over the network before it starts step 5, so the
		// start itself is awaited.
		assertTrue(TestBackend.idleUntil(() -> shadowOf(s2).peekNextStartedActivity() != null, 8000));
		ActivityController<OnlineReportStep5Activity> c5 = next(s2, OnlineReportStep5Activity.class);
		OnlineReportStep5Activity s5 = c5.get();
		assertEquals(View.GONE, s5.findViewById(R.id.tip).getVisibility());
		GridView grid = s5.findViewById(R.id.noScrollgridview);
		// Two tiles: the draft photo and, at position 1, the tile whose click opens the camera
		// popup.
		assertTrue(TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		grid.performItemClick(null, 1, 1);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		UI_TakePhoto camera = next(s5, UI_TakePhoto.class).get();
		HK_SurfaceView view = camera.findViewById(R.id.videoView);
		// Robolectric creates no real surface, so the surface callbacks are called by hand around
		// the shot, as the system would when the camera screen appears and leaves.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		camera.findViewById(R.id.m_btn_VideoPhoto).performClick();
		VideoSurveyTest.shootAs(HK_SurfaceView.camera, 0xFF1565C0);
		camera.findViewById(R.id.btn_ok).performClick();
		view.surfaceDestroyed(view.getHolder());
		// Pausing and resuming step 5 reloads its grid; the new photo raises it to three tiles.
		c5.pause().resume();
		assertTrue(TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 3, 5000));
		s5.findViewById(R.id.btn_next).performClick();

		// the make's shops of the city, nearest to the place first; the second is chosen
		OnlineReportStep6Activity s6 = next(s5, OnlineReportStep6Activity.class).get();
		ListView shops = s6.findViewById(R.id.pos_list);
		assertTrue(TestBackend.idleUntil(() -> shops.getAdapter().getCount() == 3, 5000));
		// Shops of the car's make in the place's city, in ascending distance from the chosen
		// place.
		assertEquals("浦东大众特约维修站 0.4公里;黄浦汽修中心 4.0公里;张江汽车修理厂 6.8公里;", rows(shops));
		// The click listener sits on rl_item inside the row rather than on the list item, so that
		// view is clicked directly.
		shops.getAdapter().getView(1, null, shops).findViewById(R.id.rl_item).performClick();
		s6.findViewById(R.id.btn_next).performClick();
		// The chosen shop is kept under RepairShopName and sent with the case.
		assertEquals("黄浦汽修中心", prefs.getString("RepairShopName", ""));

		OnlineReportStep7Activity s7 = next(s6, OnlineReportStep7Activity.class).get();
		Dialog notice = dialogWith(R.id.txt_title_09);
		// Step 7 opens this notice on start; it is dismissed before its buttons are used.
		assertTrue(((TextView) notice.findViewById(R.id.txt_title_09)).getText().toString().startsWith("您当前的商业险理赔次数为2次"));
		notice.findViewById(R.id.negativeButton).performClick();
		s7.findViewById(R.id.btn_next).performClick();
		// Without a signature, submitting only shows a toast.
		assertEquals("请先点击电子签名按钮签名确认", ShadowToast.getTextOfLatestToast());
		s7.findViewById(R.id.btn_sign).performClick();
		ClaimsTest.sign(s7);
		// Signing starts an activity; taking it off the list here keeps the home screen check at
		// the end from finding it.
		shadowOf(s7).getNextStartedActivity();
		s7.findViewById(R.id.btn_next).performClick();
		// Uploading the images and filing the case can take long, hence the 15 s wait for the
		// result dialog.
		assertTrue(TestBackend.idleUntil(() -> dialogWith(R.id.message) != null, 15000));

		List<Map<String, String>> cases = backend.data.where("case", "phone", PHONE);
		// The newest case for the phone is the last one; its number starts with today's date as
		// yyyyMMdd.
		Map<String, String> filed = cases.get(cases.size() - 1);
		String no = filed.get("no");
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), no.substring(0, 8));
		assertEquals("您的案件号：" + no + "\n查勘员：李明\n查勘员电话：13900001001\n感谢您使用星河自助报案！", message(dialogWith(R.id.message)));
		assertEquals(PLATE, filed.get("plate"));
		assertEquals("上海市浦东新区世纪大道", filed.get("place"));
		assertEquals("黄浦汽修中心", filed.get("repairshop"));
		assertEquals("2", filed.get("reasonIndex"));
		List<Map<String, String>> pictures = backend.data.where("image", "case", no);
		// Three images: the two photos and the signature, filed under the commercial policy.
		assertEquals(3, pictures.size());
		assertEquals(1, backend.data.where("image", "kind", "signature").size());
		assertEquals(VOLUNTARY, pictures.get(0).get("policy"));
		// After filing, the draft photos and the stored draft are both cleared.
		assertTrue(StorageManager.getInstance().listOnlineReports().isEmpty());
		assertEquals("", new ReportStore(app).getCarNum());
		dialogWith(R.id.message).findViewById(R.id.positiveButton).performClick();
		assertEquals(UI_Home.class.getName(), shadowOf(s7).getNextStartedActivity().getComponent().getClassName());

		CaseListActivity list = Robolectric.buildActivity(CaseListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listview_case);
		// The backend already holds cases for this phone, so the new one shows as the third row.
		assertTrue(TestBackend.idleUntil(() -> rows.getAdapter().getCount() == 3, 10000));
		View row = rows.getAdapter().getView(2, null, rows);
		assertEquals("案件号：" + no, ((TextView) row.findViewById(R.id.tv_case_num)).getText().toString());
	}

	@Test
	public void injuryOrManyCarsOpenTheEmergencyDialogAndADraftLastsUnder48Hours() throws Exception {
		ReportStore draft = new ReportStore(app);
		// 47 hours back, 169,200,000 ms, is inside the draft's life, so the injury answer and
		// plate are restored.
		draft.setStoreStartTime(System.currentTimeMillis() - 47 * 3600000L);
		draft.setHasHurt(true);
		draft.setCarNum(PLATE);
		OnlineReportStep1Activity s1 = Robolectric.buildActivity(OnlineReportStep1Activity.class).setup().get();
		assertTrue(((CompoundButton) s1.findViewById(R.id.radioButton_yes)).isChecked());
		s1.findViewById(R.id.radioButton_single).performClick();
		s1.findViewById(R.id.btn_next).performClick();
		Dialog dial = dialogWith(R.id.dial95550);
		assertNotNull(dial);
		// An injury blocks the online report: the dial dialog opens and step 2 is not started.
		assertNull(shadowOf(s1).getNextStartedActivity());
		dial.findViewById(R.id.dial95550).performClick();
		// The dial button starts ACTION_CALL for the hotline number.
		Intent call = shadowOf(s1).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:95550", call.getDataString());
		dial.findViewById(R.id.button_close).performClick();

		s1.findViewById(R.id.radioButton_no).performClick();
		// With no injury but more than one car, the same dialog stops the wizard.
		s1.findViewById(R.id.radioButton_more).performClick();
		s1.findViewById(R.id.btn_next).performClick();
		assertNotNull(dialogWith(R.id.dial95550));
		assertNull(shadowOf(s1).getNextStartedActivity());

		// At exactly 48 hours the draft is dropped: the injury answer is unchecked and the plate
		// emptied, so a draft lasts strictly under 48 hours.
		draft.setStoreStartTime(System.currentTimeMillis() - 48 * 3600000L);
		OnlineReportStep1Activity again = Robolectric.buildActivity(OnlineReportStep1Activity.class).setup().get();
		assertFalse(((CompoundButton) again.findViewById(R.id.radioButton_yes)).isChecked());
		assertEquals("", draft.getCarNum());
	}

	/** Drags a wheel far down: it shows its first item. */
	private static void dragToFirst(View wheel) {
		// 8990 px is far beyond the wheel's items, so it comes to rest on the first.
		drag(wheel, 8990);
	}

	/** Drags a wheel by dy pixels; down shows earlier items. */
	private static void drag(View wheel, float dy) {
		// One shared down time ties the three events into a single gesture. The move and the up
		// are at 50 and 100 ms, both at y = 10 + dy, so the drag distance is dy.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	@Test
	public void twoCarStep2ChecksItsFieldsAndStopsAtAPolicyOrPlaceTheBackendDoesNotKnow() throws Exception {
		// Accident type 2 with IS_SINGLE false sets step 2 up as a two-car report.
		new ReportStore(app).setAccidentType(2);
		Intent in = new Intent(app, OnlineReportStep2Activity.class).putExtra("IS_SINGLE", false);
		ActivityController<OnlineReportStep2Activity> c2 = Robolectric.buildActivity(OnlineReportStep2Activity.class, in).setup();
		OnlineReportStep2Activity s2 = c2.get();
		assertEquals(View.VISIBLE, s2.findViewById(R.id.rl_other).getVisibility());

		// the time wheels reach midnight
		s2.findViewById(R.id.et_time).performClick();
		dragToFirst(s2.findViewById(R.id.min));
		dragToFirst(s2.findViewById(R.id.sec));
		// With minutes and seconds at their first items, confirming gives today at midnight and
		// hides the picker.
		s2.findViewById(R.id.text_ok).performClick();
		assertEquals(LocalDate.now() + " 00:00:00", text(s2, R.id.et_time));
		assertEquals(View.GONE, s2.findViewById(R.id.ll).getVisibility());

		type(s2, R.id.et_carnum, "沪Z99999");
		type(s2, R.id.et_fdj, ENGINE);
		type(s2, R.id.et_reporter, "张三");
		s2.findViewById(R.id.btn_next).performClick();
		// Validation stops at the first missing field; the other party's name comes before the
		// reason.
		assertEquals("请输入对方姓名", ShadowToast.getTextOfLatestToast());
		type(s2, R.id.et_other_name_phone, "李四");
		type(s2, R.id.et_other_phone, "13900000002");
		type(s2, R.id.et_other_car, "沪B54321");
		type(s2, R.id.et_pos, "上海市黄浦区南京东路100号");
		s2.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择事故情况", ShadowToast.getTextOfLatestToast());
		// two cars are offered the collision and "not sure"
		s2.findViewById(R.id.et_reason).performClick();
		OnlineReportStep4Activity s4 = next(s2, OnlineReportStep4Activity.class).get();
		// Two cars get the collision in place of the single-car reasons; it is stored as reason
		// index "6".
		assertEquals(View.GONE, s4.findViewById(R.id.btn_01).getVisibility());
		s4.findViewById(R.id.btn_001).performClick();
		// The reason text is refreshed on resume from the ReportStore.
		c2.pause().resume();
		assertEquals("两车碰撞", text(s2, R.id.et_reason));
		assertEquals("6", new ReportStore(app).getReasonIndex());

		s2.findViewById(R.id.btn_next).performClick();
		// A plate with no policy valid at the accident time opens the dial dialog with the notice.
		assertTrue(TestBackend.idleUntil(() -> dialogWith(R.id.dial95550) != null, 8000));
		assertEquals("未查询到出险时有效的保单，请核对车辆信息或拨打客服电话报案", message(dialogWith(R.id.dial95550)));
		dialogWith(R.id.dial95550).findViewById(R.id.button_close).performClick();

		type(s2, R.id.et_carnum, PLATE);
		// With a known plate but an address the backend cannot place, only a message dialog shows
		// and nothing starts.
		type(s2, R.id.et_pos, "火星基地");
		s2.findViewById(R.id.btn_next).performClick();
		assertTrue(TestBackend.idleUntil(() -> dialogWith(R.id.message) != null, 8000));
		assertEquals("未能识别出险地点，请输入详细地址", message(dialogWith(R.id.message)));
		assertNull(dialogWith(R.id.dial95550));
		assertNull(shadowOf(s2).getNextStartedActivity());
		// The policy lookup ran before the place check and already stored the commercial policy
		// number.
		assertEquals(VOLUNTARY, new PrefStore(app).getString("PolicyInfo_voluntaryPolicyNumber", ""));

		// a 31st kept while the month turns to a shorter one (January to February) confirms a real date
		s2.findViewById(R.id.et_time).performClick();
		dragToFirst(s2.findViewById(R.id.month));
		drag(s2.findViewById(R.id.day), -8990);
		// The 36 dp drag is converted to pixels with the display density; it moves the month from
		// January to February while the day stays on its last item.
		drag(s2.findViewById(R.id.month), -(int) (36 * s2.getResources().getDisplayMetrics().density));
		s2.findViewById(R.id.text_ok).performClick();
		// LocalDate.parse throws on a date such as February 31, which fails the test; its value is
		// not needed.
		LocalDate.parse(text(s2, R.id.et_time).substring(0, 10));
	}

	@Test
	public void cancelFromStep5FilesCancelReportAndReturnsHome() throws Exception {
		PrefStore prefs = new PrefStore(app);
		// The cancel request sends these stored policy numbers, and cancelled() checks for both.
		prefs.setString("PolicyInfo_voluntaryPolicyNumber", VOLUNTARY);
		prefs.setString("PolicyInfo_ctplPolicyNumber", CTPL);
		ActivityController<OnlineReportStep5Activity> c5 = Robolectric.buildActivity(OnlineReportStep5Activity.class).setup();
		OnlineReportStep5Activity s5 = c5.get();
		// a photo gone from the phone is passed over, so the loader ends
		PhotoStore.photoPaths.add(app.getCacheDir() + "/gone.jpg");
		// Resuming starts the photo loader over the list, which now includes the missing file.
		c5.pause().resume();
		assertTrue(TestBackend.idleUntil(() -> PhotoStore.loadedCount == PhotoStore.photoPaths.size(), 5000));
		s5.findViewById(R.id.rightBtn).performClick();
		// The cancel button asks for confirmation first; confirming goes home, finishes step 5 and
		// sends the cancel in the background.
		dialogWith(R.id.positiveButton).findViewById(R.id.positiveButton).performClick();
		assertEquals(UI_Home.class.getName(), shadowOf(s5).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s5.isFinishing());
		assertTrue(TestBackend.idleUntil(this::cancelled, 5000));
	}

	@Test
	public void reportRefusedThreeTimesOffersTheHotlineWhoseCloseCancels() throws Exception {
		PrefStore prefs = new PrefStore(app);
		prefs.setString("PolicyInfo_voluntaryPolicyNumber", VOLUNTARY);
		prefs.setString("PolicyInfo_ctplPolicyNumber", CTPL);
		// The city is normally stored by step 2's place check, which this test skips.
		prefs.setString("CheckPlace_City", "上海市");
		ReportStore report = new ReportStore(app);
		report.setCarNum(PLATE);
		// the time of the car's open case in data.txt
		report.setTime("2026-12-12 09:30:00");
		OnlineReportStep7Activity s7 = Robolectric.buildActivity(OnlineReportStep7Activity.class).setup().get();
		dialogWith(R.id.txt_title_09).findViewById(R.id.negativeButton).performClick();
		s7.findViewById(R.id.btn_sign).performClick();
		ClaimsTest.sign(s7);
		shadowOf(s7).getNextStartedActivity();
		for (int i = 1; i <= 3; i++) {
			// The count is taken before each click, so a new toast is noticed even when its text
			// repeats.
			int toasts = ShadowToast.shownToastCount();
			s7.findViewById(R.id.btn_next).performClick();
			assertTrue(TestBackend.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
			assertEquals("该事故已报案，请勿重复报案", ShadowToast.getTextOfLatestToast());
			// Only the third refusal opens the dial dialog.
			assertEquals(i == 3, dialogWith(R.id.dial95550) != null);
		}
		dialogWith(R.id.dial95550).findViewById(R.id.button_close).performClick();
		assertEquals(UI_Home.class.getName(), shadowOf(s7).getNextStartedActivity().getComponent().getClassName());
		assertTrue(TestBackend.idleUntil(this::cancelled, 5000));
		// The refused reports filed nothing: the plate keeps the two cases it already had.
		assertEquals(2, backend.data.where("case", "plate", PLATE).size());
	}

	@Test
	public void repairShopsNearTheFixNearestFirstThenNearASearchedPlace() throws Exception {
		AMapLocation fix = new AMapLocation("gps");
		// Error code 0 marks the fix as successful; it is handed straight to the manager's
		// listener, as the location SDK would.
		fix.setErrorCode(0);
		fix.setLongitude(121.4850);
		fix.setLatitude(31.2385);
		fix.setAddress("上海市黄浦区南京东路150号");
		LocationManager.getInstance(app).locationListener.onLocationChanged(fix);
		XiuliChangActivity a = Robolectric.buildActivity(XiuliChangActivity.class).setup().get();
		ListView shops = a.findViewById(R.id.pos_list);
		// With no search, all four shops are listed by distance from the fix.
		assertTrue(TestBackend.idleUntil(() -> shops.getAdapter().getCount() == 4, 5000));
		assertEquals("黄浦汽修中心 021-63000003;浦东大众特约维修站 021-58000001;徐汇丰田特约店 021-64000004;张江汽车修理厂 021-58000002;",
				rows(shops));
		shops.performItemClick(null, 0, 0);

		// Searching an address re-sorts the same shops by distance from the place it resolves to.
		type(a, R.id.edittext_search, "张江路1号");
		a.findViewById(R.id.img_search).performClick();
		assertTrue(TestBackend.idleUntil(() -> rows(shops).equals("张江汽车修理厂 021-58000002;浦东大众特约维修站 021-58000001;"
				+ "黄浦汽修中心 021-63000003;徐汇丰田特约店 021-64000004;"), 5000));
	}
}
