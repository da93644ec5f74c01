/*
 * Shows whether an app password is on and opens PasswordSettingActivity to turn it on, off or
 * change it. onResume reads the password state from SettingsManager and sets the label, the switch
 * and the change-password link to match: state 1 enables the link, and state 0 greys it out and
 * disables its clicks. A switch toggle or a tap on the link opens PasswordSettingActivity with a
 * "pwdState" extra.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.util.Logger;
import com.fb.antiloss.view.TopTitleBar;
import com.fb.antiloss.view.WiperSwitch;
import com.polonordadeste.valuatracker.R;

public class AppPwdActivity extends BaseActivity {

	private TopTitleBar titleBar;

	private TextView openPwdText;
	private TextView changePwdText;
	private WiperSwitch pwdSwitch;
	private SettingsManager passwordSettings;
	
	/**
	 * Holds the last state read in onResume; it stays 0 until the first read.
	 */
	private int pwdState = 0;
	
	private void initTitleBar() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.app_psw));
		titleBar.setLeftBtnText(0, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initViews() {
		passwordSettings = SettingsManager.getInstance(this);
		openPwdText = (TextView) findViewById(R.id.open_pwd_tv);
		changePwdText = (TextView) findViewById(R.id.change_pwd_tv);
		pwdSwitch = (WiperSwitch) findViewById(R.id.switch_btn);
		pwdSwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			
			@Override
			public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
				// checkState is not used: the extra carries the stored state read in onResume, not
				// the new switch position.
				Intent pwdSettingsIntent = new Intent(AppPwdActivity.this, PasswordSettingActivity.class);
				pwdSettingsIntent.putExtra("pwdState", pwdState);
				startActivity(pwdSettingsIntent);
			}
		});
		
		changePwdText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pwdSettingsIntent = new Intent(AppPwdActivity.this, PasswordSettingActivity.class);
				pwdSettingsIntent.putExtra("pwdState", 2);
				startActivity(pwdSettingsIntent);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_pwd_layout);
		initTitleBar();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		pwdState = passwordSettings.getPasswordState();
		Logger.info("CALM", "getPasswordState---------==:" + pwdState);
		// Any value other than 0 or 1 leaves the views as they were.
		if (pwdState == 1) {
			openPwdText.setText(getResources().getString(R.string.close_psw));
			changePwdText.setTextColor(Color.BLACK);
			changePwdText.setClickable(true);
			pwdSwitch.setChecked(true);
		} else if(pwdState == 0) {
			openPwdText.setText(getResources().getString(R.string.open_psw));
			changePwdText.setTextColor(Color.GRAY);
			// When the password is off, this keeps taps on the change link from opening the change
			// screen.
			changePwdText.setClickable(false);
			pwdSwitch.setChecked(false);
		}
	}
}
