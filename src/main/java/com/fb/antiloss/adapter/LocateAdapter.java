package com.fb.antiloss.adapter;

import android.content.Context;

import com.fb.antiloss.model.LocationRecord;

import java.util.List;

/**
 * Saved places: rows as HistoryAdapter shows the lost records, under their own delete listener.
 */
public class LocateAdapter extends HistoryAdapter {

    /**
     * Adds no method. It only gives the saved-places screen its own listener type.
     */
    public interface LocateDeleteListener extends HistoryDeleteListener {
    }

    public LocateAdapter(Context context, List<LocationRecord> records, int rightWidth, LocateDeleteListener deleteListener) {
        super(context, records, rightWidth, deleteListener);
    }
}
