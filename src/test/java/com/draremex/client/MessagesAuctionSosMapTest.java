/*
 * Robolectric tests run the client app against a StandIn whose DispatchState plays the dispatch
 * server. The tests push messages, auctions, SOS alerts and other drivers' positions into that
 * state. They then pump the main looper until the app starts the expected screen, build that
 * screen from the captured intent, click its views, and check what reached the state or what the
 * shared global vars in standIn.gv hold. Every test gets a fresh StandIn in setUp, which tearDown
 * stops. startApp must run before any screen is awaited, since it builds the menu, starts the
 * service and waits for the login.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.StandIn;
import com.draremex.dialogs.Dialog_sos;
import com.draremex.map.YandexTilesOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import dispatch.DispatchState;

@RunWith(RobolectricTestRunner.class)
public class MessagesAuctionSosMapTest {
    /**
     * Made new for each test; st is simply its state, so orders, messages and drivers added to st
     * are what the running service sees.
     */
    private StandIn standIn;
    private DispatchState st;
    /**
     * Both set only by startApp; the SOS and map tests reach screens through menu buttons and
     * through the service's notification.
     */
    private MenuActivity menu;
    private ServiceAction service;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        st = standIn.state;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void startApp() {
        // Granted before the menu and service start, so location checks made while they start up
        // already see the permission; the map tests rely on GPS fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        service = standIn.runService();
        // Blocks until the global vars hold a button, which these tests take as the end of the
        // login; messages or auctions raised before this point are only picked up once the service
        // polls.
        standIn.until("the login", () -> standIn.gv.getButton() != null);
    }

    /**
     * The next started screen of this class (others are passed over). Tasks run one by one, so the
     * screen is built before the next reply replaces what it shows (a message lasts one reply).
     */
    private Intent started(Class<?> cls) throws InterruptedException {
        // Twenty seconds of wall-clock time, after which the AssertionError below reports the
        // awaited class.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Drains every queued started intent and discards those of other classes, so a later
            // call never sees a screen that was passed over here.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
            // When the looper is idle it sleeps 20 ms so the service's thread can post new work.
            // Otherwise it runs exactly one task, so the started-intent queue is checked after
            // each task, as the javadoc requires.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("timed out waiting for " + cls.getSimpleName());
    }

    /** Another driver's poll: position and commands. */
    private String poll(String login, String pass, String... kv) {
        // Login and password come first, then kv is read as key/value pairs; with an odd count the
        // last key is dropped because the loop needs k + 1 < length, e.g. five items give two
        // pairs.
        List<String[]> p = new ArrayList<>();
        p.add(new String[]{"login", login});
        p.add(new String[]{"pass", pass});
        for (int k = 0; k + 1 < kv.length; k += 2) p.add(new String[]{kv[k], kv[k + 1]});
        // Returns the reply text the state would send that driver; the SOS test searches it for
        // the relayed message.
        return st.poll(p, "127.0.0.1");
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(ListView list, int row, int id) {
        // Each call inflates a fresh row view (no view to reuse), so it reads the adapter's
        // current data for that row.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static List<Marker> cars(MapView map) {
        // Keeps only Marker overlays, so the tile overlay and any other overlay never count as
        // cars.
        return map.getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o).collect(Collectors.toList());
    }

    private void tariffs() {
        // The first row names the columns and the second gives one tariff under them: Economy with
        // km_min 2, min_price 50, km_price 10, and so on. The auction test expects the name
        // "Economy" on screen.
        st.addConfigRow("tarif", "name", "km_min", "min_price", "km_price", "wait_hour", "free_wait", "car_type",
                "floor", "order_wait_hour", "color", "-");
        st.addConfigRow("tarif", "Economy", "2", "50", "10", "120", "180", "1", "50", "60", "#4CAF50", "");
    }

    @Test
    public void aDispatchersMessageRingsOpensTheDialogAndIsAnswered() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms length with no preparation delay, so players the
        // app creates can be prepared in the shadow; each created shadow is then recorded to check
        // which sound was loaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startApp();
        // The returned id is kept because the answer must quote it as the message it replies to.
        int id = st.sendMessage(StandIn.LOGIN, "Call the office 0501234567");
        Intent intent = started(NewMessageActivity.class);
        assertEquals(NewMessageActivity.NEW_MESSAGE, intent.getIntExtra(NewMessageActivity.MESSAGE_FLAG, -1));
        // Some player created during the delivery must have been loaded with the message sound
        // resource.
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.message));

        NewMessageActivity dialog = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        assertEquals("Message for you", dialog.getTitle().toString());
        assertEquals("Call the office 0501234567", ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editAnswer)).setText("On my way");
        dialog.findViewById(R.id.button1).performClick();
        // Inbox rows are arrays whose entry 1 is the id answered and entry 2 the text.
        standIn.until("the answer", () -> !st.inbox(StandIn.LOGIN).isEmpty());
        assertEquals(String.valueOf(id), st.inbox(StandIn.LOGIN).get(0)[1]);
        assertEquals("On my way", st.inbox(StandIn.LOGIN).get(0)[2]);
    }

    @Test
    public void theHistoryListsMessagesSendsOneAndIsWipedByClear() throws Exception {
        startApp();
        st.sendMessage(StandIn.LOGIN, "First");
        // Waits for the message screen so the message is in the history before it is opened;
        // started also drains that intent.
        started(NewMessageActivity.class);
        menu.findViewById(R.id.btn_menu_messages).performClick();
        MessageActivity history = Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup().get();
        ListView list = history.findViewById(R.id.listMessage);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("First", text(list, 0, R.id.text2));

        history.findViewById(R.id.btn_send_message).performClick();
        // The empty click only raises this toast; the inbox checked below holds just the later
        // text as its first row.
        assertEquals("Message is empty!!!", ShadowToast.getTextOfLatestToast());
        ((EditText) history.findViewById(R.id.EditMessage)).setText("Stuck in traffic");
        history.findViewById(R.id.btn_send_message).performClick();
        standIn.until("the message", () -> !st.inbox(StandIn.LOGIN).isEmpty());
        // A message that answers nothing carries id "0", unlike the quoted id in the previous
        // test.
        assertEquals("0", st.inbox(StandIn.LOGIN).get(0)[1]);
        assertEquals("Stuck in traffic", st.inbox(StandIn.LOGIN).get(0)[2]);

        // "#clear" is a command: it wipes the history and opens no message.
        st.sendMessage(StandIn.LOGIN, "#clear");
        // The history file lives in the app's files dir under the name gv reports; the wipe is
        // judged by its length reaching 0.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), standIn.gv.getF_message());
        standIn.until("the history wiped", () -> file.length() == 0);
        // Nothing was started by "#clear", in contrast to the plain message that opened
        // NewMessageActivity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        menu.findViewById(R.id.btn_menu_messages).performClick();
        history = Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup().get();
        assertEquals(0, ((ListView) history.findViewById(R.id.listMessage)).getAdapter().getCount());
    }

    /** A history longer than the screen keeps (e.g. a message of many lines) opens and is cut to 100 lines. */
    @Test
    public void aLongHistoryOpensAndIsCutTo100Lines() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), standIn.gv.getF_message());
        StringBuilder history = new StringBuilder();
        // 120 lines of "date time|text" with CRLF endings, well past the 100 the screen keeps.
        for (int k = 1; k <= 120; k++) history.append("01.02.25 10:00|Line ").append(k).append("\r\n");
        java.nio.file.Files.write(file.toPath(), history.toString().getBytes());
        // Built without an intent, as the menu would open it, so it reads the file written just
        // above.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals("Line 1", text(screen.findViewById(R.id.listMessage), 0, R.id.text2));
        assertEquals(100, java.nio.file.Files.readAllLines(file.toPath()).size());
    }

    @Test
    public void theDriverBidsInAnAuctionAndTheWonOrderBecomesHis() throws Exception {
        tariffs();
        // The last argument is the price that the screen shows as "150".
        int order = st.addOrder("Main St 1", "Airport", 0, 0, 150);
        st.openAuction(order, false, StandIn.LOGIN);
        startApp();
        NewAuctionActivity auction = Robolectric.buildActivity(NewAuctionActivity.class, started(NewAuctionActivity.class)).setup().get();
        assertEquals("Main St 1 - Airport", text(auction, R.id.order_address));
        assertEquals(auction.getString(R.string.t_tariff) + " Economy", text(auction, R.id.order_tarif));
        assertEquals("150", text(auction, R.id.order_edit_price));
        assertEquals("15 min", text(auction, R.id.button_ok_10min));
        ((EditText) auction.findViewById(R.id.order_edit_price)).setText("140");
        auction.findViewById(R.id.button_ok_10min).performClick();
        // The won order reaches gv's own order list, whose first row starts with the order id.
        standIn.until("the won order", () -> standIn.gv.getMy_order_list() != null);
        assertEquals(String.valueOf(order), standIn.gv.getMy_order_list()[0][0]);
        assertEquals(StandIn.LOGIN, st.orderInfo(order).get("driver"));
        assertEquals("140", st.orderInfo(order).get("price"));
    }

    /** A declined auction is answered; the next one opens and keeps ringing until answered. */
    @Test
    public void aDeclinedAuctionIsAnsweredAndTheNextOneRingsAgain() throws Exception {
        tariffs();
        // Price 0 here, and the price row is then hidden, whereas the 150 of the previous test was
        // shown in its editable field.
        int first = st.addOrder("Main St 1", "Airport", 0, 0, 0);
        int second = st.addOrder("Park Lane 5", "", 0, 0, 0);
        int auctionId = st.openAuction(first, false, StandIn.LOGIN);
        startApp();
        NewAuctionActivity auction = Robolectric.buildActivity(NewAuctionActivity.class, started(NewAuctionActivity.class)).setup().get();
        assertEquals(View.GONE, auction.findViewById(R.id.price_layout).getVisibility());
        // Called directly with a null view, as the handler does not need the clicked view here.
        auction.button_cancel_Click(null);
        // The decline is queued in slot 0 of gv's auction requests with set_auction=2, the order
        // id and the login, before anything is sent.
        assertEquals("&set_auction=2&id_order=" + auctionId + "&login=driver1", standIn.gv.getURL_set_auction()[0]);
        // The slot going back to null is taken as the service having sent the answer; only then is
        // the next auction opened.
        standIn.until("the answer taken", () -> standIn.gv.getURL_set_auction()[0] == null);

        st.openAuction(second, false, StandIn.LOGIN);
        auction = Robolectric.buildActivity(NewAuctionActivity.class, started(NewAuctionActivity.class)).setup().get();
        assertEquals("Park Lane 5", text(auction, R.id.order_address));
        // Gives the ring thread time to start; NewAuctionActivity.timer is static, so it can be
        // checked without the screen.
        Thread.sleep(300);
        assertTrue("the 10-s ring runs", NewAuctionActivity.timer.isAlive());
        auction.findViewById(R.id.button_ok_2min).performClick();
        standIn.until("the second order won", () -> standIn.gv.getMy_order_list() != null);
        assertEquals(String.valueOf(second), standIn.gv.getMy_order_list()[0][0]);
        // The declined first order was not assigned and stays in AUCTION, while only the second
        // became the driver's.
        assertEquals(DispatchState.OrderState.AUCTION, st.orderState(first));
    }

    /** An auction screen closed without an answer stops ringing, and a later auction opens it again. */
    @Test
    public void anAuctionClosedWithoutAnAnswerStopsRingingAndTheNextOneOpens() throws Exception {
        tariffs();
        int first = st.addOrder("Main St 1", "Airport", 0, 0, 0);
        int second = st.addOrder("Park Lane 5", "", 0, 0, 0);
        int auctionId = st.openAuction(first, false, StandIn.LOGIN);
        startApp();
        ActivityController<NewAuctionActivity> screen = Robolectric.buildActivity(NewAuctionActivity.class,
                started(NewAuctionActivity.class)).setup();
        // Taken before closing, because the static field may point at a new thread once another
        // auction screen opens.
        Thread ring = NewAuctionActivity.timer;
        screen.get().onBackPressed();
        // Runs the rest of the lifecycle to destroy, after which the thread has up to 2 s to end.
        screen.pause().stop().destroy();
        ring.join(2000);
        assertFalse("the ring stopped", ring.isAlive());

        // The first auction is closed on the state side before the second opens, so the next
        // screen started is for Park Lane 5.
        st.closeAuction(auctionId);
        st.openAuction(second, false, StandIn.LOGIN);
        NewAuctionActivity next = Robolectric.buildActivity(NewAuctionActivity.class, started(NewAuctionActivity.class)).setup().get();
        assertEquals("Park Lane 5", text(next, R.id.order_address));
        next.button_cancel_Click(null);
    }

    /** The driver's SOS reaches the others; another driver's SOS opens the map on that car. */
    @Test
    public void anSosGoesToTheOthersAndAnothersOpensTheMapOnThatCar() throws Exception {
        // The same setting is checked later through the tiles overlay type of the map.
        st.setDriverSetting(StandIn.LOGIN, 35, "2"); // Yandex tiles
        // The third argument reappears as "22" in the SOS dialog title and in the call_position
        // parameter of the map request.
        st.addDriver("driver2", "2222", "22", "Two", "1");
        st.addDriver("driver3", "3333", "33", "Three", "1");
        // Each poll reports that driver's position; driver2's 50.46, 30.53 is what the SOS map
        // must show.
        poll("driver2", "2222", "lat", "50.46", "lon", "30.53");
        poll("driver3", "3333", "lat", "50.47", "lon", "30.54");
        startApp();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The SOS screen is reached through the first action of the service's foreground
        // notification, whose pending intent is unwrapped to the intent it would start.
        Intent sosIntent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        SosActivity sos = Robolectric.buildActivity(SosActivity.class, sosIntent).setup().get();
        sos.findViewById(R.id.btn_yes).performClick();
        // The driver's record in the state switches its "sos" field to "true" once the service has
        // sent the alert.
        standIn.until("the SOS", () -> st.driverInfo(StandIn.LOGIN).get("sos").equals("true"));
        // The alert reaches another driver as a message in that driver's next poll reply.
        assertTrue(poll("driver2", "2222").contains("<message>#sos/17|"));
        menu.findViewById(R.id.btn_menu_sos).performClick();
        started(SosActivity.class);

        // Now another driver raises an SOS, which the app must show as the Dialog_sos screen.
        st.raiseSos("driver2");
        Dialog_sos dialog = Robolectric.buildActivity(Dialog_sos.class, started(Dialog_sos.class)).setup().get();
        assertEquals("22 asks for help", dialog.getTitle().toString());
        dialog.btnSosYes(null);
        MapForm map = Robolectric.buildActivity(MapForm.class, started(MapForm.class)).setup().get();
        // The map asks only for the position of the car in distress, by its call sign.
        assertEquals("&get_cars_position=1&call_position=22", standIn.gv.getURL_get_cars_position());
        MapView view = map.findViewById(R.id.map);
        assertTrue(view.getOverlayManager().getTilesOverlay() instanceof YandexTilesOverlay);
        // Only one marker appears although driver3 has also reported a position, so the map
        // follows the SOS car alone.
        standIn.until("car 22 on the map", () -> cars(view).size() == 1);
        assertEquals(50.46, cars(view).get(0).getPosition().getLatitude(), 1e-4);
        assertEquals(30.53, cars(view).get(0).getPosition().getLongitude(), 1e-4);
    }

    @Test
    public void theMapShowsTheCarsNearbyByStatusAndRecentres() throws Exception {
        st.setDriverSetting(StandIn.LOGIN, 54, "f"); // no call signs printed on the icons
        // Three drivers, each in a different state set through its poll below: plain position,
        // work status 3, and a taken order.
        st.addDriver("driver2", "2222", "22", "Free", "1");
        st.addDriver("driver3", "3333", "33", "On a break", "1");
        st.addDriver("driver4", "4444", "44", "Busy", "1");
        int order = st.addOrder("Main St 1", "Airport", 0, 0, 0);
        poll("driver2", "2222", "lat", "50.451", "lon", "30.521");
        poll("driver3", "3333", "lat", "50.452", "lon", "30.522", "set_work_status", "3");
        poll("driver4", "4444", "lat", "50.453", "lon", "30.523", "take_order", "1", "id_order", String.valueOf(order), "minutes", "5");
        startApp();
        // A current GPS fix at 50.45, 30.52 is fed in before the map opens; the recentre check
        // below expects exactly this point.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.45);
        here.setLongitude(30.52);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        menu.findViewById(R.id.btn_menu_map).performClick();
        MapForm map = Robolectric.buildActivity(MapForm.class, started(MapForm.class)).setup().get();
        MapView view = map.findViewById(R.id.map);
        // Without the tiles setting of the SOS test, the map uses the default Mapnik source.
        assertSame(TileSourceFactory.MAPNIK, view.getTileProvider().getTileSource());
        standIn.until("three cars", () -> cars(view).size() == 3);
        Map<Long, String> icons = new TreeMap<>();
        // Keys are latitudes times 1000, rounded, so 50.451 becomes 50451. The TreeMap sorts them,
        // which makes the expected string independent of overlay order: the free car is green, the
        // one on a break yellow, the busy one red.
        for (Marker car : cars(view))
            icons.put(Math.round(car.getPosition().getLatitude() * 1000),
                    map.getResources().getResourceEntryName(shadowOf(car.getIcon()).getCreatedFromResId()));
        assertEquals("{50451=point_green, 50452=point_yellow, 50453=point_red}", icons.toString());

        // Moving the map stops following the driver; the position button brings it back.
        View position = map.findViewById(R.id.position);
        long t = SystemClock.uptimeMillis();
        // A single touch-down on the map shows the position button, meaning the map no longer
        // follows the driver.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, position.getVisibility());
        // The centre is moved well away from the fix, so the recentring below can be seen in the
        // numbers.
        view.getController().setCenter(new GeoPoint(50.40, 30.40));
        position.performClick();
        assertEquals(View.INVISIBLE, position.getVisibility());
        // After the click, the centre is back on the simulated fix of 50.45, 30.52 and the button
        // is hidden again.
        assertEquals(50.45, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(30.52, view.getMapCenter().getLongitude(), 1e-4);
    }
}
