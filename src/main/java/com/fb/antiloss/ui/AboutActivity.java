/*
 * Shows the about screen: onCreate inflates the layout, then initViews sets the title bar text and
 * fills a text view with the version name that VersionUtil returns.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.util.VersionUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class AboutActivity extends BaseActivity {
	
	private TopTitleBar titleBar;
	private TextView versionText;

	private void initViews() {
		initTitleAndVersion();
	}

	private void initTitleAndVersion() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.preference_about));
		versionText = (TextView) findViewById(R.id.version_tv);
		versionText.setText(VersionUtil.getVersionName(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews runs, because findViewById only finds views in
		// the inflated content.
		setContentView(R.layout.activity_about);

		initViews();
	}
}
