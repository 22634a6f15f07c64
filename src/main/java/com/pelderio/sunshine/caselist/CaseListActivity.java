/*
 * Fetches the current user's case list from the web server and shows it in a list. onCreate builds
 * a Retrofit client from the stored web IP and port and queries with the stored phone number on an
 * IO thread. The reply is parsed on the main thread into SixFieldRecord objects in caseList, which
 * the adapter holds by reference. A progress dialog covers the request until it completes; an
 * error logs, shows a toast and closes the activity.
 */
package com.pelderio.sunshine.caselist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.SixFieldRecord;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;
import com.pelderio.sunshine.http.service.SunshineService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CaseListActivity extends Activity {
	private static final String TAG = CaseListActivity.class.getSimpleName();
	private ProgressDialog progressDialog;
	private CaseListAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so clearing or filling it here changes the
	 * rows shown at the next notifyDataSetChanged.
	 */
	private List<SixFieldRecord> caseList = new ArrayList<>();

	private void setupTitleBar() {
		((TextView) findViewById(R.id.txt)).setText(getString(R.string.main_case));

		Button leftBtn = (Button) findViewById(R.id.leftBtn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showLoading() {
		// The dialog is built at most once; the field is never reset to null, so it is not rebuilt
		// after hideLoading dismisses it.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
		}
	}

	private void hideLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Splits the reply on "@@" into cases and each case on "*" into fields; field 1 is a status
	 * code. For "C1*0*t*loc*P" the fields give value1 "C1", value4 "0", value3 "t", value2 "loc",
	 * value6 null and value5 "P". For "C2*2*t*loc*x*y" they give value4 "1", value6 "x" and value5
	 * "y".
	 */
	public void parseCaseList(String record) {
		caseList.clear();
		String[] cases = record.split("@@");
		
		for (String value : cases) {
			try {
				// String.split takes a regex, so the asterisk must be escaped.
				String[] data = value.split("\\*");
				SixFieldRecord model = new SixFieldRecord();
				model.setValue1(data[0]);
				model.setValue3(data[2]);
				model.setValue2(data[3]);
				// Status "2" maps to "1", "9" stays "9", and any other value maps to "0".
				model.setValue4("2".equals(data[1]) ? "1" : "0");
				if("9".equals(data[1]))
					model.setValue4("9");
				try
				{
					// Status "0" cases carry the fifth field as value5 and no value6; other cases
					// use the fifth field as value6 and the sixth as value5.
					model.setValue6("0".equals(data[1]) ? null : data[4]);
					if("0".equals(data[1]))
					{
						model.setValue5(data[4]);
					}
					else
					{
						model.setValue5(data[5]);
					}
					
				}
				catch (IndexOutOfBoundsException e)
				{
					AppLogger.getInstance().log("ERROR", e.toString());
				}
				
				// Still added when the inner catch fired, so a short case keeps value1–value4 but
				// may lack value5 or value6.
				caseList.add(model);
			} catch (Exception e) {
				// Reached when a case has fewer than four fields; that case is skipped and the
				// rest are still parsed.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_case_list);
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		AppPrefs appPrefs = PrefsProvider.getAppPrefs(getApplicationContext());
		setupTitleBar();
		ListView listView = (ListView) findViewById(R.id.listview_case);
		// Bound to the empty list first; rows appear once onNext fills caseList.
		adapter = new CaseListAdapter(this, caseList);
		listView.setAdapter(adapter);
		showLoading();
		// If nothing is stored, ServerPrefs supplies its default web IP and port 3201.
		String url = getString(R.string.url_base, serverPrefs.getWebIp(), serverPrefs.getWebPort());
		
		// The scalars converter hands the raw response body to onNext as a String.
		Retrofit builder = new Retrofit.Builder()
				.baseUrl(url)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(ScalarsConverterFactory.create())
				.build();

		// Runs the request on the IO scheduler and delivers results on the main thread, so onNext
		// can touch the adapter.
		builder.create(SunshineService.class)
		.queryCaseList(appPrefs.getPhoneNum()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {

			@Override
			public void onNext(String record) {
				AppLogger.getInstance().log(TAG, "web response : " + record);
				// An empty reply or the literal "2" means no cases; the list stays as it was, and
				// onCompleted still dismisses the dialog.
				if(TextUtils.isEmpty(record) || "2".equals(record)) {
					AppLogger.getInstance().log(TAG, "case info is null");
				} else {
					parseCaseList(record);
					// Passes back the list the adapter already holds; the notify call is what
					// redraws the rows.
					adapter.setItems(caseList);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onError(Throwable throwable) {
				AppLogger.getInstance().log(TAG, "case list query throws exception : " + throwable.toString());
				hideLoading();
				showToast("查询失败");
				finish();
			}

			@Override
			public void onCompleted() {
				hideLoading();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a still-showing dialog so it does not outlive the activity's window.
		hideLoading();
	}

	@Override
	protected void onResume() {
		// Rebinds the rows on every return to this screen, so getView re-reads each case's "_TIP"
		// flag from PrefStore.
		adapter.notifyDataSetChanged();
		super.onResume();
	}
}
