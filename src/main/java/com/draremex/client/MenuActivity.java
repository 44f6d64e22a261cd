package com.draremex.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.draremex.activity.Registration;
import com.draremex.other.CheckBuffer2;
import com.draremex.other.battery.PowerImp;
import com.draremex.other.battery.PowerOpt;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The main menu: starts the background service and opens every screen that nothing else starts.
 */
public class MenuActivity extends BaseActivity {
    public static Context context;
    public static Activity activity;

    private static final String LAST_ACTIVITY_PREF = "LastActivity";
    private volatile Thread ticker;

    /** Remembers the screen in front, so the service's notification reopens it. */
    public static void writeLastActivity(Context ctx, Class<?> cls) {
        ctx.getSharedPreferences(LAST_ACTIVITY_PREF, MODE_PRIVATE).edit()
                .putString("lastActivity", cls.getName()).apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_layout);
        context = this;
        activity = this;

        if (!isConfigured()) {
            startActivity(new Intent(this, SetupActivity.class));
        } else {
            askBatteryOnce();
        }
    }

    /** Asks once (PowerImp's "power_ask") to open the phone maker's battery page, where it has one. */
    private void askBatteryOnce() {
        PowerImp power = new PowerImp(this);
        if (!power.isOptimizationAsk() && new PowerOpt(getApplicationContext()).isActionAvailable()) {
            power.requestPermission(null).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started first, with the screen recorded before the menu records itself.
        if (isConfigured() && gv.getWork_service() == 0) {
            startWork();
        }
        writeLastActivity(getBaseContext(), MenuActivity.class);
        showLoginButtons();
    }

    /** Break, Exit and Discounts follow the login's flags, which can arrive while the menu shows. */
    private void showLoginButtons() {
        findViewById(R.id.btn_menu_break).setVisibility("f".equals(gv.getBtn_cofee()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_menu_exit).setVisibility("f".equals(gv.getBtn_exit()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_menu_web).setVisibility(gv.isDiscountActive() ? View.VISIBLE : View.GONE);
    }

    /** Refreshes the login's buttons every second while the menu is started, as the other screens do. */
    @Override
    protected void onStart() {
        super.onStart();
        ticker = new Thread(() -> {
            while (ticker == Thread.currentThread()) {
                runOnUiThread(this::showLoginButtons);
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ticker.start();
    }

    @Override
    protected void onStop() {
        ticker = null;
        super.onStop();
    }

    private boolean isConfigured() {
        return !gv.getS_ip_address().equals("") && !gv.getS_login().equals("") && !gv.getS_pass().equals("");
    }

    /** Starts the service with a login request; its notification leads back to the last screen. */
    private void startWork() {
        gv.setWork_application(1);
        gv.setURL_login("&log_in=1");
        if (gv.getURL_login_id() == null || gv.getURL_login_id().equals("")) {
            gv.setURL_login_id("&login_id=" + new Random().nextInt(999));
        }
        String last = getSharedPreferences(LAST_ACTIVITY_PREF, MODE_PRIVATE)
                .getString("lastActivity", MenuActivity.class.getName());
        startService(new Intent(this, ServiceAction.class).putExtra("lastActivity", last));
    }

    public void btnOrdersClick(View v) {
        startActivity(new Intent(this, OrderActivity.class));
    }

    public void btnTrackerClick(View v) {
        startActivity(new Intent(this, TrackerActivity.class).putExtra("try_switch_to_next_sector", false));
    }

    public void btnSectorsClick(View v) {
        startActivity(new Intent(this, SectorsActivity.class));
    }

    public void btnMessagesClick(View v) {
        startActivity(new Intent(this, MessageActivity.class));
    }

    public void btnMapClick(View v) {
        startActivity(new Intent(this, MapForm.class));
    }

    public void btnAccountClick(View v) {
        // The rating comes only with the login, and its screens use it up: the next poll asks again.
        gv.setURL_get_setup("&log_in=2");
        startActivity(new Intent(this, AccountAndRatingActivity.class));
    }

    public void btnBalanceClick(View v) {
        startActivity(new Intent(this, AccountActivity.class));
    }

    public void btnRatingClick(View v) {
        gv.setURL_get_setup("&log_in=2");
        startActivity(new Intent(this, RatingActivity.class));
    }

    public void btnSosClick(View v) {
        startActivity(new Intent(this, SosActivity.class));
    }

    public void btnWebClick(View v) {
        Intent web = new Intent(this, WebViewActivity.class);
        if (!gv.getDiscountUrl().isEmpty()) {
            web.putExtra(WebViewActivity.BUNDLE_PARAMS, Uri.parse(gv.getDiscountUrl()));
        }
        startActivity(web);
    }

    public void btnPromoClick(View v) {
        startActivityForResult(new Intent(this, Registration.class)
                .putExtra(Registration.BUNDLE_REG_AVAILABLE, BuildConfig.REGURL != null), Registration.REQUEST_CODE_OK);
    }

    public void btnSetupClick(View v) {
        startActivity(new Intent(this, SetupActivity.class));
    }

    /** Break toggles the work status between free (0) and pause (3). */
    public void btnBreakClick(View v) {
        gv.setURL_set_work_status("&set_work_status=" + (gv.getWork_status() == 0 ? 3 : 0));
    }

    /** Exit waits until the queued order commands and any payment are done, then stops. */
    public void btnExitClick(View v) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.t_wait_buffers));
        new CheckBuffer2(gv, new CheckBuffer2.OnBuffersListener() {
            @Override
            public void onStart() {
                progress.show();
            }

            @Override
            public void onFinal() {
                progress.dismiss();
                stopService(new Intent(MenuActivity.this, ServiceAction.class));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Registration.REQUEST_CODE_OK && resultCode == RESULT_OK && data != null) {
            // SetupActivity sends the code to the configuration server.
            startActivity(new Intent(this, SetupActivity.class).putExtras(data));
        }
    }
}
