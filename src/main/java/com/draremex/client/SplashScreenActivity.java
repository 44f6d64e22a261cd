/*
 * Shows the splash with the app name and version while requesting runtime permissions, then opens
 * MenuActivity three seconds after they are granted. PermissionApplication does the checking and
 * reports back through the listener built by getListener, and a denial simply closes the splash.
 * Permission results from the system must be passed on to it from onRequestPermissionsResult for
 * the listener to be called.
 */
package com.draremex.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.PermissionApplication;

public class SplashScreenActivity extends BaseActivity {
    Global_vars gv;

    // Время отображения лого

    private static int SPLASH_TIME_OUT=3000;





    String[] mRequiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PermissionApplication mPermission;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // On Android 13 and later the storage permission is left out of the request and
        // notification posting is asked for instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
            mRequiredPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
            };
        }

        String PackageName = this.getApplicationContext().getPackageName();

        TextView name = findViewById(R.id.textView1);

        TextView draremex = findViewById(R.id.textView2);

        // Blanks the word DRIVER out of the layout's name text; two package names checked below
        // change or hide the branding further.
        name.setText(name.getText().toString().replace("DRIVER", " "));


        if(PackageName.equals("driver.edst")){
            name.setText("549 Driver");
            draremex.setVisibility(View.GONE);
        }

        gv = ((Global_vars)getApplicationContext());


        TextView appVersion = (TextView)findViewById(R.id.appVersion);
        // The version name comes from the generated build config.
        appVersion.setText(String.format("v. %s", BuildConfig.VERSION_NAME));


            mPermission = new PermissionApplication(mRequiredPermissions, this);
            mPermission.getCheckPermission(SplashScreenActivity.this, getListener());



        if(PackageName.equals("faeton.drive")){
            name.setVisibility(View.GONE);
            draremex.setVisibility(View.GONE);
            TextView site = findViewById(R.id.site);
            site.setVisibility(View.GONE);
        }
    }

    private PermissionApplication.OnPermissionListener getListener() {
        return new PermissionApplication.OnPermissionListener() {

            @Override
            public void onPermissionGranted() {
                // The delay runs on the main looper, so the menu start and the finish happen on
                // the UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    startActivity(new Intent(SplashScreenActivity.this, MenuActivity.class));
                    finish();
                }, SPLASH_TIME_OUT);
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                // A denial closes the splash without opening the menu.
                finish();
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are dropped if the helper was never created.
        if (mPermission != null) {
            mPermission.getRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
