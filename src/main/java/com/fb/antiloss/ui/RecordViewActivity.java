/*
 * Lists the recordings found in the recording directory on external storage. Each file accepted by
 * AmrFileFilter becomes a TimedEntry holding its name and last-modified time, and the list is
 * sorted with DescendingRecordComparator before it goes to the adapter. The activity acts as the
 * adapter's delete listener: a swipe-delete removes the file by name and drops the entry from the
 * list. AudioPlayer is stopped when the screen stops.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.adapter.RecordAdapter;
import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.model.TimedEntry;
import com.fb.antiloss.util.AudioPlayer;
import com.fb.antiloss.view.SwipeListView;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 录音记录
 */
public class RecordViewActivity extends BaseActivity implements RecordAdapter.RecordDeleteListener{
	
	private TopTitleBar titleBar;
	private SwipeListView listView;
	private RecordAdapter recordAdapter;
	private List<TimedEntry> recordList = new ArrayList<TimedEntry>();
	private DescendingRecordComparator comparator;
	private File recordDir;
	
	/**
	 * 删除录音记录
	 */
	@Override
	public void onDeleteRecord(View view, int position){
		// The label is the file name, so the path is rebuilt as the directory, a separator and the
		// name.
		File recordFile=new File(StoragePaths.recordPath+ File.separator+recordList.get(position).getLabel());  
		if (recordFile.exists()) {
			recordFile.delete();
		}
		recordList.remove(position);
		// The adapter gets the shortened list and is reattached to the list view to redraw it.
		recordAdapter.setRecords(recordList);
		listView.setAdapter(recordAdapter);
	}
	
	/**
	 * 加载录音记录
	 */
	public void loadRecords(){
		File recordDirectory = recordDir;
		// listFiles returns null when the directory cannot be listed; with no matching files the
		// adapter is never attached.
		if (recordDirectory.listFiles(new AmrFileFilter()) != null && recordDirectory.listFiles(new AmrFileFilter()).length > 0) {
			for (File file : recordDirectory.listFiles(new AmrFileFilter())) {
				TimedEntry timedEntry = new TimedEntry();
				timedEntry.setTimestamp(file.lastModified());
				timedEntry.setLabel(file.getName());
				// Entries come from files rather than a database, so each gets id 0.
				timedEntry.setId(0);
				recordList.add(timedEntry);
			}
			Collections.sort(recordList, comparator);
			recordAdapter.setRecords(recordList);
			listView.setAdapter(recordAdapter);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_view);
        listView = (SwipeListView) findViewById(R.id.list);
        recordAdapter = new RecordAdapter(this , listView.getRightViewWidth());
        recordAdapter.setOnDeleteListener(this);
        comparator = new DescendingRecordComparator();
        //title bar
        titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        titleBar.setTitleText(getResources().getString(R.string.record_history));
        titleBar.setLeftBtnText(0, null, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
		// The directory is only used when external storage is mounted; otherwise recordDir stays
		// null and only a message is shown.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			recordDir = new File(StoragePaths.recordPath);
			if (!recordDir.exists()){
				recordDir.mkdirs();
			}
			loadRecords();
		} else {
			Toast.makeText(this, getResources().getString(R.string.sd_card_not_exist), Toast.LENGTH_LONG).show();
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Stops any playback started from this list once the screen is no longer visible.
    	AudioPlayer.getInstance().stop();
    }
    
}
