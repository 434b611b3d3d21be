package com.mirotra.model.util;

import android.os.Environment;

import java.io.File;

public class AppStorage {
    /**
     * The "MiroTra" folder at the root of external storage.
     */
    static public String getAppDirectory() {
        return Environment.getExternalStorageDirectory() + File.separator
                + "MiroTra";
    }

    static public String resolvePath(String fileName) {
        return getAppDirectory() + File.separator
                + fileName;
    }
}
