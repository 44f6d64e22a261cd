package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

        int id = standIn.state.addOrder("Main Street 1", "Airport", 50.45, 30.52, 120);
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listOrder);
        standIn.until("the order in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(String.valueOf(id), ((OrderActivity.OrderModel) list.getAdapter().getItem(0)).getIdOrder());
    }
}
