package com.draremex.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.dialogs.Dialog_order_cancel_reason;
import com.draremex.other.OrderContentUtil;

import java.util.Locale;
import java.util.Random;

/**
 * Waiting at the pickup point, opened by OrderContentUtil.setOnPosition. A 1 s tick counts the
 * client's waiting: the first getT_time_client_wait() seconds are free, after that they go into
 * the paid waiting (gv time_wait, which Calc bills after boarding). The state is kept in the
 * "OrderWaitData" prefs (the keys OrderContentUtil.clearOrderWaitData wipes) so it survives a
 * restart. The screen is left only by "client in" or "cancel".
 */
public class OrderWaitActivity extends BaseActivity {

    private static final String PREFS = "OrderWaitData";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mClientWait, mPaidWait;
    private TextView mTextFree, mTextPaid;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The meter runs (the client boarded by another way, e.g. from the order list) or
            // the order was dropped: the waiting is over, and gv's counters are the trip's now.
            if (gv.isTracker_on() || gv.getMy_order_active() == null) {
                endWaiting();
                finish();
                return;
            }
            mClientWait++;
            gv.setTime_client_wait(mClientWait);
            if (mClientWait > gv.getT_time_client_wait()) {
                mPaidWait++;
                gv.setTime_wait(mPaidWait);
            }
            saveState();
            showCounters();
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_wait_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        restoreState();
        gv.setOrderWaitActive(true);

