/*
 * Checks that the listener service starts and reports active notifications, and that MainActivity
 * opens on the rules page with the allow subtitle when no page is saved. After the History page
 * type is saved, a new MainActivity shows the history list instead.
 */
package com.mirotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.mirotra.model.PageType;
import com.mirotra.model.prefs.TrackingPreferences;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.view.main.MainActivity;
import com.mirotra.view.pages.history.HistoryListFragment;
import com.mirotra.view.rules.RulesListFragment;
import com.notic.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    @Test
    public void serviceStartsAndMainScreenShowsTheSavedPage() {
        NotificationInterceptor service = startService();
        assertNotNull(service.getActiveNotifications());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-looper work so the page fragment has been added before findFragmentById
        // looks for it.
        idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(page instanceof RulesListFragment);
        assertEquals(main.getString(R.string.page_allow), main.getSupportActionBar().getSubtitle());

        // The saved page only shows in an activity built after it is stored, so a second
        // MainActivity is built here.
        new TrackingPreferences(app).setPageType(PageType.History);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryListFragment);
    }
}
