package com.draremex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.*;

import com.draremex.StandIn;
import com.draremex.data.Global_vars;
import com.draremex.dialogs.PrinterSettingsDialog;
import com.draremex.dialogs.TrackerSumCorrect;
import com.draremex.other.Brand;
import com.draremex.other.OrderContentUtil;
import com.draremex.other.TrackerAction;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import dispatch.DispatchState;

@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    private StandIn standIn;
    private DispatchState state;
    private Global_vars gv;
    private final Application app = RuntimeEnvironment.getApplication();
    private int fixes;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        state = standIn.state;
        gv = standIn.gv;
        Global_vars.isLeftOrder = false;
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT");
        // Economy: 10 a km, no minimum, no paid waiting.
        state.addConfigRow("tarif", "name", "km_min", "min", "km", "wait_h", "free_wait", "car", "floor", "order_wait_h", "color", "-");
        state.addConfigRow("tarif", "Economy", "0", "0", "10", "0", "0", "1", "", "0", "#4CAF50", "");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** A GPS fix after real time passes (the service drops fixes over 200 km/h). */
    private void fix(long afterMs, double lat, double lon) throws InterruptedException {
        Thread.sleep(afterMs);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 10_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String file(String name) throws Exception {
        try (FileInputStream in = app.openFileInput(name)) {
            return new String(in.readAllBytes());
        }
    }

    /** The next started screen of that class, or null. */
    private Intent started(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    private <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    private MenuActivity start() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        return menu;
    }

    private void set(int loginColumn, String value) {
        state.setDriverSetting(StandIn.LOGIN, loginColumn, value);
    }

    /** The trip goes on until the server has the boarding (an unpaid order is asked for only after it). */
    private void boarded() {
        standIn.until("the boarding", () -> gv.getURL_take_order_list()[0] == null);
    }

    /** An order accepted as the accept dialog queues it, once listed as the driver's. */
    private int acceptedOrder(String... fields) {
        int id = state.addOrder(DispatchState.fields(fields));
        gv.getURL_take_order_id_list()[0] = "1";
        gv.getURL_take_order_list()[0] = "&take_order=1&minutes=5&id_order=" + id;
        standIn.until("the accepted order", () -> gv.getMy_order_list() != null);
        return id;
    }

    @Test
    public void aStreetTripFromTheMenuIsMeasuredAndReportedAsALeftOrder() throws Exception {
        set(6, "1");    // waiting starts after 1 s standing,
        set(78, "t");   // also without satellites
        set(79, "t");   // long GPS jumps count,
        set(80, "t");   // measured along the road
        state.addConfigRow("tarif_time", "1", "00:00:00", "23:59:59", "2", "50");  // +50 % a km all day
        MenuActivity menu = start();
        standIn.until("the tariffs", () -> gv.getTarif_list() != null && gv.getTarif_time() != null);

        tap(menu, R.id.btn_menu_tracker);
        TrackerActivity tracker = open(TrackerActivity.class);
        tap(tracker, R.id.btn_start);
        assertTrue(Global_vars.isLeftOrder);
        fix(0, 50.45, 30.52);
        fix(2000, 50.4509, 30.52);                         // 100 m north, twice
        fix(2000, 50.4518, 30.52);
        assertEquals(200, gv.getDistance(), 0);
        fix(6000, 50.4536, 30.5228);                       // a 281 m jump: 200 m north, 198 m east by road
        standIn.until("the road", () -> gv.getDistance() > 200);
        assertEquals(598, gv.getDistance(), 0);
        assertEquals(8.97, gv.getSumm_dist(), 0.005);      // 15 a km
        Thread.sleep(3000);                                // standing
        tick();
        assertEquals("0.6", text(tracker, R.id.textDistance));
        assertEquals("9.0", text(tracker, R.id.textSumm));
        assertTrue(text(tracker, R.id.textTimeWait).matches("00:[0-5]\\d"));

        tap(tracker, R.id.btn_start);                      // stop
        tap(tracker, R.id.btn_close);
        assertTrue(tracker.isFinishing());
        assertTrue(file(gv.getF_left_order()).startsWith("&set_left_order=1&distance_fact_l=598.0&"));
        standIn.until("the acknowledgement", () -> gv.getURL_left_order()[0] == null);
        assertEquals("", file(gv.getF_left_order()));
        assertEquals("-0.90", state.driverInfo(StandIn.LOGIN).get("balance"));   // 10 % of 9.0
    }

    @Test
    public void anOrderFromClientInIsClosedWithItsFactsPrintedAndPaidThroughTheQrLink() throws Exception {
        // The printer, paired and chosen in the settings: the far end of its socket gets the receipt.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        tap(Robolectric.buildActivity(PrinterSettingsDialog.class).setup().get(), R.id.btn_yes);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Future<byte[]> receipt = Executors.newSingleThreadExecutor().submit(() -> shadowOf(socket).getOutputStreamSink().readAllBytes());
        state.addConfigRow("printer", "Order %id_order%\n%address%\n%ra%%lb%%price%%nn%");
        set(56, "t");   // after boarding, offer the sector queue
        start();
        int id = acceptedOrder("from", "Main St 1", "to", "Airport", "to_lat", "50.4", "to_lon", "30.4", "payment", "2", "price", "1250");

        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ListView mine = orders.findViewById(R.id.listMyOrder);
        standIn.until("the own order", () -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_client_in_car).performClick();
        TrackerActivity tracker = open(TrackerActivity.class);
        boarded();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(started(SectorsActivity.class));
        tap(tracker, R.id.btn_map);
        assertEquals("google.navigation:q=50.400000,30.400000&mode=d", shadowOf(app).getNextStartedActivity().getDataString());

        tap(tracker, R.id.btn_start);                      // stop
        tap(tracker, R.id.btn_close);
        assertTrue(file(gv.getF_take_order()).contains("&take_order=6&id_order=" + id + "&distance_fact=0.0&time_wait_fact=0"
                + "&price_fact=1250.0&bonus_summ_fact=0.0&discount_summ_fact=0.0&add_price=&tzt="));
        String printed = new String(receipt.get(20, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
        assertTrue(printed, printed.contains("Order " + id + "\u001b!\u0000\n") && printed.contains("Main St 1 Airport")
                && printed.contains("\u001ba\u0002\u001b!81250.0\u001b!\u0000"));   // right, large bold, default
        Intent[] payment = new Intent[1];
        standIn.until("the payment dialog", () -> (payment[0] = started(PaymentDialog.class)) != null);
        assertTrue(tracker.isFinishing());
        assertEquals("1250.0", state.orderInfo(id).get("fact.price_fact"));
        standIn.until("the acknowledgement", () -> gv.getURL_take_order_list()[0] == null);
        assertEquals("", file(gv.getF_take_order()));

        PaymentDialog pay = Robolectric.buildActivity(PaymentDialog.class, payment[0]).setup().pause().resume().get();   // partly covered a while
        assertEquals("1250,00\u00a0UAH", text(pay, R.id.sum_payment));
        Bitmap qr = ((BitmapDrawable) ((ImageView) pay.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());   // the client pays
        standIn.until("the paid message", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(pay.isFinishing());
        assertEquals("paid", state.orderInfo(id).get("unpaid"));
    }

    @Test
    public void visibleExtrasAndACorrectedSumGoIntoTheFactsOfACashOrder() throws Exception {
        state.addConfigRow("tarif_add", "1", "Luggage", "20", "f", "t");
        state.addConfigRow("tarif_add", "2", "Pet", "10", "t", "t");
        state.addConfigRow("tarif_add", "4", "Air conditioning", "5", "t", "f");   // not offered
        MenuActivity menu = start();
        int id = acceptedOrder("from", "Main St 1", "payment", "0", "discount", "");   // no discount given
        standIn.until("the extras", () -> gv.getTariff_add_list().size() == 3);
        new OrderContentUtil(menu).setClientIn(gv, 0, String.valueOf(id));
        TrackerActivity tracker = open(TrackerActivity.class);

        tap(tracker, R.id.textSumm);
        TrackerTariffAddActivity extras = open(TrackerTariffAddActivity.class);
        ListView list = extras.findViewById(R.id.mainListView);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("+20.0 UAH\n+10.0%", text(extras, R.id.textTarifSummAdd));
        extras.btn_apply_Click(null);
        tick();
        assertEquals("20.0", text(tracker, R.id.textSumm));   // 0 by the meter, +10 %, +20
        for (String typed : new String[]{"abc", "35"}) {
            tracker.findViewById(R.id.textSumm).performLongClick();
            TrackerSumCorrect correct = open(TrackerSumCorrect.class);
            ((EditText) correct.findViewById(R.id.editSum)).setText(typed);
            correct.okClick(null);
            assertEquals(typed.equals("abc") ? 0 : 35, gv.getSumm_correct(), 0);
        }
        tick();
        assertEquals("35.0", text(tracker, R.id.textSumm));

        tap(tracker, R.id.btn_start);
        tap(tracker, R.id.btn_close);
        standIn.until("the close", () -> tracker.isFinishing() && gv.getURL_take_order_list()[0] == null);
        assertNull(started(PaymentDialog.class));                  // cash: nothing to pay
        Map<String, String> facts = state.orderInfo(id);
        assertEquals("35.0", facts.get("fact.price_fact"));
        assertEquals("1,2,", facts.get("fact.add_price"));
    }

    @Test
    public void aTypedPriceIsCheckedAndACardOrderIsSettledBySmsLinkOrCash() throws Exception {
        set(61, "t");   // the driver confirms the price
        MenuActivity menu = start();
        int id = acceptedOrder("from", "Main St 1", "payment", "3");
        new OrderContentUtil(menu).setClientIn(gv, 0, String.valueOf(id));
        TrackerActivity tracker = open(TrackerActivity.class);
        boarded();
        tap(tracker, R.id.btn_start);
        tap(tracker, R.id.btn_close);

        ShadowActivity.IntentForResult ask = shadowOf(tracker).getNextStartedActivityForResult();
        PriceDialog price = Robolectric.buildActivity(PriceDialog.class, ask.intent).setup().get();
        for (String typed : new String[]{"", "12,5"}) {
            ((EditText) price.findViewById(R.id.price)).setText(typed);
            tap(price, R.id.action);
            assertEquals("Sum is empty or incorrect!", ShadowToast.getTextOfLatestToast());
        }
        price.onBackPressed();
        assertFalse(price.isFinishing());
        ((EditText) price.findViewById(R.id.price)).setText("90");
        tap(price, R.id.action);
        shadowOf(tracker).receiveResult(ask.intent, shadowOf(price).getResultCode(), shadowOf(price).getResultIntent());
        assertTrue(file(gv.getF_take_order()).contains("&price_fact=90.0&"));

        Intent[] payment = new Intent[1];
        standIn.until("the payment dialog", () -> (payment[0] = started(PaymentDialog.class)) != null);
        ActivityController<PaymentDialog> first = Robolectric.buildActivity(PaymentDialog.class, payment[0]).setup();
        first.get().onBackPressed();
        assertEquals(app.getString(R.string.pay_waiting), ShadowToast.getTextOfLatestToast());
        assertFalse(first.get().isFinishing());
        ((EditText) first.get().findViewById(R.id.phone)).setText("+380501112233");
        tap(first.get(), R.id.pay_by_sms);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(first.get().isFinishing());
        standIn.until("the SMS link", () -> "+380501112233".equals(state.orderInfo(id).get("sms_phone")));
        assertEquals("outstanding", state.orderInfo(id).get("unpaid"));
        first.pause().stop().destroy();

        PaymentDialog again = Robolectric.buildActivity(PaymentDialog.class, payment[0]).setup().get();   // shown again
        tap(again, R.id.pay_by_cash);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        standIn.until("the cash payment", () -> "paid".equals(state.orderInfo(id).get("unpaid")));
        standIn.until("its acknowledgement", () -> gv.getPaymentQuery().isEmpty());
    }

    /** The route drawn on the map (null until it comes). */
    private static Polyline route(MapView map) {
        return (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().orElse(null);
    }

    @Test
    @Config(qualifiers = "w900dp-h500dp-land")
    public void theLandscapeMapShowsTheRouteOnceAfterATurnAndIsLetGoInPortrait() throws Exception {
        // The map's animations jump: the host's clock stands still while a frame runs.
        Configuration.getInstance().setAnimationSpeedDefault(0);
        MenuActivity menu = start();
        fix(0, 50.449, 30.519);
        int id = acceptedOrder("from", "Main St 1", "lat", "50.45", "lon", "30.52", "to_lat", "50.47", "to_lon", "30.55");
        new OrderContentUtil(menu).setClientIn(gv, 0, String.valueOf(id));
        gv.getMy_order_active()[28] = "";                  // no stops
        ActivityController<TrackerActivity> tracker = Robolectric.buildActivity(TrackerActivity.class, started(TrackerActivity.class)).setup();
        MapView map = tracker.get().findViewById(R.id.map_order);
        standIn.until("the route", () -> route(map) != null);
        assertEquals(2, route(map).getActualPoints().size());

        tracker.recreate();                                // turned round, landscape again
        MapView again = tracker.get().findViewById(R.id.map_order);
        standIn.until("the route again", () -> route(again) != null);
        assertEquals(2, route(again).getActualPoints().size());
        Marker car = (Marker) again.getOverlays().stream()
                .filter(o -> o instanceof Marker && ((Marker) o).getPosition().getLatitude() == 50.449).findFirst().get();

        RuntimeEnvironment.setQualifiers("+port");
        tracker.recreate();
        assertNull(tracker.get().findViewById(R.id.map_order));
        fix(2000, 50.448, 30.519);
        tick();
        assertEquals(50.449, car.getPosition().getLatitude(), 0);   // the car on the gone landscape map stays put
        Configuration.getInstance().setAnimationSpeedDefault(1000);
    }

    @Test
    public void aLogoFromABitmapAndATariffWithoutCarTypeServeAStreetTrip() throws Exception {
        new Brand(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        gv.setTaxiServiceName("Taxi One");
        gv.setTarif_list(new String[][]{{"name"}, {"Short", "0", "50", "10", "0", "0"}});   // no column 6
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        tick();
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.brand).getVisibility());
        assertEquals(0, gv.getTarif_select());
        tap(tracker, R.id.btn_start);
        tap(tracker, R.id.btn_start);                      // stop
        tap(tracker, R.id.btn_close);
        assertTrue(file(gv.getF_left_order()).contains("&price_fact_l=50.0&car_type_l=&"));
    }

    @Test
    public void aRectangularFareZoneHoldsThePointsInsideIt() {
        Point[] zone = {new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10)};
        assertTrue(TrackerAction.crossing(zone, 2, 5));
        assertTrue(TrackerAction.crossing(zone, 8, 5));
        assertFalse(TrackerAction.crossing(zone, 12, 5));
    }
}
