package com.draremex.other;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

/**
 * Detects fake GPS: the old "allow mock locations" setting and the mock flag of a fix.
 */
public class MockLocationUtils {

    private MockLocationUtils() {
    }

    /**
     * Below Android 6 the global developer setting tells whether mock locations are allowed.
     * From Android 6 on that setting is no longer used, so this gives false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMockLocationEnabled(Context context) {
        if (context == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return false;
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        return value != null && !value.equals("0");
    }

    /**
     * True when the fix comes from a mock provider. A null location (no fix yet) gives false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMockLocation(Location location) {
        if (location == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return location.isMock();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return location.isFromMockProvider();
        return false;
    }
}
