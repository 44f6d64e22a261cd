/*
 * Robolectric tests of the splash screen's permission flow: a notice comes first, then the
 * requests to the system, and the menu opens only after every permission is granted. Answers reach
 * the screen either through receiveResult, as the system's permission activity would deliver them,
 * or through a direct call to onRequestPermissionsResult. The main looper is then advanced 3
 * seconds, so any delayed start gets to run. One test drives PermissionApplication on its own.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.draremex.other.PermissionApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void oneFullGrantOpensOneMenu() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The notice's neutral button triggers the first request, and idling lets it run.
        shadowOf(Looper.getMainLooper()).idle();
        // The driver allows everything at both requests: 100, then 1131 (background location).
        for (int code : new int[]{100, 1131}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            assertEquals(code, asked.requestCode);
            // Granted on the application first, so later checks find the permissions held; the
            // result array below is all zeros, which is PERMISSION_GRANTED for every name.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // The system's answer, as it reaches the screen.
            shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]));
        }
        // Three seconds of main-looper time cover any delayed move to the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int menus = 0;
        // Drains every started intent and counts only those aimed at MenuActivity, so the
        // permission requests don't count but a second menu would.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; )
            if (new ComponentName(splash, MenuActivity.class).equals(i.getComponent())) menus++;
        assertEquals(1, menus);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anInterruptedLocationRequestGrantsNothing() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array, so the anonymous listener can change the count from inside.
        int[] granted = {0};
        PermissionApplication.OnPermissionListener listener = new PermissionApplication.OnPermissionListener() {
            @Override public void onPermissionGranted() { granted[0]++; }
            @Override public void onPermissionDenied(String[] permissions) { }
        };
        PermissionApplication asker = new PermissionApplication(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, splash);
        // Checks fine location, which the test application has not been granted.
        asker.getCheckPermission(splash, listener);
        // The system answers request 1131 with empty arrays when it is interrupted.
        asker.getRequestPermissionsResult(1131, new String[0], new int[0]);
        // Asked again, the notice comes back; nothing was granted.
        asker.getCheckPermission(splash, listener);
        assertEquals(0, granted[0]);
    }

    @Test
    public void aRefusedPermissionFinishesTheSplash() {
        ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = c.get();
        // The notice comes first; its OK asks the system for the permissions.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request's own permissions are echoed back with only the first denied; the rest stay
        // 0, which means granted.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        // Only the system's permission request was started, never the menu.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // The queue is empty after that one intent, so no menu was started later either.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
