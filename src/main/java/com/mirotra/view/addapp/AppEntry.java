package com.mirotra.view.addapp;

import android.content.pm.ApplicationInfo;

import com.mirotra.view.apps.PackageQuery;

/**
 * This class represents an entry in the <em>add-rule-to-app</em> list.
 *
 * Instances are given to the adapter for binding to its view holders.
 * They wrap the actual {@link ApplicationInfo} and the resolved {@code label} for sorting and display.
 */
public class AppEntry {
    /**
     * The app of this entry. Its package name is <code>null</code> for the <i>All Apps</i> entry.
     */
    private final ApplicationInfo info;

    /**
     * The name of the app or another label as resolved by {@link PackageQuery#getAppLabel}
     */
    private String label;

    /**
     * Construct an empty entry
     */
    public AppEntry() {
        // A new ApplicationInfo has a null package name, which marks the All Apps entry.
        this(new ApplicationInfo());
    }

    public AppEntry(ApplicationInfo info) {
        this(info, null);
    }

    /**
     * @param info         The {@link ApplicationInfo} of the associated app
     *
     * @param label        The text to be displayed instead of the app name
     */
    public AppEntry(final ApplicationInfo info, String label) {
        this.info  = info;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Get this entry's label, resolving when <code>null</code>
     *
     * @param labelLoader The associated app-loader manager
     *
     * @return This entry's resolved label
     */
    public String resolveLabel(PackageQuery labelLoader) {
        loadLabel(labelLoader);
        return label;
    }

    public ApplicationInfo getInfo() {
        return info;
    }

    /**
     * Load the app label for this entry. Will be ignored if it has already been loaded.
     *
     * @param labelLoader The associated app-loader manager
     */
    public void loadLabel(PackageQuery labelLoader) {
        // The label is loaded at most once. A null result from getAppLabel leaves it to be tried
        // again on the next call.
        if (label == null) {
            label = labelLoader.getAppLabel(info, info.packageName);
        }
    }
}
