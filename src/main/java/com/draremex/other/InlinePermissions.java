/*
 * Checks for, and asks for, the permission to draw over other apps. Before Android 6.0 the
 * permission counts as granted; from then on it is read from Settings.canDrawOverlays. When it is
 * missing, a dialog's OK button opens the system overlay settings for this package with
 * startActivityForResult. The activity then receives REQUEST_CODE_OK in onActivityResult.
 */
package com.draremex.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import faeton.drive.R;

@SuppressWarnings("unused")
public final class InlinePermissions extends ContextWrapper {

    /**
     * Request code sent with the settings screen, to be matched in the calling activity's
     * onActivityResult.
     */
    public static final int REQUEST_CODE_OK = 981;

    public InlinePermissions(Context context) {
        super(context);
    }

    public boolean isCanDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(getApplicationContext());
    }

    /**
     * Returns true only when the permission is already held. Otherwise it returns false at once,
     * whether or not a dialog was shown, so callers check again after the result.
     */
    public boolean checkInlinePermissions(final Activity activity) {

        if (isCanDrawOverlays()) {
            return true;
        } else {

            final Intent overlay_permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getApplicationContext().getPackageName()));

            // If no activity can handle the settings intent, no dialog is shown and the caller
            // just gets false.
            if (isCallable(overlay_permission)) {
                new AlertDialog.Builder(InlinePermissions.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.permission_draw_above_other_apps)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    // A failure to start the settings screen is logged, not
                                    // thrown.
                                    activity.startActivityForResult(overlay_permission, REQUEST_CODE_OK);

                                } catch (Exception ex) {

                                    Log.e("InlinePermissions", "Error: " + ex.getMessage());
                                }
                            }
                        })
                        .show();
            }

            return false;
        }
    }

    // Check
    private boolean isCallable(Intent intent) {

        // MATCH_DEFAULT_ONLY limits the results to activities that can take the intent the way
        // startActivity would launch it.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
