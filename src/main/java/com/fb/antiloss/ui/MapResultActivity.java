/*
 * Shows either the stored lost-device records or the stored location records in a swipeable list,
 * chosen by the integer "state" extra (1 for lost records, anything else for locations). Records
 * are loaded from DeviceDao into the activity's own lists, which the adapters share. A
 * swipe-delete removes the record from storage and from that list, then refreshes the adapter.
 * Tapping a row returns that record to the caller as an OK result and closes the screen. The clear
 * button blanks only the stored addresses of the location records.
 */
package com.fb.antiloss.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.adapter.HistoryAdapter;
import com.fb.antiloss.adapter.LocateAdapter;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.LocationRecord;
import com.fb.antiloss.view.SwipeListView;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置list
 */
public class MapResultActivity extends BaseActivity {

	private TopTitleBar titleBar;
	//清除定位地址
	private Button clearButton;
	private SwipeListView listView;
	private LocateAdapter locateAdapter;
	private HistoryAdapter historyAdapter;
	//定位list
	private List<LocationRecord> locateList = new ArrayList<LocationRecord>();
	//丢失list
	private List<LocationRecord> historyList = new ArrayList<LocationRecord>();

	//丢失或定位
	private int mode = 0;

	private void showTitle(String title) {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(title);
		titleBar.setLeftBtnText(0, null, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 绑定清除定位地址按钮监听
	 */
	private void bindClearButton() {
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				clearAll();
			}
		});
	}
	
	/**
	 * 清除定位地址
	 */
	private void clearAll() {
		// Only the address field of each record is blanked, in storage and in the shown list; the
		// records stay.
		if(locateList.size() > 0){
			for(int i=0; i<locateList.size(); i++) {
				// The numeric id is turned into a string for DeviceDao, e.g. id 7 becomes "7"; the
				// address is written as an empty string.
				DeviceDao.setLocationAddress(locateList.get(i).getId()+"", "");
				locateList.get(i).setAddress("");
			}
			// Reached only when location records exist, which means initViews took the location
			// branch and created locateAdapter.
			locateAdapter.notifyDataSetChanged();
		}
	}

	public void initViews() {
		// Any value other than 1, including a missing extra, selects the location list.
		mode = getIntent().getIntExtra("state", 0);
		clearButton = (Button) findViewById(R.id.bt_clear_address);
		listView = (SwipeListView) findViewById(R.id.map_result_listview);
		
		//丢失记录
		if (mode == 1){
			showTitle(getResources().getString(R.string.lost_history));
			historyList = getHistoryList();
			historyAdapter = new HistoryAdapter(this , historyList , listView.getRightViewWidth() , new HistoryAdapter.HistoryDeleteListener() {
				@Override
				public void onDelete(View itemView, int position) {
					// position indexes historyList directly, which matches the rows because the
					// adapter was built on this same list object.
					LocationRecord historyRecord = historyList.get(position);
					DeviceDao.deleteLost(historyRecord.getId());
					// Collapses the swiped row, taken as the parent of the tapped delete view, by
					// the list's right-view width.
					listView.hideRightView(((View)itemView.getParent()), listView.getRightViewWidth());
					historyList.remove(position);
					historyAdapter.notifyDataSetChanged();
				}
			});
			listView.setAdapter(historyAdapter);
		} else {
			showTitle(getResources().getString(R.string.locate_list));
			// getLocateList appends to and returns the field's own list, so the adapter and the
			// delete and click handlers all work on one list object.
			locateList = getLocateList();
			locateAdapter = new LocateAdapter(this , locateList , listView.getRightViewWidth() , new LocateAdapter.LocateDeleteListener() {
				@Override
				public void onDelete(View itemView, int position) {
					LocationRecord locateRecord = locateList.get(position);
					DeviceDao.deleteLocation(locateRecord.getId());
					listView.hideRightView(((View)itemView.getParent()), listView.getRightViewWidth());
					locateList.remove(position);
					locateAdapter.notifyDataSetChanged();
				}
			});
			listView.setAdapter(locateAdapter);
		}
		
		//点击历史记录或者定位记录
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent intent = new Intent();
				//选择丢失记录
				if (mode == 1) {
					// With nothing listed, a click returns without setting a result or closing the
					// screen.
					if(historyList.size() <= 0)
						return;
					// The "tag" extra tells the caller which kind of record came back: 1 for a
					// lost record, 2 for a location record.
					intent.putExtra("tag", 1);
					intent.putExtra("locationInfo", historyList.get(position));
				} else {
					//选择定位记录
					if(locateList.size() <= 0)
						return;
					intent.putExtra("tag", 2);
					intent.putExtra("locationInfo", locateList.get(position));
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * 获取定位list
	 */
	public List<LocationRecord> getLocateList() {
		// Appends to the existing list and returns that same list; initViews calls it once, on the
		// empty list.
		locateList.addAll(DeviceDao.getLocationRecords());
		
		return locateList;
	}
	
	/**
	 * 获取丢失list
	 */
	public List<LocationRecord> getHistoryList() {
		historyList.addAll(DeviceDao.getLostRecords());
		
		return historyList;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_result_layout);
        // Must run before bindClearButton, because clearButton is only looked up inside initViews.
        initViews();
        bindClearButton();
    }
    
}
