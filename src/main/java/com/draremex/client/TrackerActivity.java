package com.draremex.client;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draremex.data.Global_vars;
import com.draremex.other.Calc;
import com.draremex.other.NavigationApps;
import com.draremex.other.PriceAccept;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The taximeter screen: a pager with the meter (page 0) and the order details (page 1). A 1 s
 * tick runs Calc into page 0 and refreshes both pages. Start/Stop and Map are XML onClick
 * handlers of the page 0 layouts.
 */
public class TrackerActivity extends BaseActivity implements TrackerPage.Callback {

    public static final String EXTRA_NEXT_SECTOR = "try_switch_to_next_sector";
    private static final String PAGE_TAG = "tracker_page_";

    /**
     * Current price per distance unit. ServiceAction sets it while measuring the trip.
     */
    public static double cost_km = 0;

    /**
     * A time-window tariff: type 0 replaces the distance price with price, 1 adds price, 2 adds
     * price percent. type -1 means no window applies.
     */
    public static class TypeCostKm {
        public int type = -1;
        public double price = 0;
    }

    private final Calc mCalc = new Calc(null);
    private final TrackerPage[] mPages = new TrackerPage[2];
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TrackerPageFragment mPage0;
    private PriceAccept mPriceAccept;
    private AlertDialog mSectorDialog;
    // The order the tracker last showed, kept for the rating prefs written on close.
    private String mOrderId, mOrderName;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            rememberOrder();
            if (mPage0 != null) {
                mCalc.getCalculation(gv);
            }
            for (TrackerPage page : mPages) {
                if (page != null && page.getView() != null) {
                    page.updateCarPosition();
                    page.controlOrderInfoPrice();
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPriceAccept = new PriceAccept(this);
        ((ViewPager) findViewById(R.id.tracker_pager)).setAdapter(new PageAdapter());
        rememberOrder();

        if (gv.getWork_service() == 0) {
            startService(new Intent(this, ServiceAction.class));
        }
        // On recreation the dialog was already offered for this intent.
        if (savedInstanceState == null) {
            offerNextSector(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        offerNextSector(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    @Override
    public void onStop() {
        mHandler.removeCallbacks(mTick);
        super.onStop();
    }

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), TrackerActivity.class);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mSectorDialog != null && mSectorDialog.isShowing()) {
            mSectorDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPriceAccept.onResult(requestCode, resultCode, data);
    }

    /**
     * With the extra set, offers the sector queue. The dialog can be dismissed only when the
     * server allows it.
     */
    private void offerNextSector(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_NEXT_SECTOR, false)) return;
        if (mSectorDialog != null && mSectorDialog.isShowing()) return;

        boolean cancelable = gv.isNextSectorDialogCancelable();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.tracker_next_sector_ask)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.tracker_btn_sectors, (dialog, which) -> startActivity(
                        new Intent(this, SectorsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        if (cancelable) {
            builder.setNegativeButton(R.string.tracker_btn_later, null);
        }
        mSectorDialog = builder.show();
    }

    private void rememberOrder() {
        String[] order = gv.getMy_order_active();
        if (order != null && order.length > 2) {
            mOrderId = order[0];
            mOrderName = order[2].isEmpty() ? order[1] : order[1] + " - " + order[2];
        }
    }

    /**
     * Start/Stop (onClick of R.id.btn_start). Starting with no active order and the meter off
     * begins a street trip.
     */
    public void btn_start_Click(View v) {
        if (gv.isTracker_on()) {
            gv.setTracker_on(false);
            gv.setTrackerState(Global_vars.Job.PAUSE);
            if (mPage0 != null) {
                mPage0.updateControlButtons(R.string.btn_start, R.string.btn_exit);
            }
        } else {
            if (gv.getMy_order_active() == null && !gv.isTrackerActive()) {
                Global_vars.isLeftOrder = true;
                gv.set_time_start_left_order(secondsOfDay());
            }
            // Applied while the meter is still off, since the page ignores it once active.
            if (mPage0 != null) {
                mPage0.setTariffAccessEnabled(!gv.getCheck_tarif_on_trip().equals("f"));
            }
            gv.setTracker_on(true);
            gv.setTrackerState(Global_vars.Job.PLAY);
            if (mPage0 != null) {
                mPage0.updateControlButtons(R.string.btn_stop, R.string.btn_cut_down);
            }
        }
    }

    /**
     * Map (onClick of R.id.btn_map): navigation to the destination of the active order (fields
     * 21/22) with the navigator chosen in the settings.
     */
    public void btn_map_Click(View v) {
        String[] order = gv.getMy_order_active();
        if (order == null || order.length <= 22) return;
        try {
            NavigationApps.LatLng finish = new NavigationApps.LatLng(
                    Double.parseDouble(order[21]), Double.parseDouble(order[22]));
            int model = getSharedPreferences("NavigationApp", MODE_PRIVATE).getInt("navigation_application", 0);
            NavigationApps.Apps apps = NavigationApps.Apps.values()[model];
            NavigationApps.LatLng[] coord = new NavigationApps.LatLng[]{finish};
            NavigationApps.LatLng here = gv.getCurrentPosition();
            // CityGuide routes through every point, so it starts from the current position.
            if (apps == NavigationApps.Apps.CITYGUIDE && here.latitude != 0 && here.longitude != 0) {
                coord = new NavigationApps.LatLng[]{here, finish};
            }
            new NavigationApps(getBaseContext()).setDestination(apps, coord).guideMe(true);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.t_need_google_maps), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCalcControl(TrackerPageFragment page) {
        // Page 1 calls this too on its first attach, before it has read its page number.
        if (!(PAGE_TAG + 0).equals(page.getTag())) return;
        mPage0 = page;
        mCalc.setTrackerCalcListener(page);
    }

    @Override
    public void updateKmPrice() {
        try {
            cost_km = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3]);
            if (gv.getTarif_time() != null) {
                TypeCostKm t = getCalcPriceByTimeTariff(gv);
                if (t.type == 0) cost_km = t.price;
                else if (t.type == 1) cost_km = cost_km + t.price;
                else if (t.type == 2) cost_km = cost_km + cost_km * t.price / 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPage0 != null) {
            mPage0.updatePriceByDistance(cost_km);
        }
    }

    @Override
    public void resetTrackerState() {
        Global_vars.isLeftOrder = false;
        if (mPage0 != null) {
            mPage0.controlViewReset();
            mPage0.setTariffAccessEnabled(true);
        }
    }

    /**
     * Once the order is really closed (meter off, no active order) and the server wants
     * comments, leaves the rating request for OrderActivity in the "StarDialog" prefs.
     */
    @Override
    public void onClose(String idOrder, boolean isCash) {
        if (idOrder != null && gv.get_isCommentR() && !gv.isTracker_on() && gv.getMy_order_active() == null) {
            SharedPreferences.Editor e = getSharedPreferences("StarDialog", MODE_PRIVATE).edit();
            e.putString("id_star_order", idOrder);
            e.putBoolean("isComments", true);
            e.putString("id_star_order_name", idOrder.equals(mOrderId) ? mOrderName : "");
            e.apply();
        }
        finish();
    }

    @Override
    public void onPriceAccept(PriceAccept.OnPriceListener listener, int code) {
        mPriceAccept.startPriceAcceptForResult(gv.isPriceManually(), listener, code);
    }

    @Override
    public void writeOrderListToFile(String fileName) {
        writeOrderList(this, gv, fileName);
    }

    /**
     * Writes the take-order or left-order queue (chosen by file name) as "query|id|" lines joined
     * by CRLF, up to the first empty slot. Same format as ServiceAction.writeOrderListToFile.
     */
    static void writeOrderList(Context ctx, Global_vars gv, String fileName) {
        String[] list, ids;
        if (fileName.equals(gv.getF_take_order())) {
            list = gv.getURL_take_order_list();
            ids = gv.getURL_take_order_id_list();
        } else if (fileName.equals(gv.getF_left_order())) {
            list = gv.getURL_left_order();
            ids = gv.getURL_left_order_id();
        } else {
            return;
        }
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < list.length && list[i] != null && ids[i] != null; i++) {
            if (data.length() > 0) data.append("\r\n");
            data.append(list[i]).append('|').append(ids[i]).append('|');
        }
        try (FileOutputStream out = ctx.openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(data.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the tarif_time row of the selected tariff (column 0, 1-based) whose window
     * [column 1, column 2) holds the current time; a window with from > to wraps past midnight.
     * Returns its type (column 3) and value (column 4), or type -1. Malformed rows are skipped.
     */
    public static TypeCostKm getCalcPriceByTimeTariff(Global_vars gv) {
        TypeCostKm result = new TypeCostKm();
        String[][] rows = gv.getTarif_time();
        if (rows == null) return result;
        String tariff = String.valueOf(gv.getTarif_select() + 1);
        int now = secondsOfDay();
        for (String[] row : rows) {
            if (row == null || row.length < 5 || !row[0].trim().equals(tariff)) continue;
            try {
                int from = parseSecondsOfDay(row[1]);
                int to = parseSecondsOfDay(row[2]);
                boolean inside = from <= to ? (from <= now && now < to) : (from <= now || now < to);
                if (inside) {
                    result.type = Integer.parseInt(row[3].trim());
                    result.price = Double.parseDouble(row[4].trim());
                    return result;
                }
            } catch (NumberFormatException e) {
                // skip the row
            }
        }
        return result;
    }

    /** Seconds since local midnight, e.g. 07:30:00 is 27000. */
    static int secondsOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** "HH:mm:ss" (or "HH:mm") to seconds of the day. */
    private static int parseSecondsOfDay(String time) {
        String[] p = time.trim().split(":");
        return Integer.parseInt(p[0].trim()) * 3600 + Integer.parseInt(p[1].trim()) * 60
                + (p.length > 2 ? Integer.parseInt(p[2].trim()) : 0);
    }

    /**
     * Keeps the two pages in the fragment manager by tag, like FragmentPagerAdapter does for
     * support fragments, so retained pages are found again after recreation.
     */
    private class PageAdapter extends PagerAdapter {
        private final FragmentManager mManager = getFragmentManager();
        private FragmentTransaction mTransaction;

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mTransaction == null) mTransaction = mManager.beginTransaction();
            String tag = PAGE_TAG + position;
            Fragment page = mManager.findFragmentByTag(tag);
            if (page != null) {
                mTransaction.attach(page);
            } else {
                page = TrackerPageFragment.newInstance(position);
                mTransaction.add(container.getId(), page, tag);
            }
            mPages[position] = (TrackerPage) page;
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mTransaction == null) mTransaction = mManager.beginTransaction();
            mTransaction.detach((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mTransaction != null) {
                mTransaction.commitAllowingStateLoss();
                mTransaction = null;
                mManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }
    }
}
