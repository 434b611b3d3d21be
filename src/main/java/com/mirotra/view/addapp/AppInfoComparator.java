package com.mirotra.view.addapp;

import java.util.Comparator;

/**
 * Compare two apps lexicographically by their label, placing an entry
 * without a package (the <i>All Apps</i> entry) first.
 */
final class AppInfoComparator implements Comparator<AppEntry> {

    /**
     * Stateless, so one shared instance serves every sort.
     */
    static final AppInfoComparator INSTANCE = new AppInfoComparator();

    private AppInfoComparator() { }

    @Override
    public int compare(final AppEntry app1, final AppEntry app2) {
        // An entry with a null package sorts before all others. loadInstalledApps adds exactly one
        // such entry.
        if (app1.getInfo().packageName == null) {
            return -1;
        }

        if (app2.getInfo().packageName == null) {
            return 1;
        }

        return app1.getLabel().compareTo(app2.getLabel());
    }
}
