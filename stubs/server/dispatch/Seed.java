// Stand-in for the taxi service's dispatch server (not the real one): demo data for a server
// started by hand (or /admin/seed): drivers, tariffs, sectors, cancel reasons, pay links, printer
// template, service name and a few free orders around a given position.
package dispatch;

import static dispatch.DispatchState.fields;

public final class Seed {
    private Seed() {
    }

    public static void demo(DispatchState st, double lat, double lon) {
        st.addDriver("driver1", "1111", "17", "Demo Driver", "1");
        st.setDriverInfo("driver1", "Demo Driver, Skoda Octavia AA 1234 BB", 0, 0);
        st.addAccountEntry("driver1", 500, "Top-up", "welcome credit");
        st.setRating("driver1", "4.8", "96", "5;Polite and fast", "5;", "4;Music too loud");
        st.addDriver("driver2", "2222", "22", "Second Driver", "1");
        st.setDriverInfo("driver2", "Second Driver, Toyota Corolla AA 5678 CC", lat + 0.004, lon - 0.006);

        st.addConfigRow("taxi_name", "Demo Taxi");
        // tarif: header row, then name, km in minimum, minimum, per km, waiting per hour, free waiting s,
        // car-type code, floor sum, order-wait per hour, colour, (11th column so the colour is used)
        st.addConfigRow("tarif", "name", "km_min", "min_price", "km_price", "wait_hour", "free_wait", "car_type",
                "floor", "order_wait_hour", "color", "-");
        st.addConfigRow("tarif", "Economy", "2", "50", "10", "120", "180", "1", "50", "60", "#4CAF50", "");
        st.addConfigRow("tarif", "Comfort", "2", "70", "13", "150", "180", "2", "70", "90", "#2196F3", "");
        st.addConfigRow("tarif", "Minivan", "3", "100", "16", "180", "300", "3", "100", "120", "#FF9800", "");
        // tarif_add: id, name, cost, "t" = percent, "t" = visible
        st.addConfigRow("tarif_add", "1", "Luggage", "20", "f", "t");
        st.addConfigRow("tarif_add", "2", "Pet", "10", "t", "t");
        st.addConfigRow("tarif_add", "3", "Child seat", "30", "f", "t");
        st.addConfigRow("tarif_add", "4", "Air conditioning", "5", "t", "f");
        // tarif_km: tariff no., from km, to km, km price
        st.addConfigRow("tarif_km", "1", "10", "50", "8");
        st.addConfigRow("tarif_km", "2", "10", "50", "11");
        // tarif_time: tariff no., from, to, type (0 replace km price / 1 add / 2 percent), value
        st.addConfigRow("tarif_time", "1", "22:00:00", "23:59:59", "2", "20");
        st.addConfigRow("tarif_time", "1", "00:00:00", "06:00:00", "2", "20");
        // tarif_area: tariff no., area id, entry surcharge, km price (0 = keep), start price
        st.addConfigRow("tarif_area", "1", "3", "30", "0", "80");
        st.addConfigRow("tarif_area", "2", "3", "40", "0", "100");
        // tariff_area_time: tarif_area columns, -, window from, to
        st.addConfigRow("tariff_area_time", "1", "2", "10", "0", "60", "", "00:00:00", "06:00:00");
        // cancel_reasons: text, "f" = offered while waiting, "f" = offered for an accepted order
        st.addConfigRow("cancel_reasons", "Client did not come out", "f", "t");
        st.addConfigRow("cancel_reasons", "Wrong address", "f", "f");
        st.addConfigRow("cancel_reasons", "Car broke down", "f", "f");
        st.addConfigRow("cancel_reasons", "Stuck in traffic", "t", "f");
        st.addConfigRow("pay_links", "1", "Card top-up", "https://pay.example/topup");
        st.addConfigRow("pay_links", "2", "Bank transfer", "https://pay.example/bank");
        st.addConfigRow("printer", "%ca%%lb%Demo Taxi%nn%\n%la%Order: %id_order%\nRoute: %address%\n"
                + "Distance: %distance% km\nWaiting: %wait%\nBonus: %bonus%\n%ra%%mb%Total: %price%%nn%\n%ca%Thank you!\n%dl%");

        st.addSector(1, "Centre", square(lat, lon, 0.007, 0.010));
        st.addSector(2, "Railway station", square(lat - 0.015, lon - 0.030, 0.005, 0.008));
        st.addSector(3, "Airport", square(lat - 0.050, lon + 0.080, 0.010, 0.015));

        st.addOrder(fields("from", "Main St 22", "to", "Railway station", "comment", "Entrance 2",
                "lat", c(lat + 0.002), "lon", c(lon + 0.003), "to_lat", c(lat - 0.015), "to_lon", c(lon - 0.030),
                "tariff", "1", "payment", "0", "km", "3.5", "phone", "+380501112233", "rating", "4.9"));
        st.addOrder(fields("from", "Central Square 1", "to", "Airport", "lat", c(lat - 0.001), "lon", c(lon - 0.002),
                "to_lat", c(lat - 0.050), "to_lon", c(lon + 0.080), "tariff", "2", "payment", "2", "price", "150",
                "km", "9.8", "tarif_add", "1", "phone", "+380671234567"));
        st.addOrder(fields("from", "Park Lane 5", "to", "Old Town 12", "comment", "Pre-order, two passengers",
                "lat", c(lat + 0.006), "lon", c(lon - 0.004), "tariff", "1", "payment", "1", "price", "200",
                "pre", "+120", "phone", "+380931112233"));
    }

    /** A rectangle as lon,lat pairs. */
    static double[] square(double lat, double lon, double dLat, double dLon) {
        return new double[]{lon - dLon, lat - dLat, lon + dLon, lat - dLat, lon + dLon, lat + dLat, lon - dLon, lat + dLat};
    }

    private static String c(double v) {
        return String.valueOf(Math.round(v * 1e6) / 1e6);
    }
}
