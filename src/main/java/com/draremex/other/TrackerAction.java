/*
 * Runs as a background thread that, about once a second, advances wait and order timers kept in
 * the shared Global_vars while the tracker is on. It stops only when set_do_action(false) clears
 * the volatile flag, which is checked before each tick. The class also holds a great-circle
 * distance helper and two static point-in-polygon tests, which use no thread state.
 */
package com.draremex.other;

import android.graphics.Point;

import com.draremex.data.Global_vars;

public class TrackerAction extends Thread {

    Global_vars gv;

    /**
     * Volatile, so a change made from another thread is seen by the loop.
     */
    private volatile boolean do_action = true;

    public TrackerAction(Global_vars global_vars) {
        gv = global_vars;
    }

    @Override
    public void run() {
        while (do_action) {
            if (gv.isTracker_on()) {
                // The wait timers run only with more than four satellites fixed, or when waiting
                // without satellites is allowed.
                if (gv.getCalc_time_waite_if_no_sattelites()
                        || gv.getSatelit_fix() > 4) {
                    if (!gv.isTime_waiting()) {
                        // Before waiting starts, seconds build up in time_wait_to_wait. With
                        // T_time_wait 3, the third tick adds 3 to time_wait, clears the counter
                        // and turns waiting on; after that each tick adds 1 to time_wait.
                        gv.setTime_wait_to_wait(gv.getTime_wait_to_wait() + 1);
                        if (gv.getTime_wait_to_wait() >= gv.getT_time_wait()
                                && gv.getT_time_wait() > 0) {
                            gv.setTime_wait(gv.getTime_wait()
                                    + gv.getTime_wait_to_wait());
                            gv.setTime_wait_to_wait(0);
                            gv.setTime_waiting(true);
                        }
                    } else {
                        gv.setTime_wait(gv.getTime_wait() + 1);
                    }
                }

                gv.setTime_order_wait(gv.getTime_order_wait() + 1);

                // A negative T_time_wait sets this setup query again on every tick while the
                // tracker is on.
                if (gv.getT_time_wait() < 0) {
                    gv.setURL_get_setup("&log_in=2");
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Haversine distance in metres
    protected double distance(double nLat1, double nLon1, double nLat2,
            double nLon2) {
        // Earth radius in kilometres, which is why the result is multiplied by 1000 at the end.
        double nRadius = 6372.797;
        nLat1 = (nLat1) * (Math.PI / 180);
        nLat2 = (nLat2) * (Math.PI / 180);
        double nDLat = (nLat2 - nLat1) / 2;
        double nDLon = (nLon2 * (Math.PI / 180) - nLon1 * (Math.PI / 180)) / 2;
        double nA = Math.sin(nDLat) * Math.sin(nDLat) + Math.cos(nLat1)
                * Math.cos(nLat2) * Math.sin(nDLon) * Math.sin(nDLon);
        // For nA between 0 and 1 this equals 2 * atan2(sqrt(nA), sqrt(1 - nA)).
        double nC = Math.atan(Math.sqrt(nA) / Math.sqrt(1 - nA)) * 2;
        double nD = nC * nRadius;
        return nD * 1000;
    }

    public static boolean isInsidePolygon(int[] pgonx, int[] pgony, int x, int y) {
        int counter = 0;
        // Edges join only neighbouring entries, so the outline must repeat its first vertex at the
        // end to be closed. A crossing counts when it lies at or right of x, and an odd count
        // means inside. For the square (0,0),(10,0),(10,10),(0,10),(0,0) and point (5,5), only the
        // edge at x 10 counts, giving 1, so the point is inside.
        for (int j = 1; j < pgonx.length; j++) {
            int i = j - 1;
            if (y > Math.min(pgony[i], pgony[j]) && y <= Math.max(pgony[i], pgony[j])
                    && x <= Math.max(pgonx[i], pgonx[j]) && pgony[i] != pgony[j]) {
                // Integer division truncates the crossing x.
                int xinters = (y - pgony[i]) * (pgonx[j] - pgonx[i]) / (pgony[j] - pgony[i]) + pgonx[i];
                if (pgonx[i] == pgonx[j] || x <= xinters) {
                    counter++;
                }
            }
        }
        return counter % 2 != 0;
    }

    public static boolean crossing(Point[] ul, int x, int y) {
        int length = ul.length;
        int[] pgonx = new int[length];
        int[] pgony = new int[length];
        for (int i = 0; i < ul.length; i++) {
            pgonx[i] = ul[i].x;
            pgony[i] = ul[i].y;
        }
        // j trails i and starts at the last vertex, so the closing edge is tested without a
        // repeated point. Each edge covers y from its lower end up to but not including its upper
        // end, so a vertex shared by two edges is counted once.
        int j = length - 1;
        boolean c = false;

        for (int i = 0; i < length; i++) {
            // Horizontal edges are skipped. A vertical edge is crossed at its own x, as its slope k
            // is infinite.
            if (pgony[i] == pgony[j]) {
                j = i;
                continue;
            }

            if (((pgony[i] <= y) && (y < pgony[j]))
                    || ((pgony[j] <= y) && (y < pgony[i]))) {
                float x0 = pgonx[i];
                float y0 = pgony[i];
                float x2 = pgonx[j];
                float y2 = pgony[j];
                float k = (y2 - y0) / (x2 - x0);
                float b = y0 - k * x0;
                float x_ = x2 == x0 ? x0 : (y - b) / k;
                // Toggles for each edge crossed left of x. For the square
                // (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at x 0 toggles, which
                // gives true.
                if (x > x_) {
                    c = !c;
                }
            }
            j = i;
        }
        return c;
    }

    public void set_do_action(boolean do_action) {
        this.do_action = do_action;
    }

}
