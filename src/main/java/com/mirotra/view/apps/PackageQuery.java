/*
 * Wraps PackageManager to list installed apps or apps with a launcher entry, and to resolve one
 * package to its ApplicationInfo, label and icon. The label and icon methods accept a null info
 * and fall back to the package name and the default activity icon, so a caller can pass
 * getAppInfo's null result straight through.
 */
package com.mirotra.view.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks up installed apps, their labels and icons.
 */
public class PackageQuery {
    private final PackageManager packageManager;

    public PackageQuery(Context context) {
        packageManager = context.getPackageManager();
    }

    public List<ApplicationInfo> getInstalledApps() {
        // Flags of 0 request no extra metadata.
        return packageManager.getInstalledApplications(0);
    }

    /**
     * Apps with a launcher activity, one entry a package.
     */
    public List<ApplicationInfo> getLauncherApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ApplicationInfo> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A package can have several launcher activities. The seen set keeps only the first one
        // returned, so each package appears once, in query order.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            if (seen.add(info.activityInfo.packageName)) {
                apps.add(info.activityInfo.applicationInfo);
            }
        }
        return apps;
    }

    public boolean isPackageInstalled(String packageName) {
        return getAppInfo(packageName) != null;
    }

    /**
     * Null for an empty or unknown package.
     */
    public ApplicationInfo getAppInfo(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        try {
            // NameNotFoundException means the package is not installed, and it is mapped to null.
            return packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppLabel(ApplicationInfo info, String packageName) {
        // Without usable info, the label falls back to the raw package name.
        if (info == null || info.packageName == null) {
            return packageName;
        }
        return packageManager.getApplicationLabel(info).toString();
    }

    public Drawable getAppIcon(ApplicationInfo info) {
        if (info == null) {
            // Without info, the icon falls back to the generic activity icon.
            return packageManager.getDefaultActivityIcon();
        }
        return packageManager.getApplicationIcon(info);
    }
}
