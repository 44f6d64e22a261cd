/*
 * Checks, under Robolectric, how the app picks a maker-specific battery handler from the Build
 * values and which settings screens it then opens, with the package manager told which activities
 * exist. The menu test follows the whole path: MenuActivity asks, the positive button starts the
 * intents, and a second menu built in the same application shows no new question. PowerOpt is also
 * driven directly, once for Asus, which has no page of its own, where it opens Android's per-app
 * exemption request, and once for a known maker with none of its pages installed, where no action
 * is available. DevicesManager is checked for matching by manufacturer, brand or fingerprint, and
 * for the order in which it tries makers.
 */
package com.draremex.other.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    /**
     * Robolectric makes a new application for each test and resets the ShadowBuild values, so each
     * test starts from the default device values.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getDevice returns null when no handler matches, and that would make this call throw, so use
     * it only after setting a known maker.
     */
    private String maker() {
        return new DevicesManager(app).getDevice().getDeviceManufacturer();
    }

    @Test
    public void theMenuAsksOnceAndOpensTheMakersBatteryPage() {
        ShadowBuild.setManufacturer("samsung");
        // Registering a resolver for the Samsung battery action is what makes that page count as
        // present on this phone.
        Intent page = new Intent("com.samsung.android.sm.ACTION_BATTERY").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.samsung.android.lool";
        info.activityInfo.name = "com.samsung.android.sm.ui.battery.BatteryActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, info);
        Global_vars gv = (Global_vars) app;
        gv.setS_ip_address("127.0.0.1:1");
        gv.setS_login("driver1");
        gv.setS_pass("1111");

        // setup runs create, start and resume, so the battery question is showing by the time it
        // returns.
        Robolectric.buildActivity(MenuActivity.class).setup();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs the work that the click posted to the main thread before the started intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The maker's page, then (Samsung needs it too) Android's own exemption; newest comes first.
        Intent doze = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, doze.getAction());
        // The exemption request names this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), doze.getDataString());
        assertEquals("com.samsung.android.sm.ACTION_BATTERY", shadowOf(app).getNextStartedActivity().getAction());

        // A second menu shows no new dialog: the latest dialog is still the first question, so the
        // answer holds within this application.
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAsusWithoutItsOwnPageOpensAndroidsExemptionForThisApp() {
        ShadowBuild.setManufacturer("asus");
        // Android's Settings with its two battery optimisation screens, filtered as on a phone.
        ComponentName list = new ComponentName("com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity");
        ComponentName ask = new ComponentName("com.android.settings", "com.android.settings.fuelgauge.RequestIgnoreBatteryOptimizations");
        IntentFilter listFilter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        listFilter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter askFilter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        askFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the request screen takes package: data, so an intent carrying this app's URI can
        // resolve to it and not to the list.
        askFilter.addDataScheme("package");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Each activity is added before its filter, so resolveActivity finds these screens as it
        // would on a phone.
        pm.addActivityIfNotPresent(list);
        pm.addIntentFilterForActivity(list, listFilter);
        pm.addActivityIfNotPresent(ask);
        pm.addIntentFilterForActivity(ask, askFilter);

        PowerOpt opt = new PowerOpt(app);
        // This is true only because a screen answering the exemption request is now registered.
        assertTrue(opt.isActionAvailable());
        opt.doPowerSaving();
        Intent page = shadowOf(app).getNextStartedActivity();
        // Resolving the started intent shows that it lands on the per-app request screen and not
        // on the general list.
        assertEquals(ask, app.getPackageManager().resolveActivity(page, 0).activityInfo.getComponentName());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
    }

    @Test
    public void theHandlerMatchesMakerBrandOrFingerprintAndTheListOrderDecides() {
        // With Robolectric's default Build values, no handler matches.
        assertNull(new DevicesManager(app).getDevice());
        ShadowBuild.setManufacturer("Xiaomi");
        // The match ignores case, and the maker name comes back in lower case.
        assertEquals("xiaomi", maker());
        ShadowBuild.setManufacturer("unknown");
        // When the manufacturer gives no match, the brand decides.
        ShadowBuild.setBrand("HUAWEI");
        assertEquals("huawei", maker());
        ShadowBuild.setBrand("unknown");
        // When neither the manufacturer nor the brand matches, the fingerprint decides.
        ShadowBuild.setFingerprint("OnePlus/OnePlus6/OnePlus6:10/QKQ1/2001:user/release-keys");
        assertEquals("oneplus", maker());
        // HTC and ZTE both match: HTC comes first in the list.
        ShadowBuild.setFingerprint("zte/blade:9/1:user/release-keys");
        ShadowBuild.setManufacturer("HTC");
        assertEquals("htc", maker());
        // A known maker without any of its pages on the phone: nothing to open, so no question.
        assertFalse(new PowerOpt(app).isActionAvailable());
    }
}
