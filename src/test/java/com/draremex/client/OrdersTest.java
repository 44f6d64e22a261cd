/*
 * Drives the driver app's order screens, map, accept dialogs, settings and background service end
 * to end under Robolectric. The tests change a StandIn's DispatchState by adding, offering or
 * cancelling orders and by changing driver settings, then poll until the app reflects the change.
 * Each test logs in through MenuActivity and runService. Screens are opened by capturing the
 * intent the app started and building that activity by hand, because Robolectric records started
 * activities rather than launching them. Waits go through standIn.until with a labelled condition,
 * and assertions read views, the app's queued request lists and the order state held in
 * DispatchState.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draremex.StandIn;
import com.draremex.dialogs.Dialog_new_order;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.dialogs.Dialog_order_accept_adv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import dispatch.DispatchState;
import dispatch.DispatchState.OrderState;

/**
 * The tall screen gives each list room to lay out every row as a child view. A ListView creates
 * children only for rows that fit, so getChildCount and getChildAt would otherwise miss orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OrdersTest {
    private StandIn standIn;
    private DispatchState state;

    @Before
    public void setUp() throws Exception {
        // A new StandIn per test, so orders, settings and hidden ids from one test never reach the
        // next.
        standIn = new StandIn();
        state = standIn.state;
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after every test, pass or fail, since the next setUp makes its own.
        standIn.stop();
    }

    /** The menu with the service logged in. */
    private MenuActivity login() {
        // setup() takes the menu through create, start and resume before the service runs. The
        // wait then lasts until getURL_login() is empty, which the wait names as the login having
        // gone through.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        standIn.until("the login", () -> standIn.gv.getURL_login().isEmpty());
        return menu;
    }

    /** The menu's Orders button. */
    private OrderActivity orders(MenuActivity menu) {
        // The click only records an intent. The activity is built from the intent the app actually
        // started, so its extras are the ones the menu sent.
        menu.findViewById(R.id.btn_menu_orders).performClick();
        return Robolectric.buildActivity(OrderActivity.class, started(OrderActivity.class)).setup().get();
    }

    /** The next screen the app starts of this class (others are skipped). */
    private Intent started(Class<?> cls) {
        // One-slot array so the lambda below can hand the match back out.
        Intent[] found = new Intent[1];
        standIn.until(cls.getSimpleName(), () -> {
            // Each check drains the started-activity queue, so intents for other classes are
            // consumed and lost. The first matching intent is stored, and because the assigned
            // value is non-null the condition becomes true at that moment.
            for (Intent i; (i = shadowOf(standIn.gv).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    private SetupActivity settings() {
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Runs the work the tab switch posted, so the caller finds the first tab's views ready.
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    private void driverAt(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // The fix goes through the shadowed system location manager, the same path a real GPS
        // update takes to the app.
        shadowOf((LocationManager) standIn.gv.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Exact comparison works because the app is expected to report the very double passed in.
        standIn.until("the position", () -> standIn.gv.getLatitude() == lat);
    }

    private void untilState(int id, OrderState s) {
        // Checks the order state in DispatchState, not anything the app shows.
        standIn.until("order " + id + " " + s, () -> state.orderState(id) == s);
    }

    /** Ids of the free orders the service keeps. */
    private String ids() {
        // Rows [["3",…],["4",…]] give "3 4", and a null list gives "" just like an empty one.
        // Tests compare this string to check which orders the app kept.
        StringBuilder b = new StringBuilder();
        for (String[] o : standIn.gv.getOrder_list() == null ? new String[0][] : standIn.gv.getOrder_list())
            b.append(b.length() > 0 ? " " : "").append(o[0]);
        return b.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String tab(int i) {
        // Reads the tab label from the static tab host, e.g. "Orders (2)" for tab 0.
        return text(OrderActivity.mTabHost.getTabWidget().getChildTabViewAt(i), R.id.tabsText);
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling lets the button's handlers run, including any follow-up dialog they open, before
        // the caller reads getLatestAlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {10, 100, 150, 200};
        // Four events 40 ms apart (0, 40, 80, 120) at y=10: DOWN at x=10, MOVE at 100 and 150, UP
        // at 200. That is a 190-pixel rightward drag in 120 ms.
        for (int i = 0; i < xs.length; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 10, 0));
        // Advances the main looper by 500 ms so work posted with a delay during the gesture runs
        // before the caller counts rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theTabsCountAndDrawTheOrdersOfThePollsAndAPreOrderIsTakenAfterTheQuestion() {
        state.setDriverSetting(StandIn.LOGIN, 82, "f"); // rows as stop lists (Adapter_NewAdress)
        state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        int pre = state.addOrder(DispatchState.fields("from", "Park 2", "pre", "+180"));
        OrderActivity orders = orders(login());
        // Expected counts are one free order, one pre-order and none of the driver's own.
        standIn.until("the counts", () -> tab(0).equals("Orders (1)") && tab(1).equals("Pre-orders (1)")
                && tab(2).equals("My orders (0)"));

        // Three stops: the first has a secondary name, the second has none, and the third has the
        // literal string "null" as its secondary.
        state.addOrder(DispatchState.fields("from", "Station", "points", "[{\"main\":\"Station\",\"secondary\":\"Centre\"},"
                + "{\"main\":\"Mall\"},{\"main\":\"Port\",\"secondary\":\"null\"}]"));
        ListView free = orders.findViewById(R.id.listOrder);
        standIn.until("the new order", () -> tab(0).equals("Orders (2)") && free.getChildCount() == 2);
        RecyclerView stops = free.getChildAt(1).findViewById(R.id.list_adress);
        // Each stop becomes one child of the row's RecyclerView. The first shows its secondary
        // name in zone_name, and the second shows its main name in adress_info_orders.
        assertEquals(3, stops.getChildCount());
        assertEquals("Centre", text(stops.getChildAt(0), R.id.zone_name));
        assertEquals("Mall", text(stops.getChildAt(1), R.id.adress_info_orders));

        OrderActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        ListView preList = orders.findViewById(R.id.listPrOrder);
        standIn.until("the pre-order row", () -> preList.getChildCount() == 1);
        // The row's own click listener asks a question first, and its message starts with the
        // pickup. The positive answer assigns the pre-order.
        preList.getChildAt(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Park 2"));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        untilState(pre, OrderState.ASSIGNED);
    }

    @Test
    public void aTapTakesAnOrderAtOnceAndTheAdvancedDialogRefusesIt() {
        state.setDriverSetting(StandIn.LOGIN, 43, "f"); // no question before taking
        int id = state.addOrder(DispatchState.fields("from", "Main Street 1", "to", "Airport", "arrival", "1"));
        OrderActivity orders = orders(login());
        ListView free = orders.findViewById(R.id.listOrder);
        standIn.until("the row", () -> free.getChildCount() == 1);
        // The tap queues the set_order command as the first entry of getURL_set_order_list and
        // shows a toast that names the pickup.
        free.getChildAt(0).performClick();
        assertEquals("&set_order=1&id_order=" + id, standIn.gv.getURL_set_order_list()[0]);
        assertEquals("You responded to the order\nMain Street 1", ShadowToast.getTextOfLatestToast());
        untilState(id, OrderState.ASSIGNED);
        // Once the order is offered to this driver, its row text gains a leading "+".
        standIn.until("the mark of an order offered to me",
                () -> text(free.getChildAt(0), R.id.order_address).equals("+Main Street 1 - Airport"));

        Dialog_order_accept_adv accept = Robolectric.buildActivity(Dialog_order_accept_adv.class,
                started(Dialog_order_accept_adv.class)).setup().get();
        // No request is flagged yet. Pressing btn_no flags one and queues a take_order=5 command
        // with a tzt suffix, which returns the order to FREE.
        assertFalse(standIn.gv.getUpdate_http());
        assertEquals(View.GONE, accept.findViewById(R.id.accept_minutes).getVisibility());
        accept.findViewById(R.id.btn_no).performClick();
        assertTrue(standIn.gv.getUpdate_http());
        assertTrue(standIn.gv.getURL_take_order_list()[0].startsWith("&take_order=5&id_order=" + id + "&tzt="));
        untilState(id, OrderState.FREE);
        // The queue slot empties and the row loses its "+" once the refusal has gone through.
        standIn.until("the free row again", () -> standIn.gv.getURL_take_order_list()[0] == null
                && text(free.getChildAt(0), R.id.order_address).equals("Main Street 1 - Airport"));

        // A pre-order picked from its list (the list's own item click) is taken at once too.
        int pre = state.addOrder(DispatchState.fields("from", "Park 2", "pre", "+180"));
        OrderActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        ListView preList = orders.findViewById(R.id.listPrOrder);
        standIn.until("the pre-order row", () -> preList.getChildCount() == 1);
        // performItemClick goes through the list's item listener instead of the row's own, and
        // that path takes the pre-order without a question.
        preList.performItemClick(preList.getChildAt(0), 0, 0);
        assertEquals("&set_order=1&id_order=" + pre, standIn.gv.getURL_set_order_list()[0]);
        assertEquals("You responded to the order\nPark 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w900dp-h500dp-land")
    public void theMapShowsOrdersABubbleTakesOneAndTheAcceptedOrderGetsItsRoute() {
        // The pickup at 50.452,30.52 lies near the driver's fix at 50.45,30.51 set after login.
        int id = state.addOrder(DispatchState.fields("from", "Main Street 1", "to", "Airport", "lat", "50.452",
                "lon", "30.52", "to_lat", "50.47", "to_lon", "30.55"));
        state.setDriverSetting(StandIn.LOGIN, 35, "4");   // routes from the server's own router
        MenuActivity menu = login();
        driverAt(50.45, 30.51);
        OrderActivity orders = orders(menu);
        standIn.until("the order's marker", () -> orders.points.size() == 1);
        Marker marker = (Marker) ((java.util.List<?>) orders.points).get(0);
        // A long press on the bubble title opens a confirmation, and its positive button assigns
        // the order.
        marker.showInfoWindow();
        marker.getInfoWindow().getView().findViewById(R.id.bubble_title).performLongClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        untilState(id, OrderState.ASSIGNED);

        Dialog_order_accept accept = Robolectric.buildActivity(Dialog_order_accept.class,
                started(Dialog_order_accept.class)).setup().get();
        assertTrue(text(accept, R.id.accept_info).startsWith("Main Street 1 - Airport"));
        // The first minute button reads "10 min", and choosing it writes "accepted, 10 min" into
        // the order's log.
        assertEquals("10 min", text(accept, R.id.btn_min_1));
        accept.findViewById(R.id.btn_min_1).performClick();
        assertTrue(standIn.gv.getUpdate_http());
        untilState(id, OrderState.ACCEPTED);
        assertTrue(state.orderInfo(id).get("log").contains("accepted, 10 min"));
        // After acceptance the own-orders tab counts one and becomes current, and the take queue
        // is empty again.
        standIn.until("my orders", () -> tab(2).equals("My orders (1)") && OrderActivity.mTabHost.getCurrentTab() == 2
                && standIn.gv.getURL_take_order_list()[0] == null);

        // A fresh OrderActivity must draw a route for the own order. pathOverlay holds an entry
        // for its id, and at least two polylines appear.
        OrderActivity again = orders(menu);
        standIn.until("the route", () -> again.pathOverlay.containsKey(id));
        standIn.until("the lines", () -> again.mMapView.getOverlays().stream().filter(o -> o instanceof Polyline).count() >= 2);
        // One road has three points with its middle vertex at the driver's longitude 30.51 (within
        // 1e-5). That makes it a bend, not a straight segment to the pickup at 30.52.
        standIn.until("the server's road to the pickup, round the corner", () -> again.mMapView.getOverlays().stream()
                .anyMatch(o -> o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 3
                        && Math.abs(((Polyline) o).getActualPoints().get(1).getLongitude() - 30.51) < 1e-5));

        // Cancelling the only own order removes every polyline from the map.
        state.cancelOrder(id);
        standIn.until("the route lines gone with the last own order", () -> again.mMapView.getOverlays().stream()
                .noneMatch(o -> o instanceof Polyline));
    }

    @Test
    @Config(qualifiers = "w900dp-h500dp-land")
    public void ordersThatLeaveTheListLeaveTheMapAndTheOthersStayOnIt() {
        // Three orders 0.001° of latitude apart. Cancelling a and then c must leave only b's
        // marker, still in the map's overlays.
        int a = state.addOrder("A Street", "", 50.452, 30.52, 0);
        state.addOrder("B Street", "", 50.453, 30.52, 0);
        int c = state.addOrder("C Street", "", 50.454, 30.52, 0);
        MenuActivity menu = login();
        driverAt(50.45, 30.51);
        OrderActivity orders = orders(menu);
        standIn.until("three markers", () -> orders.points.size() == 3);
        state.cancelOrder(a);
        standIn.until("two markers", () -> orders.points.size() == 2);
        state.cancelOrder(c);
        standIn.until("one marker", () -> orders.points.size() == 1);
        Marker b = (Marker) ((List<?>) orders.points).get(0);
        assertTrue(orders.mMapView.getOverlays().contains(b));
    }

    @Test
    public void theServiceOwnDialogAcceptsWhenTheAssignWindowIsUp() {
        login();
        // Overlay permission is granted before the checkbox is ticked, and the dialog type reads 1
        // afterwards.
        ShadowSettings.setCanDrawOverlays(true);
        ((CheckBox) settings().findViewById(R.id.assignWindowUpCheckBox)).performClick();
        assertEquals(1, standIn.gv.getAssign_order_dialog_type());

        int id = state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        state.offerOrder(id, StandIn.LOGIN);
        standIn.until("the assigned order", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(first).getMessage().toString().startsWith("Main Street 1 - Airport"));
        // Nothing is flagged for sending until the driver has answered both dialogs.
        assertFalse(standIn.gv.getUpdate_http());
        click(first, AlertDialog.BUTTON_POSITIVE);

        AlertDialog minutes = ShadowAlertDialog.getLatestAlertDialog();
        // The minutes dialog's positive button stays disabled until an item is picked. Item 2
        // leads to "accepted, 15 min" in the log.
        assertFalse(minutes.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        shadowOf(minutes).clickOnItem(2);
        click(minutes, AlertDialog.BUTTON_POSITIVE);
        assertTrue(standIn.gv.getUpdate_http());
        untilState(id, OrderState.ACCEPTED);
        assertTrue(state.orderInfo(id).get("log").contains("accepted, 15 min"));
    }

    /** An assigned row of 20 columns (no stop list) still opens the service's own dialog. */
    @Test
    public void theServiceOwnDialogShowsAnAssignedRowWithoutStops() {
        // The service is created without logging in. The assigned list is set by hand and the
        // first dialog method is called directly, so only the dialog's handling of a 20-column row
        // is exercised.
        ServiceAction service = Robolectric.buildService(ServiceAction.class).create().get();
        standIn.gv.setOrder_assigned(new String[][]{{"7", "Main Street 1 - Airport", "", "", "", "1", "", "", "0", "",
                "50.45", "30.52", "120", "0", "0", "", "", "", "", ""}});
        service.onCreateAssignOrderDialogFirst();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(first).getMessage().toString().startsWith("Main Street 1 - Airport"));
        first.dismiss();
    }

    @Test
    public void aNewOrderOrPreOrderOpensTheAlertFromWhichTheDriverTakesIt() {
        login();
        int id = state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        Intent intent = started(Dialog_new_order.class);
        // The default of true makes a missing extra fail. For the pre-order below, the default is
        // false.
        assertFalse(intent.getBooleanExtra("is_advanced", true));
        Dialog_new_order alert = Robolectric.buildActivity(Dialog_new_order.class, intent).setup().get();
        assertEquals("New order", text(alert, R.id.new_order_title));
        assertTrue(text(alert, R.id.new_order_info).startsWith("Main Street 1 - Airport"));
        // btn_yes opens a confirmation, and its positive button both assigns the order and
        // finishes the alert.
        alert.findViewById(R.id.btn_yes).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.isFinishing());
        untilState(id, OrderState.ASSIGNED);

        state.addOrder(DispatchState.fields("from", "Park 2", "pre", "+180"));
        Intent pre = started(Dialog_new_order.class);
        assertTrue(pre.getBooleanExtra("is_advanced", false));
        Dialog_new_order preAlert = Robolectric.buildActivity(Dialog_new_order.class, pre).setup().get();
        assertTrue(text(preAlert, R.id.new_order_info).startsWith("Park 2"));
    }

    @Test
    public void aFreeDriverTakesOrdersInTheAutoTakeRadiusAndSeesOnlyThoseInTheFilterRadius() {
        state.setDriverSetting(StandIn.LOGIN, 28, "t"); // the service allows auto-take
        login();
        SetupActivity setup = settings();
        ((Spinner) setup.findViewById(R.id.spinner_filter)).setSelection(6); // 5 km
        ((Spinner) setup.findViewById(R.id.spinner_autoget_orders_filter)).setSelection(4); // 1 km
        // The spinner positions 6 and 4 must come out as radii of 5 and 1 before any order is
        // placed.
        standIn.until("the radii", () -> standIn.gv.getRadius_filter() == 5 && standIn.gv.getAutoget_radius_filter() == 1);
        driverAt(50.45, 30.52);

        // Latitude offsets of 0.0027°, 0.027° and 0.1° from 50.45, at about 111 km per degree,
        // give 0.3, 3 and 11 km. Near is inside the 1 km auto-take radius, so it is taken. Mid is
        // inside the 5 km filter, so it is listed but stays free. Far is outside both.
        int near = state.addOrder("Near", "", 50.4527, 30.52, 0);   // 0.3 km
        int mid = state.addOrder("Mid", "", 50.477, 30.52, 0);      // 3 km
        int far = state.addOrder("Far", "", 50.55, 30.52, 0);       // 11 km
        untilState(near, OrderState.ASSIGNED);
        // The kept list holds near and mid in that order, and far is missing.
        standIn.until("the list", () -> ids().equals(near + " " + mid));
        assertEquals(OrderState.FREE, state.orderState(mid));
        assertEquals(OrderState.FREE, state.orderState(far));
    }

    @Test
    public void aSwipedOrderOrPreOrderLeavesItsListAndStaysHidden() {
        MenuActivity menu = login();
        ((CheckBox) settings().findViewById(R.id.ordersSwipeHideCheckBox)).performClick();
        int a = state.addOrder("A Street", "", 50.45, 30.52, 0);
        int b = state.addOrder("B Street", "", 50.45, 30.52, 0);
        int p = state.addOrder(DispatchState.fields("from", "Park 2", "pre", "+180"));
        OrderActivity orders = orders(menu);
        ListView free = orders.findViewById(R.id.listOrder);
        standIn.until("two rows", () -> free.getChildCount() == 2);
        // Swiping the first row, A, leaves only B on screen.
        swipe(free.getChildAt(0));
        standIn.until("one row", () -> free.getChildCount() == 1);
        assertEquals("B Street", text(free.getChildAt(0), R.id.order_address));

        OrderActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        ListView pre = orders.findViewById(R.id.listPrOrder);
        standIn.until("the pre-order row", () -> pre.getChildCount() == 1);
        swipe(pre.getChildAt(0));
        int c = state.addOrder("C Street", "", 50.45, 30.52, 0);
        // Order C forces a fresh poll. The list reads "b c" afterwards, so A stays hidden across
        // polls. The pre-order list is empty, and both swiped orders are still FREE in
        // DispatchState, so hiding only changes what this device shows.
        standIn.until("the next poll", () -> ids().endsWith(" " + c));
        assertEquals(b + " " + c, ids());
        assertEquals(0, standIn.gv.getPr_order_list().length);
        assertEquals(OrderState.FREE, state.orderState(a));
        assertEquals(OrderState.FREE, state.orderState(p));
    }

    /** A swipe on a later orders screen is stored too, where a restart reads it. */
    @Test
    public void aSwipeOnALaterOrdersScreenIsStored() throws Exception {
        MenuActivity menu = login();
        ((CheckBox) settings().findViewById(R.id.ordersSwipeHideCheckBox)).performClick();
        int a = state.addOrder("A Street", "", 50.45, 30.52, 0);
        int b = state.addOrder("B Street", "", 50.45, 30.52, 0);
        // Two OrderActivity instances in turn: A is swiped on the first and B on the later one.
        ListView first = orders(menu).findViewById(R.id.listOrder);
        standIn.until("two rows", () -> first.getChildCount() == 2);
        swipe(first.getChildAt(0));
        ListView later = orders(menu).findViewById(R.id.listOrder);
        standIn.until("one row", () -> later.getChildCount() == 1);
        swipe(later.getChildAt(0));
        standIn.until("no row", () -> later.getChildCount() == 0);
        // Robolectric writes SharedPreferences as XML under the data directory. Each hidden id
        // appears as its own string element, and the file's text is the failure message.
        String stored = new String(Files.readAllBytes(new File(standIn.gv.getDataDir(),
                "shared_prefs/" + OrderActivity.ORDERS_HIDE_PREF_NAME + ".xml").toPath()));
        assertTrue(stored, stored.contains("<string>" + a + "</string>") && stored.contains("<string>" + b + "</string>"));
    }

    @Test
    public void queuedCommandsWaitForTheServersAcknowledgement() throws Exception {
        int id = state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        OrderActivity orders = orders(login());
        ListView free = orders.findViewById(R.id.listOrder);
        standIn.until("the row", () -> free.getChildCount() == 1);
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing from
        // this test listening on it.
        String online = standIn.gv.getS_ip_address(), offline;
        try (ServerSocket s = new ServerSocket(0)) {
            offline = "127.0.0.1:" + s.getLocalPort();
        }

        standIn.gv.setS_ip_address(offline);
        long t0 = System.currentTimeMillis();
        // Waits for the service to pass t0 before the tap, so the offline address is already in
        // use.
        standIn.until("the poll under way", () -> standIn.gv.getTime_service() > t0);
        free.getChildAt(0).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        long t = System.currentTimeMillis();
        // Polls keep running for at least 2.5 s while offline. The command stays first in the
        // queue and the order stays FREE.
        standIn.until("failed polls", () -> standIn.gv.getTime_service() > t + 2500);
        assertEquals("&set_order=1&id_order=" + id, standIn.gv.getURL_set_order_list()[0]);
        assertEquals(OrderState.FREE, state.orderState(id));
        standIn.gv.setS_ip_address(online);
        // With the address restored, the queued command reaches DispatchState and is removed only
        // after that.
        untilState(id, OrderState.ASSIGNED);
        standIn.until("the acknowledgement", () -> standIn.gv.getURL_set_order_list()[0] == null);

        Dialog_order_accept accept = Robolectric.buildActivity(Dialog_order_accept.class,
                started(Dialog_order_accept.class)).setup().get();
        standIn.gv.setS_ip_address(offline);
        // btn_min_0 queues take_order=1 with minutes=5, and a key in the parallel id list.
        accept.findViewById(R.id.btn_min_0).performClick();
        String take = standIn.gv.getURL_take_order_list()[0], key = standIn.gv.getURL_take_order_id_list()[0];
        assertTrue(take.startsWith("&take_order=1&minutes=5&id_order=" + id));
        long t2 = System.currentTimeMillis();
        standIn.until("failed polls", () -> standIn.gv.getTime_service() > t2 + 2500);
        // After the failed polls, both the command and its key equal the values first queued.
        assertEquals(take, standIn.gv.getURL_take_order_list()[0]);
        assertEquals(key, standIn.gv.getURL_take_order_id_list()[0]);
        standIn.gv.setS_ip_address(online);
        untilState(id, OrderState.ACCEPTED);
        standIn.until("the acknowledgement", () -> standIn.gv.getURL_take_order_list()[0] == null);
        // Once acknowledged, the key slot is cleared along with the command.
        assertNull(standIn.gv.getURL_take_order_id_list()[0]);
    }
}
