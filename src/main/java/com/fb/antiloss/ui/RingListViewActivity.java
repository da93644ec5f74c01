/*
 * Lets the user pick one of eleven ring tones for a device, which is named by the device_address
 * extra. The ring_type extra chooses whether this is the anti-loss ring (0) or the find ring (any
 * other value). onCreate reads the stored index and volume for that type from DeviceDao. Each tap
 * stores the new index, previews it through the shared AlarmSoundPlayer and refreshes the list so
 * the inner adapter moves the check mark to selectedIndex. Leaving the screen stops any preview
 * still playing.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

import java.util.ArrayList;
import java.util.List;

public class RingListViewActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private TopTitleBar titleBar ;
	private ListView listView;
	private int selectedIndex;
	private int volume;
	private String deviceAddress;
	private RingListAdapter adapter = null;
	private List<String> ringItems = new ArrayList<String>();
	private int ringType = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_layout);
		
		deviceAddress = getIntent().getStringExtra("device_address");
		ringType = getIntent().getIntExtra("ring_type", 0);
		if (ringType == 0) {
			selectedIndex = DeviceDao.getAntilossRing(deviceAddress);
			// The stored volume for that type is passed to play() with each preview.
			volume = DeviceDao.getAntilossVolume(deviceAddress);
		} else {
			selectedIndex = DeviceDao.getFindRing(deviceAddress);
			volume = DeviceDao.getFindVolume(deviceAddress);
		}
		
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.ling));
		
		// Labels are numbered from 1, but list position i maps directly to stored ring index i, so
		// the ring labeled 1 is stored as 0.
		for (int i = 0; i < 11; i++) {
			ringItems.add(getResources().getString(R.string.ling_item) + " " + (i+1)); 
		} 
		
		adapter = new RingListAdapter();
		listView = (ListView) findViewById(R.id.ring_listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is stored unchanged as the ring index, which relies on ringItems being
		// filled in ring order.
		selectedIndex = position;
		if (ringType == 0) {//防丢器
			DeviceDao.setAntilossRing(deviceAddress, selectedIndex);
		} else {//手机
			DeviceDao.setFindRing(deviceAddress, selectedIndex);
		}
		
		// The preview uses the volume read in onCreate; choosing a ring here does not change the
		// volume.
		AlarmSoundPlayer.getInstance(this).play(selectedIndex, volume, false);
		// Redraws the rows so getView moves the check mark from the old selection to the new one.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Without this a preview started by a tap would keep playing after the screen is hidden.
		AlarmSoundPlayer.getInstance(this).stop();
	}
	
	class RingListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ringItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RingListViewActivity.this).inflate(R.layout.ring_list_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
				holder.rightIconView = (ImageView) convertView.findViewById(R.id.iv_ring_right);
				convertView.setTag(holder);
			} else {
				// Recycled rows carry their holder in the tag, so findViewById runs only when a
				// row is first inflated.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(ringItems.get(position));
			if (selectedIndex == position) {
				holder.rightIconView.setImageResource(R.drawable.click_yes); 
			} else {
				// Resource 0 clears the icon, which is needed because a recycled row may still
				// show the check mark from another position.
				holder.rightIconView.setImageResource(0); 
			}
			return convertView;
		}
		
		class ViewHolder {
			private TextView titleView;
			private ImageView rightIconView;
		}
		
	}
}
