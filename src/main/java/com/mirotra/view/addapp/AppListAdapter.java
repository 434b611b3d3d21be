package com.mirotra.view.addapp;

import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.notic.R;
import com.mirotra.view.AsyncLoader;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.dialogs.NewRuleDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple list view adapter for showing an alphabetical list of all launcher apps
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Initializes the adapter and loads all the apps asynchronously
     *
     * @param activity    The parent activity
     */
    AppListAdapter(final AddRuleForAppActivity activity, FragmentManager fm) {
        // Held weakly, so the adapter does not keep the activity alive.
        this.activityRef = new WeakReference<>(activity);
        this.labelLoader = new PackageQuery(activity);
        this.fragmentManager = fm;

        this.allApps   = new ArrayList<>();
        this.shownApps = new ArrayList<>();

        // The list stays hidden until LoadAppsTask finishes and sortApps calls showList.
        activity.showLoading(); // Show loading spinner and delegate loading to another thread
        loadApps();
    }

    /**
     * Show a new rule dialog for all apps
     */
    private void showNewRuleDialog() {
        // Same dialog as for a single app, but with an empty package name.
        final NewRuleDialog newRuleDialog = NewRuleDialog.newUnqueuedRuleDialog("", "", "");
        newRuleDialog.show(fragmentManager, NewRuleDialog.class.getSimpleName());
    }

    /**
     * When an app item is clicked, handle it as "all apps" or create a new rule dialog for the
     * singular app at that position
     *
     * @param position    The click position
     */
    private void onAppClicked(final int position) {
        // A position past the shown list is ignored. This can happen after a filter has replaced
        // shownApps.
        if (!isValidPosition(position)) {
            return;
        }

        AppEntry entry = shownApps.get(position);

        // Only row 0 with a null or empty package name counts as All Apps.
        if (isAllAppsRow(position, entry)) {
            showNewRuleDialog();
            return;
        }

        NewRuleDialog newRuleDialog = NewRuleDialog.newUnqueuedRuleDialog(entry.getInfo().packageName, "", "");
        newRuleDialog.show(fragmentManager, NewRuleDialog.class.getSimpleName());
    }

    /**
     * Check if the position is covered by the shown data-set and if not,
     * the click should be ignored.
     *
     * @param position The position of the item to check
     *
     * @return <code>true</code> if the item is in the shown list
     */
    private boolean isValidPosition(final int position) {
        // Checked against shownApps, which a filter may have swapped since the row was bound.
        // A row tapped before the list is laid out again has no position (-1).
        return position >= 0 && shownApps.size() > position;
    }

    /**
     * Selects all apps that match this query and returns them to the caller, who can then show them in the list view
     *
     * @param query A lower-cased query string
     *
     * @return The filtered apps or the entire list if the query is empty
     */
    private List<AppEntry> matchApps(String query) {
        // The query arrives already lower-cased from filter().
        if (query.length() == 0) { // No match necessary, return the whole list
            // Returns a copy, so shownApps and allApps are separate lists after any filter.
            return new ArrayList<AppEntry>(allApps); // Need to return a copy
        }

        List<AppEntry> matched = new ArrayList<>();

        for (AppEntry info : allApps) {
            String label = info.getLabel();

            // Entries whose label is not loaded are left out of the filter results.
            if (label == null) {
                // No label loaded for this entry
                continue;
            }

            // Case-insensitive substring match. For example, the query "map" matches the label
            // "Maps".
            if (!label.toLowerCase().contains(query)) {
                // Pattern not found
                continue;
            }

            matched.add(info);
        }

        return matched;
    }

    /**
     * Check if the item on this position is the <i>All Apps</i> entry
     *
     * @param position    The position to check
     * @param appInfo     The app entry
     *
     * @return Whether this is the <i>All Apps</i> row, which always sits at the top
     */
    private boolean isAllAppsRow(int position, AppEntry appInfo) {
        // Null and empty package names both count. The row built in loadInstalledApps has a null
        // one.
        return position == 0 &&
               (appInfo.getInfo().packageName == null || appInfo.getInfo().packageName.length() == 0);
    }

    /**
     * Load the label of each app, sort the apps and show the list
     */
    private void sortApps() {
        // Labels must be loaded before sorting, since the comparator compares them. This runs on
        // the UI thread, from LoadAppsTask.applyResult.
        for (AppEntry app : allApps) {
            app.loadLabel(labelLoader);
        }

        // The All Apps entry, with its null package, sorts first.
        java.util.Collections.sort(allApps, AppInfoComparator.INSTANCE);
        activityRef.get().showList();
    }

    /**
     * Get and insert all {@link ApplicationInfo} entries for all launcher apps
     */
    private List<AppEntry> loadInstalledApps() {
        // Populate the app list
        List<ApplicationInfo> installedApps = labelLoader.getLauncherApps();

        // Sized for every launcher app plus the All Apps row. For example, 40 apps give a capacity
        // of 41.
        List<AppEntry> loadedApps = new ArrayList<>(installedApps.size() + 1); // The item count + the "All Apps" row

        // Set the first entry as "All Apps"
        ApplicationInfo empty = new ApplicationInfo();
        // A blank ApplicationInfo has a null package name, which marks this row as All Apps.
        loadedApps.add(new AppEntry(empty));

        for (ApplicationInfo installedApp : installedApps) {
            loadedApps.add(new AppEntry(installedApp));
        }

        return loadedApps;
    }

    /**
     * Kick-off the loading procedure in the background and set the apps when it's done
     */
    private void loadApps() {
        // Loads on a background thread. Results arrive in LoadAppsTask.applyResult on the UI
        // thread.
        new LoadAppsTask(this).execute();
    }

    /**
     * Filters the apps in the background with an {@code AsyncTask}, so the search doesn't block the UI
     */
    void filter(String query) {
        // Lower-cased once here because matchApps expects a lower-cased query.
        query = query.toLowerCase();   // Normalize query

        // Repeating the last query starts no new task.
        if (this.query.equals(query)) {
            return;
        }

        this.query = query;
        // Until LoadAppsTask has set and sorted allApps, it applies the query itself.
        if (allApps.isEmpty()) {
            return;
        }
        // AsyncTask.execute runs tasks one at a time in order, so the result for the latest query
        // is applied last.
        new FilterAppsTask(this, query).execute();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // Skips positions beyond the current shownApps.
        if (!isValidPosition(position)) {
            return;
        }

        holder.bind(shownApps.get(position), labelLoader);
    }

    /**
     * Inflates a new app row
     */
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.app_list_item, parent, false);

        return new AppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return shownApps.size();
    }

    /**
     * The list holding all app metadata information, in the order which they are shown in the list
     */
    private List<AppEntry> allApps;

    /**
     * This list holds the apps that are shown when filtering is applied, otherwise
     * it is just an alias of the original list
     */
    private List<AppEntry> shownApps;

    /**
     * Weak reference to <code>AddRuleForAppActivity</code>
     */
    private final WeakReference<AddRuleForAppActivity> activityRef;

    private final PackageQuery labelLoader;

    /**
     * The last filtering query
     */
    private String query = "";

    private final FragmentManager fragmentManager;

    public class AppViewHolder extends RecyclerView.ViewHolder {

        AppViewHolder(final View view) {
            super(view);

            labelView = view.findViewById(R.id.id);
            iconView = view.findViewById(R.id.appIcon);
        }

        private void onItemClicked(final View view) {
            final int position = getAdapterPosition();
            onAppClicked(position);
        }

        private void bind(AppEntry appInfo, PackageQuery labelLoader) {
            // Uses the current adapter position, so the All Apps look depends on where the row
            // sits now.
            if (isAllAppsRow(getAdapterPosition(), appInfo)) {
                bindAllAppsRow();
            } else {
                bindAppRow(appInfo, labelLoader);
            }

            // A new listener is set on each bind, pointing at this holder.
            itemView.setOnClickListener(new ItemClickListener(AppViewHolder.this));
        }

        private void bindAllAppsRow() {
            labelView.setText(R.string.all_apps_item);
            // INVISIBLE keeps the icon's space, so the label lines up with the app rows.
            iconView.setVisibility(View.INVISIBLE);
        }

        private void bindAppRow(AppEntry appInfo, PackageQuery labelLoader) {
            // Loads the label here if sortApps has not already done so.
            String appName = appInfo.resolveLabel(labelLoader);

            this.labelView.setText(appName);
            this.iconView.setVisibility(View.VISIBLE);
            this.iconView.setImageDrawable(labelLoader.getAppIcon(appInfo.getInfo()));
        }

        public void onClick(View v) {
            onItemClicked(v);
        }

        private final TextView labelView;
        private final ImageView iconView;
    }

    /**
     * <p>
     * A simple {@link AsyncLoader} which gets all apps in the background and then
     * loads their labels and sorts them.
     * </p>
     */
    static class LoadAppsTask extends AppLoadTask {
        LoadAppsTask(final AppListAdapter adapter) {
            super(adapter);
        }

        /**
         * Loads the list of installed apps without a filtering rule
         *
         * @return     The list of apps
         */
        @Override
        protected List<AppEntry> fetchApps(final AppListAdapter adapter) {
            return adapter.loadInstalledApps();
        }

        /**
         * Assigns the loaded apps to the list and notifies the dataset that the contents have changed
         *
         * @param adapter    The parent adapter
         * @param apps           The loaded apps
         */
        @Override
        protected void applyResult(final AppListAdapter adapter, final List<AppEntry> apps) {
            // Both fields share one list here. Filtering later replaces only shownApps.
            adapter.allApps = apps;
            adapter.shownApps = apps;

            // sortApps sorts the shared list in place, so shownApps gets the same order. It also
            // swaps the loading view for the list.
            adapter.sortApps();
            // A query typed while the apps were loading is applied now.
            if (adapter.query.length() > 0) {
                adapter.shownApps = adapter.matchApps(adapter.query);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * <p>
     * A simple {@link AsyncLoader} which filters all apps in the background
     * and assigns them only to the <code>shownApps</code> list.
     * </p>
     *
     * <p>
     * This loader doesn't sort the list, because the original list remains the same.
     * </p>
     */
    static class FilterAppsTask extends AppLoadTask {

        FilterAppsTask(final AppListAdapter adapter, final String query) {
            super(adapter);

            this.query = query;
        }

        /**
         * Filter the apps, using the preset search query
         *
         * @return The list of filtered apps
         */
        @Override
        protected List<AppEntry> fetchApps(final AppListAdapter adapter) {
            // Runs on the worker thread and reads allApps.
            return adapter.matchApps(query);
        }

        /**
         * Assigns the loaded apps to the dataset and forces a redraw of the list
         *
         * @param adapter    The parent adapter
         * @param apps           The filtered list
         */
        @Override
        protected void applyResult(final AppListAdapter adapter, final List<AppEntry> apps) {
            // allApps stays untouched, so an empty query restores the full sorted list.
            adapter.shownApps = apps;
            adapter.notifyDataSetChanged(); // Redraw the list from scratch with the filtered items
        }

        /**
         * The query text used to filter the list
         */
        private final String query;
    }


    /**
     * Splits AsyncLoader's hooks into fetchApps, run on the worker thread, and applyResult, run on
     * the UI thread.
     */
    static abstract class AppLoadTask extends AsyncLoader<List<AppEntry>, AppViewHolder, AppListAdapter> {

        AppLoadTask(final AppListAdapter adapter) {
            super(adapter);
        }

        /**
         * Fetches the apps in the background. Called by <code>loadData</code>
         *
         * @return     The fetched apps
         */
        protected abstract List<AppEntry> fetchApps(final AppListAdapter adapter);

        /**
         * Assigns the apps to the adapter. Called by <code>onDataLoaded</code>
         *
         * @param adapter    The parent adapter
         * @param apps       The apps to assign
         */
        protected abstract void applyResult(final AppListAdapter adapter, final List<AppEntry> apps);

        /**
         * Delegates the loaded apps to <code>applyResult</code>
         *
         * @param adapter    The parent adapter
         * @param apps      The apps to assign
         */
        @Override
        protected void onDataLoaded(final AppListAdapter adapter, final List<AppEntry> apps) {
            applyResult(adapter, apps);
        }

        /**
         * Delegates the loading to <code>fetchApps</code>
         *
         * @return     The loaded apps
         */
        @Override
        protected List<AppEntry> loadData(final AppListAdapter adapter) {
            return fetchApps(adapter);
        }
    }
}
