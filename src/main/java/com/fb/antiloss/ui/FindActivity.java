/*
 * Edits the find-me settings of one device, given by the "device_address" extra: light switch,
 * volume and ring. initViews loads the values from DeviceDao, and the switch and volume are
 * written back only in onPause. The ring is chosen in RingListViewActivity with ring_type 1 and
 * reread in onResume.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.view.TopTitleBar;
import com.fb.antiloss.view.WiperSwitch;
import com.polonordadeste.valuatracker.R;

public class FindActivity extends BaseActivity {
	
	private TopTitleBar titleBar;
	private WiperSwitch lightSwitch;
	
	private SeekBar volumeSeekBar;
	private View ringView;
	private TextView ringtoneText;
	private String deviceAddress;
	private int alarmLevel;
	
	private void initViews(){
		initTitleBar();
	    lightSwitch = (WiperSwitch) findViewById(R.id.select_light_state);
	    volumeSeekBar = (SeekBar) findViewById(R.id.adjust_volume_seekBar);
	    ringView = findViewById(R.id.select_ring);
	    ringtoneText = (TextView) findViewById(R.id.tv_ringtone);
	    
	    // The stored ring index starts at 0, so it is shown plus one: index 2 reads as ring 3.
	    ringtoneText.setText(getResources().getString(R.string.ling) + "  " + (alarmLevel + 1));
	    
	    boolean light = DeviceDao.isFindLightOn(deviceAddress);
	    int volume = DeviceDao.getFindVolume(deviceAddress);
	    lightSwitch.setChecked(light);
		volumeSeekBar.setProgress(volume);
		ringView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(FindActivity.this, RingListViewActivity.class);
				// ring_type 1 marks the find ring; AntilostActivity sends 0 for the anti-loss
				// ring.
				mIntent.putExtra("ring_type", 1);
				mIntent.putExtra("device_address", deviceAddress);
			    startActivity(mIntent);
			}
		});
	}
	
	private void initTitleBar(){
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.find_me));
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		deviceAddress = getIntent().getStringExtra("device_address");

		alarmLevel = DeviceDao.getFindRing(deviceAddress);
		initViews();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// This runs on every pause, including when the ring list opens, so leaving the screen by
    	// any route keeps the edits.
    	DeviceDao.setFindSettings(deviceAddress, lightSwitch.isChecked(), volumeSeekBar.getProgress());
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The ring index is reread here because a new ring may have been stored while this screen
		// was paused.
		alarmLevel = DeviceDao.getFindRing(deviceAddress);
	    ringtoneText.setText(getResources().getString(R.string.ling) + "  " + (alarmLevel + 1));
	}
}
