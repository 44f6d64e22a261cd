/*
 * Asks the user for a price through PriceDialog, started for a result, or skips straight to
 * onComplete, and turns the dialog's result into OnPriceListener calls. The four-argument
 * constructor starts at once; the one-argument constructor stores the activity for a later
 * startPriceAcceptForResult. The activity must pass its onActivityResult arguments to onResult.
 */
package com.draremex.other;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.draremex.client.PriceDialog;

public class PriceAccept extends ContextWrapper {
    private Activity mActivity;
    private OnPriceListener mListener;
    /**
     * -1 means no request has been started, and onResult then ignores every result.
     */
    private int mCode = -1;

    public PriceAccept(Activity activity) {
        super(activity.getBaseContext());
        mActivity = activity;
    }

    public PriceAccept(Activity activity, boolean isShow, OnPriceListener listener, int code) {
        super(activity.getBaseContext());
        mListener = listener;
        mCode = code;
        if (isShow) {
            activity.startActivityForResult(new Intent(getBaseContext(), PriceDialog.class), mCode);
        } else {
            // Without the dialog, only onComplete is called and onNewPrice is not.
            listener.onComplete();
        }
    }

    /**
     * Launches through the activity stored by the one-argument constructor; the four-argument
     * constructor does not store one.
     */
    public void startPriceAcceptForResult(boolean isShow, OnPriceListener listener, int code) {
        mListener = listener;
        mCode = code;
        if (isShow) {
            mActivity.startActivityForResult(new Intent(getBaseContext(), PriceDialog.class), mCode);
        } else {
            listener.onComplete();
        }
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog or a result with another request code calls neither callback.
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data != null ? data.getExtras() : null;
            if (mCode != -1) {
                if (requestCode == mCode) {
                    if (extras != null) {
                        // The key is checked with get because getDouble returns 0.0 for a missing
                        // key.
                        if (extras.get("NEW_PRICE") != null) {
                            double newPrice = extras.getDouble("NEW_PRICE");
                            mListener.onNewPrice(newPrice);
                            mListener.onComplete();
                        }
                    }
                }
            }
        }
    }

    public interface OnPriceListener {
        void onNewPrice(double newPrice);

        void onComplete();
    }
}
