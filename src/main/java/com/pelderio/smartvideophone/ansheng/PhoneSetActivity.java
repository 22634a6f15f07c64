/*
 * Lets the user change the stored phone number. The field starts with the saved value. Save
 * validates the trimmed text, stores it in the app preferences and opens the home screen with a
 * flag asking it to register again, then closes this screen.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.activity.UI_Home;
import com.pelderio.smartvideophone.ansheng.dialog.ToastUtil;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;

/**
 * 注册该终端设置：修改本机手机号，回到首页重新注册
 */
public class PhoneSetActivity extends Activity {

	private EditText phoneEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_set);

		((TextView) findViewById(R.id.txt)).setText(getString(R.string.phone_set_title));
		Button leftBtn = (Button) findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The click handler reads and writes through this same preferences object.
		final AppPrefs settings = PrefsProvider.getAppPrefs(getApplicationContext());
		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		phoneEdit.setText(settings.getPhone());

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 与首页号码对话框相同的校验
				String phone = phoneEdit.getText().toString().trim();
				// Empty input gets its own message, separate from malformed input.
				if (TextUtils.isEmpty(phone)) {
					ToastUtil.show(PhoneSetActivity.this, null, getString(R.string.phone_empty));
				} else if (!TextUtils.isDigitsOnly(phone) || phone.length() != 11) {
					ToastUtil.show(PhoneSetActivity.this, null, getString(R.string.phone_error));
				} else {
					settings.setPhone(phone);
					ToastUtil.show(PhoneSetActivity.this, null, getString(R.string.set_success));

					// 首页收到 RE_REG 后用新号码重新注册
					Intent intent = new Intent(PhoneSetActivity.this, UI_Home.class);
					intent.putExtra("RE_REG", true);
					startActivity(intent);
					finish();
				}
			}
		});
	}
}
