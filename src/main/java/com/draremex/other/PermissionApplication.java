/*
 * Runs a two-stage runtime-permission flow and reports the outcome through OnPermissionListener.
 * getCheckPermission calls back at once when the given permissions are already held; otherwise it
 * shows a notice dialog with a privacy-policy link, and the dialog's OK button requests those
 * permissions with code 100. The activity must pass its onRequestPermissionsResult to
 * getRequestPermissionsResult. When every code-100 permission is granted,
 * requestLocationPermission asks through EasyPermissions (code 1131) for location, including
 * background location on Android 10 and later; denied names go to onPermissionDenied.
 */
package com.draremex.other;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import faeton.drive.R;

import java.util.Arrays;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public final class PermissionApplication {
    //проверка на разрешение приложения
    private boolean mIsPermissionGranted = false;
    private OnPermissionListener mListener;

    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Below API 23 there are no runtime permissions, and isPermissionsEnabled reports them as
     * granted.
     */
    private static final int MIN_API = Build.VERSION_CODES.M;
    private String[] mPermission;
    /**
     * Set by getCheckPermission; the later request calls use it.
     */
    private Activity mActivity;
    private Context ctx;

    public PermissionApplication(String[] permission, Context ctx) {
        this.mPermission = permission;
        this.ctx = ctx;
    }

    public boolean IsPermissionGranted() {
        return mIsPermissionGranted;
    }

    public void getCheckPermission(Activity activity, OnPermissionListener listener) {
        mListener = listener;
        mActivity = activity;

        // Once granted, later calls skip every check and call back straight away.
        if (mIsPermissionGranted) {
            if (mListener != null) mListener.onPermissionGranted();
        } else if (isPermissionsEnabled(activity, mPermission) && mListener != null) {
            mIsPermissionGranted = true;
            mListener.onPermissionGranted();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(ctx, R.style.Theme_AppCompat_DayNight_Dialog).create();
            alertDialog.setMessage(ctx.getString(R.string.start_warninng));

            TextView textView = new TextView(ctx);
            textView.setText(Html.fromHtml("<a href=\"https://company.example/privacypolicy/\">PRIVACY POLICY</a>"));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacypolicy/"));
                    ctx.startActivity(intent);
                }
            });

            alertDialog.setView(textView);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The request starts only after the dialog is closed with OK.
                    getRequestPermission(mActivity, mPermission);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * EasyPermissions calls this method again once every permission of request 1131 is granted,
     * which is how a successful second stage reaches onPermissionGranted.
     */
    @AfterPermissionGranted(1131)
    public void requestLocationPermission() {
        String[] perms;
        // Background location is a separate permission from Android 10 (API 29), so it is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        // mListener must already be set by getCheckPermission.
        if (EasyPermissions.hasPermissions(ctx, perms)) {
            mListener.onPermissionGranted();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(mActivity, "Please grant the location permission", 1131, perms);
        }
    }

    public boolean isPermissionsEnabled(Context context, String[] permissions) {
        // Also sets the cached flag, so getCheckPermission calls back without a dialog.
        if (Build.VERSION.SDK_INT < MIN_API) {
            mIsPermissionGranted = true;
            return true;
        }

        int mGrantedCount = 0;

        for (String permission : permissions) {
            int intCheck = ContextCompat.checkSelfPermission(context, permission);
            if (intCheck == PackageManager.PERMISSION_GRANTED) mGrantedCount++;
        }

        // True only when every permission is granted; an empty array counts as granted.
        return mGrantedCount == permissions.length;
    }

    private void getApplicationRequestPermission(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    public void getApplicationRequestPermission(String[] permissions) {
        // Uses the activity saved by getCheckPermission, so that method must run first.
        if (mIsPermissionGranted) return;

        getApplicationRequestPermission(mActivity, permissions);
    }

    private void getRequestPermission(Activity activity, String[] permissions) {
        getApplicationRequestPermission(activity, permissions);


    }

    public void getRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Stage one: the request made from the notice dialog.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                if (mListener != null) {
                    String[] msgPermission = new String[0];

                    // grantResults is read by the permissions index, so both arrays are taken to
                    // have the same length.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            msgPermission = addElement(msgPermission, permissions[i]);
                        }
                    }

                    // When all are granted, the flow moves on to the location stage instead of
                    // calling back.
                    if (msgPermission.length == 0) {
                        requestLocationPermission();
                    } else {
                        mListener.onPermissionDenied(msgPermission);
                    }
                }
            }
        }

        // EasyPermissions looks for the annotated method on the object passed here, which is why
        // this is given as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // An interrupted request comes back with empty arrays: nothing was granted.
        if (requestCode == 1131 && grantResults.length > 0) {
            String[] mErrorPermission = new String[0];

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    mErrorPermission = addElement(mErrorPermission, permissions[i]);
                }
            }

            if (mErrorPermission.length == 0) {
                // The @AfterPermissionGranted(1131) method, called above, moves on.
                mIsPermissionGranted = true;
            } else {
                mListener.onPermissionDenied(mErrorPermission);
            }
        }
    }

    private String[] addElement(String[] a, String e) {
        // Each call copies the array into a new one that is one element longer, so the caller must
        // keep the returned array.
        a = Arrays.copyOf(a, a.length + 1);
        a[a.length - 1] = e;
        return a;
    }


    public interface OnPermissionListener {

        void onPermissionGranted();

        void onPermissionDenied(String[] permissions);
    }
}
