/*
 * Shared base for the vendor handlers. It decides whether the phone belongs to a vendor by
 * comparing brand, manufacturer and fingerprint with getDeviceManufacturer, and it builds the
 * stock Android request to ignore battery optimisations. Subclasses supply the vendor name and
 * getActionPowerSaving, and a null from the latter makes isActionPowerSavingAvailable false.
 * Vendor screens are checked through component and isIntentAvailable, which resolve an intent
 * against installed activities before it is returned, and ROM names are read through getprop.
 */
package com.draremex.other.battery.devices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public abstract class DeviceAbstract implements DeviceBase{

    @Override
    public boolean isThatRom() {
        // Brand and manufacturer match without regard to case. The fingerprint is lowercased and
        // then searched for the name exactly as given, so a name with capitals can match only
        // through brand or manufacturer.
        return (Build.BRAND.equalsIgnoreCase(getDeviceManufacturer()) 
        		|| Build.MANUFACTURER.equalsIgnoreCase(getDeviceManufacturer()) 
        		|| Build.FINGERPRINT.toLowerCase().contains(getDeviceManufacturer()));
    }
    @Override
    public boolean needToUseAlongwithActionDoseMode() {
        return false;
    }

    @Override
    public boolean isActionDozeModeNotNecessary(Context context) {
        boolean isIgnoringBatteryOptimizations = false;
        // Below Android N the answer is false, so the app is treated as not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoringBatteryOptimizations;
    }

    @Override
    public Intent getActionDozeMode(Context context) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            // Null comes back below N or when the app is already exempt; otherwise the intent
            // opens the system prompt for this package, with "package:" plus its name as data.
            if (!isIgnoringBatteryOptimizations) {
                intent = createIntent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                Log.i(getClass().getName(), "getActionDozeMode App is already enable to ignore doze battery optimization");
            }
        }
        return intent;
    }

    @Override
    public boolean isActionPowerSavingAvailable(Context context) {
        return getActionPowerSaving(context) != null;
    }

    /** The vendor screen pkg/cls when it resolves on this phone, or null. */
    protected Intent component(Context context, String pkg, String cls) {
        // The intent is returned only if some activity resolves it, so callers can name vendor
        // screens that exist on only some phones.
        Intent intent = createIntent().setComponent(new ComponentName(pkg, cls));
        return isIntentAvailable(context, intent) ? intent : null;
    }

    protected Intent createIntent() {
        Intent intent = new Intent();
        // The default category matches the MATCH_DEFAULT_ONLY query in isIntentAvailable, and the
        // new-task flag lets a non-activity context start the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static String getExtrasDebugInformations(Intent intent) {
        // Labels and values are run together without separators; a null intent or a null component
        // is named in the text.
        StringBuilder extraInformation = new StringBuilder();
        if (intent != null) {
            extraInformation.append("intent actions").append(intent.getAction());
            extraInformation.append("intent conponent");
            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                extraInformation.append("ComponentName package:").append(componentName.getPackageName());
                extraInformation.append("ComponentName class:").append(componentName.getClassName());
            } else {
                extraInformation.append("ComponentName is null");
            }
        } else {
            extraInformation.append("intent is null");
        }
        return (extraInformation).toString();
    }

    public boolean isIntentAvailable(Context ctx, String actionIntent) {
        return isIntentAvailable(ctx, createIntent().setAction(actionIntent));
    }

    public boolean isIntentAvailable(Context ctx, ComponentName componentName) {
        return isIntentAvailable(ctx, createIntent().setComponent(componentName));
    }

    public boolean isIntentAvailable(Context ctx, Intent intent) {
        boolean isIntenteAvailable = false;
        // A null context or intent gives false; otherwise the result is true when at least one
        // activity accepts the intent.
        if (ctx != null && intent != null) {
            PackageManager packageManager = ctx.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list != null && list.size() > 0) {
                isIntenteAvailable = true;
            }
        }
        return isIntenteAvailable;
    }

    public String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // A failed lookup leaves applicationInfo null, which gives "Unknown".
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    public String getMiuiRomName() {
        try {
            // Null comes back when getprop can't be run or prints no line; "" comes only when some
            // other exception escapes.
            return getSystemProperty("ro.miui.ui.version.name");
        } catch (Exception ex) {
            return "";
        }
    }

    public String getEmuiRomName() {
        try {
            return getSystemProperty("ro.build.version.emui");
        } catch (Exception ex) {
            return "";
        }
    }

    private String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        Process p = null;
        try {
            // Only the first line of getprop output is read. The finally block closes the reader
            // and ends the process on every path.
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e(getClass().getName(), "Unable to read system property " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Exception while closing InputStream", e);
                }
            }
            if (p != null) p.destroy();
        }
        return line;
    }

}
