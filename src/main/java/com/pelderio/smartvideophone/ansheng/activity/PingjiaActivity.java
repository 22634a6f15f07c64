/*
 * Lets the user rate a service case on three star bars with optional free text, and shows a past
 * rating read-only if one exists. While the views are set up, it asks the server whether the case
 * from the intent was already rated (request 150). The submit button sends the ratings (request
 * 151). Both requests run a WebGetThread on a new thread and report through a ResultHandler, which
 * routes by arg1 to handleLoadResult or handleSubmitResult. There arg2 drives a progress dialog (1
 * shows, 2 dismisses) or delivers the response text (3). Once a rating is shown or accepted, the
 * form is locked and the case's _TIP preference is set to 2.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.FiveFieldInfo;
import com.pelderio.smartvideophone.ansheng.model.PairRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PingjiaActivity extends BaseActivity
{

	private RatingBar qualityBar, attitudeBar, experienceBar;// 服务质量

	private EditText feedbackInput;

	private Button submitButton;

	private TextView caseNumberView, caseTimeView;

	private String caseNumber;

	/**
	 * Whole-star scores copied from the bars by their listeners. A value of 0 means that item is
	 * not rated yet, and it blocks submitting.
	 */
	private int attitudeScore = 0, qualityScore = 0, experienceScore = 0;

	/**
	 * The IP, PORT and each xxx placeholder are swapped in with String.replace when a request is
	 * built.
	 */
	private String evaluateUrlTemplate = "http://IP:PORT/AxatpServer/Evaluate?casenumber=xxx&ServiceAttitude=xxx&QualityOfService=xxx&Experience=xxx&additionalFeedBack=xxx";

	private String isEvaluateUrlTemplate = "http://IP:PORT/AxatpServer/IsEvaluate?casenumber=";

	private ProgressDialog progressDialog = null;

	/**
	 * A new one is created on the UI thread for each request, so its messages are handled there
	 * and may touch views. arg1 is the request id given to WebGetThread.
	 */
	public class ResultHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			int id = msg.arg1;

			int arg = msg.arg2;

			switch (id) {

			case 150:
				handleLoadResult(arg, (String) msg.obj);
				break;
			case 151:
				handleSubmitResult(arg, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	private void initTitleBar() {
		// 标题
		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("评价");
		// 后退
		Button btn_back = (Button) findViewById(R.id.leftBtn);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PingjiaActivity.this.finish();
			}
		});
	}

	private void initViews() {
		caseNumberView = (TextView) findViewById(R.id.text_casenumber);
		caseTimeView = (TextView) findViewById(R.id.text_casetime);

		attitudeBar = (RatingBar) findViewById(R.id.rating_pinjia_taidu);
		qualityBar = (RatingBar) findViewById(R.id.rating_pinjia_sudu);
		experienceBar = (RatingBar) findViewById(R.id.rating_pinjia_ganshou);
		feedbackInput = (EditText) findViewById(R.id.edt_pinjia);
		submitButton = (Button) findViewById(R.id.btn_tijiao);

		Intent intent = getIntent();

		caseNumber = intent.getStringExtra("Case_No");

		String time = intent.getStringExtra("TIME");

		caseNumberView.setText("" + caseNumber);
		caseTimeView.setText("" + time);

		attitudeBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float ratingNumber, boolean isUser) {
						// The float rating is truncated, so 3.5 stars becomes 3 and a half star
						// becomes 0, which the submit check treats as unrated.
						attitudeScore = (int) ratingBar.getRating();
					}
				});

		qualityBar
				.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						qualityScore = (int) ratingBar.getRating();
					}
				});

		experienceBar
				.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						experienceScore = (int) ratingBar.getRating();
					}
				});

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in the order attitude, quality, experience, and only the first
				// unrated item is reported.
				if (attitudeScore == 0) {
					showToast("请评价服务态度");
					return;
				}
				if (qualityScore == 0) {
					showToast("请评价服务质量");
					return;
				}
				if (experienceScore == 0) {
					showToast("请评价客户体验");
					return;
				}
				String additionFB = feedbackInput.getText().toString();
				// 调用评价接口
				// http://IP:PORT/AxatpServer/Evaluate?casenumber=xxx&ServiceAttitude=xxx&QualityOfService=xxx&Experience=xxx&additionalFeedBack=xxx
				ServerPrefs serverPrefs = PrefsProvider
						.getServerPrefs(getApplicationContext());
				String ip = serverPrefs.getWebIp();
				int port = serverPrefs.getWebPort();
				// Placeholders are replaced in turn. With port 8080, IP: becomes the stored host
				// plus a colon and :PORT becomes :8080. The case number is inserted without
				// encoding.
				String url = evaluateUrlTemplate.replace("IP:", ip + ":")
						.replace(":PORT", ":" + port)
						.replace("casenumber=xxx", "casenumber=" + caseNumber)
						.replace("ServiceAttitude=xxx", "ServiceAttitude="
								+ attitudeScore)
						.replace("QualityOfService=xxx", "QualityOfService="
								+ qualityScore)
						.replace("Experience=xxx",
								"Experience=" + experienceScore);
				try {
					// Only the free text is URL-encoded, so feedback a b is sent as a+b. UTF-8 is
					// required on every Java platform, so the catch branch does not run in
					// practice.
					url = url
							.replace("additionalFeedBack=xxx",
									"additionalFeedBack="
											+ URLEncoder.encode(additionFB,
													"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.i("提交：", "ulr" + url);
				Thread mGetThread = new Thread(new WebGetThread(url, 151,
						new ResultHandler()));
				mGetThread.start();
			}
		});

		// Runs after the case number has been read from the intent, since the number is appended
		// to the query URL.
		checkEvaluated();
	}

	/** 查询服务案件是否已评价 */
	public void checkEvaluated() {
		ServerPrefs serverPrefs = PrefsProvider
				.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();
		String url = isEvaluateUrlTemplate.replace("IP:", ip + ":").replace(
				":PORT", ":" + port);
		url += caseNumber;
		Thread mGetThread = new Thread(new WebGetThread(url, 150,
				new ResultHandler()));
		mGetThread.start();
	}

	/**
	 * arg2 value 1 shows the shared progress dialog, first dismissing any earlier one so only one
	 * is held at a time. Value 2 dismisses it. Value 3 carries the server text, which is parsed
	 * and shown.
	 */
	public void handleLoadResult(int arg, String rev) {
		switch (arg) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(PingjiaActivity.this, "提示",
					"加载中");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			// 处理信息
			if ("".equals(rev) || rev == null) {
				showToast("数据加载失败");
			}
			FiveFieldInfo record = parseEvaluation(rev);

			showEvaluation(record);
			break;
		default:
			break;
		}
	}

	/** 显示评价结果 */
	public void showEvaluation(FiveFieldInfo record) {

		if (record == null)
			return;

		// Only an isevaluate value of exactly true switches to the read-only view. Any other value
		// leaves the form editable.
		if ("true".equals(record.getValue5())) {

			submitButton.setVisibility(View.INVISIBLE);
			// The ratings are set one after another, so a missing or non-numeric value stops the
			// rest. For example, a bad attitude value leaves quality set but attitude and
			// experience untouched.
			try {
				qualityBar.setRating(Integer.valueOf(record.getValue2()));
				attitudeBar.setRating(Integer.valueOf(record.getValue1()));
				experienceBar.setRating(Integer.valueOf(record.getValue3()));
			} catch (NumberFormatException error) {
				AppLogger.getInstance().log("error", error.toString());
			}

			feedbackInput.setText(record.getValue4());

			qualityBar.setEnabled(false);
			attitudeBar.setEnabled(false);
			experienceBar.setEnabled(false);
			feedbackInput.setEnabled(false);

			// Writes the value 2 under the key caseNumber_TIP, the same mark a successful submit
			// writes.
			new PrefStore(getApplicationContext()).setInt(caseNumber + "_TIP",
					2);
		}
	}

	public void handleSubmitResult(int arg, String rev) {
		switch (arg) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(PingjiaActivity.this, "提示",
					"加载中");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			// 处理信息
			if ("".equals(rev) || rev == null) {
				showToast("数据提交失败");
			}
			PairRecord record = parseSubmitResult(rev);
			// The succeed value decides the outcome. true locks the form the same way
			// showEvaluation does, false shows the server's errorMessage, and any other value
			// gives a generic failure toast.
			if ("true".equals(record.getValue2())) {
				submitButton.setVisibility(View.INVISIBLE);
				qualityBar.setEnabled(false);
				attitudeBar.setEnabled(false);
				experienceBar.setEnabled(false);
				feedbackInput.setEnabled(false);
				showToast("评价成功");
				new PrefStore(getApplicationContext()).setInt(caseNumber
						+ "_TIP", 2);
			} else if ("false".equals(record.getValue2())) {
				showToast(record.getValue1() + "");
			} else {
				showToast("数据提交失败");
			}
			break;
		default:
			break;
		}
	}

	public void showToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Copies each key that is present into its field: attitude, quality, experience, feedback text
	 * and the isevaluate flag go to fields 1 to 5. Absent keys leave their fields unset, and text
	 * that is not valid JSON yields a record with no fields set.
	 */
	public FiveFieldInfo parseEvaluation(String rev) {
		FiveFieldInfo result = new FiveFieldInfo();
		try {
			JSONObject jo = new JSONObject(rev);
			if (jo.has("serviceAttitude")) {
				result.setValue1(jo.getString("serviceAttitude"));
			}
			if (jo.has("qualityOfService")) {
				result.setValue2(jo.getString("qualityOfService"));
			}
			if (jo.has("experience")) {
				result.setValue3(jo.getString("experience"));
			}
			if (jo.has("additionalFeedBack")) {
				result.setValue4(jo.getString("additionalFeedBack"));
			}
			if (jo.has("isevaluate")) {
				result.setValue5(jo.getString("isevaluate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps succeed to field 2 and errorMessage to field 1, the layout that handleSubmitResult
	 * reads.
	 */
	public PairRecord parseSubmitResult(String rev) {
		PairRecord result = new PairRecord();
		try {
			JSONObject jo = new JSONObject(rev);
			if (jo.has("succeed")) {
				result.setValue2(jo.getString("succeed"));
			}
			if (jo.has("errorMessage")) {
				result.setValue1(jo.getString("errorMessage"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews needs the inflated layout, and it also sends the already-rated status request.
		setContentView(R.layout.activity_pingjia);

		initTitleBar();
		initViews();
	}

}
