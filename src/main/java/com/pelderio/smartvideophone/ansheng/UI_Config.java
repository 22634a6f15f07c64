/*
 * Shows the server addresses, ports and debug flag from the stored preferences in edit fields, and
 * writes them back on Save. onCreate loads both preference objects before initItems, which fills
 * the fields from them and wires Save. save accepts the form only when all six ports parse.
 * Addresses are stored as trimmed text with no format check, and the message server has an address
 * field but no port field.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

/**
 * 配置界面：各服务器地址、端口和调试日志开关（在电话号码对话框输入"T"进入）
 */
public class UI_Config extends Activity {
	/**
	 * Each field mirrors one ServerPrefs value, and save reads them back using the same pairing.
	 */
	private EditText loginIp;
	private EditText loginPort;
	private EditText webIp;
	private EditText webPort;
	private EditText regMasterIp;
	private EditText regSlaveIp;
	private EditText regPort;
	private EditText pushIp;
	private EditText pushPort;
	private EditText updateIp;
	private EditText updatePort;
	private EditText ocrIp;
	private EditText ocrPort;
	private EditText msgIp;
	private CheckBox debugBox;

	private ServerPrefs serverPrefs = null;
	private AppPrefs appPrefs = null;

	/**
	 * 标题设置
	 */
	private void initTitleBar() {
		Button leftBtn = (Button) findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText(getString(R.string.config_title));
	}

	/**
	 * 显示当前配置
	 */
	private void initItems() {
		loginIp = show(R.id.edit_login_ip, serverPrefs.getLoginIp());
		// Ports are stored as numbers and shown as text; concatenating with the empty string
		// converts them.
		loginPort = show(R.id.edit_login_port, "" + serverPrefs.getLoginPort());
		webIp = show(R.id.edit_web_ip, serverPrefs.getWebIp());
		webPort = show(R.id.edit_web_port, "" + serverPrefs.getWebPort());
		regMasterIp = show(R.id.edit_reg_master_ip, serverPrefs.getRegIpCmcc());
		regSlaveIp = show(R.id.edit_reg_slave_ip, serverPrefs.getRegIpCucc());
		regPort = show(R.id.edit_reg_port, "" + serverPrefs.getRegPort());
		pushIp = show(R.id.edit_push_ip, serverPrefs.getPushIp());
		pushPort = show(R.id.edit_push_port, "" + serverPrefs.getPushPort());
		updateIp = show(R.id.edit_update_ip, serverPrefs.getUpdateIp());
		updatePort = show(R.id.edit_update_port, "" + serverPrefs.getUpdatePort());
		ocrIp = show(R.id.edit_ocr_ip, serverPrefs.getLoginOcrIp());
		ocrPort = show(R.id.edit_ocr_port, "" + serverPrefs.getLoginOcrPort());
		msgIp = show(R.id.edit_msg_ip, serverPrefs.getMsgIp());

		debugBox = (CheckBox) findViewById(R.id.cb_debug);
		debugBox.setChecked(appPrefs.isDebug());

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private EditText show(int id, String value) {
		EditText edit = (EditText) findViewById(id);
		edit.setText(value);
		return edit;
	}

	private String text(EditText edit) {
		// Trimming lets a value with stray spaces, such as " 8080 ", pass validation and be stored
		// as 8080.
		return edit.getText().toString().trim();
	}

	/**
	 * 端口为空、不是数字或超出范围时返回-1
	 */
	private int readPort(EditText edit) {
		try {
			int port = Integer.parseInt(text(edit));
			// Accepts 1 to 65535: "0" and "65536" both give -1, as does a number too long for an
			// int.
			if (port > 0 && port <= 65535) {
				return port;
			}
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	/**
	 * 有一个端口无效就提示并且什么都不保存，原来的配置不变
	 */
	private void save() {
		// ports and names are parallel arrays, so message i names port i; keep both in the same
		// order.
		EditText[] ports = { loginPort, webPort, regPort, pushPort, updatePort, ocrPort };
		int[] names = { R.string.config_login_port, R.string.config_web_port, R.string.config_reg_port,
				R.string.config_push_port, R.string.config_update_port, R.string.config_ocr_port };
		for (int i = 0; i < ports.length; i++) {
			// Ports are checked in this order, and the first bad one gets the message and the
			// focus.
			if (readPort(ports[i]) < 0) {
				showToast(getString(R.string.config_port_error, getString(names[i])));
				ports[i].requestFocus();
				return;
			}
		}

		serverPrefs.setLoginIp(text(loginIp));
		// readPort runs again here on the same text, so it yields the value just validated.
		serverPrefs.setLoginPort(readPort(loginPort));
		serverPrefs.setWebIp(text(webIp));
		serverPrefs.setWebPort(readPort(webPort));
		serverPrefs.setRegIpCmcc(text(regMasterIp));
		serverPrefs.setRegIpCucc(text(regSlaveIp));
		serverPrefs.setRegPort(readPort(regPort));
		serverPrefs.setPushIp(text(pushIp));
		serverPrefs.setPushPort(readPort(pushPort));
		serverPrefs.setUpdateIp(text(updateIp));
		serverPrefs.setUpdatePort(readPort(updatePort));
		serverPrefs.setLoginOcrIp(text(ocrIp));
		serverPrefs.setLoginOcrPort(readPort(ocrPort));
		serverPrefs.setMsgIp(text(msgIp));

		// UI_Home reads the log setting when it starts; the logger follows it from now on
		appPrefs.setDebug(debugBox.isChecked());
		AppLogger.getInstance().setEnabled(debugBox.isChecked());

		showToast(getString(R.string.config_saved));
		// The screen closes only after a full save; a failed check leaves it open with the input
		// kept.
		finish();
	}

	public void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_config);

		// Both preference objects must exist before initItems, which reads them.
		serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		appPrefs = PrefsProvider.getAppPrefs(getApplicationContext());

		initTitleBar();
		initItems();
	}
}
