/*
 * Waits in the background until gv has no pending take-order or left-order request and no payment
 * is needed, then sets work_application to 0. The constructor starts the task at once. The
 * listener's onStart runs before the wait and onFinal after it, both on the main thread.
 */
package com.draremex.other;

import android.os.AsyncTask;

import com.draremex.data.Global_vars;

import java.util.concurrent.TimeUnit;

public class CheckBuffer2 {

    public CheckBuffer2(Global_vars gv, OnBuffersListener listener) {

        new AsyncCheck(listener).execute(gv);
    }

    private static class AsyncCheck extends AsyncTask<Global_vars, Void, Global_vars> {

        private OnBuffersListener mListener;

        AsyncCheck(OnBuffersListener listener) {

            mListener = listener;
        }

        @Override
        protected Global_vars doInBackground(Global_vars... val) {

            // Polls once a second. The loop ends only when the first entries of both URL buffers
            // are null and isNeedPayment is false; an interrupt is only logged, and polling
            // continues.
            while (val[0].getURL_take_order_list()[0] != null ||
                    val[0].getURL_left_order()[0] != null ||
                    val[0].isNeedPayment()) {

                try {

                    TimeUnit.SECONDS.sleep(1);

                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
            return val[0];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mListener != null) {
                mListener.onStart();
            }
        }

        @Override
        protected void onPostExecute(Global_vars val) {
            super.onPostExecute(val);

            // Runs on the main thread after the loop ends, before onFinal.
            val.setWork_application(0);

            if (mListener != null) {
                mListener.onFinal();
            }
        }
    }

    public interface OnBuffersListener {

        void onStart();

        void onFinal();
    }
}
