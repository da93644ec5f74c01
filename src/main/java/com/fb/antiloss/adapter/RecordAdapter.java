package com.fb.antiloss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.model.TimedEntry;
import com.fb.antiloss.util.AudioPlayer;
import com.fb.antiloss.util.DateUtil;
import com.polonordadeste.valuatracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Audio records: one row per file with its name and time; a tap on the row plays the file, and the
 * delete part that the SwipeListView slides open on the right hands the row to the listener.
 */
public class RecordAdapter extends BaseAdapter {

    public interface RecordDeleteListener {
        /**
         * view is the tapped right part; the listener deletes the file.
         */
        void onDeleteRecord(View view, int position);
    }

    private Context context;
    private int rightWidth;
    /**
     * Starts empty so getCount() works before setRecords(); a null list makes getCount() throw.
     */
    private List<TimedEntry> records = new ArrayList<TimedEntry>();
    private RecordDeleteListener deleteListener;

    public RecordAdapter(Context context, int rightWidth) {
        this.context = context;
        this.rightWidth = rightWidth;
    }

    /**
     * The caller sets the adapter on the list again afterwards, which redraws the rows.
     */
    public void setRecords(List<TimedEntry> records) {
        // Keeps the given list itself; no copy is made.
        this.records = records;
    }

    /**
     * Must be set before a delete part is tapped: the click calls it without a null check.
     */
    public void setOnDeleteListener(RecordDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable across deletes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each row is inflated fresh, so no row comes back still slid open.
        View itemView = LayoutInflater.from(context).inflate(R.layout.record_list_item, null);
        View itemLeft = itemView.findViewById(R.id.record_item_left);
        View itemRight = itemView.findViewById(R.id.record_item_right);
        TextView nameView = (TextView) itemView.findViewById(R.id.record_name_tv);
        TextView timeView = (TextView) itemView.findViewById(R.id.record_time_tv);
        final TimedEntry record = records.get(position);

        nameView.setText(record.getLabel());
        // getTimestamp() is taken as milliseconds since the epoch, as new Date(long) expects.
        timeView.setText(DateUtil.format(new Date(record.getTimestamp()), "yyyy-MM-dd HH:mm:ss"));

        // The label is the file name in the record folder.
        itemLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a label "a.amr" the file played is recordPath + "/a.amr" on a system whose
                // separator is "/".
                AudioPlayer.getInstance().play(StoragePaths.recordPath + File.separator + record.getLabel(), null);
            }
        });

        itemRight.setLayoutParams(new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        itemRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is built and goes stale once the list
                // changes.
                deleteListener.onDeleteRecord(v, position);
            }
        });
        return itemView;
    }
}
