package com.draremex.client;

import android.app.Fragment;
import android.content.Context;

import com.draremex.other.PriceAccept;

/**
 * Base of the tracker pager pages. The hosting activity must implement Callback; it is taken in
 * onAttach, so it is already set when a subclass's onAttach returns from super, and cleared in
 * onDetach.
 */
public abstract class TrackerPage extends Fragment {

    protected Callback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (Callback) context;
    }

    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    /**
     * Called by the activity on every tick: moves the car marker when the page shows a map.
     */
    public abstract void updateCarPosition();

    /**
     * Called by the activity on every tick: refreshes the order details page.
     */
    public abstract void controlOrderInfoPrice();

    /**
     * What the pages ask of the hosting activity.
     */
    public interface Callback {

        /** Page 0 registers itself as the listener of the activity's Calc. */
        void onCalcControl(TrackerPageFragment page);

        /** The tariff changed: recompute the price per distance unit. */
        void updateKmPrice();

        /** Long press on Reset. */
        void resetTrackerState();

        /** The order is closed (or the driver left the tracker during a trip). */
        void onClose(String idOrder, boolean isCash);

        /** Confirms the final price through PriceAccept, for result with the given code. */
        void onPriceAccept(PriceAccept.OnPriceListener listener, int code);

        /** Writes the take-order or left-order queue, chosen by its file name. */
        void writeOrderListToFile(String fileName);
    }
}
