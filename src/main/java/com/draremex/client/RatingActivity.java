/*
 * Shows the account rating held in the shared Global_vars object and redraws it whenever new
 * rating data appears there. A background thread wakes every second and posts an empty message to
 * a handler, which on the main thread runs checkAndUpdate and then check_service. checkAndUpdate
 * takes the first rating row: entry 0 is the main rating, entry 1 a second figure, and entries
 * from 2 on are "name;value" list items. It then clears that row so later ticks skip the rebuild,
 * and keeps a copy so a configuration change can queue the same data again. Each tick also checks
 * for an assigned order to open an accept dialog, and restarts the service when its timestamp is
 * stale.
 */
package com.draremex.client;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.dialogs.Dialog_order_accept_adv;
import com.draremex.other.RatingListAdapter;

import java.util.concurrent.TimeUnit;

/**
 * Shows the account rating screen and refreshes it once a second through the handler on the main
 * thread. It stays active until the back key is pressed or the screen is destroyed.
 */
public class RatingActivity extends BaseActivity {

    Global_vars gv;
    Handler handelr;
    Thread timer;
    boolean active = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_layout);
        // The application context is cast to Global_vars, so the application class must be
        // Global_vars or a subclass of it.
        gv = (Global_vars) getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs once before the timer starts, so rating data already stored is shown at once
        // instead of after the first one-second wait.
        checkAndUpdate();
        if (gv.getStyle_light() == 1) {
            ((LinearLayout) findViewById(R.id.LL_Rating)).setBackgroundResource(R.drawable.background_white);
            ((TextView) findViewById(R.id.text_rating)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.rating_text)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.rating100_text)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.last_rates)).setTextColor(Color.BLACK);
        }

        handelr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                    // The rating is redrawn before the service check on every tick.
                    checkAndUpdate();
                    check_service();
            }
        };

        // The worker only sleeps and posts. All view work runs in handleMessage on the thread that
        // created the handler. The loop exits once active is false, which the back key and
        // onDestroy set.
        timer = new Thread(() -> {
            while (RatingActivity.this.active) {
                try {
                    // An interrupt only cuts this wait short and the exception is swallowed; only
                    // the active flag ends the loop.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handelr.sendEmptyMessage(0);
            }
        });
        timer.start();

        // The service is started here only when the work_service flag is 0.
        if (gv.getWork_service() == 0) {
            startService(new Intent(this, ServiceAction.class));
        }

        changeTextSize();
    }

    /**
     * Each size is a fixed percentage of the shared text size: for a text size of 100 the title is
     * 22 sp, both rating numbers 32 sp and the captions 14 sp.
     */
    private void changeTextSize() {
        ((TextView) findViewById(R.id.text_rating)).setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*22/100);
        ((TextView) findViewById(R.id.rating)).setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*32/100);
        ((TextView) findViewById(R.id.rating_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*14/100);
        ((TextView) findViewById(R.id.rating100)).setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*32/100);
        ((TextView) findViewById(R.id.rating100_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*14/100);
        ((TextView) findViewById(R.id.last_rates)).setTextSize(TypedValue.COMPLEX_UNIT_SP,gv.getTextSize()*14/100);
    }

    @Override
    public void onDestroy() {
        // Cleared before super so the worker leaves its loop after its current sleep, though it
        // may still post one last message.
        active = false;
        super.onDestroy();
    }

    private void check_my_order() {
        if (gv.getOrder_assigned() != null && gv.getUpdate_http()) {
            if (gv.getAssign_order_dialog_type() == 0) {
                // Clearing update_http makes the dialog open only once per update, even though
                // this check runs every second.
                gv.setUpdate_http(false);
                // Entry 13 set to "1", or auto_calc_time_arriving set to "t", picks the advanced
                // dialog; a shorter row or a null entry falls back to the plain dialog.
                if (gv.getOrder_assigned()[0].length>13 && gv.getOrder_assigned()[0][13] != null) {
                    if (gv.getOrder_assigned()[0][13].equals("1") || gv.getAuto_calc_time_arriving().equals("t")) {
                        startActivity(new Intent(this, Dialog_order_accept_adv.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    } else {
                        startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                } else {
                    startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        }
    }

    private void check_service() {
        // Once the stored service time is more than 10000 ms old, the service is stopped and
        // started again and the time is reset, so restarts from here are at least 10 s apart.
        if (gv.getWork_application() == 1 && System.currentTimeMillis() - gv.getTime_service() > 10000) {
            stopService(new Intent(this, ServiceAction.class));
            startService(new Intent(this, ServiceAction.class));
            gv.setTime_service(System.currentTimeMillis());
        }
    }

    private void checkAndUpdate() {
        if (gv.getAccount_rating() != null) {

            // The copy lets onConfigurationChanged put the data back after the original has been
            // cleared.
            gv.setTempAccount_rating(gv.getAccount_rating());
            String[] rating_names;
            String[] rating_values;
            ListView rating_view = (ListView) findViewById(R.id.ratingList);
            // The first two entries are not list items, so the row needs at least two entries; a
            // row of five entries gives three list rows.
            rating_names = new String[gv.getAccount_rating()[0].length - 2];
            rating_values = new String[gv.getAccount_rating()[0].length - 2];
            for (int i = 2; i < gv.getAccount_rating()[0].length; i++) {
                // "Speed;4" gives name "Speed" and value "4", while "Speed" or "Speed;" gives the
                // value "" because split drops trailing empty strings.
                rating_names[i - 2] = gv.getAccount_rating()[0][i].split(";")[0];
                if (gv.getAccount_rating()[0][i].split(";").length>1) {
                    rating_values[i - 2] = gv.getAccount_rating()[0][i].split(";")[1];
                } else {
                    rating_values[i - 2] = "";
                }
            }
            rating_view.setAdapter(null);
            rating_view.setAdapter(new RatingListAdapter(this, rating_names,rating_values));

            TextView myRating = (TextView) findViewById(R.id.rating);
            // Entry 0 must parse as a double, and it is shown in Double form, so "4" appears as
            // "4.0".
            gv.setAccount_main_rating(Double.parseDouble(gv.getAccount_rating()[0][0]));
            myRating.setText(""+gv.getAccount_main_rating());
            myRating = (TextView) findViewById(R.id.rating100);
            myRating.setText(gv.getAccount_rating()[0][1]);
            // Setting the data to null marks it as consumed, so later ticks skip the rebuild until
            // new data is stored, while check_my_order still runs every tick.
            gv.setAccount_rating(null);
        }
        check_my_order();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both orientations restore the saved copy, so the next tick redraws the list into the
            // new layout.
            gv.setAccount_rating(gv.getTempAccount_rating());
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gv.setAccount_rating(gv.getTempAccount_rating());
        }
    }

    @Override
    public void onResume() {
        // Records this screen as the last activity each time it comes to the front.
        MenuActivity.writeLastActivity(getBaseContext(), RatingActivity.class);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops the timer loop and drops the saved copy; returning super's result keeps the
            // default back handling.
            active = false;
            gv.setTempAccount_rating(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
