package com.mirotra.dal.history;

import java.util.Calendar;

/**
 * One package's history summary: its newest entry's time and the number of entries.
 */
public class HistoryItem {
    private final String packageName;
    private final Calendar lastDate;
    private final int count;

    public HistoryItem(String packageName, Calendar lastDate, int count) {
        this.packageName = packageName;
        this.lastDate = lastDate;
        this.count = count;
    }

    public String getPackageName() {
        return packageName;
    }

    public Calendar getLastDate() {
        return lastDate;
    }

    public int getCount() {
        return count;
    }
}
