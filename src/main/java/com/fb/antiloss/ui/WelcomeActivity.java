package com.fb.antiloss.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fb.antiloss.util.AlarmSoundPlayer;
import com.polonordadeste.valuatracker.R;

public class WelcomeActivity extends Activity {
	private Handler handler = new Handler() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// create the sound player early
		AlarmSoundPlayer.getInstance(this);
		
		// Opens the main screen after 1800 ms and closes the splash, so it is not left behind it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
				finish();
			}
		}, 1800);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops the pending launch only when this screen is closing, so a stop while it stays in
		// the back stack still lets it fire.
		if (isFinishing()) {
			handler.removeCallbacksAndMessages(null);
		}
	}
}
