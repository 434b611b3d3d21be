package com.mirotra.model.importing;

import android.content.Context;
import android.content.pm.ProviderInfo;

/**
 * Import is allowed when the companion's export provider is installed by another package.
 */
public class ImportChecker {
    private final Context context;

    public ImportChecker(Context context) {
        this.context = context;
    }

    public boolean isImportAllowed() {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider("com.notic.export", 0);
        return provider != null && !context.getPackageName().equals(provider.packageName);
    }
}
