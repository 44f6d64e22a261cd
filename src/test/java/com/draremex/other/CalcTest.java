/*
 * Checks Calc's fare arithmetic under Robolectric. Each test edits the tariff row and the order
 * fields held in the application's Global_vars, runs getCalculation and reads back the totals it
 * stores. Each test builds on its own earlier edits, so a later assertion depends on the settings
 * left by the ones above it. In these assertions the amount passed to sum is added as money to the
 * start price of 50; it is not multiplied by the km price of 10.
 */
package com.draremex.other;

import static org.junit.Assert.assertEquals;

import com.draremex.data.Global_vars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Calc's rules on the selected tariff row: [1] km in the minimum, [2] minimum, [3] km price,
 *  [4] waiting per hour, [5] free waiting s, [7] floor, [8] order waiting per hour. */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {
    private Global_vars gv;
    /**
     * Starts with no included km, a minimum of 50 and 120 per hour of waiting after 180 free
     * seconds, with no floor and no order waiting; tests change its cells in place and rely on the
     * next sum seeing the change.
     */
    private final String[] row = {"Economy", "0", "50", "10", "120", "180", "1", "", "0"};

    @Before
    public void setUp() {
        // The cast needs the test application to be Global_vars; Robolectric makes a new
        // application for each test, so settings from one test do not reach the next.
        gv = (Global_vars) RuntimeEnvironment.getApplication();
        gv.setTarif_list(new String[][]{{"name"}, row});
        // Two extras: Luggage 20 with flag f and Pet 10 with flag t; the extras test adds Pet as
        // 10 % and Luggage as a fixed 20.
        gv.setTariff_add_list(new String[][]{{"1", "Luggage", "20", "f", "t"}, {"2", "Pet", "10", "t", "t"}});
    }

    private double sum(double dist) {
        gv.setSumm_dist(dist);
        // With no listener, only the totals stored in gv are checked, read once getCalculation has
        // returned.
        new Calc(null).getCalculation(gv);
        return gv.getSumm_finish();
    }

    /** An order row of index/value pairs; money fields "0". */
    private void order(String... kv) {
        // There are 33 cells, more than the highest index used (25); the numeric cells start at
        // "0" so that fields a test leaves out hold a number rather than an empty string.
        String[] o = new String[33];
        Arrays.fill(o, "");
        for (int i : new int[]{10, 11, 12, 13, 15, 16, 25}) o[i] = "0";
        // Arguments come as index, value pairs: order("10", "150", "11", "2") sets cell 10 to 150
        // and cell 11 to 2, so kv must have an even length.
        for (int i = 0; i < kv.length; i += 2) o[Integer.parseInt(kv[i])] = kv[i + 1];
        gv.setMy_order_active(o);
    }

    @Test
    public void theMinimumCoversTheIncludedKmAndTheFloorApplies() {
        row[1] = "2";
        gv.setSumm_dist_min(30);
        assertEquals(50, sum(15), 1e-9);          // 15 + 30 (within the included km) < minimum
        gv.setSumm_dist_min(50);
        // With 50 inside the included km, the trip is 50 + 15 = 65.
        assertEquals(65, sum(15), 1e-9);
        row[1] = "0";                              // no included km: the minimum is the start
        gv.setSumm_dist_min(0);
        assertEquals(65, sum(15), 1e-9);
        // A floor of 70 lifts the 65 to 70.
        row[7] = "70";
        assertEquals(70, sum(15), 1e-9);
        gv.setDisp_start_price_after_stop("t");    // floor only once the meter is stopped
        gv.setTracker_on(true);
        assertEquals(65, sum(15), 1e-9);
    }

    @Test
    public void waitingIsBilledByTheHour() {
        gv.setTime_wait(480);
        assertEquals(160, sum(100), 1e-9);         // street trip: beyond 180 free s, 300 s at 120/h
        // Setting cell 4 to a time makes this an advance order: all 480 s are billed, 480 / 3600 *
        // 120 = 16, giving 100 + 50 + 16 = 166.
        order("4", "2030-01-01 10:00:00");
        assertEquals(166, sum(100), 1e-9);         // order, flag "f": all of it
        // With this flag the 180 free seconds apply to orders as well, so the waiting falls back
        // to 10 and the sum to 160.
        gv.setT_use_min_downtime_if_advance("t");
        assertEquals(160, sum(100), 1e-9);
        // 600 s at 60 per hour adds 10 to the 160.
        row[8] = "60";
        gv.setTime_order_wait(600);
        assertEquals(170, sum(100), 1e-9);         // plus the order waiting at 60/h
    }

    @Test
    public void extrasAndMarkupsComeBeforeTheDiscountAndAFixedPriceWins() {
        // The cells are 24 extras, 16 markup percent, 15 markup amount and 12 discount, with 13
        // set to 1 so that the discount is a percentage.
        order("24", "1,2", "16", "10", "15", "5", "12", "10", "13", "1");
        // 100 +10 % extra +20 extra = 130, markup *1.1 +5 = 148, discount 10 %
        assertEquals(133.2, sum(50), 1e-9);
        // The discount is stored as money: 148 * 10 % = 14.8.
        assertEquals(14.8, gv.getSumDiscount(), 1e-9);
        // Setting cell 13 to 0 makes the discount an amount: 148 - 20 = 128.
        order("24", "1,2", "16", "10", "15", "5", "12", "20", "13", "0");
        assertEquals(128, sum(50), 1e-9);
        // Cell 10 is a fixed price; with cell 11 at 2, neither the 500 of distance nor the waiting
        // changes it.
        order("10", "150", "11", "2");
        gv.setTime_wait(480);
        assertEquals(150, sum(500), 1e-9);
        order("10", "150", "11", "1");             // fixed price plus the paid waiting
        assertEquals(160, sum(500), 1e-9);
    }

    @Test
    public void roundingCorrectionAndBonuses() {
        // The default rounding goes to the nearest half: 999.46 gives 999.5 and 1234.4 gives 1234.
        assertEquals(999.5, sum(949.46), 1e-9);
        assertEquals(1234, sum(1184.4), 1e-9);
        // With a step of 10, 125 goes down to 120 and 126 goes up to 130.
        gv.setT_round(10);
        assertEquals(120, sum(75), 1e-9);
        assertEquals(130, sum(76), 1e-9);
        // A correction replaces the computed 130 outright.
        gv.setSumm_correct(300);
        assertEquals(300, sum(76), 1e-9);
        gv.setSumm_correct(0);
        gv.setT_round(1);
        // With T_round 1, 999.46 gives 1000 rather than the 999.5 of the default.
        assertEquals(1000, sum(949.46), 1e-9);
        gv.setT_round(0);
        // A bonus balance of 500 covers the whole 160: nothing is left to pay and 160 is counted
        // as bonus spent.
        order("25", "500");
        assertEquals(160, sum(110), 1e-9);
        assertEquals(0, gv.getSumm_finish_with_bonuses(), 1e-9);
        assertEquals(160, gv.getSumm_bonus_fact(), 1e-9);
        order("25", "100");
        sum(110);
        // A bonus of 100 leaves 160 - 100 = 60 to pay.
        assertEquals(60, gv.getSumm_finish_with_bonuses(), 1e-9);
        gv.setPriceManually(true);                 // a typed price is kept
        gv.setSumm_finish(250);
        assertEquals(250, sum(110), 1e-9);
    }

    @Test
    public void anEmptyDiscountIsNoneAndABonusKeepsItsCentsOnTheShownSum() {
        // An empty discount cell, instead of "0", still leaves the sum at 160.
        order("12", "");
        assertEquals(160, sum(110), 1e-9);
        order("25", "50.5");
        // A one-cell array lets the anonymous listener store the text it is given.
        String[] shown = new String[1];
        gv.setSumm_dist(1150);
        // Only showSum is recorded; it receives the sum after the bonus is taken off, as text with
        // the .5 kept.
        new Calc(new Calc.OnTrackerCalcListener() {
            public void showTimeWait(String s) {}
            public void showDistance(String s) {}
            public void showSum(String s) { shown[0] = s; }
            public void showSatellites(String s) {}
            public void showFinishSum(String s) {}
            public void showDiscount(String percent, String sum) {}
        }).getCalculation(gv);
        assertEquals("1149.5", shown[0]);                 // 1200 less 50.5
    }
}
