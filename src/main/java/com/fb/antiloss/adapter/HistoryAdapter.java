package com.fb.antiloss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.model.LocationRecord;
import com.polonordadeste.valuatracker.R;

import java.util.List;

/**
 * Lost records (and, through LocateAdapter, saved places): one row per record with its device
 * name, time and address, and a delete part that the SwipeListView slides open on the right.
 */
public class HistoryAdapter extends BaseAdapter {

    public interface HistoryDeleteListener {
        /**
         * itemView is the tapped right part; its parent is the row.
         */
        void onDelete(View itemView, int position);
    }

    private Context context;
    private List<LocationRecord> records;
    private int rightWidth;
    private HistoryDeleteListener deleteListener;

    /**
     * The adapter keeps the caller's list itself, so removals by the caller show after
     * notifyDataSetChanged. rightWidth is the width in pixels of the delete part.
     */
    public HistoryAdapter(Context context, List<LocationRecord> records, int rightWidth, HistoryDeleteListener deleteListener) {
        this.context = context;
        this.records = records;
        this.rightWidth = rightWidth;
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
        // The id is the position, so ids shift after a delete and are not stable.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each row is inflated fresh, so no row comes back still slid open.
        View itemView = LayoutInflater.from(context).inflate(R.layout.location_list_item, null);
        View itemRight = itemView.findViewById(R.id.location_item_right);
        TextView nameView = (TextView) itemView.findViewById(R.id.location_name_tv);
        TextView timeView = (TextView) itemView.findViewById(R.id.location_time_tv);
        TextView addressView = (TextView) itemView.findViewById(R.id.location_address_tv);
        LocationRecord record = records.get(position);

        nameView.setText(record.getName());
        timeView.setText(record.getTime());
        addressView.setText(record.getAddress());

        // A fixed width makes every row's delete part exactly rightWidth wide, whatever its
        // content.
        itemRight.setLayoutParams(new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        itemRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is built. It matches the list only until
                // the list changes and the rows are rebuilt.
                deleteListener.onDelete(v, position);
            }
        });
        return itemView;
    }
}
