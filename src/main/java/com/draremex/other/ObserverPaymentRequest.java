/*
 * Watches for one unpaid order to show up in shared global state, polling on a background thread
 * and reporting the outcome on the main thread. The constructor calls the listener's onStart and
 * stores a status query for the order in Global_vars. It then starts a thread that checks once a
 * second. When the order row appears, it is wrapped in UnpaidModel and a completion message is
 * posted; if the status query is found empty instead, an error message is posted. ManageHandler
 * receives either message on the main looper and calls startPayments, which stops polling and
 * notifies the listener.
 */
package com.draremex.other;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draremex.data.Global_vars;

import java.lang.ref.WeakReference;

public class ObserverPaymentRequest extends ContextWrapper {
    /**
     * Message codes the worker posts to ManageHandler; only their distinctness matters to the
     * switch in handleMessage.
     */
    private static final int THREAD_MSG_OBSERVED_COMPLETE = 120;
    private static final int THREAD_MSG_OBSERVED_ERROR = 123;

    /**
     * Loop condition for the worker, cleared either by the worker when it posts a result or by
     * startPayments.
     */
    private boolean mLoopFlag = true;
    private ManageHandler mHandler;
    private Thread mThread;
    private OnObservedChanges mListener;
    private UnpaidModel mModel;

    public ObserverPaymentRequest(Context context, Global_vars gv, String order_id, OnObservedChanges listener) {
        super(context);

        mListener = listener;
        if (mListener != null) {
            mListener.onStart(context);
        }
        // Bound to the main looper so listener callbacks run on the UI thread, not on the polling
        // thread.
        mHandler = new ManageHandler(getMainLooper(), this);

        // Set before the thread is started, so the query string is in place before the first poll.
        gv.setQueryForPaymentStatus(String.format("&get_unpaid_status=1&id_unpaid_order=%s", order_id));

        mThread = new Thread(getCheckPayments(gv, order_id));
        mThread.start();
    }

    private Runnable getCheckPayments(final Global_vars gv, final String id) {
        return new Runnable() {
            @Override
            public void run() {
                // poll once a second until the order appears or the query comes back empty
                while (mLoopFlag) {
                    if (!gv.isUnpaidOrdersEmptyOrNotExist(id)) {
                        // Assigned before the message is posted, so startPayments finds the
                        // populated model when it handles completion.
                        mModel = new UnpaidModel(gv.getUnpaidOrder(id));

                        mLoopFlag = false;

                        mHandler.obtainMessage(THREAD_MSG_OBSERVED_COMPLETE).sendToTarget();
                    } else {
                        // An empty status query ends the loop only when the order is still absent;
                        // otherwise polling continues.
                        if (gv.isQueryUnpaidStatusEmpty()) {
                            Log.e("unpaid_orders", "query complete and empty");
                            mLoopFlag = false;

                            mHandler.obtainMessage(THREAD_MSG_OBSERVED_ERROR).sendToTarget();
                        }
                    }
                    try {
                        // The sleep also runs after a result is posted. The interrupt from
                        // startPayments can cut it short, the catch only prints the trace, and the
                        // cleared flag then ends the loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Runs on the main thread via ManageHandler. With complete true, mModel goes to onChanges;
     * with false, that call is skipped. onFinal is called in both cases whenever a listener
     * exists.
     */
    private void startPayments(boolean complete) {
        mLoopFlag = false;
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
        if (mListener != null) {
            //callback
            if (complete)
                mListener.onChanges(getBaseContext(), mModel);
            mListener.onFinal();
        }
    }

    private static class ManageHandler extends Handler {
        /**
         * Weak reference so queued messages do not keep the observer and its context reachable;
         * messages that arrive after it is collected are ignored.
         */
        private WeakReference<ObserverPaymentRequest> manageThreadWeakReference;

        private ManageHandler(Looper looper, ObserverPaymentRequest manageable) {
            super(looper);
            manageThreadWeakReference = new WeakReference<>(manageable);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ObserverPaymentRequest context = manageThreadWeakReference.get();
            if (context != null) {
                switch (msg.what) {
                    case THREAD_MSG_OBSERVED_COMPLETE:
                        context.startPayments(true);
                        break;
                    case THREAD_MSG_OBSERVED_ERROR:
                        context.startPayments(false);
                        break;
                }
            }
        }
    }

    public interface OnObservedChanges {
        void onStart(Context context);

        void onChanges(Context context, UnpaidModel model);

        void onFinal();
    }

    public static class UnpaidModel {
        private String id;
        private String time0;
        private String time1;
        private String time2;
        private String unknow0;
        private String value;
        private String currency;
        private String start;
        private String finish;
        private String pay_status;
        private String url;
        private String hide_sms_call;

        /**
         * Fills fields by position, so a shorter row leaves the trailing fields null. For example,
         * a 6-element row sets id through value and leaves currency and url null; entries past
         * index 11 are ignored.
         */
        UnpaidModel(String[] raw) {
            if (raw.length > 0)
                id = raw[0];
            if (raw.length > 1)
                time0 = raw[1];
            if (raw.length > 2)
                time1 = raw[2];
            if (raw.length > 3)
                time2 = raw[3];
            if (raw.length > 4)
                unknow0 = raw[4];
            if (raw.length > 5)
                value = raw[5];
            if (raw.length > 6)
                currency = raw[6];
            if (raw.length > 7)
                start = raw[7];
            if (raw.length > 8)
                finish = raw[8];
            if (raw.length > 9)
                pay_status = raw[9];
            if (raw.length > 10)
                url = raw[10];
            if (raw.length > 11)
                hide_sms_call = raw[11];
        }

        @Override
        public String toString() {
            return String.format("id: %s value: %s %s url: %s", id, value, currency, url);
        }

        public String getId() {
            return id;
        }

        /**
         * A missing or empty status yields 0; non-numeric text throws NumberFormatException.
         */
        public int getPayStatus() {
            return pay_status != null && !pay_status.isEmpty() ? Integer.parseInt(pay_status) : 0;
        }

        public String getCurrency() {
            return currency;
        }

        public String getValue() {
            return value;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSMSAvailable() {
            // True only for "t" in any letter case, so "T" counts; null, empty or any other text
            // gives false.
            return hide_sms_call != null && !hide_sms_call.isEmpty() && hide_sms_call.toLowerCase().equals("t");
        }
    }
}
