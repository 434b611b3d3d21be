/*
 * Decides whether to prompt for a rating, using the blocked counter from TrackingPreferences and a
 * stored offer date. shouldOfferRate records the current time whenever it returns true, so a later
 * true needs four more days.
 */
package com.mirotra.model.prefs;

import android.content.Context;

import java.util.Calendar;

public class RatePreferences extends TrackingPreferences {
    public RatePreferences(Context context) {
        super(context);
    }

    public boolean shouldOfferRate(){
        int blocked = getBlockedCount();
        if (blocked < 25)
            return false;
        // When this flag is false, no offer is made.
        boolean wasDone = getBoolean2("rate_was_done", true);
        if (!wasDone)
            return false;
        Calendar fourDaysAgo = Calendar.getInstance();
        fourDaysAgo.add(Calendar.DAY_OF_YEAR, -4);

        // A missing date defaults to exactly four days ago, so the first eligible call passes. For
        // example, with 30 blocked and a last offer five days ago, the call returns true and saves
        // now.
        Calendar lastOffer = getCalendar("rate_offer_date", fourDaysAgo);
        boolean canOfferRate = lastOffer.getTimeInMillis() <= fourDaysAgo.getTimeInMillis();
        if (canOfferRate){
            Calendar now = Calendar.getInstance();
            putCalendar("rate_offer_date", now);
            return true;
        }

        return false;
    }

    public void resetRateState(){
        putBoolean("rate_was_done", false);
    }
}
