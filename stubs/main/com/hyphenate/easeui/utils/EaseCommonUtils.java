package com.hyphenate.easeui.utils;

import android.os.Environment;

/** Replacement of EaseUI's EaseCommonUtils (not served here). */
public class EaseCommonUtils {
    /** Whether external storage is mounted, so that a voice file can be written. */
    public static boolean isSdcardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
