/*
 * Edits the anti-loss settings of one device, whose address arrives in the "device_address" extra.
 * onCreate reads the stored ring index, and initViews then loads the switch, light and volume
 * values from DeviceDao and the alarm distance from SettingsManager into the controls. The
 * distance is saved and broadcast as soon as the user releases its seek bar. The switches and
 * volume are written back to DeviceDao only in onPause. The ring is chosen in RingListViewActivity
 * with ring_type 0 and reread in onResume.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.view.TopTitleBar;
import com.fb.antiloss.view.WiperSwitch;
import com.polonordadeste.valuatracker.R;

public class AntilostActivity extends BaseActivity {
	
	private TopTitleBar titleBar;
	private WiperSwitch antilostSwitch;
	private WiperSwitch lightSwitch;
	
	private SeekBar volumeSeekBar;
	private SeekBar distanceSeekBar;
	private View ringView;
	private TextView ringtoneText;
	private String deviceAddress;
	/**
	 * Stored ring index; it is shown one higher, so index 0 reads as ring 1.
	 */
	private int alarmLevel;


	private void initViews(){
		initTitleBar();
	    antilostSwitch = (WiperSwitch) findViewById(R.id.select_antilost_state);
	    lightSwitch = (WiperSwitch) findViewById(R.id.open_ligth_state);
	    volumeSeekBar = (SeekBar) findViewById(R.id.adjust_volume_seekBar);
	    distanceSeekBar = (SeekBar) findViewById(R.id.adjust_destance_seekBar);
	    ringtoneText = (TextView) findViewById(R.id.tv_ringtone);

	    ringtoneText.setText(getResources().getString(R.string.ling) + "  " + (alarmLevel + 1));
	    ringView = findViewById(R.id.select_ring);
	    boolean antilost = DeviceDao.isAntilossOn(deviceAddress);
	    boolean light = DeviceDao.isAntilossLightOn(deviceAddress);
	    int volume = DeviceDao.getAntilossVolume(deviceAddress);
	    int dis = SettingsManager.getInstance(this).getAlarmDistance();
	    antilostSwitch.setChecked(antilost);
		lightSwitch.setChecked(light);
		volumeSeekBar.setProgress(volume);
		// The seek bar holds the distance minus 10: a stored distance of 25 sets progress 15, and
		// onStopTrackingTouch adds the 10 back.
		distanceSeekBar.setProgress(dis - 10);
		
		ringView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(AntilostActivity.this, RingListViewActivity.class);
				mIntent.putExtra("ring_type", 0);
				mIntent.putExtra("device_address", deviceAddress);
			    startActivity(mIntent);
			}
		});
		initDistanceListener();
	}
	
	private void initDistanceListener() {
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// This runs only when the touch ends, so dragging does not write or broadcast on
				// every step.
				int dis = seekBar.getProgress() + 10;
				SettingsManager.getInstance(AntilostActivity.this).setAlarmDistance(dis);
				sendAlarmDistanceChanged();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
	}

	private void sendAlarmDistanceChanged() {
		// The intent carries no extras; the new value exists only in SettingsManager.
		Intent intent = new Intent("con.calm.ble.action_alarm_dis_change");
		sendBroadcast(intent);
	}

	private void initTitleBar(){
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.antilost));
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antilost_layout);
		deviceAddress = getIntent().getStringExtra("device_address");

		alarmLevel = DeviceDao.getAntilossRing(deviceAddress);
		initViews();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// This runs on every pause, including when the ring list opens, so the current switch and
    	// volume state is stored before any other screen shows.
    	DeviceDao.setAntilossSettings(deviceAddress, antilostSwitch.isChecked(), lightSwitch.isChecked(), 
    			volumeSeekBar.getProgress());
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The ring index is reread on every return to the foreground, so a ring stored while this
		// screen was paused is shown.
		alarmLevel = DeviceDao.getAntilossRing(deviceAddress);
	    ringtoneText.setText(getResources().getString(R.string.ling) + "  " + (alarmLevel + 1));
	}
}
