/*
 * Drives the balance, account, statistics, rating and discount screens against the dispatch server
 * that StandIn starts. Each test seeds entries, orders or ratings into the server state, then
 * checks what the screens list. Each test first opens the menu, runs the service and waits for a
 * login token, because the screens' requests carry it. Waits go through StandIn.until, which turns
 * the main looper while network threads answer, so an assertion after a wait can rely on the
 * condition it checked. Paging is driven by calling a list's scroll listener directly with a
 * window that ends at the last loaded row.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.draremex.StandIn;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.http.net.OkAsyncPost;
import com.draremex.other.AdapterOrderHistory;
import com.draremex.other.AdapterOrderHistory_perDay;
import com.draremex.viewcustom.CustomWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Rebuilt for every test, so each test starts from a fresh server state with one driver and a
     * Global_vars pointed at it.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // The service reads the login's columns from 60 on (discount page, token) only when the
        // reply carries the service's extras (ServiceAction), as a configured service's does.
        standIn.state.addConfigRow("tarif_add", "1", "Luggage", "10", "f", "t");
    }

    @After
    public void tearDown() {
        // Ends the service and every started screen before the next test builds its own server.
        standIn.stop();
    }

    /**
     * The menu is set up first because it asks for the service. runService then starts the intent
     * it queued. A non-null auth key means the login reply has been handled, and the later screens
     * need that key.
     */
    private ActivityController<MenuActivity> menu() {
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        standIn.runService();
        standIn.until("the login's token", () -> standIn.gv.getAuthKey() != null);
        return menu;
    }

    /**
     * Checks that the click started exactly the expected screen class. It then builds that screen
     * from the same intent, so any extras the source put on it reach the new screen.
     */
    private <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh view with no recycled one, so the row shows only that position
     * and does not depend on the list having been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Both halves of the key press are sent because an Activity acts on Back at the key-up that
     * follows its key-down.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The driver takes and finishes an order in one poll, as the app's take-order queue sends it. */
    private void finishOrder(String to, double price) {
        // The order goes from Main St 1 to the given stop, so its route reads "Main St 1 - <to>".
        // Its price is also sent back as the actual price.
        String id = String.valueOf(standIn.state.addOrder("Main St 1", to, 50.45, 30.52, price));
        // The pairs keep the queue's order. take_order 1 with the id comes first, then take_order
        // 6 with the same id, the actual price and a distance of 4000. The server therefore sees
        // the accept before the finish.
        standIn.state.poll(Arrays.asList(new String[]{"login", StandIn.LOGIN}, new String[]{"pass", StandIn.PASS},
                new String[]{"take_order", "1"}, new String[]{"id_order", id}, new String[]{"take_order", "6"},
                new String[]{"id_order", id}, new String[]{"price_fact", String.valueOf(price)},
                new String[]{"distance_fact", "4000"}), "127.0.0.1");
    }

    @Test
    public void theBalanceScreenListsTheEntriesWithTheBalanceAndAPaySystemOpensItsLink() {
        // Entries of 500 and -12.5 give the balance of 487.5 checked below.
        standIn.state.addAccountEntry(StandIn.LOGIN, 500, "Top-up", "cash desk");
        standIn.state.addAccountEntry(StandIn.LOGIN, -12.5, "Commission", "");
        standIn.state.addConfigRow("pay_links", "1", "Card", "https://pay.example/card");
        AccountActivity account = open(menu().get(), R.id.btn_menu_balance, AccountActivity.class);
        ListView list = account.findViewById(R.id.listAccount);
        // A count of 2 means both entries have arrived. Row 0 is the commission, so the list shows
        // the later entry first.
        standIn.until("the entries", () -> list.getAdapter().getCount() == 2);
        // The amount follows two spaces, in brackets and with two decimals: -12.5 is shown as
        // [-12.50].
        assertTrue(text(row(list, 0), R.id.text11).endsWith("  [-12.50]"));
        // The second text puts the description first, then the note in brackets on a new line.
        assertEquals("Top-up\n[cash desk]", text(row(list, 1), R.id.text22));
        // The balance arrives apart from the list, so it has its own wait: 500 - 12.5 = 487.5.
        standIn.until("the balance", () -> text(account.getWindow().getDecorView(), R.id.textAccount).equals("Balance:  487.5"));

        View paySystems = account.findViewById(R.id.pay_sys);
        // With one pay_links row configured, the pay-systems control is expected to be visible.
        assertEquals(View.VISIBLE, paySystems.getVisibility());
        paySystems.performClick();
        // Item 0 of the chooser is the only configured system. Choosing it must start a VIEW
        // intent on that system's link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pay = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://pay.example/card", pay.getDataString());
    }

    @Test
    public void theAccountTabLoadsTheNextPageAtTheEndAndListsEachEntryOnce() {
        // Twelve entries with amounts 1 to 12 fill page 1 with ten rows, leaving two for page 2.
        for (int i = 1; i <= 12; i++) standIn.state.addAccountEntry(StandIn.LOGIN, i, "Top-up " + i, "");
        AccountAndRatingActivity screen = open(menu().get(), R.id.btn_menu_account, AccountAndRatingActivity.class);
        ListView list = screen.findViewById(R.id.listAccount);
        standIn.until("page 1", () -> list.getAdapter().getCount() == 10);
        // A new entry meanwhile shifts the pages: page 2 begins with page 1's last entry.
        standIn.state.addAccountEntry(StandIn.LOGIN, 13, "Top-up 13", "");
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible row 5, five rows visible, ten in all: the last row is on screen, which is
        // what makes the list ask for the next page.
        scroll.onScroll(list, 5, 5, 10);
        // The loading spinner going away marks the end of the page-2 request.
        standIn.until("page 2", () -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Page 1 held entries 12 to 3. With 13 added, page 2 returns 3, 2 and 1. Entry 3 is kept
        // once, so there are 12 rows, row 9 is Top-up 3 and row 11 is Top-up 1.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Top-up 3", text(row(list, 9), R.id.text22));
        assertEquals("Top-up 1", text(row(list, 11), R.id.text22));
        // An amount of 1 is shown signed with two decimals.
        assertEquals("+1.00", text(row(list, 11), R.id.text33));
    }

    @Test
    public void theStatisticsTabShowsTheDaysAndADaysOrdersPageByPage() {
        // Twelve orders priced 101 to 112 all finish today, giving one day with 12 orders and a
        // sum of 12 * 100 + 78 = 1278.
        for (int i = 1; i <= 12; i++) finishOrder("Stop " + i, 100 + i);
        AccountAndRatingActivity screen = open(menu().get(), R.id.btn_menu_account, AccountAndRatingActivity.class);
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView list = screen.findViewById(R.id.list_ord_his);
        // The adapter type tells the two views of the same ListView apart: per-day rows here, and
        // a day's orders after a click.
        standIn.until("the day", () -> list.getAdapter() instanceof AdapterOrderHistory_perDay);
        View day = row(list, 0);
        assertEquals("Today", text(day, R.id.order_his_date_per_day));
        assertEquals("Orders - 12", text(day, R.id.order_his_orders_per_day));
        assertEquals("1278", text(day, R.id.order_his_sum_per_day));

        // Clicking the day swaps in that day's orders. The first page holds ten of the twelve.
        list.performItemClick(day, 0, 0);
        standIn.until("the day's orders", () -> list.getAdapter() instanceof AdapterOrderHistory);
        // The period totals arrive apart from the rows and must match the day's sum.
        standIn.until("the day's totals", () -> text(screen.getWindow().getDecorView(), R.id.order_his_sum_per_period).equals("1278"));
        assertEquals(10, list.getAdapter().getCount());
        // A refused page 2 ends (spinner gone) and the list asks again at the next scroll.
        String key = standIn.gv.getAuthKey();
        // The server refuses an unknown key, so page 2 fails. The real key goes back only after
        // the spinner is gone.
        standIn.gv.setAuthKey("expired");
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        standIn.until("the refusal", () -> screen.findViewById(R.id.loading2).getVisibility() == View.GONE);
        standIn.gv.setAuthKey(key);
        // The list must be told of page 2 (else a real ListView throws at its next scroll layout).
        boolean[] told = {false};
        // The observer is registered on the adapter now in the list, so told[0] turns true only if
        // page 2 is announced to that adapter's observers.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        // Twelve rows means page 2 added the last two orders.
        standIn.until("page 2", () -> list.getAdapter().getCount() == 12);
        assertTrue(told[0]);
        // Rows run newest first, so row 11 is the first order, and its route joins the start and
        // the stop with " - ".
        assertEquals("Main St 1 - Stop 1", ((AdapterOrderHistory.Responses) list.getAdapter().getItem(11)).getRoute());

        // Back returns to the days; the screen keeps its 1-s refresh, so an offer still pops up.
        back(screen);
        standIn.until("the days again", () -> list.getAdapter() instanceof AdapterOrderHistory_perDay);
        // Back while page 2 loads: the days come back and the late page stays out of them.
        list.performItemClick(row(list, 0), 0, 0);
        standIn.until("the day's orders again", () -> list.getAdapter() instanceof AdapterOrderHistory);
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        back(screen);
        // The dispatcher of the client shared by the posts counts the calls still running or
        // queued. Zero means page 2's late reply has come back before the days list is checked.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) ReflectionHelpers.getStaticField(OkAsyncPost.class, "sClient")).dispatcher();
        standIn.until("page 2 answered", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        standIn.until("the days again", () -> list.getAdapter() instanceof AdapterOrderHistory_perDay);
        // Only the one day is listed, so the late page added no order rows to the days.
        assertEquals(1, list.getAdapter().getCount());
        // An order offered to this driver must still open the accept dialog from this screen after
        // Back.
        standIn.state.offerOrder(standIn.state.addOrder("Park", "Zoo", 50.45, 30.52, 80), StandIn.LOGIN);
        standIn.until("the offer", () -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().startsWith(Dialog_order_accept.class.getName());
        });
    }

    @Test
    public void theDaysListAsksForItsLastShortPageOnce() {
        // Each order finishes, then the server clock moves back a day, so the eleven orders fall
        // on eleven different days.
        for (int i = 0; i < 11; i++) {
            finishOrder("Stop " + i, 100);
            standIn.state.advanceClock(-24 * 3600 * 1000L);
        }
        // Moving the clock forward eleven days restores the present, so the days run from today
        // back ten days.
        standIn.state.advanceClock(11 * 24 * 3600 * 1000L);
        AccountAndRatingActivity screen = open(menu().get(), R.id.btn_menu_account, AccountAndRatingActivity.class);
        ListView list = screen.findViewById(R.id.list_ord_his);
        View loading = screen.findViewById(R.id.loading2);
        // Eleven days fill a first page of ten and leave a second page of one.
        standIn.until("page 1", () -> list.getAdapter() instanceof AdapterOrderHistory_perDay && list.getAdapter().getCount() == 10);
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        standIn.until("page 2", () -> list.getAdapter().getCount() == 11 && loading.getVisibility() == View.GONE);
        // Page 2 held one day, so it was the last: the end reached again asks for nothing.
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 5, 11);
        // The spinner stays gone, so the second scroll to the end started no request.
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * Opens the date dialog of the given field, sets the date and confirms it. It then idles the
     * looper so the field, and any request the new date starts, are handled.
     */
    private void pick(Activity screen, int dateView, Calendar date) {
        screen.findViewById(dateView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's upper limit must reach at least a minute before now, so today can always be
        // chosen.
        assertTrue(picker.getDatePicker().getMaxDate() >= System.currentTimeMillis() - 60000);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDateRangeKeepsStartBeforeEndAndARefusedRequestIsNotRetried() {
        // A single order finished today, so a range that includes today counts one order.
        finishOrder("Airport", 150);
        AccountAndRatingActivity screen = open(menu().get(), R.id.btn_menu_account, AccountAndRatingActivity.class);
        View root = screen.getWindow().getDecorView();
        ListView list = screen.findViewById(R.id.list_ord_his);
        standIn.until("the day", () -> list.getAdapter() instanceof AdapterOrderHistory_perDay);
        list.performItemClick(row(list, 0), 0, 0);
        standIn.until("the day's totals", () -> text(root, R.id.order_his_orders_per_period).equals("Orders - 1"));

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        // Both dates count back from now: three and five days before today.
        Calendar threeDaysAgo = Calendar.getInstance(), fiveDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        fiveDaysAgo.add(Calendar.DAY_OF_MONTH, -5);
        pick(screen, R.id.order_his_textDate_Start, threeDaysAgo);
        pick(screen, R.id.order_his_textDate_End, fiveDaysAgo);   // end before start: end = start
        // The end of five days ago fell before the start of three days ago, so the end was set to
        // the start's date.
        assertEquals(format.format(threeDaysAgo.getTime()), text(root, R.id.order_his_textDate_End));
        // A one-day range three days ago holds no orders.
        standIn.until("an empty range", () -> text(root, R.id.order_his_orders_per_period).equals("Orders - 0"));
        pick(screen, R.id.order_his_textDate_Start, Calendar.getInstance());   // start after end: start = end
        // The start picked as today fell after the end, so it took the end's date of three days
        // ago.
        assertEquals(format.format(threeDaysAgo.getTime()), text(root, R.id.order_his_textDate_Start));
        pick(screen, R.id.order_his_textDate_End, Calendar.getInstance());
        // With the range from three days ago to today, the one order is back in both the totals
        // and the list.
        standIn.until("the range to today", () -> text(root, R.id.order_his_orders_per_period).equals("Orders - 1")
                && list.getAdapter() instanceof AdapterOrderHistory && list.getAdapter().getCount() == 1);

        // A token the server refuses: the days' request ends (spinner gone) instead of repeating.
        standIn.gv.setAuthKey("expired");
        // Back leaves the day's orders for the days list, whose request now carries the refused
        // key.
        back(screen);
        standIn.until("the refusal", () -> screen.findViewById(R.id.loading2).getVisibility() == View.GONE);
    }

    @Test
    public void theRatingScreenAndTheRatingTabShowTheRatingAndTheLastRatesOnEveryVisit() {
        // Rating 4.8, percent 96, and two rates written as stars, a semicolon and a comment; the
        // second rate has no comment.
        standIn.state.setRating(StandIn.LOGIN, "4.8", "96", "5;Polite and fast", "3;");
        MenuActivity menu = menu().get();
        RatingActivity rating = open(menu, R.id.btn_menu_rating, RatingActivity.class);
        assertEquals("4.8", text(rating.getWindow().getDecorView(), R.id.rating));
        assertEquals("96", text(rating.getWindow().getDecorView(), R.id.rating100));
        ListView rates = rating.findViewById(R.id.ratingList);
        // One row per rate.
        assertEquals(2, rates.getAdapter().getCount());
        View first = row(rates, 0), second = row(rates, 1);
        assertEquals("Polite and fast", text(first, R.id.comment));
        // An empty comment hides the comment view.
        assertEquals(View.GONE, second.findViewById(R.id.comment).getVisibility());
        // A 5 rate fills star 5, while a 3 rate leaves star 4 empty.
        assertEquals(R.drawable.rate_true, shadowOf(((android.widget.ImageView) first.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.false_star1, shadowOf(((android.widget.ImageView) second.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
        // The first row's view reused for the second: its extra stars go out.
        View reused = rates.getAdapter().getView(1, first, rates);
        assertEquals(R.drawable.false_star1, shadowOf(((android.widget.ImageView) reused.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
        back(rating);
        // The screen's refresh thread is exposed as timer, and its end shows that Back stopped the
        // refresh.
        standIn.until("its last tick", () -> !rating.timer.isAlive());

        // The dispatcher changes the rating between visits: each visit shows the new one.
        standIn.state.setRating(StandIn.LOGIN, "4.2", "84", "4;");
        RatingActivity again = open(menu, R.id.btn_menu_rating, RatingActivity.class);
        standIn.until("the new rating", () -> text(again.getWindow().getDecorView(), R.id.rating100).equals("84"));
        assertEquals("4.2", text(again.getWindow().getDecorView(), R.id.rating));
        // One row now, because the new rating carries one rate.
        assertEquals(1, ((ListView) again.findViewById(R.id.ratingList)).getAdapter().getCount());
        back(again);
        standIn.until("its last tick", () -> !again.timer.isAlive());
        // Closed without the back key (turned, or by the system), the screen's refresh ends too.
        ActivityController<RatingActivity> closed = Robolectric.buildActivity(RatingActivity.class).setup();
        closed.pause().stop().destroy();
        standIn.until("its last tick", () -> !closed.get().timer.isAlive());

        standIn.state.setRating(StandIn.LOGIN, "3.9", "78", "5;", "2;");
        AccountAndRatingActivity screen = open(menu, R.id.btn_menu_account, AccountAndRatingActivity.class);
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        standIn.until("the rating tab", () -> text(screen.getWindow().getDecorView(), R.id.rating100).equals("78"));
        // The tab shows the rating with a trailing space, unlike the rating screen.
        assertEquals("3.9 ", text(screen.getWindow().getDecorView(), R.id.rating));
        assertEquals(2, ((ListView) screen.findViewById(R.id.ratingList)).getAdapter().getCount());
    }

    @Test
    public void theDiscountPageOpensFromTheMenuAndItsScriptClosesIt() {
        // With column 67 set to t and column 68 holding an address, the menu is expected to show
        // the Discounts button and load that address.
        standIn.state.setDriverSetting(StandIn.LOGIN, 67, "t");
        standIn.state.setDriverSetting(StandIn.LOGIN, 68, "https://discount.example/driver");
        ActivityController<MenuActivity> menu = menu();
        View web = menu.get().findViewById(R.id.btn_menu_web);
        standIn.until("the Discounts button", () -> web.getVisibility() == View.VISIBLE);
        WebViewActivity page = open(menu.get(), R.id.btn_menu_web, WebViewActivity.class);
        CustomWebView view = page.findViewById(R.id.webview);
        assertEquals("https://discount.example/driver", shadowOf(view).getLastLoadedUrl());
        ((WebViewActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("MobileDevice")).backToWork();
        assertTrue(page.isFinishing());

        // Turned, the screen restores the page, and the page can still close it.
        menu.get().findViewById(R.id.btn_menu_web).performClick();
        // recreate() destroys and rebuilds the activity as a rotation does, so the new instance
        // must register the interface again.
        ActivityController<WebViewActivity> turned = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup().recreate();
        view = turned.get().findViewById(R.id.webview);
        ((WebViewActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("MobileDevice")).backToWork();
        assertTrue(turned.get().isFinishing());

        // Enabled without an address: nothing to open.
        standIn.gv.setDiscountUrl("");
        // With an empty address, the screen shows a toast and finishes at once, without loading
        // anything.
        page = open(menu.get(), R.id.btn_menu_web, WebViewActivity.class);
        assertEquals("Nothing to open", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }
}
