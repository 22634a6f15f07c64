/*
 * Drives each claim screen in Robolectric against a TestBackend that is started fresh for every
 * test. Each test checks what the screen shows, which screen it starts with which extras, and what
 * lands in the backend's upload and rating tables. setUp stores PHONE in the app prefs before any
 * activity is built, so screens that query by phone see that number's cases. Replies come back off
 * the main thread, so every check after a request waits through TestBackend.idleUntil instead of
 * asserting at once. The sign helper is shared by the agreement, authorisation and compensation
 * tests. It runs the signature screen that the caller started for a result, then hands the result
 * back to the caller.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.UI_PhotoView;
import com.pelderio.smartvideophone.ansheng.UI_VideoPlay;
import com.pelderio.smartvideophone.ansheng.mPhotoGallery;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.caselist.CaseListActivity;
import com.pelderio.sunshine.compensation.CompensationActivity;
import com.pelderio.sunshine.prefs.PrefsProvider;

import backend.Backend;
import backend.TestBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The claim screens (case list, progress, agreement, authorisation, signature, rating, compensation) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ClaimsTest {
	/**
	 * The phone every screen acts for. The case list test expects OPEN, CLOSED and its own added
	 * case for this number, and never the row added for 13900000002.
	 */
	private static final String PHONE = "13800000001";
	/** Open, unpaid, two documents required; closed, paid, two parties (stubs/backend/data.txt). */
	private static final String OPEN = "2026121200001", CLOSED = "2026110300002";
	/**
	 * A new backend per test, so rows added by one test never reach another.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Started before the prefs are touched. The failure test afterwards overrides only the web
		// port, so any port it does not override keeps the value the backend set.
		backend = TestBackend.start();
		// Stored before any activity is built, since the screens read the phone number when they
		// send their first query.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setPhoneNum(PHONE);
		// Lets code that checks Environment.getExternalStorageState see storage as mounted;
		// several tests write photos, videos and apks under StorageManager paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Stops the backend so the next test's start gets a fresh instance.
		backend.stop();
	}

	/**
	 * The cast fails with ClassCastException if the id is not a TextView, and with
	 * NullPointerException if the view is missing; either one ends the test.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the next started activity, so successive calls check successive starts in order. Extras
	 * are key/value pairs, and a trailing key without a value is skipped by the i + 1 < length
	 * bound. A null value asserts the extra is absent, because getStringExtra returns null; for
	 * example, "TYPE", null for the open case. If nothing was started, next is null and the test
	 * fails with NullPointerException.
	 */
	private static void assertStarted(Activity from, Class<?> screen, String... extras) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		for (int i = 0; i + 1 < extras.length; i += 2) {
			assertEquals(extras[i], extras[i + 1], next.getStringExtra(extras[i]));
		}
	}

	@Test
	public void caseListShowsThePhonesCasesAndOpensTheirScreens() throws Exception {
		// A third case for PHONE, which is expected as the list's third row, after OPEN and
		// CLOSED.
		backend.data.add("case", "no", "2026090100003", "phone", PHONE, "place", "上海市徐汇区漕溪北路1号", "time",
				"2026-09-01 08:00", "status", "9", "plate", "沪A12345", "type", "单车事故");
		// A case for another phone; the count of 3 below only holds if the list leaves it out.
		backend.data.add("case", "no", "2026121200009", "phone", "13900000002", "place", "北京市", "time", "2026-12-12 10:00",
				"status", "0", "plate", "京A00001");
		// Stores the same tip value the progress screen writes after showing a paid case, before
		// the list reads it. The closed row is then expected to show its textView_num badge.
		new PrefStore(RuntimeEnvironment.getApplication()).setInt(CLOSED + "_TIP", 1);
		CaseListActivity a = Robolectric.buildActivity(CaseListActivity.class).setup().get();
		assertEquals("我的案件", text(a, R.id.txt));
		ListView list = (ListView) a.findViewById(R.id.listview_case);
		// Three rows means the two seeded cases plus the one added for PHONE.
		assertTrue(TestBackend.idleUntil(() -> list.getAdapter().getCount() == 3, 10000));
		// A null convertView makes the adapter build a fresh row for each position, so the three
		// rows are separate views.
		View open = list.getAdapter().getView(0, null, list);
		View closed = list.getAdapter().getView(1, null, list);
		View cancelled = list.getAdapter().getView(2, null, list);
		assertEquals("案件号：" + OPEN, text(open, R.id.tv_case_num));
		assertEquals("2026-12-12 09:30", text(open, R.id.tv_time_content));
		assertEquals("上海市浦东新区世纪大道100号", text(open, R.id.tv_location_content));
		// The badge is hidden on the open row and shown on the closed row, and the protocol button
		// is missing on the third row.
		assertEquals(View.GONE, open.findViewById(R.id.textView_num).getVisibility());
		assertEquals(View.VISIBLE, closed.findViewById(R.id.textView_num).getVisibility());
		assertEquals(View.VISIBLE, closed.findViewById(R.id.button_protocol).getVisibility());
		assertEquals(View.GONE, cancelled.findViewById(R.id.button_protocol).getVisibility());

		// The closed case passes its plate and a TYPE extra to the progress screen; the open case
		// below passes no TYPE at all.
		closed.findViewById(R.id.button_loss_money).performClick();
		assertStarted(a, LossMoneyActivity.class, "ANJIAN", CLOSED, "CAR_NUM", "沪A12345", "TYPE", "双车事故");
		open.findViewById(R.id.button_loss_money).performClick();
		assertStarted(a, LossMoneyActivity.class, "ANJIAN", OPEN, "TYPE", null);
		closed.findViewById(R.id.button_protocol).performClick();
		// The rating screen is opened with the case's time as well as its number.
		assertStarted(a, PingjiaActivity.class, "Case_No", CLOSED, "TIME", "2026-11-03 17:45");
	}

	@Test
	public void caseListSaysTheQueryFailedWhenTheServerIsDown() throws Exception {
		// Takes a free port and closes the socket straight away, so nothing listens there and the
		// screen's connection is refused.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		PrefsProvider.getServerPrefs(RuntimeEnvironment.getApplication()).setWebPort(closedPort);
		CaseListActivity a = Robolectric.buildActivity(CaseListActivity.class).setup().get();
		// The screen ends itself after a failed query; its toast is checked once it is finishing.
		assertTrue(TestBackend.idleUntil(() -> a.isFinishing(), 10000));
		assertEquals("查询失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressShowsAmountsAndThePaidStateAndMarksTheTip() throws Exception {
		// CLAIMS are opened as the case list does it, with the case number and plate as extras.
		Intent in = new Intent().putExtra("ANJIAN", CLOSED).putExtra("CAR_NUM", "沪A12345");
		LossMoneyActivity a = Robolectric.buildActivity(LossMoneyActivity.class, in).setup().get();
		// The payment status serves as the sign that the reply has been applied; the other fields
		// are read only after it appears.
		assertTrue(TestBackend.idleUntil(() -> "已支付".equals(text(a, R.id.tv_paymentStatus)), 10000));
		assertEquals("3200.00", text(a, R.id.tv_dingsunjine));
		assertEquals("1800.00", text(a, R.id.tv_sanzhedingsunjine));
		// The total is the two amounts above added together: 3200.00 + 1800.00 = 5000.00.
		assertEquals("￥5000.00", text(a, R.id.tv_money_content));
		assertEquals("2026-11-20 10:00", text(a, R.id.tv_paymentTime));
		// Showing a paid case stores 1 under CLOSED + "_TIP"; compare the open case, which stays
		// at 0.
		assertEquals(1, new PrefStore(RuntimeEnvironment.getApplication()).getInt(CLOSED + "_TIP", 0));
		// A closed case offers no further uploads, so the upload button is hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_add_upload).getVisibility());

		a.findViewById(R.id.tv_agreement).performClick();
		// The third-party amount shown above is forwarded to the agreement screen as
		// OTHER_LOSS_NUM.
		assertStarted(a, AgreementActivity.class, "CASE_NUM", CLOSED, "CAR_NUM", "沪A12345", "OTHER_LOSS_NUM", "1800.00");
		a.findViewById(R.id.tv_attorney).performClick();
		assertStarted(a, AttorneyActivity.class, "CASE_NUM", CLOSED, "CAR_NUM", "沪A12345");
	}

	@Test
	public void progressOfAnOpenCaseAsksForTheMissingDocumentsAndShowsItsFiles() throws Exception {
		StorageManager storage = StorageManager.getInstance();
		// Two real JPEG files named with the OPEN case prefix, which are expected as the gallery's
		// photos.
		for (String name : new String[] { OPEN + "-20261212093512000.jpg", OPEN + "-20261212093518000.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(storage.getPicPath(name))) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		// An empty recording with the case prefix; the gallery only needs the file to exist.
		String video = storage.getVideoPath(OPEN + "-20261212093000");
		new FileOutputStream(video).close();
		// A file for a different case number, which the gallery must leave out.
		new FileOutputStream(storage.getPicPath("2026000000000-1.jpg")).close();
		// With repair_invoice already uploaded, the TYPE extra checked below lists only bank_card.
		backend.data.add("upload", "phone", PHONE, "case", OPEN, "kind", "6", "type", "repair_invoice");

		LossMoneyActivity a = Robolectric.buildActivity(LossMoneyActivity.class, new Intent().putExtra("ANJIAN", OPEN)).setup().get();
		assertTrue(TestBackend.idleUntil(() -> "未支付".equals(text(a, R.id.tv_paymentStatus)), 10000));
		assertEquals("您的事故正在处理中，请稍后查询", text(a, R.id.tv_money_content));
		// An unpaid case leaves its tip value at the default 0.
		assertEquals(0, new PrefStore(RuntimeEnvironment.getApplication()).getInt(OPEN + "_TIP", 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_add_upload).getVisibility());
		a.findViewById(R.id.btn_add_upload).performClick();
		assertStarted(a, UploadTypeActivity.class, "CASE_NUM", OPEN, "TYPE", "bank_card#");

		// the case's photos, then its recordings
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery);
		// Three items: the two photos, then the one recording.
		assertEquals(3, gallery.getAdapter().getCount());
		// Position 2 is the recording, so it opens the video player with its path.
		gallery.performItemClick(null, 2, 2);
		assertStarted(a, UI_VideoPlay.class, "JPG_path", video);
		gallery.performItemClick(null, 1, 1);
		// Peeks without consuming, so assertStarted can still pop the same intent and check it.
		Intent view = shadowOf(a).peekNextStartedActivity();
		assertTrue(view.getStringExtra("JPG_path").startsWith(storage.getPicPath(OPEN + "-")));
		assertStarted(a, UI_PhotoView.class, "ANJIAN", OPEN);

		// The viewer is started with the same intent the gallery sent. It shows only the two
		// photos of the case, with the clicked one, index 1, selected.
		UI_PhotoView viewer = Robolectric.buildActivity(UI_PhotoView.class, view).setup().get();
		mPhotoGallery photos = (mPhotoGallery) viewer.findViewById(R.id.gallery);
		assertEquals(2, photos.getAdapter().getCount());
		assertEquals(1, photos.getSelectedItemPosition());
	}

	/**
	 * These toasts use a custom view, so their text is read from textView_toast rather than from
	 * the toast's own text.
	 */
	private static String lastToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView_toast)).getText().toString();
	}

	/** Runs the signature screen the caller started: a stroke on the pad, then confirm. */
	static void sign(Activity caller) {
		// Requires the caller to have used startActivityForResult, and pops that request.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// the start is also in the plain list, where a later wait for the next screen would find it
		shadowOf(caller).clearNextStartedActivities();
		// The popped request must be for the signature screen.
		assertEquals(SignatureActivity.class.getName(), request.intent.getComponent().getClassName());
		SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, request.intent).setup().get();
		View confirm = s.findViewById(R.id.btn_confirm);
		// Confirm stays disabled until something is drawn.
		assertFalse(confirm.isEnabled());
		View pad = s.findViewById(R.id.signature_pad);
		// All four events share the down time t and are 30 ms apart: DOWN at (20,30), MOVE twice,
		// then UP at (160,70).
		long t = SystemClock.uptimeMillis();
		float[][] stroke = { { 20, 30 }, { 60, 50 }, { 110, 40 }, { 160, 70 } };
		for (int i = 0; i < stroke.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, stroke[i][0], stroke[i][1], 0));
		}
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		assertTrue(s.isFinishing());
		// The result code is the resource id R.id.result_signature, not RESULT_OK.
		assertEquals(R.id.result_signature, shadowOf(s).getResultCode());
		// The signature is fetched through a static getter, not from the result intent; its width
		// matches the pad it was drawn on.
		Bitmap signature = SignatureActivity.getSignatureBitmap();
		assertEquals(pad.getWidth(), signature.getWidth());
		// Hands the result to the caller with null data. The caller then reads the signature
		// through the static getter.
		shadowOf(caller).receiveResult(request.intent, R.id.result_signature, null);
	}

	/**
	 * Waits for the first upload row of the case and then requires exactly one, so a duplicate
	 * upload fails the test.
	 */
	private Map<String, String> awaitUpload(String caseNo) throws InterruptedException {
		assertTrue(TestBackend.idleUntil(() -> !backend.data.where("upload", "case", caseNo).isEmpty(), 10000));
		List<Map<String, String>> uploads = backend.data.where("upload", "case", caseNo);
		assertEquals(1, uploads.size());
		return uploads.get(0);
	}

	/** The stored file decodes as a picture as wide as the screen part that was captured. */
	private Bitmap storedImage(Map<String, String> upload) {
		// The "file" column holds a name relative to backend.data.files; decodeFile returns null
		// if the bytes are not an image.
		Bitmap b = BitmapFactory.decodeFile(new File(backend.data.files, upload.get("file")).getPath());
		assertNotNull(b);
		return b;
	}

	@Test
	public void agreementSignedAndSubmittedArrivesAtTheBackendAsAnImage() throws Exception {
		// the forward address is not known yet: the submit logs in first
		PrefsProvider.getServerPrefs(RuntimeEnvironment.getApplication()).setForwardIp("");
		Intent in = new Intent().putExtra("CASE_NUM", CLOSED).putExtra("CAR_NUM", "沪A12345").putExtra("OTHER_LOSS_NUM", "1800.00");
		AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class, in).setup().get();
		// The agreement page is loaded from the web port, with the case number and the third-party
		// amount as query parameters.
		assertEquals("http://127.0.0.1:" + backend.port("web") + "/AxatpServer/ProtocolServlet?casenumber=" + CLOSED
				+ "&thirdapprovedAmountInsuredVehicle=1800.00", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());

		// Submitting before signing only shows a toast.
		a.findViewById(R.id.rightBtn).performClick();
		assertEquals("请先点击签名按钮进行签名", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.button_money_selfsign).performClick();
		sign(a);
		assertNotNull(((ImageView) a.findViewById(R.id.img_money_selfsign)).getDrawable());

		// Submitting after signing uploads the signed page as one image of type power_of_attorney.
		a.findViewById(R.id.rightBtn).performClick();
		Map<String, String> up = awaitUpload(CLOSED);
		assertEquals(PHONE, up.get("phone"));
		assertEquals("power_of_attorney", up.get("type"));
		// The stored image is as wide as the scroll view that was captured.
		assertEquals(a.findViewById(R.id.arrorney_scrollview).getWidth(), storedImage(up).getWidth());
		assertTrue(TestBackend.idleUntil(() -> "签名文件上传成功".equals(lastToast()), 5000));
		// The login during submit stores the backend host as the forward address that was cleared
		// above.
		assertEquals(Backend.HOST, PrefsProvider.getServerPrefs(RuntimeEnvironment.getApplication()).getForwardIp());
	}

	@Test
	public void authorisationRefusesAnEmptyIdNumber() throws Exception {
		Intent in = new Intent().putExtra("CASE_NUM", OPEN).putExtra("CAR_NUM", "沪A12345");
		AttorneyActivity a = Robolectric.buildActivity(AttorneyActivity.class, in).setup().get();
		assertEquals("案件号：" + OPEN, text(a, R.id.tv_money_casenum));
		assertEquals("标的车牌号：沪A12345", text(a, R.id.tv_money_carnum));
		a.findViewById(R.id.button_money_selfsign).performClick();
		sign(a);

		// With no ID number, submit shows a toast and nothing is uploaded.
		a.findViewById(R.id.rightBtn).performClick();
		assertEquals("请输入证件号", ShadowToast.getTextOfLatestToast());
		// A condition that is never true just lets the looper and the backend run for 300 ms, so a
		// stray upload would have time to arrive.
		TestBackend.idleUntil(() -> false, 300);
		assertTrue(backend.data.where("upload", "case", OPEN).isEmpty());

		((EditText) a.findViewById(R.id.et_money_idnum)).setText("310101198001011234");
		a.findViewById(R.id.rightBtn).performClick();
		assertEquals("power_of_attorney", awaitUpload(OPEN).get("type"));
	}

	/**
	 * True once a dialog has been shown and then dismissed, which the rating screen does after its
	 * query is answered.
	 */
	private static boolean loaded() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && !d.isShowing();
	}

	@Test
	public void ratingSubmittedIsThenShownReadOnly() throws Exception {
		Intent in = new Intent().putExtra("Case_No", OPEN).putExtra("TIME", "2026-12-12 09:30");
		PingjiaActivity a = Robolectric.buildActivity(PingjiaActivity.class, in).setup().get();
		// Waits for the first load of a case that has no rating yet; the submit button is still
		// visible.
		assertTrue(TestBackend.idleUntil(ClaimsTest::loaded, 5000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_tijiao).getVisibility());
		a.findViewById(R.id.btn_tijiao).performClick();
		// Submitting with no ratings set is refused with a toast.
		assertEquals("请评价服务态度", ShadowToast.getTextOfLatestToast());

		((RatingBar) a.findViewById(R.id.rating_pinjia_taidu)).setRating(4);
		((RatingBar) a.findViewById(R.id.rating_pinjia_sudu)).setRating(3);
		((RatingBar) a.findViewById(R.id.rating_pinjia_ganshou)).setRating(5);
		((EditText) a.findViewById(R.id.edt_pinjia)).setText("处理及时 & 态度好");
		// Clears the earlier dialogs before the submit.
		ShadowDialog.reset();
		a.findViewById(R.id.btn_tijiao).performClick();
		assertTrue(TestBackend.idleUntil(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The feedback, including its "&", arrives unchanged in the backend's rating row.
		assertEquals("处理及时 & 态度好", backend.data.find("rating", "case", OPEN).get("feedback"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_tijiao).getVisibility());
		// A submitted rating raises the case's tip value to 2.
		assertEquals(2, new PrefStore(RuntimeEnvironment.getApplication()).getInt(OPEN + "_TIP", 0));

		// Without this reset, loaded() would see the first screen's dismissed dialog and return
		// true at once.
		ShadowDialog.reset();
		PingjiaActivity again = Robolectric.buildActivity(PingjiaActivity.class, in).setup().get();
		// The second screen finds the stored rating, hides submit, and shows the values read-only.
		assertTrue(TestBackend.idleUntil(() -> loaded() && again.findViewById(R.id.btn_tijiao).getVisibility() == View.INVISIBLE, 5000));
		RatingBar attitude = (RatingBar) again.findViewById(R.id.rating_pinjia_taidu);
		assertEquals(4f, attitude.getRating(), 0);
		assertEquals(3f, ((RatingBar) again.findViewById(R.id.rating_pinjia_sudu)).getRating(), 0);
		assertEquals(5f, ((RatingBar) again.findViewById(R.id.rating_pinjia_ganshou)).getRating(), 0);
		assertEquals("处理及时 & 态度好", text(again, R.id.edt_pinjia));
		assertFalse(attitude.isEnabled());
		assertFalse(again.findViewById(R.id.edt_pinjia).isEnabled());
	}

	@Test
	public void compensationWithTwoPartiesNeedsBothSignaturesBeforeUpload() throws Exception {
		// The content layout stays empty until the compensation reply has been applied.
		CompensationActivity a = Robolectric.buildActivity(CompensationActivity.class, new Intent().putExtra("Case_No", CLOSED)).setup().get();
		LinearLayout content = (LinearLayout) a.findViewById(R.id.layout_content);
		assertTrue(TestBackend.idleUntil(() -> content.getChildCount() > 0, 10000));
		assertEquals(CLOSED, text(a, R.id.content_case_no));
		assertEquals("未让行", text(a, R.id.content_reason));
		assertEquals("张三", text(a, R.id.standard_name));
		assertEquals("主要责任", text(a, R.id.standard_responsibility));
		assertEquals("李四", text(a, R.id.third_name));
		assertEquals("沪B54321", text(a, R.id.third_plate_no));

		// The first party's signature alone shows on the screen but uploads nothing.
		a.findViewById(R.id.standard_signature).performClick();
		sign(a);
		assertNotNull(((ImageView) a.findViewById(R.id.imageView_standard_signature)).getDrawable());
		// Gives the backend 500 ms in which an early upload would appear.
		TestBackend.idleUntil(() -> false, 500);
		assertTrue(backend.data.where("upload", "case", CLOSED).isEmpty());

		// The second signature completes the pair and triggers exactly one upload.
		a.findViewById(R.id.third_signature).performClick();
		sign(a);
		Map<String, String> up = awaitUpload(CLOSED);
		assertEquals("1", up.get("type"));
		// The stored file name ends in jpg, and the next line checks that it decodes as an image.
		assertEquals("jpg", up.get("file").substring(up.get("file").length() - 3));
		storedImage(up);
		assertTrue(TestBackend.idleUntil(() -> "闪赔赔偿协议书上传成功".equals(lastToast()), 5000));
	}

	@Test
	public void compensationOfAnotherPhonesCaseIsRefused() throws Exception {
		// A phone that does not own CLOSED; the reply is a failure and the screen ends.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setPhoneNum("13900000002");
		CompensationActivity a = Robolectric.buildActivity(CompensationActivity.class, new Intent().putExtra("Case_No", CLOSED)).setup().get();
		assertTrue(TestBackend.idleUntil(() -> a.isFinishing(), 10000));
		assertEquals("闪赔信息查询失败", ShadowToast.getTextOfLatestToast());
		// The content was never filled in, so its case number view does not exist.
		assertNull(a.findViewById(R.id.content_case_no));
	}
}
