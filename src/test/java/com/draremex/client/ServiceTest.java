/*
 * Robolectric tests that the service, started through StandIn against its DispatchState, logs in,
 * polls and feeds the order screen, and stops reacting to location once it is destroyed. Both
 * tests first wait for standIn.token to equal getAuthKey(), which is the sign that a login reply
 * has arrived.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void theServicePollsAndAnOrderTheDispatcherAddsIsListed() {
        Robolectric.buildActivity(MenuActivity.class).setup();
        standIn.runService();
        // The login row's token (column 70) is kept; the row itself only lives until the next reply.
        standIn.until("the login row", () -> standIn.token.equals(standIn.gv.getAuthKey()));

        // The order is added on the state's side after the login, so only a later poll can bring
        // it to the phone.
        int id = standIn.state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listOrder);
        // The adapter stays null until the first list arrives, so it is checked first.
        standIn.until("the order in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(String.valueOf(id), ((OrderActivity.OrderModel) list.getAdapter().getItem(0)).getIdOrder());
    }

    /** A destroyed service takes no more positions or satellite counts. */
    @Test
    public void aDestroyedServiceHearsNoMorePositionsOrSatellites() {
        Robolectric.buildActivity(MenuActivity.class).setup();
        ServiceAction service = standIn.runService();
        standIn.until("the login row", () -> standIn.token.equals(standIn.gv.getAuthKey()));
        // Called directly, without a service controller.
        service.onDestroy();

        LocationManager gps = (LocationManager) standIn.gv.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(50.45);
        l.setLongitude(30.52);
        l.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(l);
        // A fix at a nonzero position and one GPS satellite flagged as used in a fix; with no
        // listener left, both must leave the zeros asserted below.
        shadowOf(gps).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0).build());
        // Idling runs whatever the simulated updates posted before the values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, standIn.gv.getLatitude(), 0);
        assertEquals(0, standIn.gv.getSatelit_fix());
    }
}
