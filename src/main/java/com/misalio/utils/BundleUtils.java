package com.misalio.utils;

import android.os.Bundle;

public class BundleUtils {

    /**
     * The value under key, or defaultValue when the bundle is null or holds no such value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getExtra(String key, Bundle bundle, T defaultValue) {
        if (bundle == null || !bundle.containsKey(key)) {
            return defaultValue;
        }
        return (T) bundle.get(key);
    }
}
