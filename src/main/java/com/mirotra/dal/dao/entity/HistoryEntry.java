/*
 * Represents a timed message entry with no extra fields; the two constructors differ only in
 * taking the timestamp as epoch milliseconds or as a Calendar.
 */
package com.mirotra.dal.dao.entity;

import java.util.Calendar;

public class HistoryEntry extends TimedEntity {

    public HistoryEntry(long id, String packageName, String title, String message, long t) {
        super(id, packageName, title, message, toCalendar(t));
    }

    public HistoryEntry(long id, String packageName, String title, String message, Calendar timestamp) {
        super(id, packageName, title, message, timestamp);
    }
}
