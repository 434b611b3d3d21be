/*
 * Adds a Calendar timestamp to the message fields. toCalendar turns epoch milliseconds into a
 * Calendar for the default time zone, and DAOs use it to read the stored timestamp column.
 */
package com.mirotra.dal.dao.entity;

import java.util.Calendar;

/**
 * holds timestamp
 * put timestamp into ContentValues of putXXX() methods
 */
public class TimedEntity extends MessageEntity {
    private final Calendar timestamp;

    protected TimedEntity(long id, String packageName, String title, String message, Calendar timestamp) {
        super(id, packageName, title, message);
        this.timestamp = timestamp;
    }

    public static Calendar toCalendar(long t) {
        // getInstance starts at the current time, which setTimeInMillis then replaces with the
        // given instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(t);
        return calendar;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }
}
