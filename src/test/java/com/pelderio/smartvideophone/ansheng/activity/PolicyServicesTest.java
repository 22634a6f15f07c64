/*
 * Walks the policy service screens opened from the hub, building each next screen from the intent
 * the previous one started. It checks both the screens and what the backend stores: bindings,
 * images, endorsements and appraisals. bind() writes a binding straight into PrefStore, and most
 * tests call it before the hub opens. photo() runs the real OCR camera screen on a generated
 * picture and hands its result to the caller. signAndSubmit() covers the signature and submit that
 * each correction ends with, and native graphics make the pictures real images the recogniser can
 * read.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.ocr.OcrTest;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.HttpPoster;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;

import backend.Backend;
import backend.TestBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Policy services from the hub (as UI_Home opens it) against the backend's policy records: binding, the web
 * policy pages and the e-policy, the personnel and vehicle corrections through photos (read by tesseract,
 * so native graphics), signature, endorsement and evaluation.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PolicyServicesTest {
	/** 张三 holds policies 1, 2 (有效) and 3 (已过期); 王五 the group policy 4 (stubs/backend/data.txt). */
	private static final String ZS = "310101198001011234", WW = "310101199001015678";
	/**
	 * P4 belongs to the other holder, so binding it under ZS is refused.
	 */
	private static final String P1 = "P3101002026000001", P2 = "P3101002026000002", P3 = "P3101002025000003",
			P4 = "P3101002026000004";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * A new PrefStore on the Robolectric application per call; the tests rely on reads seeing
	 * values written through an earlier one.
	 */
	private static PrefStore prefs() {
		return new PrefStore(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes the two keys the screens read as the bound certificate and policy, so the binding
	 * screen can be skipped.
	 */
	private static void bind(String cert, String policy) {
		prefs().setString("USER_BDBD_USERID", cert);
		prefs().setString("USER_BDBD_INSURENO", policy);
	}

	private static <T extends Activity> T start(Class<T> screen, Intent in) {
		return Robolectric.buildActivity(screen, in).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searching from the decor view finds ids anywhere in the activity's window.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** The screen the activity started, with its class checked. */
	private static Intent next(Activity from, Class<?> screen) {
		// getNextStartedActivity removes the intent, so each call moves on to the next start.
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), in.getComponent().getClassName());
		return in;
	}

	private static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Opens the camera screen the caller asked for, takes the picture and hands the result back. */
	private static void photo(Activity caller, String type, byte[] jpeg) throws Exception {
		// The request for a result carries the intent the camera screen is built from and later
		// answered with.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// the start is also in the plain list, where a later wait for the next screen would find it
		shadowOf(caller).clearNextStartedActivities();
		assertEquals(UI_OCR_Photo.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(type, request.intent.getStringExtra("PHOTO_TYPE"));
		UI_OCR_Photo camera = start(UI_OCR_Photo.class, request.intent);
		// Robolectric creates no surface, so the surface callback is called by hand before
		// shooting.
		OcrTest.surfaceCreated(camera.findViewById(R.id.videoView));
		OcrTest.shoot(camera, jpeg);
		// The camera screen finishes itself once the shot is read, which can take long, hence 30
		// s.
		assertTrue(TestBackend.idleUntil(camera::isFinishing, 30000));
		// Result code 101 with the camera's own result intent, as the caller's onActivityResult
		// expects.
		shadowOf(caller).receiveResult(request.intent, 101, shadowOf(camera).getResultIntent());
	}

	/** Signs, submits and waits for the evaluation screen the chain ends in. */
	private static Intent signAndSubmit(Activity a) throws Exception {
		a.findViewById(R.id.button_submit).performClick();
		assertEquals("请先点击电子签名按钮签名确认", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.txt_sign).performClick();
		ClaimsTest.sign(a);
		a.findViewById(R.id.button_submit).performClick();
		// A successful submit toasts and starts the evaluation screen; the wait is for that start.
		assertTrue(TestBackend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
		assertEquals("批改已提交审核", ShadowToast.getTextOfLatestToast());
		return next(a, UI_User_Fwpj.class);
	}

	@Test
	public void hubOffersBindingAndBindingIsCheckedAgainstThePolicy() throws Exception {
		UI_BillService hub = start(UI_BillService.class, new Intent());
		hub.findViewById(R.id.ll_bdxx).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		// With nothing bound, the hub offers binding instead of opening the policy screen.
		assertEquals("您当前尚未绑定保单，是否绑定保单？", text(offer.getWindow().getDecorView(), R.id.message));
		offer.findViewById(R.id.positiveButton).performClick();
		UI_User_Bdbd bdbd = start(UI_User_Bdbd.class, next(hub, UI_User_Bdbd.class));

		type(bdbd, R.id.et_user_cardid, ZS);
		type(bdbd, R.id.et_user_insure, P4);
		bdbd.findViewById(R.id.button_submit).performClick();
		// A policy not held under the certificate is refused; the screen stays open and nothing is
		// stored.
		assertTrue(TestBackend.idleUntil(() -> toast("未查询到保单信息"), 10000));
		assertFalse(bdbd.isFinishing());
		assertEquals("", prefs().getString("USER_BDBD_INSURENO", ""));

		type(bdbd, R.id.et_user_insure, P1);
		bdbd.findViewById(R.id.button_submit).performClick();
		assertTrue(TestBackend.idleUntil(bdbd::isFinishing, 10000));
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals(ZS, prefs().getString("USER_BDBD_USERID", ""));
		assertEquals(P1, prefs().getString("USER_BDBD_INSURENO", ""));
		// The bound policy is not a new car, so the new car plate service only toasts.
		assertEquals("0", prefs().getString("USER_BDBD_IS_NEWCAR", ""));

		hub.findViewById(R.id.ll_xcsp).performClick();
		assertEquals("您没有需要上牌的新车", ShadowToast.getTextOfLatestToast());
		hub.findViewById(R.id.ll_clxx).performClick();
		next(hub, UI_User_Clxx_Bdlb.class);
	}

	@Test
	public void webListShowsTheBoundPersonsPoliciesAndTheEPolicyIsSaved() throws Exception {
		bind(ZS, P1);
		UI_BillService hub = start(UI_BillService.class, new Intent());
		hub.findViewById(R.id.ll_dzbd).performClick();
		Intent in = next(hub, UI_User_Web_Bdlb.class);
		// The list URL names the backend's web port, the bound policy and certificate, and
		// Source=2.
		String url = "http://127.0.0.1:" + backend.port("web") + "/OnlineCorrection/WebPolicyListQuery?PolicyNumber=" + P1
				+ "&CertificateNo=" + ZS + "&Source=2";
		assertEquals(url, in.getStringExtra("WEB_VIEW_URL"));
		UI_User_Web_Bdlb list = start(UI_User_Web_Bdlb.class, in);
		WebView web = (WebView) list.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The download button is hidden on the list and shown only on an e-policy page.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.rightBtn).getVisibility());

		// the page the web view shows: the holder's three policies, each opening its e-policy through the bridge
		String page = HttpPoster.getInstance().get(url);
		assertTrue(page.contains(P1) && page.contains(P2) && page.contains(P3));
		assertFalse(page.contains(P4));
		// Finds the first mStartWebPolicyInfo('a','b') call in the page; group 2 is the e-policy
		// URL fetched further down.
		Matcher call = Pattern.compile("pelderio\\.mStartWebPolicyInfo\\('(.+?)','(.+?)'\\)").matcher(page);
		assertTrue(call.find());
		((UI_User_Web_Bdlb.mPelderioJavaScript) shadowOf(web).getJavascriptInterface("pelderio"))
				.mStartWebPolicyInfo(call.group(1), call.group(2));
		// The interface registered as "pelderio" is called directly, as the page's script would
		// call it, and opens the same screen again titled as the e-policy.
		Intent ePolicy = next(list, UI_User_Web_Bdlb.class);
		assertEquals("电子保单", ePolicy.getStringExtra("WEB_VIEW_TITLE"));
		assertTrue(HttpPoster.getInstance().get(call.group(2)).contains("大众朗逸"));

		UI_User_Web_Bdlb detail = start(UI_User_Web_Bdlb.class, ePolicy);
		TextView download = (TextView) detail.findViewById(R.id.rightBtn);
		assertEquals(View.VISIBLE, download.getVisibility());
		assertEquals("下载保单", download.getText().toString());
		download.performClick();
		String saved = "下载成功，文件路径：";
		assertTrue(TestBackend.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved), 10000));
		File file = new File(ShadowToast.getTextOfLatestToast().substring(saved.length()));
		assertTrue(file.getPath().contains("/ASTP/Bill/"));
		byte[] jpeg = Files.readAllBytes(file.toPath());
		// A JPEG begins with the bytes FF D8, so the second byte shows the saved file is one.
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void personnelCorrectionOfTheInsuredsPhoneEndsAsAnEndorsementAndAnEvaluation() throws Exception {
		bind(ZS, P1);
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setPhoneNum("13800000001");
		UI_BillService hub = start(UI_BillService.class, new Intent());
		hub.findViewById(R.id.ll_bdry).performClick();
		UI_User_Bdry_Bdlb lists = start(UI_User_Bdry_Bdlb.class, next(hub, UI_User_Bdry_Bdlb.class));
		ListView list = (ListView) lists.findViewById(R.id.sortlist);
		// Five rows, some of them section headers such as the expired one at index 3; index 2 is
		// policy P2.
		assertTrue(TestBackend.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
		lists.findViewById(R.id.button_submit).performClick();
		// Submitting with nothing checked only toasts.
		assertEquals("请选择需要修改的保单", ShadowToast.getTextOfLatestToast());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(P2, text(row, R.id.tv_bd_no));
		assertEquals("请选择需要修改的交强险或商业险保单（已过期）", text(list.getAdapter().getView(3, null, list), R.id.tv_bd_type));
		row.findViewById(R.id.img_check).performClick();
		lists.findViewById(R.id.button_submit).performClick();

		UI_User_Bdry_Xxgz info = start(UI_User_Bdry_Xxgz.class, next(lists, UI_User_Bdry_Xxgz.class));
		// The insured's phone arrives from the policy lookup, so the field is awaited.
		assertTrue(TestBackend.idleUntil(() -> "13800000001".equals(text(info, R.id.edt_beibao_phone)), 10000));
		assertEquals("沪A12345", text(info, R.id.tv_carno_info));
		info.findViewById(R.id.button_submit).performClick();
		// Submitting before editing is refused; the edit button makes the phone field editable.
		assertEquals("请先修改人员信息", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.button_beibao_xiugai).performClick();
		assertTrue(info.findViewById(R.id.edt_beibao_phone).isFocusable());
		type(info, R.id.edt_beibao_phone, "13900000009");
		info.findViewById(R.id.button_submit).performClick();
		Intent in = next(info, UI_User_Xg_bc.class);
		// BDRY_QM_FLAG sends the photo screen on to the personnel signature screen.
		assertTrue(in.getBooleanExtra("BDRY_QM_FLAG", false));

		UI_User_Xg_bc photos = start(UI_User_Xg_bc.class, in);
		photos.findViewById(R.id.button_submit).performClick();
		assertEquals("请先拍摄身份证正面照", ShadowToast.getTextOfLatestToast());
		photos.findViewById(R.id.img_photo_zm).performClick();
		// The ID card front is type "1" and its back type "3".
		photo(photos, "1", OcrTest.picture("姓名 张三", "公民身份号码 " + ZS));
		photos.findViewById(R.id.img_photo_fm).performClick();
		photo(photos, "3", OcrTest.picture("签发机关 上海市公安局", "有效期限 2020.01.01-2040.01.01"));
		photos.findViewById(R.id.button_submit).performClick();
		assertTrue(TestBackend.idleUntil(() -> shadowOf(photos).peekNextStartedActivity() != null, 10000));
		// Both ID pictures are uploaded under P2 before the signature screen starts.
		assertEquals(2, backend.data.where("image", "policy", P2).size());

		UI_User_Bdry_qm sign = start(UI_User_Bdry_qm.class, next(photos, UI_User_Bdry_qm.class));
		assertEquals(View.VISIBLE, sign.findViewById(R.id.ll_beibao).getVisibility());
		// Only the insured's section changed, so only it is shown.
		assertEquals(View.GONE, sign.findViewById(R.id.ll_toubao).getVisibility());
		assertEquals("13900000009", text(sign, R.id.edt_beibao_phone_modify));
		Intent rate = signAndSubmit(sign);
		Map<String, String> endorse = backend.data.find("endorse", "policy", P2);
		assertEquals("01", endorse.get("reason"));
		// Changes are listed as field:old>new.
		assertEquals("insuredMobile:13800000001>13900000009", endorse.get("changes"));
		// Three comma-separated image ids, one more than the two ID pictures uploaded before
		// signing.
		assertEquals(3, endorse.get("images").split(",").length);
		// pushSign carries the app's stored phone number.
		assertEquals("13800000001", endorse.get("pushSign"));
		assertEquals(endorse.get("no"), rate.getStringExtra("USER_endorseNo"));

		UI_User_Fwpj fwpj = start(UI_User_Fwpj.class, rate);
		fwpj.findViewById(R.id.button_czfb_bmy).performClick();
		type(fwpj, R.id.et_info, "办理很快 & 方便");
		fwpj.findViewById(R.id.rightBtn).performClick();
		assertTrue(TestBackend.idleUntil(fwpj::isFinishing, 10000));
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> appraise = backend.data.find("appraise", "endorse", endorse.get("no"));
		// The three answers follow from the button pressed; the remark must come back unchanged,
		// ampersand included.
		assertEquals("01/02/01", appraise.get("question1") + "/" + appraise.get("question2") + "/" + appraise.get("question3"));
		assertEquals("办理很快 & 方便", appraise.get("remarks"));
		next(fwpj, UI_BillService.class);
	}

	/** The values Xxgz keeps: the policy's, and the edited ones. */
	private static void edited(String address) {
		// Each field gets the same value under both the policy-info and the modify prefix, so
		// nothing differs until the address below is set.
		String[][] fields = { { "insurerName", "张三" }, { "insuranerMobile", "13800000001" },
				{ "insuranerEmail", "zhangsan@example.com" }, { "insuraneraddress", "上海市浦东新区世纪大道100号" },
				{ "applicantName", "张三" }, { "applicantMobile", "13800000001" }, { "applicantEmail", "zhangsan@example.com" },
				{ "vehicleOwnerName", "张三" }, { "vehicleOwnerMobile", "13800000001" }, { "vehicleOwneEmail", "zhangsan@example.com" },
				{ "vehicleLicenceCode", "沪A12345" }, { "vehicleFrameNo", "LSVAU2180N2123456" }, { "engineNo", "EA211456789" },
				{ "insuranerCertificateNo", ZS }, { "applicantCertificateNo", ZS }, { "vehicleOwnerCertificateNo", ZS } };
		for (String[] f : fields) {
			prefs().setString("hk_policy_info_" + f[0], f[1]);
			prefs().setString("hk_policy_modify_" + f[0], f[1]);
		}
		prefs().setString("hk_policy_modify_insuraneraddress", address);
	}

	@Test
	public void signatureScreenTakesAnAddressOnlyChangeAndAsksForAChangeWhenThereIsNone() throws Exception {
		bind(ZS, P1);
		Intent in = new Intent().putExtra("USER_INSURE_NO", P1);
		edited("上海市浦东新区世纪大道100号");
		start(UI_User_Bdry_qm.class, in);
		// With no field differing, the signature screen toasts on start.
		assertEquals("请先修改人员信息", ShadowToast.getTextOfLatestToast());

		// Resetting the toasts makes the null check below prove the second start shows none.
		ShadowToast.reset();
		edited("上海市黄浦区南京东路1号");
		UI_User_Bdry_qm sign = start(UI_User_Bdry_qm.class, in);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, sign.findViewById(R.id.ll_beibao).getVisibility());
		assertEquals("上海市黄浦区南京东路1号", text(sign, R.id.edt_beibao_addr_modify));
		signAndSubmit(sign);
		assertEquals("insuredAddress:上海市浦东新区世纪大道100号>上海市黄浦区南京东路1号",
				backend.data.find("endorse", "policy", P1).get("changes"));
	}

	@Test
	public void vehicleCorrectionOfThePlateByALicencePicture() throws Exception {
		bind(ZS, P1);
		UI_BillService hub = start(UI_BillService.class, new Intent());
		hub.findViewById(R.id.ll_clxx).performClick();
		UI_User_Clxx_Bdlb lists = start(UI_User_Clxx_Bdlb.class, next(hub, UI_User_Clxx_Bdlb.class));
		ListView list = (ListView) lists.findViewById(R.id.sortlist);
		assertTrue(TestBackend.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
		// Row 1 is picked from the five rows.
		list.getAdapter().getView(1, null, list).findViewById(R.id.img_check).performClick();
		lists.findViewById(R.id.button_submit).performClick();

		UI_User_Clxx_bd car = start(UI_User_Clxx_bd.class, next(lists, UI_User_Clxx_bd.class));
		assertTrue(TestBackend.idleUntil(() -> "沪A12345".equals(text(car, R.id.et_user_carno)), 10000));
		car.findViewById(R.id.ocr_button_carno).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		// a licence of another car is refused, the policy's car with its new plate is taken
		photo(car, "2", OcrTest.picture("号牌号码 沪B67890", "所有人 张三", "车辆识别代号 LSVAU2180N2999999", "发动机号码 EA211456789"));
		assertTrue(TestBackend.idleUntil(() -> toast("您上传的行驶证信息与保单不匹配，请重新上传"), 10000));
		car.findViewById(R.id.ocr_button_carno).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		photo(car, "2", OcrTest.picture("号牌号码 沪B67890", "所有人 张三", "车辆识别代号 LSVAU2180N2123456", "发动机号码 EA211456789"));
		assertTrue(TestBackend.idleUntil(() -> "沪B67890".equals(text(car, R.id.et_user_carno)), 10000));

		type(car, R.id.et_user_engineno, "EA211000000");
		car.findViewById(R.id.button_submit).performClick();
		// Only one of plate, frame and engine may change per correction.
		assertEquals("车牌号、车架号、发动机号，只能三选一修改", ShadowToast.getTextOfLatestToast());
		type(car, R.id.et_user_engineno, "EA211456789");
		car.findViewById(R.id.button_submit).performClick();
		Intent in = next(car, UI_User_Xg_bc.class);
		// PHOTO_TYPE_DEFAULT 1 marks the licence front as already taken.
		assertEquals(1, in.getIntExtra("PHOTO_TYPE_DEFAULT", 0));

		// the licence's front was taken above: only its copy page is asked for
		UI_User_Xg_bc photos = start(UI_User_Xg_bc.class, in);
		photos.findViewById(R.id.img_photo_fm).performClick();
		// The licence's copy page is photo type "4".
		photo(photos, "4", OcrTest.picture("号牌号码 沪B67890", "档案编号 310000123456"));
		photos.findViewById(R.id.button_submit).performClick();
		assertTrue(TestBackend.idleUntil(() -> shadowOf(photos).peekNextStartedActivity() != null, 10000));

		UI_User_Xcbd_qm sign = start(UI_User_Xcbd_qm.class, next(photos, UI_User_Xcbd_qm.class));
		assertEquals("车牌号", text(sign, R.id.txt_modify_title));
		assertEquals("沪B67890", text(sign, R.id.et_user_carno_modify));
		assertEquals(View.GONE, sign.findViewById(R.id.ll_chezhu).getVisibility());
		signAndSubmit(sign);
		Map<String, String> endorse = backend.data.find("endorse", "policy", P1);
		// A plate change is reason "04", against "01" for the personnel change.
		assertEquals("04", endorse.get("reason"));
		assertEquals("plate:沪A12345>沪B67890", endorse.get("changes"));
	}

	@Test
	public void groupPolicyIsRefusedWithItsNotice() throws Exception {
		bind(WW, P4);
		UI_User_Bdry_Xxgz info = start(UI_User_Bdry_Xxgz.class, new Intent().putExtra("USER_INSURE_NO", P4));
		assertTrue(TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message) != null, 10000));
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("尊敬的客户，您的保单是团体保单，不支持在线批改，请您前往当地网点柜台办理批改业务", text(notice.getWindow().getDecorView(), R.id.message));
		// The group policy's data is not kept in PrefStore.
		assertEquals("", prefs().getString("hk_policy_info_insuranerMobile", ""));
		notice.findViewById(R.id.positiveButton).performClick();
		// Confirming the notice closes the correction screen.
		assertTrue(info.isFinishing());
	}
}
