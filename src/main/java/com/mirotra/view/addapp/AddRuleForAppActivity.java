/*
 * Screen for picking an app to add a rule for. Each resume builds a new AppListAdapter, which
 * calls showLoading, loads launcher apps in the background and calls showList once they are
 * sorted. Submitting a search query filters the list through the adapter, and tapping a row opens
 * a new-rule dialog. After addRule completes, the chosen action is stored as the page type and the
 * activity finishes.
 */
package com.mirotra.view.addapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.notic.R;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.PageType;
import com.mirotra.model.util.Logger;
import com.mirotra.view.dialogs.RulesActivity;

public class AddRuleForAppActivity extends RulesActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule_for_app);
        recyclerView = findViewById(R.id.list);
        loadingInfo = findViewById(R.id.appLoadingInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logCaller();
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        // Returning false here keeps the menu from being shown when the search item or its view is
        // missing.
        if (searchMenuItem == null) {
            Logger.logMessage("Search item is null!");
            return false;
        }
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView == null) {
            Logger.logMessage("Search view is null!!!");
            return false;
        }

        Logger.logMessage("Init done");
        // Only a submitted query filters the list; typing alone leaves it unchanged.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                onQueryChanged(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is reported as handled; other items go to the superclass.
        return item.getItemId() == R.id.menu_search ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Kick-off a filter by executing an asynchronous task that finds all matches
     *
     * @param query A search query
     */
    private void onQueryChanged(final String query) {
        // adapter stays null until setupList has run in onResume.
        if (adapter != null) {
            adapter.filter(query);
        }
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Replaced on every resume, so the app list is loaded again each time; the adapter's
        // constructor calls showLoading.
        adapter = new AppListAdapter(this, getSupportFragmentManager());
        recyclerView.setAdapter(adapter);
    }

    private PageType toPageType(RuleAction action) {
        // Block maps to Block and Allow maps to Allow; any other action falls through to Allow.
        switch(action) {
            case Block:
                return PageType.Block;
            case Allow:
                return PageType.Allow;
        }
        return PageType.Allow;
    }

    @Override
    public void addRule(String packageName, String title, String message, RuleAction action, boolean historySave, long delay) {
        super.addRule(packageName, title, message, action, historySave, delay);
        // Runs only after the superclass has returned from adding the rule; finish() then closes
        // the picker.
        billing.setPageType(toPageType(action));
        finish();
    }

    /**
     * Hides the list and shows the loading box while the apps are loading
     */
    public void showLoading() {
        setListVisibility(View.GONE, View.VISIBLE);
    }

    /**
     * Invoked when the apps have finished loading and the list should be displayed
     */
    public void showList() {
        setListVisibility(View.VISIBLE, View.GONE);
    }

    private void setListVisibility(final int listVisibility, final int loadingProgressVisibility) {
        recyclerView.setVisibility(listVisibility);
        loadingInfo.setVisibility(loadingProgressVisibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupList();
    }

    private AppListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout loadingInfo;

    public static int REQUEST_CODE = 777;
}
