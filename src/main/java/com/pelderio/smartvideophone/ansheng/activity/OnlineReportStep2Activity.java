/*
 * Runs the second step of an online accident report: it gathers vehicle, reporter, other-party,
 * place, time and reason input, checks it, saves it to ReportStore and then asks the claim server
 * two questions in a row. A submit sends a policy check on a worker thread. ResultHandler routes
 * the reply by arg1 to handlePolicyResponse, which on success starts the place check;
 * handlePlaceResponse turns that reply into PrefStore entries and a move to
 * OnlineReportStep5Activity. Both replies share one progress dialog field, and ReportStore carries
 * the position and reason across screens, written in onPause and read back in onResume. The time
 * comes from a five-wheel picker that limits picks to this year up to the moment it was built, or
 * last year from that date on, and an OCR screen can fill the vehicle fields.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.byl.datepicker.wheelview.OnWheelScrollListener;
import com.byl.datepicker.wheelview.WheelView;
import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter;
import com.pelderio.smartvideophone.ansheng.model.EightFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.TenFieldRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.ReportStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineReportStep2Activity extends Activity {

	private Button positionButton;
	private EditText carNumEdit, vehicleFrameEdit, engineNumEdit, reporterEdit, reporterPhoneEdit, otherCarEdit,
			otherNameEdit, otherPhoneEdit, positionEdit;
	private TextView timeView, reasonView;
	private Button nextButton, ocrCameraButton;
	private RelativeLayout otherLayout;
	/**
	 * Whether the report involves only this vehicle; initViews sets it from the IS_SINGLE extra
	 * (true when the extra is absent), and when false SubmitListener also requires the other
	 * party's name, phone and plate.
	 */
	private boolean isSingle = true;

	/**
	 * Opens UI_LocationSelect with startActivity, not for a result, so this screen reads no place
	 * back from it directly; onResume reloads positionEdit from ReportStore instead.
	 */
	public class LocationSelectListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {

			Intent i = new Intent();
			i.setClass(OnlineReportStep2Activity.this, UI_LocationSelect.class);
			startActivity(i);
		}
	}

	/**
	 * One progress dialog shared by both server replies and by onResume; every show first
	 * dismisses and clears the old one, so at most one is held at a time.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Built with the no-argument Handler constructor on the main thread, so handleMessage runs on
	 * the main thread and may touch views even though the requests run on worker threads.
	 */
	class ResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// arg1 holds the request code given to WebGetThread (101 from requestPolicyCheck, 102
			// from requestPlaceCheck) and arg2 the stage the response methods switch on; obj is
			// cast to String, so it must be a String or null.
			int what = msg.arg1;
			int status = msg.arg2;
			switch (what) {
			case 101: {
				handlePolicyResponse(status, (String) msg.obj);
				break;
			}
			case 102: {
				handlePlaceResponse(status, (String) msg.obj);
				break;
			}
			default:
				break;
			}
		}

	}

	public void showToast(String toast) {
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 功能描述：出险地点确认数据处理
	 * 
	 * @param status
	 *            状态
	 * @param response
	 *            具体提示信息
	 */
	public void handlePlaceResponse(int status, String response) {
		// Status 1 opens the loading dialog, 2 closes it and 3 carries the reply body; any other
		// status is ignored.
		switch (status) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(OnlineReportStep2Activity.this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			// An empty or null body skips parsing and shows the dial dialog with the fixed
			// maintenance text.
			if (!TextUtils.isEmpty(response)) {
				EightFieldRecord placeBean = parsePlaceJson(response);

				// issuccess "1" means the place was accepted: its parts are stored and the flow
				// moves to OnlineReportStep5Activity. "3" shows errorMessage in a plain message
				// dialog; any other value, including one left unset by a parse failure, falls
				// through to the dial dialog.
				if ("1".equals(placeBean.getValue1())) {
					// 记录全局变量
					savePlaceInfo(placeBean);

					// 跳转页面到下一级
					Intent intent = new Intent();
					intent.setClass(this, OnlineReportStep5Activity.class);
					startActivity(intent);
				} else {
					if ("3".equals(placeBean.getValue1())) {
						showMessageDialog(placeBean.getValue2() + "");
					} else {

						if (!TextUtils.isEmpty(placeBean.getValue2())) {
							showDialDialog(placeBean.getValue2() + "");
						} else {
							showDialDialog("您好，系统维护中，请拨打示例保险电话解决");
						}
					}
				}
			} else {
				showDialDialog("您好，系统维护中，请拨打示例保险电话解决");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the generic slots back to named keys exactly as parsePlaceJson filled them: value5
	 * State, value8 City, value4 County, value3 Place, value6 Longitude, value7 Latitude. Place
	 * also goes to ReportStore and the field, so onResume's reload keeps it.
	 */
	public void savePlaceInfo(EightFieldRecord placeBean) {
		PrefStore psf = new PrefStore(getApplicationContext());
		psf.setString("CheckPlace_State", placeBean.getValue5());
		psf.setString("CheckPlace_City", placeBean.getValue8());
		psf.setString("CheckPlace_County", placeBean.getValue4());
		psf.setString("CheckPlace_Place", placeBean.getValue3());
		psf.setString("CheckPlace_Longitude", placeBean.getValue6());
		psf.setString("CheckPlace_Latitude", placeBean.getValue7());

		ReportStore rs = new ReportStore(getApplicationContext());
		rs.setPos(placeBean.getValue3());
		positionEdit.setText(placeBean.getValue3());
	}

	/**
	 * Stores value3 to value10 under PolicyInfo_ keys; issuccess and errorMessage (value1, value2)
	 * are not kept. cancelReport later reads the two policy numbers back from here.
	 */
	public void savePolicyInfo(TenFieldRecord policyBean) {
		PrefStore psf = new PrefStore(getApplicationContext());
		psf.setString("PolicyInfo_voluntaryPolicyNumber", policyBean.getValue3());
		psf.setString("PolicyInfo_ctplPolicyNumber", policyBean.getValue4());
		psf.setString("PolicyInfo_insuredName", policyBean.getValue5());
		psf.setString("PolicyInfo_insuredBrandModel", policyBean.getValue6());
		psf.setString("PolicyInfo_agentCode", policyBean.getValue7());
		psf.setString("PolicyInfo_goodCustomer", policyBean.getValue8());
		psf.setString("PolicyInfo_isJoinGoodCustomer", policyBean.getValue9());
		psf.setString("PolicyInfo_localPeccancyZize", policyBean.getValue10());
	}

	/*
	 * 出险地点确认结果解析
	 */
	public EightFieldRecord parsePlaceJson(String sGetPlaceJson) {
		EightFieldRecord placeBean = new EightFieldRecord();

		// getString throws when a key is missing, and the catch only logs, so slots set before the
		// failure keep their values and the rest stay at the record's defaults. Place is read
		// last, so any missing key leaves value3 unset; input that is not a JSON object leaves
		// every slot unset.
		try {
			JSONObject mGetPlaceJsonInfo = new JSONObject(sGetPlaceJson);
			placeBean.setValue1(mGetPlaceJsonInfo.getString("issuccess"));
			placeBean.setValue2(mGetPlaceJsonInfo.getString("errorMessage"));
			placeBean.setValue4(mGetPlaceJsonInfo.getString("County"));
			placeBean.setValue5(mGetPlaceJsonInfo.getString("State"));
			placeBean.setValue6(mGetPlaceJsonInfo.getString("Longitude"));
			placeBean.setValue7(mGetPlaceJsonInfo.getString("Latitude"));
			placeBean.setValue8(mGetPlaceJsonInfo.getString("City"));

			placeBean.setValue3(mGetPlaceJsonInfo.getString("Place"));

		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return placeBean;
	}

	public void requestPlaceCheck() {
		String LossPlace = positionEdit.getText().toString();

		ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = sp.getIp();
		int port = sp.getPort();

		String url = "http://IP:PORT/ClaimServer/CheckPlace?LossPlace=xxx";
		url = url.replace("IP:", ip + ":");
		url = url.replace(":PORT", ":" + port);
		// The one-argument URLEncoder.encode uses the platform default charset.
		url = url.replace("LossPlace=xxx", "LossPlace=" + URLEncoder.encode(LossPlace));

		// The GET runs on a new plain thread; a fresh ResultHandler tagged 102 routes its reply to
		// handlePlaceResponse.
		WebGetThread wgt = new WebGetThread(url, 102, new ResultHandler());
		Thread t = new Thread(wgt);
		t.start();

	}

	/**
	 * Same status stages as handlePlaceResponse; this is the first link of the submit chain,
	 * reached with request code 101.
	 */
	public void handlePolicyResponse(int status, String response) {
		switch (status) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(OnlineReportStep2Activity.this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(response)) {
				TenFieldRecord policyBean = parsePolicyJson(response);

				// On issuccess "1" the place check is started and the policy fields saved. The
				// place reply is handled on the main thread, which is busy running this method, so
				// savePolicyInfo has finished before any place reply reaches handlePlaceResponse.
				if ("1".equals(policyBean.getValue1())) {

					requestPlaceCheck();
					// 保存全局变量
					savePolicyInfo(policyBean);
				} else {
					// Unlike the place reply, a failure here never uses the plain message dialog;
					// errorMessage text, or the fixed text when it is empty, goes to the dial
					// dialog.
					if (!TextUtils.isEmpty(policyBean.getValue2())) {
						showDialDialog(policyBean.getValue2() + "");
					} else {
						showDialDialog("您好，系统维护中，请拨打示例保险电话解决");
					}
				}
			} else {
				showDialDialog("您好，系统维护中，请拨打示例保险电话解决");
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 保单校验结果解析
	 */
	public TenFieldRecord parsePolicyJson(String sGetPolicyJson) {
		TenFieldRecord policyBean = new TenFieldRecord();

		try {
			// Same failure handling as parsePlaceJson: a missing key stops reading, so later slots
			// up to value10 stay unset.
			JSONObject mGetPlaceJsonInfo = new JSONObject(sGetPolicyJson);
			policyBean.setValue1(mGetPlaceJsonInfo.getString("issuccess"));
			policyBean.setValue2(mGetPlaceJsonInfo.getString("errorMessage"));
			policyBean.setValue3(mGetPlaceJsonInfo.getString("voluntaryPolicyNumber"));
			policyBean.setValue4(mGetPlaceJsonInfo.getString("ctplPolicyNumber"));
			policyBean.setValue5(mGetPlaceJsonInfo.getString("insuredName"));
			policyBean.setValue6(mGetPlaceJsonInfo.getString("insuredBrandModel"));
			policyBean.setValue7(mGetPlaceJsonInfo.getString("agentCode"));
			policyBean.setValue8(mGetPlaceJsonInfo.getString("goodCustomer"));
			policyBean.setValue9(mGetPlaceJsonInfo.getString("isJoinGoodCustomer"));
			policyBean.setValue10(mGetPlaceJsonInfo.getString("localPeccancyZize"));
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return policyBean;
	}

	public void requestPolicyCheck() {

		ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = sp.getIp();
		int port = sp.getPort();

		// The fields are read again here rather than from ReportStore; the date is whatever
		// timeView shows, either the yyyy-MM-dd HH:mm:ss text from initViews or the picker's
		// confirmed value in the same shape.
		String vehicleLicenceCode = carNumEdit.getText().toString();
		String vehicleFrameCode = vehicleFrameEdit.getText().toString();
		String engineNo = engineNumEdit.getText().toString();
		String LossDate = timeView.getText().toString();
		String primaryPhone = reporterPhoneEdit.getText().toString();

		// Each xxx marker is replaced through its own name-qualified pattern, so the five
		// identical markers never mix; an empty field is sent as an empty parameter.
		String url = "http://IP:PORT/ClaimServer/PolicyCheck?vehicleLicenceCode=xxx&engineNo=xxx&vehicleFrameCode=xxx&LossDate=xxx&PrimaryPhone=xxx";
		url = url.replace("IP:", ip + ":");
		url = url.replace(":PORT", ":" + port);
		url = url.replace("vehicleLicenceCode=xxx", "vehicleLicenceCode=" + URLEncoder.encode(vehicleLicenceCode));
		url = url.replace("engineNo=xxx", "engineNo=" + URLEncoder.encode(engineNo));
		url = url.replace("vehicleFrameCode=xxx", "vehicleFrameCode=" + URLEncoder.encode(vehicleFrameCode));
		url = url.replace("LossDate=xxx", "LossDate=" + URLEncoder.encode(LossDate));
		url = url.replace("PrimaryPhone=xxx", "PrimaryPhone=" + URLEncoder.encode(primaryPhone));

		// Code 101 routes the reply to handlePolicyResponse; it does not clash with the 101 used
		// for the OCR screen, since this one arrives as Message.arg1 and that one as
		// onActivityResult's requestCode.
		WebGetThread wgt = new WebGetThread(url, 101, new ResultHandler());
		Thread t = new Thread(wgt);
		t.start();
	}

	private LayoutInflater inflater = null;
	private View timepickerView = null;// 时间选择器布局
	/**
	 * Container holding the inflated picker; its visibility is what the show, cancel and confirm
	 * listeners toggle.
	 */
	private LinearLayout llayout;
	private TextView positiveTextView, negativeTextView;

	private WheelView startYearWheel;// 年
	private WheelView startMonthWheel;// 月
	private WheelView startDayWheel;// 日
	private WheelView startHourWheel;// 时
	private WheelView startMinuteWheel;// 分
	
	/**
	 * Passes the current reason text, which may still be the 请选择 placeholder, to
	 * OnlineReportStep4Activity; no result comes back, so a new reason appears only through
	 * onResume's ReportStore read.
	 */
	public class ReasonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(OnlineReportStep2Activity.this, OnlineReportStep4Activity.class);
			i.putExtra("SELECT_REASON", reasonView.getText().toString());
			startActivity(i);

		}
	}
	
	/**
	 * Checks in a fixed order and toasts only the first failure; when all pass it writes every
	 * field to ReportStore and starts requestPolicyCheck, which may lead to the place check and
	 * then OnlineReportStep5Activity.
	 */
	public class SubmitListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String carNum = carNumEdit.getText().toString().trim();
			String carId = vehicleFrameEdit.getText().toString().trim();
			String carFdj = engineNumEdit.getText().toString().trim();
			String pos = positionEdit.getText().toString().trim();
			
			// 车牌号和车架号任意一条填
			if (TextUtils.isEmpty(carNum) && TextUtils.isEmpty(carId)) {
				showToast("请您填写车牌号或车架号任意一项信息进行保单验证");
			} else if (TextUtils.isEmpty(carFdj)) {
				showToast("请输入发动机号");
			} else if (TextUtils.isEmpty(reporterEdit.getText().toString().trim())) {
				showToast("请输入报案人姓名");
			} else if (!isSingle
					&& (TextUtils.isEmpty(otherNameEdit.getText().toString().trim()))) {
				// These three checks apply only when isSingle is false; for a single-vehicle
				// report the hidden other-party fields are not checked but are still saved below.
				showToast("请输入对方姓名");
			} else if (!isSingle
					&& TextUtils.isEmpty(otherPhoneEdit.getText().toString().trim())) {
				showToast("请输入对方电话");
			} else if (!isSingle
					&& TextUtils.isEmpty(otherCarEdit.getText().toString().trim())) {
				showToast("请输入对方车牌号");
			}
			else if (TextUtils.isEmpty(pos)) {
				showToast("请输入出险地点");
			} else if ("请选择".equals(reasonView.getText().toString())) {
				// The reason view holds the literal 请选择 until a reason is chosen (set by initViews
				// and onResume), so matching it means nothing was picked.
				showToast("请选择事故情况");
			} else {

				// 保存到ReportStore中去
				ReportStore rs = new ReportStore(
						getApplicationContext());
				// Trimmed copies are stored except the two phone numbers, position, time and
				// reason, which are saved as shown.
				rs.setCarNum(carNumEdit.getText().toString().trim());
				rs.setCarId(vehicleFrameEdit.getText().toString().trim());
				rs.setCarFdj(engineNumEdit.getText().toString().trim());
				rs.setName(reporterEdit.getText().toString().trim());
				rs.setPhone(reporterPhoneEdit.getText().toString());
				rs.setOtherCarNum(otherCarEdit.getText().toString().trim());
				rs.setOtherName(otherNameEdit.getText().toString().trim());
				rs.setOtherPhone(otherPhoneEdit.getText().toString());
				rs.setPos(positionEdit.getText().toString());
				rs.setTime(timeView.getText().toString());
				rs.setReason(reasonView.getText().toString());

				requestPolicyCheck();
			}

		}
	}

	/**
	 * 获取年份
	 */
	private int startYear = 0;

	/**
	 * 功能描述：显示时间选择滚轮
	 * 
	 */
	public class ShowTimePickerListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Shows the picker that initPickerView added to llayout; the wheels keep their last
			// positions between openings.
			llayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 功能描述：取消时间选择
	 * 
	 */
	public class CancelTimeListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Hides the picker without touching timeView; the selected fields keep the scrolled
			// values, so a later confirm uses them.
			llayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 功能描述：确定选择时间
	 * 
	 */
	public class ConfirmTimeListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The year prints all its digits despite %02d. Example: year Y, month 3, day 5 at 9:07
			// give "Y-03-05 09:07:00", the same shape initViews writes, so requestPolicyCheck gets
			// one format either way.
			String selectDate = String.format("%02d-%02d-%02d %02d:%02d:00", selectedYear, selectedMonth, selectedDay,
					selectedHour, selectedMinute);
			timeView.setText(selectDate);
			llayout.setVisibility(View.GONE);
		}

	}

	/**
	 * The moment the picker was built, captured once in createDatePicker; wheels are clamped
	 * against it, so a picker left open does not move its upper bound forward.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private int currentHour;
	private int currentMinute;

	/**
	 * The picked date and time as plain numbers: month and day 1-based, hour and minute 0-based,
	 * matching the wheel items plus the offsets in wheelChangeListener.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	private int selectedHour;
	private int selectedMinute;

	/**
	 * Replaced on each updateDayWheel call so the day wheel lists as many days as the chosen
	 * month.
	 */
	private NumericWheelAdapter adapterDay;

	/**
	 * 更新时间轮
	 */
	OnWheelScrollListener wheelChangeListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// The year adapter spans startYear - 1 to startYear, so item 0 is last year and item 1
			// this year, hence the minus one; month and day items are 0-based and hour and minute
			// items equal their values.
			selectedYear = startYearWheel.getCurrentItem() + startYear - 1;
			selectedMonth = startMonthWheel.getCurrentItem() + 1;
			selectedDay = startDayWheel.getCurrentItem() + 1;
			selectedHour = startHourWheel.getCurrentItem();
			selectedMinute = startMinuteWheel.getCurrentItem();

			// Within the current year nothing may pass the build moment: month, then day in that
			// month, then hour on that day, then minute in that hour are each pulled back.
			// Example: built on month 3 day 10 at 14:20, month 3 day 12 snaps to day 10, and 15:00
			// on day 10 snaps to 14:00.
			if (selectedYear == currentYear) {
				if (selectedMonth > currentMonth) {
					selectedMonth = currentMonth;
					startMonthWheel.setCurrentItem(currentMonth - 1);
				}

				if (selectedMonth == currentMonth && selectedDay > currentDay) {
					selectedDay = currentDay;
					startDayWheel.setCurrentItem(currentDay - 1);
				}

				if (selectedMonth == currentMonth && selectedDay == currentDay && selectedHour > currentHour) {
					selectedHour = currentHour;
					startHourWheel.setCurrentItem(currentHour);
				}

				if (selectedMonth == currentMonth && selectedDay == currentDay && selectedHour == currentHour
						&& selectedMinute > currentMinute) {
					selectedMinute = currentMinute;
					startMinuteWheel.setCurrentItem(currentMinute);
				}
			} else {
				// In last year the month may not be earlier than the build month, nor the day
				// earlier within that month; hour and minute are not checked. Example: built on
				// month 3 day 10, last year's month 2 snaps to 3 and month 3 day 5 snaps to day
				// 10.
				if (selectedMonth < currentMonth) {
					selectedMonth = currentMonth;
					startMonthWheel.setCurrentItem(currentMonth - 1);
				}

				if (selectedMonth == currentMonth && selectedDay < currentDay) {
					selectedDay = currentDay;
					startDayWheel.setCurrentItem(currentDay - 1);
				}
			}

			// Only a year or month scroll can change the month length, so only then is the day
			// wheel rebuilt; selectedDay is read again because updateDayWheel may have moved the
			// day down. Example: day 31 with month turned to 4 leaves 30 days, item 29, so
			// selectedDay becomes 30.
			if (wheel.getId() == startMonthWheel.getId() || wheel.getId() == startYearWheel.getId()) {
				updateDayWheel(selectedYear, selectedMonth);
				selectedDay = startDayWheel.getCurrentItem() + 1;
				startDayWheel.invalidateWheel(true);
			}

		}

		@Override
		public void onScrollingStarted(WheelView wheel) {}
	};

	/**
	 * Returns the day count for a 1-based month: 31 for 1, 3, 5, 7, 8, 10 and 12, 30 for the
	 * others except 2, which gets 29 when year % 4 is 0 and 28 otherwise.
	 */
	private int getDaysInMonth(int year, int month) {
		int days = 0;
		boolean isRun = false;
		switch (year % 4) {
		case 0:
			isRun = true;
			break;
		default:
			isRun = false;
		}
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;

		case 2:
			if (isRun)
				days = 29;
			else
				days = 28;
			break;
		default:
			days = 30;
			break;
		}

		return days;
	}

	/**
	 * Swaps in a new 1..dayNum adapter; the wheel's current index is kept and pulled to the last
	 * day when it would fall past the end. Example: index 30 (day 31) in a 28-day month becomes
	 * index 27.
	 */
	private void updateDayWheel(int curYear, int curMonth) {
		int dayNum = getDaysInMonth(curYear, curMonth);
		adapterDay = new NumericWheelAdapter(this, 1, dayNum, "%02d");
		adapterDay.setLabel("日");
		startDayWheel.setViewAdapter(adapterDay);

		int currContent = startDayWheel.getCurrentItem();
		if (currContent > (dayNum - 1)) {
			startDayWheel.setCurrentItem(dayNum - 1);
		}
	}

	/**
	 * The left button closes this screen; the right one, labelled 取消, asks before abandoning the
	 * report through showAbortDialog.
	 */
	private void initTitleBar() {
		TextView ttv = (TextView) findViewById(R.id.txt);
		ttv.setText("在线报案");

		Button lbtn = (Button) findViewById(R.id.leftBtn);
		lbtn.setVisibility(View.VISIBLE);
		lbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button rbtn = (Button) findViewById(R.id.rightBtn);
		rbtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		rbtn.setVisibility(View.VISIBLE);
		rbtn.setText("取消");

		rbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAbortDialog();
			}
		});
	}

	/**
	 * Captures now, builds the five wheels on an inflated wheel_date_picker view and sets both
	 * wheels and selected fields to now, so confirming without scrolling writes the current
	 * minute. startYear must be set first because the year range and the wheel offset depend on
	 * it.
	 */
	private View createDatePicker() {

		Calendar c = Calendar.getInstance();
		startYear = c.get(Calendar.YEAR);
		currentMonth = c.get(Calendar.MONTH) + 1;
		currentDay = c.get(Calendar.DAY_OF_MONTH);
		currentHour = c.get(Calendar.HOUR_OF_DAY);
		currentMinute = c.get(Calendar.MINUTE);

		currentYear = startYear;

		timepickerView = inflater.inflate(R.layout.wheel_date_picker, null);

		// year
		startYearWheel = (WheelView) timepickerView.findViewById(R.id.year);
		NumericWheelAdapter startYearAdapter = new NumericWheelAdapter(this, startYear - 1, startYear);
		startYearAdapter.setLabel("年");
		startYearWheel.setViewAdapter(startYearAdapter);
		startYearWheel.addScrollingListener(wheelChangeListener);

		// month
		startMonthWheel = (WheelView) timepickerView.findViewById(R.id.month);
		NumericWheelAdapter startMonthAdapter = new NumericWheelAdapter(this, 1, 12, "%02d");
		startMonthAdapter.setLabel("月");
		startMonthWheel.setViewAdapter(startMonthAdapter);
		startMonthWheel.addScrollingListener(wheelChangeListener);

		// day
		startDayWheel = (WheelView) timepickerView.findViewById(R.id.day);
		// The day wheel gets an adapter sized for the current month here, before
		// setCurrentItem(currentDay - 1) below, so that index is in range.
		updateDayWheel(currentYear, currentMonth);
		startDayWheel.addScrollingListener(wheelChangeListener);

		// hour
		startHourWheel = (WheelView) timepickerView.findViewById(R.id.min);
		// The hour wheel was looked up by id min, and the minute wheel below uses id sec.
		NumericWheelAdapter adapter3 = new NumericWheelAdapter(this, 0, 23, "%02d");
		adapter3.setLabel("时");
		startHourWheel.setViewAdapter(adapter3);
		startHourWheel.addScrollingListener(wheelChangeListener);

		// minute
		startMinuteWheel = (WheelView) timepickerView.findViewById(R.id.sec);
		NumericWheelAdapter adapter4 = new NumericWheelAdapter(this, 0, 59, "%02d");
		adapter4.setLabel("分");
		startMinuteWheel.setViewAdapter(adapter4);
		startMinuteWheel.addScrollingListener(wheelChangeListener);

		startYearWheel.setVisibleItems(7);
		startMonthWheel.setVisibleItems(7);
		startDayWheel.setVisibleItems(7);
		startHourWheel.setVisibleItems(7);
		startMinuteWheel.setVisibleItems(7);

		// 设置滚轮当前显示数值
		startYearWheel.setCurrentItem(1);
		startMonthWheel.setCurrentItem(currentMonth - 1);
		startDayWheel.setCurrentItem(currentDay - 1);
		startHourWheel.setCurrentItem(currentHour);
		startMinuteWheel.setCurrentItem(currentMinute);

		selectedYear = startYear;
		selectedMonth = currentMonth;
		selectedDay = currentDay;
		selectedHour = currentHour;
		selectedMinute = currentMinute;
		return timepickerView;
	}

	/**
	 * Needs the content view set; builds the picker once, adds it to llayout and wires the ok and
	 * cancel texts.
	 */
	private void initPickerView() {
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llayout = (LinearLayout) findViewById(R.id.ll);
		// The picker is built once per activity instance, so its clamping bounds stay fixed from
		// onCreate.
		View videopickerView = createDatePicker();
		llayout.addView(videopickerView);

		positiveTextView = (TextView) findViewById(R.id.text_ok);
		negativeTextView = (TextView) findViewById(R.id.text_cancel);
		negativeTextView.setOnClickListener(new CancelTimeListener());
		positiveTextView.setOnClickListener(new ConfirmTimeListener());
	}

	/**
	 * 提示消息框
	 * 
	 * @param message
	 */
	public void showMessageDialog(String message) {
		// Both buttons only dismiss; the dialog shows the server's text and leaves the user on
		// this screen.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep2Activity.this, R.style.Dialog);
		View layout = inflater.inflate(R.layout.ui_alert_dialog, null);

		Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
		Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);

		TextView messageTextView = (TextView) layout.findViewById(R.id.message);
		messageTextView.setText(message);

		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * 报案取消
	 */
	public void cancelReport() {

		// Sends a GET with the two policy numbers saved by savePolicyInfo, or the stored default
		// when no check succeeded; no ResultHandler is given, so handleMessage never sees this
		// request.
		ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = sp.getIp();
		int port = sp.getPort();

		PrefStore psf = new PrefStore(getApplicationContext());
		String voluntaryPolicyNumber = psf.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String ctplPolicyNumber = psf.getString("PolicyInfo_ctplPolicyNumber", "");
		String url = "http://IP:PORT/ClaimServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx";
		url = url.replace("IP:", ip + ":");
		url = url.replace(":PORT", ":" + port);
		url = url.replace("voluntaryPolicyNumber=xx", "voluntaryPolicyNumber=" + voluntaryPolicyNumber);
		url = url.replace("ctplPolicyNumber=xx", "ctplPolicyNumber=" + ctplPolicyNumber);

		WebGetThread wgt = new WebGetThread(url, 615, null);
		Thread t = new Thread(wgt);
		t.start();
	}

	public void initViews() {
		positionButton = (Button) findViewById(R.id.button_pos);

		carNumEdit = (EditText) findViewById(R.id.et_carnum);
		vehicleFrameEdit = (EditText) findViewById(R.id.et_chejia);
		engineNumEdit = (EditText) findViewById(R.id.et_fdj);
		reporterEdit = (EditText) findViewById(R.id.et_reporter);
		reporterPhoneEdit = (EditText) findViewById(R.id.et_reporter_phone);
		otherCarEdit = (EditText) findViewById(R.id.et_other_car);
		otherNameEdit = (EditText) findViewById(R.id.et_other_name_phone);
		otherPhoneEdit = (EditText) findViewById(R.id.et_other_phone);
		positionEdit = (EditText) findViewById(R.id.et_pos);
		timeView = (TextView) findViewById(R.id.et_time);
		reasonView = (TextView) findViewById(R.id.et_reason);

		// The reporter phone cannot be edited; it is filled from ReportStore below and then
		// overwritten by the AppPrefs phone, so the number shown is the AppPrefs one.
		reporterPhoneEdit.setEnabled(false);

		timeView.setOnClickListener(new ShowTimePickerListener());

		nextButton = (Button) findViewById(R.id.btn_next);
		ocrCameraButton = (Button) findViewById(R.id.button_ocr_camera);

		otherLayout = ((RelativeLayout) findViewById(R.id.rl_other));

		Intent intent = getIntent();
		// Only the other-party block's visibility and the submit checks depend on this flag.
		isSingle = intent.getBooleanExtra("IS_SINGLE", true);

		if (isSingle) {
			otherLayout.setVisibility(View.GONE);
		} else {
			otherLayout.setVisibility(View.VISIBLE);
		}

		// Restores earlier input from ReportStore, so coming back to this step shows what was
		// typed before.
		ReportStore rs = new ReportStore(getApplicationContext());
		this.carNumEdit.setText(rs.getCarNum());
		this.vehicleFrameEdit.setText(rs.getCarId());
		this.engineNumEdit.setText(rs.getCarFdj());
		this.reporterEdit.setText(rs.getName());
		this.reporterPhoneEdit.setText(rs.getPhone());
		this.otherCarEdit.setText(rs.getOtherCarNum());
		this.otherNameEdit.setText(rs.getOtherName());
		this.otherPhoneEdit.setText(rs.getOtherPhone());
		this.timeView.setText(rs.getTime());

		this.positionEdit.setText(rs.getPos());
		// When no position was stored, the current address from LocationManager fills the field.
		if (TextUtils.isEmpty(this.positionEdit.getText().toString())) {
			this.positionEdit.setText(LocationManager.getInstance(getApplicationContext()).getAddress());
		}

		// An empty stored time becomes now in yyyy-MM-dd HH:mm:ss, the shape ConfirmTimeListener
		// also writes.
		if (TextUtils.isEmpty(this.timeView.getText().toString())) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

			String str = formatter.format(curDate);
			this.timeView.setText(str);
		}

		if (TextUtils.isEmpty(this.reasonView.getText().toString())) {
			this.reasonView.setText("请选择");
		}

		AppPrefs psf = PrefsProvider.getAppPrefs(getApplicationContext());
		reporterPhoneEdit.setText(psf.getPhone());

		// Listeners are attached last, after every field has its starting text.
		nextButton.setOnClickListener(new SubmitListener());

		ocrCameraButton.setOnClickListener(new OcrPhotoListener());

		reasonView.setOnClickListener(new ReasonClickListener());
		
		positionButton.setOnClickListener(new LocationSelectListener());
	}

	// 提示拨打电话
	public void showDialDialog(String message) {
		// Each of the three call buttons starts ACTION_CALL with a fixed number, which dials
		// directly and needs the CALL_PHONE permission; the dialog stays open after a call and
		// only the close button dismisses it.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep2Activity.this, R.style.Dialog);
		View dialogLayout = inflater.inflate(R.layout.ui_alert_dial_dialog, null);

		Button dial95550 = (Button) dialogLayout.findViewById(R.id.dial95550);
		Button negativeButton = (Button) dialogLayout.findViewById(R.id.negativeButton);
		Button positiveButton = (Button) dialogLayout.findViewById(R.id.positiveButton);
		Button closeButton = (Button) dialogLayout.findViewById(R.id.button_close);

		TextView messageTextView = (TextView) dialogLayout.findViewById(R.id.message);
		messageTextView.setText(message);

		dial95550.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "5550100"));
				startActivity(intent);
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "110"));
				startActivity(intent);
			}

		});

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "120"));
				startActivity(intent);
			}

		});
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		dialog.setContentView(dialogLayout);
		dialog.show();
	}

	/**
	 * Only request code 101 from OcrPhotoListener is handled, and only when the result says
	 * PHOTO_TYPE "2"; the recognized values are read from PrefStore, not from the Intent, and
	 * resultCode is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 101:

			try {

				if (data != null) {
					String type = data.getStringExtra("PHOTO_TYPE");

					if ("2".equals(type)) {
						PrefStore psf = new PrefStore(getApplicationContext());
						String chepai = psf.getString("PHOTO_OCR_CHEPAI_ID", "");
						String chejia = psf.getString("PHOTO_OCR_CHEJIA_ID", "");
						String phone = psf.getString("PHOTO_OCR_FDJ_ID", "");

						// Each field is overwritten only by a non-empty value, so partial
						// recognition leaves the others as typed; the value under PHOTO_OCR_FDJ_ID
						// goes into engineNumEdit.
						if (!TextUtils.isEmpty(chejia)) {
							vehicleFrameEdit.setText(chejia);
						}
						if (!TextUtils.isEmpty(phone)) {
							engineNumEdit.setText(phone);
						}
						if (!TextUtils.isEmpty(chepai)) {
							carNumEdit.setText(chepai);
						}
					}
				}

			} catch (NullPointerException e) {
				// A NullPointerException from anywhere in the block is only printed, leaving the
				// fields as they were.
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Opens UI_OCR_Photo with PHOTO_TYPE "2" for a result under code 101; onActivityResult checks
	 * both values.
	 */
	public class OcrPhotoListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(OnlineReportStep2Activity.this, UI_OCR_Photo.class);

			intent.putExtra("PHOTO_TYPE", "2");
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * requestWindowFeature must precede setContentView or Android throws; the title bar, views and
	 * picker all look up ids in that layout, so they come after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_online_report_step02);

		initTitleBar();

		initViews();
		initPickerView();

	}

	/**
	 * Saves the position text, because onResume replaces the field with the stored value.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		ReportStore rs = new ReportStore(getApplicationContext());
		rs.setPos(positionEdit.getText().toString());

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears a loading dialog that may still be up when the user comes back, for example from
		// OnlineReportStep5Activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Also runs right after onCreate, so the stored position replaces the field's text on
		// every resume, including the first.
		ReportStore rs = new ReportStore(getApplicationContext());
		this.positionEdit.setText(rs.getPos());

		// A stored reason is taken only if it fits the accident type: type 1 takes any reason
		// except 两车碰撞, type 2 only 两车碰撞 or 我也说不清楚; otherwise the view keeps its text. Example:
		// type 2 with any other stored reason leaves the view unchanged.
		int type = rs.getAccidentType();
		if (type == 1) {
			if (!"两车碰撞".equals(rs.getReason())) {
				this.reasonView.setText(rs.getReason());
			}
		} else if (type == 2) {
			if ("两车碰撞".equals(rs.getReason()) || "我也说不清楚".equals(rs.getReason())) {
				this.reasonView.setText(rs.getReason());
			}
		}

		// 非空判断
		if (TextUtils.isEmpty(this.reasonView.getText().toString())) {
			this.reasonView.setText("请选择");
		}

	}

	/**
	 * 放弃报案确认框
	 */
	public void showAbortDialog() {
		// Confirming dismisses, starts UI_Home, sends cancelReport and finishes; cancelReport
		// needs only PrefStore and server prefs, so calling it after startActivity still works.
		// Declining just dismisses.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep2Activity.this, R.style.Dialog);
		View layout = inflater.inflate(R.layout.ui_alert_report_abort_dialog, null);

		Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
		Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(OnlineReportStep2Activity.this, UI_Home.class);
				startActivity(intent);
				cancelReport();
				finish();
			}

		});

		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		dialog.setContentView(layout);
		dialog.show();
	}

}
