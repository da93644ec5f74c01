/*
 * Lets the user choose single-click or double-click mode, stored in SettingsManager as 0 or 1.
 * initViews shows a check mark beside the stored mode. A click on either row stores that row's
 * mode and moves the mark, but only when the mode actually changes.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class DoubleClickSettingActivity extends BaseActivity {

	private TopTitleBar titleBar;
	private SettingsManager settings;

	private View singleClickLayout;
	private View doubleClickLayout;

	private ImageView singleClickCheck;
	private ImageView doubleClickCheck;

	private void initViews() {
		initTitleBar();
		singleClickLayout = findViewById(R.id.layout1);
		doubleClickLayout = findViewById(R.id.layout2);
		singleClickCheck = (ImageView) findViewById(R.id.setting_img1);
		doubleClickCheck = (ImageView) findViewById(R.id.setting_img2);
		// 默认单击
		if (settings.getClickMode() == 0) {
			singleClickCheck.setVisibility(View.VISIBLE);
			doubleClickCheck.setVisibility(View.GONE);
		} else {
			singleClickCheck.setVisibility(View.GONE);
			doubleClickCheck.setVisibility(View.VISIBLE);
		}

		singleClickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row that is already selected does nothing, so there is no repeat
				// write or broadcast.
				if (settings.getClickMode() != 0) {
					settings.setClickMode(0);
					singleClickCheck.setVisibility(View.VISIBLE);
					doubleClickCheck.setVisibility(View.GONE);
					// A broadcast is sent only when switching to single click; switching to double
					// click stores the mode without one.
					sendBroadcast(new Intent("com.fb.ble.action.audio_record_change"));
				}
			}
		});

		doubleClickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (settings.getClickMode() != 1) {
					settings.setClickMode(1);
					singleClickCheck.setVisibility(View.GONE);
					doubleClickCheck.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initTitleBar() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.double_click_set));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_double_click_setting);
		// settings must be assigned before initViews, which reads the click mode from it.
		settings = SettingsManager.getInstance(this);
		initViews();

	}
}
