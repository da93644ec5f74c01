/*
 * Lets the user pick between two map types, stored in SettingsManager as 0 or 1, and marks the
 * current choice with one of two check images. The checks are set from the saved value when the
 * screen opens. Clicking a row saves that row's value and swaps the checks, but only when the
 * choice differs from what is stored.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class MapSelectActivity extends BaseActivity {
	
	private TopTitleBar titleBar;
	private View firstLayout;  //第一个布局
	private View secondLayout;  //第二个布局
	private ImageView firstCheck;  //第一个对钩
	private ImageView secondCheck;  //第二个对钩
	private SettingsManager settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_select);
		settings = SettingsManager.getInstance(MapSelectActivity.this);
		initViews();
	}
	
	private void initViews() {
		initTitleBar();
		
		firstLayout = findViewById(R.id.layout1);
		secondLayout = findViewById(R.id.layout2);
		firstCheck = (ImageView)findViewById(R.id.setting_img1);
		secondCheck = (ImageView)findViewById(R.id.setting_img2);
		
		// Any stored value other than 0 is shown as the second choice.
		if (settings.getMapType() == 0){
			firstCheck.setVisibility(View.VISIBLE);
			secondCheck.setVisibility(View.GONE);
		} else {
			firstCheck.setVisibility(View.GONE);
			secondCheck.setVisibility(View.VISIBLE);
		}
		
		firstLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Skips the write and the redraw when this choice is already saved.
				if (settings.getMapType() != 0) {
					settings.setMapType(0);
					firstCheck.setVisibility(View.VISIBLE);
					secondCheck.setVisibility(View.GONE);
				}
			}
		});
		secondLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (settings.getMapType() != 1) {
					settings.setMapType(1);
					firstCheck.setVisibility(View.GONE);
					secondCheck.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	
	private void initTitleBar() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.map_select));
	}
	
}
