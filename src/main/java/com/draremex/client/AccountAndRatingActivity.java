/*
 * Shows a driver's account entries, order history and ratings on three tabs. A background thread
 * posts a message every second to a main-thread Handler. The handler reads what other code has
 * left in Global_vars (account entries, balance, ratings, assigned order), shows it, and clears
 * those fields; it also restarts ServiceAction when its timestamp is stale. Account pages are
 * never fetched here: the activity stores a query fragment with the page number via
 * setURL_get_account_info, and the entries later appear through getAccount_info. Order history is
 * fetched directly with OkAsyncPost in two modes: per-day summaries (first_list true) and single
 * orders for a date range (first_list false). The stop_scroll flag keeps page requests from
 * overlapping, and Back returns from the second mode to the first.
 */
package com.draremex.client;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.draremex.data.Global_vars;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.dialogs.Dialog_order_accept_adv;
import com.draremex.http.net.OkAsyncPost;
import com.draremex.other.AccountListAdapter;
import com.draremex.other.AdapterOrderHistory;
import com.draremex.other.AdapterOrderHistory_perDay;
import com.draremex.other.PayLink;
import com.draremex.other.RatingListAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAndRatingActivity extends BaseActivity {

    /**
     * Intent extra holding the index of the tab to open. The key's text is PERIOD, but onCreate
     * reads an int and passes it to setCurrentTab, using 0 (the payment tab) when the extra is
     * absent.
     */
    public static final String BUNDLE_KEY_OPEN = "PERIOD";

    /**
     * Application object cast in onCreate; it is the shared store that this activity both polls
     * and clears.
     */
    Global_vars gv;
    /**
     * Loop condition of the timer thread. It is cleared in onDestroy, and on Back while the day
     * list is shown.
     */
    boolean active = true;
    private AccountListAdapter mAccountAdapter;

    private static final String STATE_IS_LOADING = "IsLoadNewPageBundle";
    private static final String STATE_LOAD_PAGE = "LoadPageBundle";
    private static final String STATE_PAGE = "PageBundle";

    /**
     * True from the moment a further account page is asked for until updateAccountList receives
     * entries. While it is set, onScroll of the account list asks for nothing more.
     */
    private boolean mIsLoading;
    /**
     * Number of the last account page asked for. It starts at 1 and is raised by one for each
     * request made from onScroll.
     */
    private int mLoadPage;


    /// Order History per period

    ListView listHistory_orders;
    /**
     * Adapter over resp, created when page 1 of the day summaries arrives. It is replaced again
     * whenever page 1 is reloaded.
     */
    private AdapterOrderHistory_perDay mAdapter_perDay;
    /**
     * Day summary rows. Page 1 replaces the list and later pages are appended. The item click
     * reads a row by its list position.
     */
    private List<AdapterOrderHistory_perDay.Response> resp;
    /**
     * Order rows for the chosen range, filled the same way as resp: page 1 replaces the list and
     * later pages are appended.
     */
    private List<AdapterOrderHistory.Responses> respOrders;
    /**
     * Range bounds in dd.MM.yyyy as shown in the two date fields. They are converted to yyyy-MM-dd
     * before each request.
     */
    private String date_start;
    private String date_end;
    /**
     * True while the history list shows day summaries, false while it shows single orders for a
     * range.
     */
    private boolean first_list = true;
    /**
     * True when no history page request is pending. The scroll listener sets it false before
     * asking for the next page, and the response handlers set it back to true.
     */
    private boolean stop_scroll = true;
    /**
     * Total number of orders in the range, taken from the ordersByPeriod reply. When that many
     * rows are visible to the bottom, the order list stops asking for pages. Example: with 23
     * orders, a bottom at row 23 asks for nothing more.
     */
    private int current_count = 0;

    Thread timer;

    /**
     * Starts outside any load, with page 1 as the current account page.
     */
    public AccountAndRatingActivity() {
        super();

        this.mIsLoading = false;
        this.mLoadPage = 1;
    }

    /**
     * Saves the paging state and the loaded account entries. A recreated activity can then refill
     * its list, and onCreate only asks for page 1 when the adapter is still empty. Entries are
     * written only when there are some.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        {
            outState.putBoolean(STATE_IS_LOADING, this.mIsLoading);
            outState.putInt(STATE_LOAD_PAGE, this.mLoadPage);

            if (this.mAccountAdapter != null && !this.mAccountAdapter.isEmpty()) {

                outState.putParcelableArrayList(STATE_PAGE, this.mAccountAdapter.getData());

            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_and_rating);

        findViewById(R.id.pay_sys).setSelected(true);

        // The adapter must exist before the saved state is read, because restored entries are
        // loaded straight into it.
        this.mAccountAdapter = new AccountListAdapter(this);

        if (savedInstanceState != null) {
            // If we have this state, we have been destroyed and recreated.
            // Load the data we had before.
            if (savedInstanceState.containsKey(STATE_IS_LOADING)) {

                this.mIsLoading = savedInstanceState.getBoolean(STATE_IS_LOADING);

            }

            if (savedInstanceState.containsKey(STATE_LOAD_PAGE)) {

                this.mLoadPage = savedInstanceState.getInt(STATE_LOAD_PAGE);

            }

            if (savedInstanceState.containsKey(STATE_PAGE)) {

                ArrayList page = savedInstanceState.getParcelableArrayList(STATE_PAGE);
                this.mAccountAdapter.setDataChanged(page);

            }

        }

        Bundle extras = getIntent().getExtras();
        // Tab index from the launching Intent. Example: an extra of 2 opens the rating tab, since
        // tabs are added in the order payment, orders, rating.
        int openedTab = extras != null && extras.containsKey(BUNDLE_KEY_OPEN)
                ? extras.getInt(BUNDLE_KEY_OPEN)
                : 0;

        gv = (Global_vars) getApplicationContext();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TabHost tab_host = findViewById(android.R.id.tabhost);
        tab_host.setup();
        tab_host.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        setupTab(tab_host, getString(R.string.tab_name_payment), R.id.tab1, R.drawable.ic_wallet);
        setupTab(tab_host, getString(R.string.tab_name_orders), R.id.tab2, R.drawable.ic_playlist);
        setupTab(tab_host, getString(R.string.tab_name_rating), R.id.tab3, R.drawable.ic_thumb);
        // Scales every tab label to 12 percent of the user text size, using integer division.
        // Example: a size of 100 gives 12 sp, and 95 gives 11 sp.
        for (int i = 0; i < tab_host.getTabWidget().getTabCount(); i++) {
            TextView tv = tab_host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 12 / 100);
            tv.setText(tv.getText(), TextView.BufferType.SPANNABLE);
        }
        tab_host.setCurrentTab(openedTab);

// account

        View.OnClickListener paySystemsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showPaymentSystems(view.getContext(), gv).show();
            }

        };
        findViewById(R.id.pay_sys).setOnClickListener(paySystemsClickListener);

        // A light style value of 1 switches backgrounds to white and text to black. Other values
        // keep the colors set by the layout.
        if (gv.getStyle_light() == 1) {
            // account
            findViewById(R.id.ll_order).setBackgroundResource(R.drawable.background_white);
            findViewById(R.id.LL_Account).setBackgroundResource(R.drawable.background_white);
            ((TextView) findViewById(R.id.textAccount)).setTextColor(Color.BLACK);

            // Rating
            findViewById(R.id.LL_Rating).setBackgroundResource(R.drawable.background_white);
            ((TextView) findViewById(R.id.text_rating)).setTextColor(Color.BLACK);

            ((TextView) findViewById(R.id.rating_text)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.rating100_text)).setTextColor(Color.BLACK);

            ((TextView) findViewById(R.id.last_rates)).setTextColor(Color.BLACK);

            ((TextView) findViewById(R.id.order_his_textDate_Start)).setTextColor(getApplicationContext().getResources().getColorStateList(R.color.text_hover_white));
            ((TextView) findViewById(R.id.order_his_textDate__)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.order_his_textDate_End)).setTextColor((getApplicationContext().getResources().getColorStateList(R.color.text_hover_white)));

            findViewById(R.id.order_his_layoutDate).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corners_white));
            // The calendar background is set only on API levels above 19.
            if (Build.VERSION.SDK_INT > 19) {
                findViewById(R.id.order_his_img).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.calendar_range_white));
            }

        }

//          Account List. Информация
        final ListView listAccount = findViewById(R.id.listAccount);
        listAccount.setAdapter(mAccountAdapter);
        // Pages the account list. Reaching the last row asks for the next page through
        // Global_vars.
        listAccount.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // ничего не делаем
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Skips while the adapter is empty. At the first layout totalItemCount is 0, which
                // would otherwise count as the bottom and ask for page 2 before page 1; page 1 is
                // requested from onCreate.
                if (listAccount.getAdapter() != null && listAccount.getAdapter().getCount() != 0) {

                    // The condition is true once the last row is on screen. Example: first row 5
                    // with 10 visible and 15 total gives 15 >= 15. Because onScroll fires
                    // repeatedly, mIsLoading keeps it to one request per page.
                    if ((visibleItemCount + firstVisibleItem >= totalItemCount) && !AccountAndRatingActivity.this.mIsLoading) {

                        AccountAndRatingActivity.this.mLoadPage = AccountAndRatingActivity.this.mLoadPage + 1;
                        AccountAndRatingActivity.this.mIsLoading = true;
                        // Only the query fragment is stored. The entries arrive later through
                        // getAccount_info and the one-second handler.
                        gv.setURL_get_account_info(String.format("&get_account_info=1&page=%s", AccountAndRatingActivity.this.mLoadPage));

                        Log.e("TEST", "Time to load page: " + mLoadPage);

                        // The spinner is hidden again in updateAccountList once entries arrive.
                        findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    }

                }
            }

        });

//          Rates List Оценки
        final ListView listRating = findViewById(R.id.ratingList);
        listRating.setAdapter(new RatingListAdapter(this));
        // Removes the stored ordersHide entry each time this screen is created.
        clearOrderHideSet();

        // Built in onCreate, so it is bound to the main thread's Looper. handleMessage can
        // therefore touch views, which the timer thread itself cannot.
        @SuppressLint("HandlerLeak") final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                checkAndUpdate(listAccount, listRating);
                check_service();
            }
        };

        // Sends one empty message per second while active is true. The interrupt from onDestroy
        // cuts the sleep short; the catch only prints, so one more message is sent before the loop
        // sees active false and ends.
        timer = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (active)
                {
                    try
                    {
                        TimeUnit.SECONDS.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    handler.sendEmptyMessage(0);
                }
            }
        });

        timer.start();

        // No restored entries, so page 1 of the account list is asked for and the spinner is shown
        // until updateAccountList hides it.
        if(mAccountAdapter.isEmpty()){
            mLoadPage = 1;
            gv.setURL_get_account_info(String.format("&get_account_info=1&page=%s", 1));
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Starts ServiceAction when Global_vars reports it as not working. check_service restarts
        // it later if its timestamp grows stale.
        if(gv.getWork_service() == 0){
            startService(new Intent(this, ServiceAction.class));
        }

        changeTextSize();

        // The order tab opens on page 1 of the day summaries. The date bar stays invisible until a
        // day or range is chosen.
        Driver_statistics_by_day(1);
        findViewById(R.id.order_his_layoutDate).setVisibility(View.INVISIBLE);

        listHistory_orders = findViewById(R.id.list_ord_his);

        // Taps are handled only in day mode. The tapped day becomes a one-day range, whose first
        // page of orders and whose totals are requested.
        listHistory_orders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (first_list) {
                    // Clears the list before the request. The response for page 1 checks
                    // first_list, not the adapter, to decide whether it still applies.
                    listHistory_orders.setAdapter(null);
                    mAdapter_perDay.notifyDataSetChanged();
                    Driver_statistics_each_order_period(resp.get(position).getDay(), resp.get(position).getDay(), 1);
                    // Is set false only after the request has been started. This still comes
                    // before the response, because that response is applied on the UI thread after
                    // this handler returns.
                    first_list = false;

                    // Converts the row's day from yyyy-MM-dd to the dd.MM.yyyy form used by the
                    // date fields. The same value fills both ends of the range.
                    long mills = DateToMill(resp.get(position).getDay(), "yyyy-MM-dd");
                    date_start = (getDate(mills, "dd.MM.yyyy"));
                    date_end = (getDate(mills, "dd.MM.yyyy"));
                    ((TextView) findViewById(R.id.order_his_textDate_Start)).setText(date_start);
                    ((TextView) findViewById(R.id.order_his_textDate_End)).setText(date_end);

                    // Loads the totals (count, distance, commission, sum) for the same single day.
                    // The count it stores in current_count ends paging of the order list.
                    Driver_statistics_for_the_period(resp.get(position).getDay(), resp.get(position).getDay());

                }

            }
        });


        // Pages both modes of the history list. Each mode asks for page (rows shown / 10 + 1), so
        // 20 rows on screen ask for page 3.
        listHistory_orders.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!(first_list) && (stop_scroll)) {

                    // All three tests must pass. The bottom row must be visible, the list must be
                    // longer than the screen, and the rows shown must differ from the range's
                    // order count. The last test ends paging once every order is listed.
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && visibleItemCount < totalItemCount && current_count != firstVisibleItem + visibleItemCount) {
                        stop_scroll = false;
                        long mills1 = DateToMill(date_start, "dd.MM.yyyy");
                        long mills2 = DateToMill(date_end, "dd.MM.yyyy");
                        findViewById(R.id.loading2).setVisibility(View.VISIBLE);
                        Driver_statistics_each_order_period(getDate(mills1, "yyyy-MM-dd"), getDate(mills2, "yyyy-MM-dd"), (firstVisibleItem + visibleItemCount )/ 10 + 1);
                    }
                }
                if ((first_list) && (stop_scroll)) {

                    // Pages hold ten days; a shorter last page means every day is loaded.
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && visibleItemCount < totalItemCount && totalItemCount % 10 == 0) {
                        stop_scroll = false;
                        findViewById(R.id.loading2).setVisibility(View.VISIBLE);
                        Driver_statistics_by_day((firstVisibleItem + visibleItemCount)/ 10 + 1);
                    }
                }
            }
        });

        // Each date field opens a picker for its own end of the range.
        findViewById(R.id.order_his_textDate_Start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Datepicker(R.id.order_his_textDate_Start);
            }
        });
        findViewById(R.id.order_his_textDate_End).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Datepicker(R.id.order_his_textDate_End);
            }
        });
    }

    /**
     * Deletes the ordersHide key from the private preference file. commit writes it before
     * returning.
     */
    private void clearOrderHideSet() {
        SharedPreferences prefs = getSharedPreferences("ORDERS_HIDE_PREF_NAME", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("ordersHide").commit();
    }

    /**
     * Sizes text and icons as percentages of gv.getTextSize(), using integer arithmetic that
     * truncates. Example: a size of 100 gives dim = 18 sp, headings 22 sp and sums 32 sp.
     */
    private void changeTextSize(){

        int dim = gv.getTextSize() * 18 / 100;

        ((TextView)findViewById(R.id.textAccount)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*22/100);
        ((Button)findViewById(R.id.pay_sys)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);

        // Calendar icon is 28 percent of the text size in sp, converted to pixels through the
        // display metrics.
        if(findViewById(R.id.order_his_img) != null)
            findViewById(R.id.order_his_img).getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*28/100, getApplicationContext().getResources().getDisplayMetrics());
        if(findViewById(R.id.order_his_img) != null)
            findViewById(R.id.order_his_img).getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*28/100, getApplicationContext().getResources().getDisplayMetrics());

        if(findViewById(R.id.order_his_img) != null)
            findViewById(R.id.order_his_img1_per_period).getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dim, getApplicationContext().getResources().getDisplayMetrics());
        if(findViewById(R.id.order_his_img) != null)
            findViewById(R.id.order_his_img1_per_period).getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dim, getApplicationContext().getResources().getDisplayMetrics());

        ((TextView)findViewById(R.id.order_his_orders_per_period)).setTextSize(TypedValue.COMPLEX_UNIT_SP, dim);
        ((TextView)findViewById(R.id.orders_his_distance_per_period)).setTextSize(TypedValue.COMPLEX_UNIT_SP, dim);
        ((TextView)findViewById(R.id.order_his_comission_per_period)).setTextSize(TypedValue.COMPLEX_UNIT_SP, dim);
        ((TextView)findViewById(R.id.order_his_sumtext_per_period)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);
        ((TextView)findViewById(R.id.order_his_sum_per_period)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*32/100);

        TextView tv = ((TextView)findViewById(R.id.order_his_textDate_Start));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*26/100);
        // Adds underlining to the existing paint flags, so any flags already set are kept.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tv = ((TextView)findViewById(R.id.order_his_textDate_End));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*26/100);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ((TextView)findViewById(R.id.order_his_textDate__)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*26/100);

        ((TextView)findViewById(R.id.text_rating)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*22/100);

        ((TextView)findViewById(R.id.rating)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*32/100);
        ((TextView)findViewById(R.id.rating_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);

        ((TextView)findViewById(R.id.rating100)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*32/100);
        ((TextView)findViewById(R.id.rating100_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);

        ((TextView)findViewById(R.id.last_rates)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);

    }

    /**
     * Runs every second from the handler. When the application is marked working (1) and the
     * service timestamp is over 10 s old, the service is restarted and stamped, so this path
     * restarts it at most once per 10 s. Example: a stamp 10.5 s old triggers a restart.
     */
    private void check_service() {
        if(gv.getWork_application() == 1) {
            if (System.currentTimeMillis() - gv.getTime_service() > 10000) {
                stopService(new Intent(this, ServiceAction.class));
                startService(new Intent(this, ServiceAction.class));
                gv.setTime_service(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onResume() {
        // Passes this class to MenuActivity.writeLastActivity before the base resume.
        MenuActivity.writeLastActivity(getBaseContext(), AccountAndRatingActivity.class);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only in day mode does Back end the timer loop and drop the cached ratings. In order mode
        // onBackPressed just returns to the day list, so both must stay. The base handling still
        // runs in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK && first_list){
            active = false;
            gv.setTempAccount_rating(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * listView[0] must be the account list and listView[1] the rating list. Each Global_vars field
     * is set to null after it is used, so each batch of data is shown once.
     */
    private void checkAndUpdate(ListView... listView)
    {
        // The payment button is hidden whenever no payment links are configured.
        findViewById(R.id.pay_sys).setVisibility(gv.getTaxiPayService().isEmpty()
                ? View.GONE
                : View.VISIBLE);
        updateAccountList(listView[0], gv.getAccount_info());
        gv.setAccount_info(null);

        if(gv.getAccount_balance()!= null) {
            TextView tv_balance = findViewById(R.id.textAccount);
            DecimalFormat precision = new DecimalFormat("#.##");
            // The balance is read from the first cell. The pattern #.## keeps at most two
            // decimals, e.g. 12.5 stays 12.5 and 3.456 becomes 3.46. A comma from the device
            // locale is turned into a dot.
            final String balance = precision.format(Double.parseDouble(gv.getAccount_balance()[0][0]));
            tv_balance.setText(String.format("%s  %s", getString(R.string.t_account), balance.replace(",", ".")));
            gv.setAccount_balance(null);
        }

        updateRatesList(listView[1], gv.getAccount_rating());
        gv.setAccount_rating(null);
        check_my_order();
    }

    /**
     * Opens an accept dialog when an order is assigned, the update flag is set and the dialog type
     * is 0. The flag is cleared first so the one-second handler does not open it again. Column 13
     * of row 0 equal to "1", or an auto-calc value of "t", selects the advanced dialog. Any other
     * value, or a row too short to have column 13, selects the plain one.
     */
    private void check_my_order() {
        if (gv.getOrder_assigned() != null && gv.getUpdate_http() && gv.getAssign_order_dialog_type() == 0) {
            gv.setUpdate_http(false);
            if (gv.getOrder_assigned()[0].length > 13 && gv.getOrder_assigned()[0][13] != null) {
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

    /**
     * A null value means there is nothing new. Otherwise the entries are applied, the next page is
     * allowed, and the spinner is hidden.
     */
    private void updateAccountList(ListView listView, String[][] account) {
        if (account == null) {
            return;
        }

        this.mIsLoading = false;

        AccountListAdapter adapter = (AccountListAdapter) listView.getAdapter();
        adapter.setDataChanged(account);

        findViewById(R.id.loading).setVisibility(View.GONE);

    }

    // вывод списка оценок
    private void updateRatesList(ListView listView, String[][] rates_array) {

        // With no new rates, the cached copy in Global_vars is reused so the list keeps its data
        // after getAccount_rating is cleared. New rates, or null when there is no cache, replace
        // the cache.
        if (rates_array == null && gv.getTempAccount_rating() != null) {
            rates_array = gv.getTempAccount_rating();
        } else {
            gv.setTempAccount_rating(rates_array);
        }

        if (rates_array != null) {
            RatingListAdapter adapter = (RatingListAdapter) listView.getAdapter();
            adapter.setDataChanged(rates_array);
            // Row 0 holds the summary. Column 0 is the main rating and must parse as a double;
            // column 1 is shown as it stands.
            gv.setAccount_main_rating(Double.parseDouble(rates_array[0][0]));
            ((TextView) findViewById(R.id.rating)).setText(String.format("%s ", gv.getAccount_main_rating()));
            ((TextView) findViewById(R.id.rating100)).setText(rates_array[0][1]);
        }


    }

    /**
     * Stops the timer loop before the base teardown. The interrupt wakes the thread from its
     * one-second sleep.
     */
    @Override
    public void onDestroy() {
        active = false;
        if(timer != null && !timer.isInterrupted())
            timer.interrupt();
        super.onDestroy();
    }

    /**
     * The row layout follows the style. A tap on an entry that has a link opens it with
     * ACTION_VIEW and closes the dialog. A tap on an entry without a link leaves the dialog open.
     */
    private AlertDialog.Builder showPaymentSystems(Context context, Global_vars gv) {

        int list_resource;
        if (gv.getStyle_light() == 1) {
            list_resource = R.layout.list_pay_item;


        } else {
            list_resource = R.layout.list_pay_item_black;


        }

        ArrayAdapter<PayLink> arrayAdapter = new PayLink.Adapter(this, gv.getTaxiPayService(), list_resource);
        // установка списка в AlertDialog
        return new AlertDialog.Builder(context)
                .setTitle(gv.getTaxiServiceName())
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // закрываем диалоговое окно
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PayLink payLink = arrayAdapter.getItem(which);
                        if (payLink != null && payLink.getLink() != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, payLink.getLink()));
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * The title doubles as the tab tag. The content is an existing view from the layout, given by
     * its id.
     */
    private void setupTab(TabHost tabHost, final String tag, final int contentResid, final int icon) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(createTabView(tabHost.getContext(), tag, icon));
        tabSpec.setContent(contentResid);
        tabHost.addTab(tabSpec);
    }

    /**
     * Inflates the tab indicator and tints its icon black in light style, white otherwise.
     */
    private View createTabView(final Context context, final String text, final int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        ImageView iv = view.findViewById(R.id.tabsImage);
        tv.setText(text);
        iv.setImageResource(icon);
        iv.setColorFilter(gv.getStyle_light() == 1 ? Color.BLACK : Color.WHITE);
        if (gv.getStyle_light() != 1)
            iv.setColorFilter(Color.WHITE);

        return view;
    }

    /**
     * Requests one page of per-day order summaries, ten days per page. When the reply has status
     * true, page 1 replaces the list and builds a new adapter, and later pages are appended. The
     * date bar is hidden and collapsed in this mode.
     */
    public void Driver_statistics_by_day(final int page) {
        String url = String.format("https://%s/taxi/api/v2/driver/stats/ordersByDays", gv.getS_ip_address());
        OkAsyncPost task = new OkAsyncPost(getApplicationContext(), url);
        task.addHeader("Content-Type", "application/json");
        task.addHeader("Authorization", "Bearer " + gv.getAuthKey());
        task.addHeader("Device", "-1");
        task.addHeader("AppVersion", BuildConfig.VERSION_NAME);

        // Sends page and limit as JSON strings. Example: page 2 gives {"page":"2","limit":"10"}.
        String body = "{\"page\":"+ "\"" + page + "\""+",\"limit\":\"10\"}";

        task.addBodyString(body);
        findViewById(R.id.loading2).setVisibility(View.VISIBLE);

        task.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(value);
                    boolean status = jObj.optBoolean("status", false);

                    if (status) {
                        runOnUiThread(() -> {

                            findViewById(R.id.order_his_layoutDate).setVisibility(View.INVISIBLE);

                            LinearLayout my_layout = findViewById(R.id.order_his_layoutDate);
                            // Zero sp gives 0 px, so every margin set below is 0.
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0, getApplicationContext().getResources().getDisplayMetrics());
                            my_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) my_layout.getLayoutParams();
                            lp.setMargins((int) px, (int) px * 3, (int) px, 0);
                            my_layout.setLayoutParams(lp);

                            // Collapses the date bar to zero height, so it takes no space while
                            // the day list is shown.
                            my_layout.getLayoutParams().height = 0;

                            AdapterOrderHistory_perDay.OrderHistory config = new Gson().fromJson(value, AdapterOrderHistory_perDay.OrderHistory.class);
                            if(config.getResponse() != null) {
                                // Pages after the first are appended to resp and shown with the
                                // existing adapter, so mAdapter_perDay must already exist from
                                // page 1.
                                if (page > 1) {
                                    for (int i = 0; i < config.getResponse().size(); i++) {
                                        resp.add(config.getResponse().get(i));
                                    }
                                    mAdapter_perDay.notifyDataSetChanged();
                                } else {
                                    resp = config.getResponse();
                                    mAdapter_perDay = new AdapterOrderHistory_perDay(getApplicationContext(), resp);
                                    listHistory_orders.setAdapter(mAdapter_perDay);
                                }
                            }

                            // Clears the guard so the next page can be requested from the scroll
                            // listener.
                            stop_scroll = true;
                            findViewById(R.id.loading2).setVisibility(View.GONE);
                            // A false status in the parsed reply starts page 1 again and keeps the
                            // spinner showing.
                            if(!config.getStatus()){
                                Driver_statistics_by_day(1);
                                findViewById(R.id.loading2).setVisibility(View.VISIBLE);
                            }

                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON is handled as a failure, which releases the
                    // scroll guard and hides the spinner.
                    onFailure(value);
                }

            }

            @Override
            public void onFailure(final String value) {

                stop_scroll = true;
                findViewById(R.id.loading2).setVisibility(View.GONE);
            }

        });
    }

    /**
     * Requests the totals for a date range given as yyyy-MM-dd and fills the summary fields. The
     * count is also stored in current_count for the order list's paging. Failures leave the fields
     * as they were.
     */
    public void Driver_statistics_for_the_period(String date_start, String date_end) {
        String url = String.format("https://%s/taxi/api/v2/driver/stats/ordersByPeriod", gv.getS_ip_address());
        OkAsyncPost task = new OkAsyncPost(getApplicationContext(), url);
        task.addHeader("Content-Type", "application/json");
        task.addHeader("Authorization", "Bearer " + gv.getAuthKey());
        task.addHeader("Device", "-1");
        task.addHeader("AppVersion", BuildConfig.VERSION_NAME);

        String body = "{\"start\":"+ "\"" + date_start + "\""+",\"end\":\"" + date_end + "\"}";

        task.addBodyString(body);

        task.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A reply that does not parse, or lacks a true status, changes nothing.
                boolean status = jObj != null && jObj.optBoolean("status", false);

                if (status) {
                    runOnUiThread(() -> {

                        JsonObject resp = new Gson().fromJson(value, JsonObject.class);

                        if(resp.get("response") != null) {

                            String res = resp.get("response").toString();
                            JsonObject object = new Gson().fromJson(res, JsonObject.class);

                            // Gson's toString gives the JSON text, so count must be a JSON number
                            // for parseInt to succeed. A quoted number would keep its quotes.
                            String count = object.get("count").toString();

                            current_count = Integer.parseInt(object.get("count").toString());
                            ((TextView) findViewById(R.id.order_his_orders_per_period)).setText(String.format(getString(R.string.jobs) +" - %s", count));

                            String distance = object.get("distance").toString();
                            ((TextView) findViewById(R.id.orders_his_distance_per_period)).setText(String.format(getString(R.string.t_distance) +" - %s km", distance));

                            ((TextView) findViewById(R.id.order_his_sumtext_per_period)).setText(getString(R.string.t_summ));
                            String comission = object.get("commission").toString();
                            ((TextView) findViewById(R.id.order_his_comission_per_period)).setText(String.format(getString(R.string.сommission) +" - %s " + gv.getS_unit(), comission));

                            String income = object.get("price").toString();
                            double sum = object.get("price").getAsDouble();

                            // Takes German symbols but forces a dot as the decimal separator, so
                            // the sum uses a dot whatever the device locale.
                            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
                            otherSymbols.setDecimalSeparator('.');

                            // Traced cases: 12.5 gives 12.50, and 250.0 gives 250. 250.75 keeps
                            // the raw JSON text. 0 ends as 0.00, because the check for values
                            // under 100 runs after the check for 0.
                            if(sum == 0)
                                income = "0";
                            if(Math.abs(sum) < 100)
                                income = new DecimalFormat("#0.00", otherSymbols).format(sum);
                            else if(sum%1== 0)
                                income = new DecimalFormat("#0", otherSymbols).format(sum);
                            ((TextView) findViewById(R.id.order_his_sum_per_period)).setSelected(true);
                            ((TextView) findViewById(R.id.order_his_sum_per_period)).setText(income);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String value) {
            }

        });
    }

    //order
    public void Driver_statistics_each_order_period(String date_start, String date_end, final int page) {
        // Requests one page of single orders, ten per page, for a range given as yyyy-MM-dd. The
        // date bar is shown; page 1 replaces the list with a new AdapterOrderHistory and later
        // pages are appended.
        String url = String.format("https://%s/taxi/api/v2/driver/stats/ordersInPeriod", gv.getS_ip_address());
        OkAsyncPost task = new OkAsyncPost(getApplicationContext(), url);
        task.addHeader("Content-Type", "application/json");
        task.addHeader("Authorization", "Bearer " + gv.getAuthKey());
        task.addHeader("Device", "-1");
        task.addHeader("AppVersion", BuildConfig.VERSION_NAME);


        // Unlike the day request, page and limit go as JSON numbers here, e.g.
        // "page":2,"limit":10.
        String body = "{\"start\":"+ "\"" + date_start + "\""+",\"end\":\"" + date_end + "\"" +",\"page\":" + page + ",\"limit\":10}";

        task.addBodyString(body);
        // A page belongs to the orders list it was asked for; Back (or, for a later page, a new
        // date) replaces that list, and a page that arrives after it is dropped.
        final ListAdapter shown = listHistory_orders.getAdapter();

        task.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                JSONObject jObj = null;

                try {
                    jObj = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                boolean status = jObj != null && jObj.optBoolean("status", false);

                if (status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page 1 is always requested right after the adapter is set to null,
                            // so adapter identity cannot tell stale from current. The check
                            // therefore uses first_list for page 1.
                            if (page > 1 ? listHistory_orders.getAdapter() != shown : first_list) return;

                            findViewById(R.id.order_his_layoutDate).setVisibility(View.VISIBLE);
                            // The margins are 3 sp converted to px, with the top margin three
                            // times that. The cast runs before the multiplication, so 7.875 px
                            // gives sides of 7 and a top of 21.
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3, getApplicationContext().getResources().getDisplayMetrics());

                            LinearLayout my_layout = findViewById(R.id.order_his_layoutDate);
                            my_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) my_layout.getLayoutParams();
                            lp.setMargins((int) px, (int) px * 3, (int) px, 0);
                            my_layout.setLayoutParams(lp);

                            AdapterOrderHistory.OrderHistory config = new Gson().fromJson(value, AdapterOrderHistory.OrderHistory.class);

                            if(config.getResponse() != null) {
                                // Appending casts the current adapter to AdapterOrderHistory. The
                                // check above ensures it is still the adapter the page was
                                // requested for.
                                if (page > 1) {
                                    for (int i = 0; i < config.getResponse().size(); i++) {
                                        respOrders.add(config.getResponse().get(i));
                                    }
                                    ((AdapterOrderHistory) listHistory_orders.getAdapter()).notifyDataSetChanged();
                                } else {
                                    respOrders = config.getResponse();
                                    AdapterOrderHistory adapter = new AdapterOrderHistory(getApplicationContext(), respOrders);
                                    listHistory_orders.setAdapter(adapter);
                                }
                            }
                            stop_scroll = true;

                            findViewById(R.id.loading2).setVisibility(View.GONE);

                        }
                    });
                }

            }

            @Override
            public void onFailure(final String value) {
                // Releases the scroll guard and hides the spinner, so scrolling can try again.
                stop_scroll = true;
                findViewById(R.id.loading2).setVisibility(View.GONE);
            }

        });
    }

    /**
     * Opens a date picker seeded from the tapped field. The chosen date becomes that end of the
     * range and is clamped so the range is never inverted. Totals and page 1 of orders are then
     * reloaded for the new range.
     */
    public void get_Datepicker(int dateFieldId){

        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(AccountAndRatingActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {

                Date date = null;
                // DatePicker months start at 0, hence month + 1. Parsing with d.M.yyyy and
                // formatting with dd.MM.yyyy adds zero padding to match the fields.
                String str = Integer.toString(day) + "." + Integer.toString((month + 1)) + "." + Integer.toString(year);
                SimpleDateFormat formatter = new SimpleDateFormat("d.M.yyyy");
                try {
                    date = formatter.parse(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                str = new SimpleDateFormat("dd.MM.yyyy").format(date);
                switch (dateFieldId) {
                    case R.id.order_his_textDate_Start:
                        date_start = str;
                        // A start after the end is moved onto the end. The end case below does the
                        // reverse, so start never falls after end.
                        if (DateToMill(date_start, "dd.MM.yyyy") > DateToMill(date_end, "dd.MM.yyyy")) {
                            date_start = date_end;
                        }
                        break;
                    case R.id.order_his_textDate_End:
                        date_end = str;
                        if (DateToMill(date_end, "dd.MM.yyyy") < DateToMill(date_start, "dd.MM.yyyy")) {
                            date_end = date_start;
                        }
                        break;

                }

                ((TextView) findViewById(R.id.order_his_textDate_Start)).setText(date_start);
                ((TextView) findViewById(R.id.order_his_textDate_End)).setText(date_end);

                long mills1 = DateToMill(date_start, "dd.MM.yyyy");
                long mills2 = DateToMill(date_end, "dd.MM.yyyy");

                Driver_statistics_for_the_period(getDate(mills1, "yyyy-MM-dd"), getDate(mills2, "yyyy-MM-dd"));

                // The list is cleared first, and the page 1 response is kept only while first_list
                // is false.
                listHistory_orders.setAdapter(null);
                mAdapter_perDay.notifyDataSetChanged();
                Driver_statistics_each_order_period(getDate(mills1, "yyyy-MM-dd"), getDate(mills2, "yyyy-MM-dd"), 1);
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // No future dates can be picked. The minimum is 10000 ms after the epoch.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.getDatePicker().setMinDate(10000);

        switch (dateFieldId){
            case R.id.order_his_textDate_Start:
                // Splits the field text in dd.MM.yyyy into day, month and year, and subtracts 1
                // from the month for the 0-based picker.
                String[] parts = ((TextView) findViewById(R.id.order_his_textDate_Start)).getText().toString().split("\\.");
                dialog.updateDate(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                break;
            case R.id.order_his_textDate_End:
                parts = ((TextView) findViewById(R.id.order_his_textDate_End)).getText().toString().split("\\.");
                dialog.updateDate(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                break;
        }

        dialog.show();
    }

    /**
     * Formats epoch milliseconds in the device's default time zone, with a pattern such as
     * yyyy-MM-dd or dd.MM.yyyy.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Parses strictly, so out-of-range parts such as day 32 throw instead of rolling over. For
     * date-only patterns the result is local midnight in epoch milliseconds.
     */
    public long DateToMill(String date_string, String format){

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setLenient(false);
        Date date = null;
        try {
            date = formatter.parse(date_string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    @Override
    public void onBackPressed() {
        // In order mode Back clears the list and reloads page 1 of the day summaries. In day mode
        // it opens MenuActivity instead of finishing this screen.
        if (!first_list) {
            listHistory_orders.setAdapter(null);
            mAdapter_perDay.notifyDataSetChanged();
            Driver_statistics_by_day(1);
            first_list = true;
        } else {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
        }
    }

}
