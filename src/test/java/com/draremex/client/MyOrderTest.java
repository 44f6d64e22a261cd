/*
 * Robolectric tests walk the driver's accepted orders from the list through arrival, paid waiting,
 * boarding and the meter, and cover cancelling with staged reasons, calling the client,
 * navigation, rating the passenger, orders locked by distance, and a full take-order queue.
 * myOrders logs in, puts take-order requests straight into gv's queue slots, waits until the state
 * hands the orders back and opens the list. Tests then click row buttons and build the screens
 * those clicks start. Where a screen was started for a result, its result is handed back with
 * receiveResult. Checks read the queued request strings, the take-order queue file, and the order
 * states kept by DispatchState.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draremex.StandIn;
import com.draremex.data.Global_vars;
import com.draremex.dialogs.Dialog_order_cancel_reason;
import com.draremex.dialogs.Dialogstar;
import com.draremex.other.OrderContentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dispatch.DispatchState;
import dispatch.DispatchState.OrderState;

@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {
    private StandIn standIn;
    /**
     * Aliases of standIn's state and global vars, made new for each test.
     */
    private DispatchState state;
    private Global_vars gv;
    /**
     * Set by myOrders; tests later reopen the order list from it after a screen has finished.
     */
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        state = standIn.state;
        gv = standIn.gv;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** A free order with its pickup at 50.45, 30.52 unless given. */
    private int order(String... kv) {
        // Defaults are put first and the given pairs after, so a given lat or lon replaces them,
        // e.g. the second order of the first test sits at 50.44, 30.51.
        Map<String, String> f = DispatchState.fields("lat", "50.45", "lon", "30.52");
        f.putAll(DispatchState.fields(kv));
        return state.addOrder(f);
    }

    /** From the menu: logs in, accepts the orders (as the accept dialog queues it) and opens "my orders". */
    private OrderActivity myOrders(int... ids) {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        // A non-null auth key is taken as the end of the login; the queue slots filled below are
        // only sent after it.
        standIn.until("the login", () -> gv.getAuthKey() != null);
        for (int k = 0; k < ids.length; k++) {
            // Slot k gets a take_order=1 request for the k-th id, and the matching id slot holds k
            // + 1, counted from 1.
            gv.getURL_take_order_list()[k] = "&take_order=1&minutes=5&id_order=" + ids[k];
            gv.getURL_take_order_id_list()[k] = String.valueOf(k + 1);
        }
        // Waits until the state has assigned every order and the service has stored exactly that
        // many in gv.
        standIn.until("my orders", () -> gv.getMy_order_list() != null && gv.getMy_order_list().length == ids.length);
        OrderActivity orders = open(OrderActivity.class, menu, R.id.btn_menu_orders);
        ListView list = orders.findViewById(R.id.listMyOrder);
        // The list may fill after the screen is built, so the row count is awaited before any row
        // is clicked.
        standIn.until("the rows", () -> list.getAdapter().getCount() == ids.length);
        while (shadowOf(orders).getNextStartedActivity() != null) ;
        return orders;
    }

    /** Clicks a view and builds the screen it opens. */
    private <T extends Activity> T open(Class<T> cls, Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return started(cls, from);
    }

    private <T extends Activity> T started(Class<T> cls, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if the next started screen is of another class.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent);
    }

    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen just started for a result, with its request code. */
    private static IntentForResult asked(Activity from, int requestCode) {
        // Returns the next screen started for a result; its intent is both used to build that
        // screen and handed back through receiveResult.
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Picks a reason from the list and confirms. */
    private static void choose(Dialog_order_cancel_reason dialog, int position) {
        ((Spinner) dialog.findViewById(R.id.list_reasons)).setSelection(position);
        // Runs the selection's queued callbacks before the confirmation, so the dialog sees the
        // chosen reason when yes is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    private View row(OrderActivity orders, int position) {
        ListView list = orders.findViewById(R.id.listMyOrder);
        // Inflates a fresh row (no view to reuse), so enabled states read here follow the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks a button of a row of "my orders". */
    private void click(OrderActivity orders, int position, int viewId) {
        row(orders, position).findViewById(viewId).performClick();
    }

    private static String startedName(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private String takeQueue() throws Exception {
        // Reads the whole take-order queue file that gv names, so a test can search it for the
        // step codes it should hold.
        try (InputStream in = gv.openFileInput(gv.getF_take_order())) {
            return new String(in.readAllBytes());
        }
    }

    private void awaitState(int id, OrderState s) {
        standIn.until("order " + id + " " + s, () -> state.orderState(id) == s);
    }

    private static List<String> items(Dialog_order_cancel_reason dialog) {
        Spinner spinner = dialog.findViewById(R.id.list_reasons);
        List<String> out = new ArrayList<>();
        // Position 0 is left out; the rest are compared as reasons, and choose(dialog, 1) picks
        // the first of them. Confirming with nothing chosen only raises a toast.
        for (int i = 1; i < spinner.getAdapter().getCount(); i++) out.add((String) spinner.getAdapter().getItem(i));
        return out;
    }

    private static Location at(double lat, double lon, int second) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Fixes carry an elapsed time in whole seconds, so the later fix of the locked-order test
        // (10 s after 1 s) is the newer one.
        l.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return l;
    }

    @Test
    public void onPositionClosesTheOtherOrderAndTheWaitingBoardsTheClient() throws Exception {
        // Setting 7 is "5", which matches the free part of the wait checked below.
        state.setDriverSetting(StandIn.LOGIN, 7, "5");
        int first = order("from", "Main St 1");
        int second = order("from", "Park Ave 5", "to", "Airport", "lat", "50.44", "lon", "30.51");
        OrderActivity orders = myOrders(first, second);
        // Arrival at the first order opens the wait screen for it.
        click(orders, 0, R.id.btn_on_position);
        assertEquals(OrderWaitActivity.class.getName(), startedName(orders));

        orders = open(OrderActivity.class, menu, R.id.btn_menu_orders);
        // Arriving at the second order while the first is open closes the list screen.
        click(orders, 1, R.id.btn_on_position);
        assertTrue(orders.isFinishing());
        String queue = takeQueue();
        // Code 6 is queued for the first order, which the state then reports FINISHED, and code 2
        // for the second, reported AT_PICKUP.
        assertTrue(queue, queue.contains("&take_order=6&id_order=" + first + "&"));
        assertTrue(queue, queue.contains("&take_order=2&id_order=" + second + "&"));
        OrderWaitActivity wait = started(OrderWaitActivity.class, orders);
        // The wait screen shows "from - to" of the order it was opened for.
        assertEquals("Park Ave 5 - Airport", ((TextView) wait.findViewById(R.id.order_wait_address)).getText().toString());
        awaitState(first, OrderState.FINISHED);
        awaitState(second, OrderState.AT_PICKUP);

        // 5 s are free, the rest is paid waiting; the state is kept for a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // 8 s idled minus the 5 free ones gives 3 paid seconds, shown as 00:03.
        assertEquals("00:03", ((TextView) wait.findViewById(R.id.order_wait_paid)).getText().toString());
        SharedPreferences saved = wait.getSharedPreferences("OrderWaitData", Context.MODE_PRIVATE);
        assertEquals(3, saved.getInt("Time_wait", 0));

        // Boarding hands over to the meter: the tracker starts, code 3 is queued, gv takes the 3
        // waited seconds, and the saved wait is marked inactive.
        wait.findViewById(R.id.btn_client_in).performClick();
        assertEquals(TrackerActivity.class.getName(), startedName(wait));
        assertTrue(wait.isFinishing());
        assertTrue(takeQueue().contains("&take_order=3&id_order=" + second + "&"));
        assertTrue(gv.isTracker_on());
        assertEquals(3, gv.getTime_wait());
        assertFalse(saved.getBoolean("OrderWaitActive", true));
        awaitState(second, OrderState.CLIENT_IN);
    }

    @Test
    public void withConfirmationsArrivalAndBoardingAreAsked() {
        // With setting 59 at "t", arrival and boarding each open a confirmation screen for a
        // result, as below.
        state.setDriverSetting(StandIn.LOGIN, 59, "t");
        int id = order("from", "Main St 1");
        OrderActivity orders = myOrders(id);
        click(orders, 0, R.id.btn_on_position);
        IntentForResult ask = asked(orders, OnPositionActivity.REQUEST_CODE_OK);
        OnPositionActivity position = build(OnPositionActivity.class, ask.intent);
        OrderWaitActivity wait = open(OrderWaitActivity.class, position, R.id.btn_on_position_yes);
        // The confirmation's own result code is handed back, after which the order list finishes.
        shadowOf(orders).receiveResult(ask.intent, shadowOf(position).getResultCode(), null);
        assertTrue(orders.isFinishing());
        awaitState(id, OrderState.AT_PICKUP);

        wait.findViewById(R.id.btn_client_in).performClick();
        IntentForResult board = asked(wait, ClientInActivity.REQUEST_CODE_OK);
        ClientInActivity clientIn = build(ClientInActivity.class, board.intent);
        open(TrackerActivity.class, clientIn, R.id.btn_yes);
        // Boarding is confirmed the same way, with the wait screen receiving the result.
        shadowOf(wait).receiveResult(board.intent, shadowOf(clientIn).getResultCode(), null);
        assertTrue(wait.isFinishing());
        awaitState(id, OrderState.CLIENT_IN);
    }

    @Test
    public void clientInFromMyOrdersStartsTheMeter() throws Exception {
        state.setDriverSetting(StandIn.LOGIN, 59, "t");
        // The order's tariff "2" ends as gv's tariff selection 1 once the meter starts.
        int id = order("from", "Main St 1", "tariff", "2");
        OrderActivity orders = myOrders(id);
        click(orders, 0, R.id.btn_client_in_car);
        IntentForResult ask = asked(orders, ClientInActivityMyOrder.REQUEST_CODE_OK);
        ClientInActivityMyOrder confirm = build(ClientInActivityMyOrder.class, ask.intent);
        // Confirming boarding from the list starts the tracker directly and queues code 7, not the
        // code 3 used after a wait.
        confirm.findViewById(R.id.btn_yes).performClick();
        Intent tracker = shadowOf(confirm).getNextStartedActivity();
        assertEquals(TrackerActivity.class.getName(), tracker.getComponent().getClassName());
        assertTrue(gv.isTracker_on());
        assertEquals(1, gv.getTarif_select());
        assertTrue(takeQueue().contains("&take_order=7&id_order=" + id + "&"));
        shadowOf(orders).receiveResult(ask.intent, shadowOf(confirm).getResultCode(), null);
        assertTrue(orders.isFinishing());
        awaitState(id, OrderState.CLIENT_IN);
    }

    @Test
    public void cancellingAnAcceptedOrderSendsTheReason() {
        // Reason rows are a name and two flags. In the next test, rows with the second flag "t"
        // are left out while the order is only accepted, and rows with the first flag "t" are left
        // out during the wait.
        state.addConfigRow("cancel_reasons", "Stuck in traffic", "t", "f");
        int id = order("from", "Main St 1");
        OrderActivity orders = myOrders(id);
        click(orders, 0, R.id.button_cancel);
        IntentForResult ask = asked(orders, Dialog_order_cancel_reason.REQUEST_CODE_OK);
        Dialog_order_cancel_reason dialog = build(Dialog_order_cancel_reason.class, ask.intent);
        dialog.findViewById(R.id.btn_yes).performClick();
        // Confirming with no reason chosen shows only this alert; the dialog stays open for the
        // choice below.
        assertEquals(dialog.getString(R.string.reason_alert), ShadowToast.getTextOfLatestToast());

        choose(dialog, 1);
        assertTrue(dialog.isFinishing());
        shadowOf(orders).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Cancelling queues code 5 in slot 0 with the reason URL-encoded, spaces as %20.
        assertEquals("&take_order=5&id_order=" + id + "&reason=Stuck%20in%20traffic", gv.getURL_take_order_list()[0]);
        // The order goes back to FREE in the state, which keeps the reason given.
        awaitState(id, OrderState.FREE);
        assertEquals("Stuck in traffic", state.orderInfo(id).get("cancel_reason"));
    }

    @Test
    public void theReasonsOfferedFollowTheStage() {
        state.addConfigRow("cancel_reasons", "Client did not come out", "f", "t");
        state.addConfigRow("cancel_reasons", "Wrong address", "f", "f");
        state.addConfigRow("cancel_reasons", "Stuck in traffic", "t", "f");
        int id = order("from", "Main St 1");
        OrderActivity orders = myOrders(id);
        click(orders, 0, R.id.button_cancel);
        Dialog_order_cancel_reason accepted = started(Dialog_order_cancel_reason.class, orders);
        // While the order is only accepted: "Client did not come out" (second flag "t") is left
        // out.
        assertEquals(Arrays.asList("Wrong address", "Stuck in traffic"), items(accepted));

        click(orders, 0, R.id.btn_on_position);
        OrderWaitActivity wait = started(OrderWaitActivity.class, orders);
        wait.findViewById(R.id.btn_wait_cancel).performClick();
        IntentForResult ask = asked(wait, Dialog_order_cancel_reason.REQUEST_CODE_OK);
        Dialog_order_cancel_reason waiting = build(Dialog_order_cancel_reason.class, ask.intent);
        // While waiting: "Stuck in traffic" (first flag "t") is left out, so choose(waiting, 1)
        // picks "Client did not come out".
        assertEquals(Arrays.asList("Client did not come out", "Wrong address"), items(waiting));
        choose(waiting, 1);
        shadowOf(wait).receiveResult(ask.intent, shadowOf(waiting).getResultCode(), shadowOf(waiting).getResultIntent());
        assertTrue(wait.isFinishing());
        assertEquals(OrderActivity.class.getName(), startedName(wait));
        // Cancelling from the wait returns to the order list and clears gv's active order.
        assertNull(gv.getMy_order_active());
        awaitState(id, OrderState.FREE);
        assertEquals("Client did not come out", state.orderInfo(id).get("cancel_reason"));
    }

    @Test
    public void callingTheClientThroughTheServer() {
        int withPhone = order("from", "Main St 1", "phone", "0501234567");
        int without = order("from", "Park Ave 5", "lat", "50.44", "lon", "30.51");
        OrderActivity orders = myOrders(withPhone, without);
        click(orders, 0, R.id.btn_phone_client);
        // Without a direct-dial setting, the phone button asks the server to connect the call and
        // records that request in gv.
        assertEquals("&set_phone_to_client=1&id_order=" + withPhone, gv.getURL_set_phone_to_client());
        standIn.until("wait for the call", () -> orders.getString(R.string.t_wait_call).equals(ShadowToast.getTextOfLatestToast()));
        click(orders, 1, R.id.btn_phone_client);
        // The order without a phone gets a not-available toast, and no dialer is started for
        // either order.
        standIn.until("not available", () -> orders.getString(R.string.t_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(orders).getNextStartedActivity());
    }

    @Test
    public void dialingTrimsTheCountryCodeAndRefusesShortNumbers() {
        // With setting 33 at "f", the phone button starts the dialer with the number instead of
        // asking the server.
        state.setDriverSetting(StandIn.LOGIN, 33, "f");
        int a = order("from", "A", "phone", "+380501234567");
        int b = order("from", "B", "phone", "37061234567");
        int c = order("from", "C", "phone", "12345");
        OrderActivity orders = myOrders(a, b, c);
        // "+380501234567" loses "+38" to give 0501234567, and "37061234567" loses "370" to give
        // 061234567; "12345" is refused with a toast.
        String[] dialled = {"tel:0501234567", "tel:061234567"};
        for (int i = 0; i < 2; i++) {
            click(orders, i, R.id.btn_phone_client);
            Intent dial = shadowOf(orders).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(dialled[i], dial.getDataString());
        }
        click(orders, 2, R.id.btn_phone_client);
        assertEquals(orders.getString(R.string.t_wrong_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(orders).getNextStartedActivity());
    }

    @Test
    public void navigationLeadsThroughThePickupAndStopsWithTheChosenApp() {
        int id = order("from", "Main St 1", "stops", "[[50.45,30.52],[50.46,30.53],[50.47,30.54]]");
        OrderActivity orders = myOrders(id);
        // A stored choice of 1 makes the button target the navigator package checked below.
        orders.getSharedPreferences("NavigationApp", Context.MODE_PRIVATE).edit().putInt("navigation_application", 1).commit();
        click(orders, 0, R.id.btn_navigation);
        Intent nav = shadowOf(orders).getNextStartedActivity();
        assertEquals("ru.yandex.yandexnavi", nav.getPackage());
        // The last stop becomes lat_to/lon_to, the pickup and the middle stop become via points 0
        // and 1, each with six decimals.
        assertEquals("yandexnavi://build_route_on_map?lat_to=50.470000&lon_to=30.540000&lat_via_0=50.450000"
                + "&lon_via_0=30.520000&lat_via_1=50.460000&lon_via_1=30.530000", nav.getDataString());

        // With activity checks on, starting an intent no installed app handles fails, and the app
        // then shows the toast checked below.
        shadowOf(orders.getApplication()).checkActivities(true); // the navigator is not installed
        click(orders, 0, R.id.btn_navigation);
        assertEquals(orders.getString(R.string.t_need_google_maps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheOrderTheDriverRatesThePassenger() {
        int id = order("from", "Main St 1", "to", "Airport", "payment", "1", "price", "100");
        OrderActivity orders = myOrders(id);
        click(orders, 0, R.id.btn_client_in_car);
        TrackerActivity tracker = started(TrackerActivity.class, orders);
        awaitState(id, OrderState.CLIENT_IN);
        // Starting and then closing the meter finishes the tracker and the order.
        tracker.findViewById(R.id.btn_start).performClick();
        tracker.findViewById(R.id.btn_close).performClick();
        assertTrue(tracker.isFinishing());
        awaitState(id, OrderState.FINISHED);

        // Reopening the order list after the finished order starts the rating dialog for it.
        Dialogstar star = started(Dialogstar.class, open(OrderActivity.class, menu, R.id.btn_menu_orders));
        assertEquals("Main St 1 - Airport", ((TextView) star.findViewById(R.id.textView5)).getText().toString());
        star.findViewById(R.id.driver_star2).performClick();
        // Rating without a comment is refused with a toast; the dialog stays open.
        star.findViewById(R.id.but_rate).performClick();
        assertEquals("Введите комментарий", ShadowToast.getTextOfLatestToast());
        ((EditText) star.findViewById(R.id.edit_comment)).setText("Rude passenger");
        ((CheckBox) star.findViewById(R.id.checkBox2)).setChecked(true);
        star.findViewById(R.id.but_rate).performClick();
        standIn.until("the review", star::isFinishing);
        // The review stores the order id, the 2 stars clicked, the note and the blacklist box.
        Map<String, String> review = state.reviews().get(0);
        assertEquals(Arrays.asList(String.valueOf(id), "2", "Rude passenger", "true"),
                Arrays.asList(review.get("order"), review.get("rating"), review.get("note"), review.get("addToBlackList")));
        // The remembered rating order is reset to "-1" once the review is sent, so the dialog is
        // not offered again.
        assertEquals("-1", star.getSharedPreferences("StarDialog", Context.MODE_PRIVATE).getString("id_star_order", ""));
    }

    @Test
    public void aLockedOrderOpensOnlyNearThePickup() {
        // Setting 75 is "300"; the two fixes below, about 1.1 km and 55 m from the pickup at
        // 50.45, 30.52, give the locked and the unlocked case.
        state.setDriverSetting(StandIn.LOGIN, 75, "300");
        int id = order("from", "Main St 1", "locked", "t");
        OrderActivity orders = myOrders(id);
        LocationManager gps = orders.getSystemService(LocationManager.class);
        shadowOf(gps).simulateLocation(at(50.46, 30.52, 1)); // about 1.1 km away
        // Far from the pickup both arrival and boarding are disabled, and clicking the row starts
        // nothing.
        standIn.until("the lock", () -> !row(orders, 0).findViewById(R.id.btn_on_position).isEnabled());
        assertFalse(row(orders, 0).findViewById(R.id.btn_client_in_car).isEnabled());
        click(orders, 0, R.id.myorder_layout);
        assertNull(shadowOf(orders).getNextStartedActivity());

        // A later fix 0.0005 degrees of latitude from the pickup re-enables the row.
        shadowOf(gps).simulateLocation(at(50.4505, 30.52, 10)); // about 55 m away
        standIn.until("unlocked", () -> row(orders, 0).findViewById(R.id.btn_on_position).isEnabled());
        click(orders, 0, R.id.myorder_layout);
        assertEquals(OrderWaitActivity.class.getName(), startedName(orders));
    }

    /** With the take-order queue full (server away), arrival and boarding still queue their step in the last slot. */
    @Test
    public void aFullTakeOrderQueueKeepsTheNewestStepInItsLastSlot() throws Exception {
        int id = order("from", "Main St 1");
        myOrders(id);
        // The socket only picks a free port and is closed when the try ends, so the client is
        // pointed at a port nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            gv.setS_ip_address("127.0.0.1:" + s.getLocalPort());
        }
        long t = System.currentTimeMillis();
        // Waits until gv's time_service is more than 2.5 s past t, taken as the failing polls
        // having run.
        standIn.until("failed polls", () -> gv.getTime_service() > t + 2500);
        String[] queue = gv.getURL_take_order_list();
        // Every slot is filled, so the queue has no free entry left for the steps below.
        Arrays.fill(queue, "&take_order=6&id_order=0");
        Arrays.fill(gv.getURL_take_order_id_list(), "1");
        OrderContentUtil util = new OrderContentUtil(menu);
        // Each step lands in the last slot in turn: code 2 for arrival, 3 for boarding after the
        // wait, 7 for boarding from the list.
        util.setOnPosition(gv, 0, String.valueOf(id));
        assertTrue(queue[queue.length - 1].startsWith("&take_order=2&id_order=" + id + "&"));
        util.setClientInAfterWait(gv);
        assertTrue(queue[queue.length - 1].startsWith("&take_order=3&id_order=" + id + "&"));
        util.setClientIn(gv, 0, String.valueOf(id));
        assertTrue(queue[queue.length - 1].startsWith("&take_order=7&id_order=" + id + "&"));
    }

    /** A start sound that can't be decoded leaves the boarding after the wait silent, not stopped. */
    @Test
    public void anUndecodableStartSoundDoesNotStopTheBoarding() throws Exception {
        int id = order("from", "Main St 1");
        OrderActivity orders = myOrders(id);
        File sounds = new File(gv.getFilesDir(), "sounds");
        sounds.mkdirs();
        // Bytes that are not audio, written as start.mp3 in a sounds dir that the app is then
        // pointed at.
        Files.write(new File(sounds, "start.mp3").toPath(), "not a sound".getBytes());
        gv.setS_sound_path(sounds.getPath());
        click(orders, 0, R.id.btn_on_position);
        OrderWaitActivity wait = started(OrderWaitActivity.class, orders);
        // Boarding still starts the tracker and sets tracker_on, even though the sound fails to
        // load.
        wait.findViewById(R.id.btn_client_in).performClick();
        assertEquals(TrackerActivity.class.getName(), startedName(wait));
        assertTrue(gv.isTracker_on());
    }
}
