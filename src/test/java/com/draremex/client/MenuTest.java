/*
 * Covers the menu's start-up paths against the server: a first run without settings, the service
 * started for the last screen, the break toggle, login flags that hide buttons, an exit that waits
 * for queued commands, the clock check and the GPS prompts. Driver settings put into the server
 * state before the service runs shape the login reply that fills Global_vars. Each test builds a
 * fresh StandIn and stops it afterwards.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.draremex.StandIn;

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

import dispatch.DispatchState;

/** The menu's own jobs, the clock check and the GPS prompts. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void login() { // the login row lasts one reply; its request is cleared for good
        standIn.until("the login", () -> "".equals(standIn.gv.getURL_login()));
    }

    @Test
    public void theFirstRunOpensTheServerSettings() {
        // Empty address, login and password make the menu treat this as a first run: no service
        // starts, and the setup screen opens instead.
        standIn.gv.setS_ip_address("");
        standIn.gv.setS_login("");
        standIn.gv.setS_pass("");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertNull(shadowOf(standIn.gv).getNextStartedService());
        Intent setup = shadowOf(menu).getNextStartedActivity();
        SetupActivity screen = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        // Setup opens on tab 1, with its exit button shown.
        assertEquals(1, ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonExit2).getVisibility());
        // An empty address is sent as a promo code; no configuration server listens here.
        standIn.until("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void theServiceIsStartedForTheLastScreenAndBreakTogglesThePause() {
        MenuActivity.writeLastActivity(standIn.gv, OrderActivity.class); // in front when the app stopped
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Intent started = shadowOf(standIn.gv).peekNextStartedService();
        // The start intent names the last screen, and the service then points its notification at
        // that screen.
        assertEquals(OrderActivity.class.getName(), started.getStringExtra("lastActivity"));
        ServiceAction service = standIn.runService();
        login();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Tapping the foreground notification opens the saved last screen.
        assertEquals(OrderActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Break sends the pause. The server records work_status 3, and the app's own status then
        // echoes 3.
        menu.findViewById(R.id.btn_menu_break).performClick();
        standIn.until("the pause", () -> "3".equals(standIn.state.driverInfo(StandIn.LOGIN).get("work_status")));
        standIn.until("the echo", () -> standIn.gv.getWork_status() == 3);
        // A second click sets the server's status back to 0.
        menu.findViewById(R.id.btn_menu_break).performClick();
        standIn.until("back to work", () -> "0".equals(standIn.state.driverInfo(StandIn.LOGIN).get("work_status")));
    }

    @Test
    public void breakAndExitFollowTheLoginFlags() {
        // Columns 11 and 38 set to f are expected to hide Break and Exit once the login reply
        // arrives.
        standIn.state.setDriverSetting(StandIn.LOGIN, 11, "f");
        standIn.state.setDriverSetting(StandIn.LOGIN, 38, "f");
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
        standIn.runService();
        login();
        // The menu shown at the start follows the login without being left.
        standIn.until("Break and Exit hidden", () -> c.get().findViewById(R.id.btn_menu_break).getVisibility() == View.GONE
                && c.get().findViewById(R.id.btn_menu_exit).getVisibility() == View.GONE);
    }

    @Test
    public void exitWaitsForTheQueuedCommandsThenStopsTheService() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        login();
        int id = standIn.state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        // Slot 0 of both take-order lists holds a request for the new order, as if it were queued
        // before Exit.
        standIn.gv.getURL_take_order_id_list()[0] = "77";
        standIn.gv.getURL_take_order_list()[0] = "&take_order=1&minutes=5&id_order=" + id;
        menu.findViewById(R.id.btn_menu_exit).performClick();
        // Exit shows a waiting dialog and does not finish at once, because the queued request is
        // still unsent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(menu.isFinishing());
        standIn.until("the menu closes", menu::isFinishing);
        // The queued take_order 1 reached the server before the service stopped, so the order is
        // accepted.
        assertEquals(DispatchState.OrderState.ACCEPTED, standIn.state.orderState(id));
        assertEquals(ServiceAction.class.getName(), shadowOf(menu).getNextStoppedService().getComponent().getClassName());
        // After the exit, the app no longer counts as working.
        assertEquals(0, standIn.gv.getWork_application());
    }

    @Test
    public void aClockOutOfSyncShowsTheWarningAndStopsTheService() {
        standIn.state.setDriverSetting(StandIn.LOGIN, 62, "t"); // check the clock, 300 s allowed
        // The server clock runs ten minutes ahead, more than the 300 s allowed.
        standIn.state.advanceClock(10 * 60000L);
        Robolectric.buildActivity(MenuActivity.class).setup();
        ServiceAction service = standIn.runService();
        standIn.until("the warning", () -> shadowOf(standIn.gv).peekNextStartedActivity() != null);
        Intent warning = shadowOf(standIn.gv).getNextStartedActivity();
        assertEquals(SyncWarning.class.getName(), warning.getComponent().getClassName());
        // The service stops itself once it has shown the warning.
        assertTrue(shadowOf(service).isStoppedBySelf());
        SyncWarning screen = Robolectric.buildActivity(SyncWarning.class, warning).setup().get();
        // The warning gives the allowed drift in minutes: 300 s is shown as 5.
        assertEquals(screen.getString(R.string.warning_time_sync, "5"),
                ((TextView) screen.findViewById(R.id.warning)).getText().toString());
    }

    @Test
    public void gpsOffAndMockLocationsArePrompted() {
        standIn.state.setDriverSetting(StandIn.LOGIN, 29, "t"); // work with GPS
        standIn.state.setDriverSetting(StandIn.LOGIN, 55, "t"); // refuse mock locations
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        // Both flags must have reached Global_vars from the login reply before GPS is switched
        // off.
        standIn.until("the flags", () -> "t".equals(standIn.gv.getWork_with_gps()) && standIn.gv.isFakeGpsAllowed(menu));

        LocationManager lm = menu.getSystemService(LocationManager.class);
        // Turning the GPS provider off is what the service reacts to on the next looper turn.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The service brings the menu forward, whose prompt asks to turn GPS on.
        assertEquals(MenuActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.t_turn_on_gps), shadowOf(gpsOff).getMessage().toString());
        // Confirming the prompt opens the system's location settings.
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on again, a location at 50.45, 30.52 is delivered flagged as mock.
        Location fake = new Location(LocationManager.GPS_PROVIDER);
        fake.setLatitude(50.45);
        fake.setLongitude(30.52);
        fake.setMock(true);
        shadowOf(lm).simulateLocation(fake);
        // A screen opened after the mock fix shows the mock-location message.
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        assertEquals(orders.getString(R.string.mock_location_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The app's update flag is off while the mock location is refused.
        assertFalse(standIn.gv.getUpdate_http());
    }
}