        TextView address = (TextView) findViewById(R.id.order_wait_address);
        TextView comment = (TextView) findViewById(R.id.order_wait_comment);
        mTextFree = (TextView) findViewById(R.id.order_wait_free);
        mTextPaid = (TextView) findViewById(R.id.order_wait_paid);
        Button btnCancel = (Button) findViewById(R.id.btn_wait_cancel);
        Button btnClientIn = (Button) findViewById(R.id.btn_client_in);

        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 24 / 100);
        comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);
        mTextFree.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
        mTextPaid.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        btnClientIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
        btnCancel.setVisibility(gv.isOnOrder_CancelVisible());

        if (gv.getStyle_light() == 1) {
            findViewById(R.id.LL_OrderWait).setBackgroundResource(R.drawable.background_white);
            address.setTextColor(Color.BLACK);
            comment.setTextColor(Color.BLACK);
            mTextFree.setTextColor(Color.BLACK);
            mTextPaid.setTextColor(Color.BLACK);
            btnCancel.setBackgroundResource(R.drawable.button_style_w);
            btnCancel.setTextColor(Color.BLACK);
            btnClientIn.setBackgroundResource(R.drawable.button_style_w);
            btnClientIn.setTextColor(Color.BLACK);
        }

        // Route is fields 1 and 2, the comment fields 3 and 4, as on the tracker's order page.
        String[] order = gv.getMy_order_active();
        if (order != null && order.length > 4) {
            address.setText(order[2].isEmpty() ? order[1] : order[1] + " - " + order[2]);
            comment.setText(order[4].isEmpty() ? order[3] : order[3] + "\n" + order[4]);
        }
        showCounters();
        mHandler.postDelayed(mTick, 1000);
    }

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), OrderWaitActivity.class);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.wait_back_alert, Toast.LENGTH_LONG).show();
    }

    /**
     * "Client in" (onClick of R.id.btn_client_in). With confirmation, ClientInActivity boards the
     * client itself and returns OK. Its result arrives only when this screen resumes (the tracker
     * opens on top), so the tick is stopped meanwhile and the saved state stays cleared.
     */
    public void btn_client_in_Click(View v) {
        mHandler.removeCallbacks(mTick);
        if (gv.isConfirmationRequired()) {
            startActivityForResult(new Intent(this, ClientInActivity.class), ClientInActivity.REQUEST_CODE_OK);
        } else {
            new OrderContentUtil(this).setClientInAfterWait(gv);
            finish();
        }
    }

    /**
     * "Cancel" (onClick of R.id.btn_wait_cancel): asks for a reason with the waiting-stage list.
     */
    public void btn_wait_cancel_Click(View v) {
        Intent intent = new Intent(this, Dialog_order_cancel_reason.class);
        intent.putExtra(Dialog_order_cancel_reason.ACTIVITY_FLAG, Dialog_order_cancel_reason.ACTIVITY_WAIT_FLAG);
        intent.putExtra(Dialog_order_cancel_reason.ORDER_FLAG, orderId());
        startActivityForResult(intent, Dialog_order_cancel_reason.REQUEST_CODE_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ClientInActivity.REQUEST_CODE_OK && resultCode != RESULT_OK) {
            // Not boarded: the waiting goes on.
            mHandler.removeCallbacks(mTick);
            mHandler.postDelayed(mTick, 1000);
        }
        if (resultCode != RESULT_OK) return;

        if (requestCode == ClientInActivity.REQUEST_CODE_OK) {
            // setClientInAfterWait already ran and cleared the saved state.
            mHandler.removeCallbacks(mTick);
            finish();
        } else if (requestCode == Dialog_order_cancel_reason.REQUEST_CODE_OK) {
            String reason = data != null ? data.getStringExtra(Dialog_order_cancel_reason.BUNDLE_RESULT) : null;
            if (reason != null) {
                int i = 0;
                while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1) {
                    i++;
                }
                gv.getURL_take_order_list()[i] = "&take_order=5" + reason;
                gv.getURL_take_order_id_list()[i] = String.valueOf(new Random().nextInt(999));
                TrackerActivity.writeOrderList(this, gv, gv.getF_take_order());
            }
            // The cancelled order is no longer the active one.
            gv.setMy_order_active(null);
            gv.setId_order_select("0");
            gv.setTime_client_wait(0);
            gv.setTime_wait(0);
            endWaiting();
            startActivity(new Intent(this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        }
    }

    private String orderId() {
        if (gv.getId_order_select().equals("0") && gv.getMy_order_active() != null) {
            return gv.getMy_order_active()[0];
        }
        return gv.getId_order_select();
    }

    /**
     * Takes the saved counters back when they belong to this order (or gv lost its order id, as
     * after a restart). Otherwise the waiting starts from zero (setOnPosition reset gv).
     */
    private void restoreState() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedId = sp.getString("Id_order_select", "0");
        if (sp.getBoolean("OrderWaitActive", false)
                && (gv.getId_order_select().equals("0") || gv.getId_order_select().equals(savedId))) {
            String order = sp.getString("My_order_active", null);
            if (gv.getMy_order_active() == null && order != null) {
                gv.setMy_order_active(order.split("\\|", -1));
            }
            gv.setId_order_select(savedId);
            mClientWait = sp.getInt("Time_client_wait", 0);
            mPaidWait = sp.getInt("Time_wait", 0);
            gv.setTime_client_wait(mClientWait);
            gv.setTime_wait(mPaidWait);
        }
    }

    private void saveState() {
        String[] order = gv.getMy_order_active();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("My_order_active", order == null ? null : TextUtils.join("|", order))
                .putInt("Time_client_wait", mClientWait)
                .putInt("Time_wait", mPaidWait)
                .putBoolean("OrderWaitActive", true)
                .putString("Id_order_select", gv.getId_order_select())
                .apply();
    }

    /** Stops the tick and wipes the saved state, as OrderContentUtil.clearOrderWaitData does. */
    private void endWaiting() {
        mHandler.removeCallbacks(mTick);
        gv.setOrderWaitActive(false);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear()
                .putInt("Time_client_wait", 0)
                .putInt("Time_wait", 0)
                .putBoolean("OrderWaitActive", false)
                .putString("Id_order_select", "0")
                .apply();
    }

    private void showCounters() {
        int free = Math.max(gv.getT_time_client_wait(), 0);
        mTextFree.setText(String.format("%s / %s", formatTime(Math.min(mClientWait, free)), formatTime(free)));
        mTextPaid.setText(formatTime(mPaidWait));
    }

    /** 125 s gives "02:05"; minutes go on past 59. */
    private static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
