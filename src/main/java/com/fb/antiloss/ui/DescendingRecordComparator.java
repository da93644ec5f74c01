/*
 * Orders timed entries by the text form of their timestamps, in reverse. Comparing rhs to lhs puts
 * the larger string first.
 */
package com.fb.antiloss.ui;

import java.util.Comparator;

import com.fb.antiloss.model.TimedEntry;

class DescendingRecordComparator implements Comparator<TimedEntry>
{

    @Override
    public int compare(TimedEntry lhs, TimedEntry rhs)
    {
        String lTime = "" + lhs.getTimestamp();
        String rTime = "" + rhs.getTimestamp();

        return rTime.compareTo(lTime);
    }

}
