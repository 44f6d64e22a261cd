/*
 * Robolectric tests of the sectors screen, run against a StandIn whose DispatchState answers the
 * running service's polls. Each test seeds sectors, drivers or orders into that state, starts the
 * menu and the service, and opens the screen through the menu's button. It then drives rows and
 * dialogs and waits with standIn.until for replies to change what the list or the state shows.
 * Joining and leaving are checked twice: by the command string getURL_set_car_line returns and by
 * the sector the state records for the driver. The last test fills gv directly and runs the cars
 * screen with no service at all.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dispatch.DispatchState;

@RunWith(RobolectricTestRunner.class)
public class SectorsTest {
    private StandIn standIn;
    private DispatchState st;
    /**
     * Set only by startApp, so openSectors needs startApp to have run first; the last test never
     * sets it.
     */
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        st = standIn.state;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The menu with the service logged in, as the driver has it before opening a screen. */
    private void startApp() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        standIn.runService();
        // Blocks until getButton() returns non-null, which these tests take as the finished login.
        standIn.until("the login", () -> standIn.gv.getButton() != null);
    }

    private ActivityController<SectorsActivity> openSectors() {
        menu.findViewById(R.id.btn_menu_sectors).performClick();
        // The click only records the intent, and Robolectric never launches it, so the screen is
        // built from the recorded intent and gets its extras; the controller lets a test pause,
        // stop and destroy it later.
        return Robolectric.buildActivity(SectorsActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    private static String text(ListView list, int row, int id) {
        // getView with no view to reuse builds a fresh row from the adapter's current data on
        // every call, so the text follows the latest reply.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Taps a row. Android prepares a shown managed dialog every time, Robolectric only the first. */
    private static void tap(SectorsActivity sectors, ListView list, int row) {
        list.performItemClick(null, row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog left over from an earlier tap can still be the latest one; isShowing skips it,
        // and when the tap opens no dialog nothing is prepared.
        if (dialog != null && dialog.isShowing()) sectors.onPrepareDialog(1, dialog);
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, so the queued command can be read right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the row shows the text, then for two more replies, so that no poll sent before
     * the server's answer still carries the last command (its answer would clear the next one).
     */
    private void waitFor(ListView list, int row, String shown) {
        standIn.until(shown, () -> shown.equals(text(list, row, R.id.text2)));
        for (int n = 0; n < 2; n++) {
            String[][] last = standIn.gv.getSectors_list();
            // Compared by identity, so any reply that installs a new array counts, even one with
            // the same rows; last is a new local on each turn, so the lambda holds that turn's
            // array.
            standIn.until("a reply", () -> standIn.gv.getSectors_list() != last);
        }
    }

    private String sectorOf(String login) {
        // After leaving, the state reports an empty string here, not null, as the asserts compare
        // with "".
        return st.driverInfo(login).get("sector");
    }

    /** Another driver's poll with these commands. */
    private void poll(String login, String pass, String... kv) {
        List<String[]> p = new ArrayList<>();
        p.add(new String[]{"login", login});
        p.add(new String[]{"pass", pass});
        // Values are taken two at a time, and k + 1 must stay inside the array, so a trailing key
        // without a value is dropped; three strings give only one pair.
        for (int k = 0; k + 1 < kv.length; k += 2) p.add(new String[]{kv[k], kv[k + 1]});
        // Goes straight to the state from the loopback address, bypassing the app's service.
        st.poll(p, "127.0.0.1");
    }

    @Test
    public void theDriverJoinsASectorLeavesItAndLeavesTheLine() {
        st.addSector(1, "Centre");
        st.addSector(2, "Station");
        startApp();
        SectorsActivity sectors = openSectors().get();
        ListView list = sectors.findViewById(R.id.listSectors);
        standIn.until("the sectors", () -> list.getAdapter().getCount() == 2);
        assertEquals("Station", text(list, 1, R.id.text1));
        // text2 reads "0" while nobody stands in the sector.
        assertEquals("0", text(list, 1, R.id.text2));

        tap(sectors, list, 1);
        yes();
        // Joining row 1 queues set_car_line=1 with that sector's id, 2.
        assertEquals("&set_car_line=1&id_area=2", standIn.gv.getURL_set_car_line());
        waitFor(list, 1, "Your place 1 of 1");
        assertEquals("2", sectorOf(StandIn.LOGIN));

        tap(sectors, list, 1);
        yes();
        // Tapping the row the driver stands in queues set_car_line=4 with the same id, and the row
        // drops back to "0".
        assertEquals("&set_car_line=4&id_area=2", standIn.gv.getURL_set_car_line());
        waitFor(list, 1, "0");
        assertEquals("", sectorOf(StandIn.LOGIN));

        tap(sectors, list, 0);
        yes();
        waitFor(list, 0, "Your place 1 of 1");
        assertEquals("1", sectorOf(StandIn.LOGIN));
        sectors.findViewById(R.id.btn_exit_sector).performClick();
        yes();
        // The exit button's command carries no id_area, and afterwards the driver has no sector at
        // all.
        assertEquals("&set_car_line=2", standIn.gv.getURL_set_car_line());
        waitFor(list, 0, "0");
        assertEquals("", sectorOf(StandIn.LOGIN));
    }

    @Test
    public void theServerCanHideLeavingTheLine() {
        // Column 13 is set to "f" before the service logs in; it is the setting behind the hidden
        // exit button checked below.
        st.setDriverSetting(StandIn.LOGIN, 13, "f");
        st.addSector(1, "Centre");
        startApp();
        SectorsActivity sectors = openSectors().get();
        // Checked before the sectors list arrives.
        assertEquals(View.GONE, sectors.findViewById(R.id.btn_exit_sector).getVisibility());
        ListView list = sectors.findViewById(R.id.listSectors);
        standIn.until("the sectors", () -> list.getAdapter().getCount() == 1);
        tap(sectors, list, 0);
        yes();
        waitFor(list, 0, "Your place 1 of 1");
        // A sector the driver stands in can't be left either: the tap opens no dialog.
        tap(sectors, list, 0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The filter shows with ten sectors; a long press on a filtered row opens that sector's cars. */
    @Test
    public void aLongPressOnAFilteredRowShowsTheCarsOfThatSector() {
        for (int k = 1; k <= 9; k++) st.addSector(k, "Zone " + k);
        st.addSector(10, "Station");
        st.addDriver("driver2", "2222", "22", "Two", "1");
        st.addDriver("driver3", "3333", "33", "Three", "1");
        st.addDriver("driver4", "4444", "44", "Four", "1");
        int order = st.addOrder("Main St 1", "Airport", 0, 0, 0);
        startApp();
        ActivityController<SectorsActivity> first = openSectors();
        ListView firstList = first.get().findViewById(R.id.listSectors);
        standIn.until("the sectors", () -> firstList.getAdapter().getCount() == 10);
        // The first screen only waits for all ten rows and is then closed with the back key and
        // destroyed, so the second opening starts with the ten sectors already known.
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.pause().stop().destroy();

        SectorsActivity sectors = openSectors().get();
        EditText filter = sectors.findViewById(R.id.editSectorName);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // No name holds lowercase "st", so the single expected match, "Station", shows that
        // matching ignores case.
        filter.setText("st");
        ListView list = sectors.findViewById(R.id.listSectors);
        standIn.until("the filtered list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Station", text(list, 0, R.id.text1));
        tap(sectors, list, 0);
        yes();
        // Waits on the state, so the other drivers' polls below queue behind a driver who is
        // already in sector 10.
        standIn.until("in Station", () -> sectorOf(StandIn.LOGIN).equals("10"));
        // A busy driver, one on a break and a free one stand behind.
        poll("driver2", "2222", "take_order", "1", "id_order", String.valueOf(order), "minutes", "5",
                "set_car_line", "1", "id_area", "10");
        poll("driver3", "3333", "set_work_status", "3", "set_car_line", "1", "id_area", "10");
        poll("driver4", "4444", "set_car_line", "1", "id_area", "10");

        // The long press is consumed, so no tap (and no join/leave dialog) follows it.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        Intent i = shadowOf(sectors).getNextStartedActivity();
        assertEquals(SectorsInfo.class.getName(), i.getComponent().getClassName());
        SectorsInfo info = Robolectric.buildActivity(SectorsInfo.class, i).setup().get();
        // The request carries the sector id 10, not the row position 0 of the filtered list.
        assertEquals("&get_areas_info=1&id_area=10", standIn.gv.getURL_sector_info());
        TextView title = info.findViewById(R.id.t1_tracker);
        // Four cars stand in Station, the driver's own (call 17) and drivers 2 to 4; the 2 matches
        // the two cars, 17 and 44, that get the plain car_info icon below.
        standIn.until("the cars in Station", () -> title.getText().toString().equals("Station [2/4]"));
        // A TreeMap sorts by call sign, so toString gives a fixed order for the assert.
        Map<String, String> cars = new TreeMap<>();
        ViewGroup grid = info.findViewById(R.id.sector_info);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ImageView car = row.getChildAt(c).findViewById(R.id.car);
                cars.put(((TextView) row.getChildAt(c).findViewById(R.id.call)).getText().toString(),
                        info.getResources().getResourceEntryName(shadowOf(car.getDrawable()).getCreatedFromResId()));
            }
        }
        // Call 22 took an order, 33 set work status 3, and 44 only joined; each icon name comes
        // from the resource the drawable was created from.
        assertEquals("{17=car_info, 22=car_info_red, 33=car_info_yellow, 44=car_info}", cars.toString());
    }

    /** Waits, turning the main looper, for so many milliseconds. */
    private void pause(long millis) {
        // The end is fixed once on the wall clock, and each check in until compares against it.
        long end = System.currentTimeMillis() + millis;
        standIn.until(millis + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** A shorter sector list (the dispatcher dropped one) keeps the cars screen going; closed without the back key, it stops. */
    @Test
    public void theCarsScreenOutlivesAShorterListAndStopsWhenClosed() {
        // gv is filled directly, with two sectors and the selected index 1 pointing at Station.
        standIn.gv.setSectors_list(new String[][]{{"1", "Centre"}, {"2", "Station"}});
        standIn.gv.setId_sector_list(1);
        standIn.gv.setAreas_info(new String[][]{{"17", "1"}, {"22", "1"}, {"33", "1"}, {"44", "1"}});
        ActivityController<SectorsInfo> info = Robolectric.buildActivity(SectorsInfo.class).setup();
        TextView title = info.get().findViewById(R.id.t1_tracker);
        standIn.until("the cars", () -> title.getText().toString().equals("Station [4/4]"));

        standIn.gv.setSectors_list(new String[][]{{"1", "Centre"}});
        // Index 1 is now past the end of a one-row list; the screen keeps running, shows an empty
        // name and keeps the counts.
        standIn.until("the next tick", () -> title.getText().toString().equals(" [4/4]"));

        info.pause().stop().destroy();
        pause(1200);   // its last tick
        // Only one car now, so a tick that still ran after destroy would be expected to change the
        // counts in the title.
        standIn.gv.setAreas_info(new String[][]{{"17", "1"}});
        pause(1500);
        assertEquals(" [4/4]", title.getText().toString());
    }
}
