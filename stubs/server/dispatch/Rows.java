// Stand-in for the taxi service's dispatch server (not the real one): builds the reply rows
// (login, order, pr_order, my_order, order_assigned, unpaid_orders) column by column, as the
// driver app's ServiceAction / OrderActivity / Calc / TrackerPageFragment read them.
package dispatch;

import dispatch.DispatchState.Driver;
import dispatch.DispatchState.Order;
import dispatch.DispatchState.OrderState;
import dispatch.DispatchState.Unpaid;

final class Rows {
    private Rows() {
    }

    /** Login row defaults, columns 0..83. */
    static final String[] LOGIN_DEFAULTS = {
            /*0 call sign*/ "", /*1 service id*/ "1", /*2 balance*/ "0", /*3 driver text*/ "", /*4*/ "", /*5*/ "",
            /*6 s standing before waiting is billed*/ "60", /*7 client wait*/ "5", /*8 waiting speed km/h*/ "5",
            /*9 downtime_add*/ "0", /*10 car_type_lock*/ "f", /*11 coffee*/ "t", /*12 reset*/ "t",
            /*13 exit line*/ "t", /*14 cancel*/ "t", /*15 pause*/ "t", /*16 fixed tariff type*/ "f",
            /*17 car type*/ "1", /*18 currency*/ "UAH", /*19 show cost*/ "t", /*20 show my cost*/ "t",
            /*21 start time from phoned*/ "f", /*22 arrival minutes*/ "5,10,15,20", /*23 voice*/ "en",
            /*24 sum correction*/ "t", /*25 advance downtime*/ "0", /*26 tracker type*/ "0",
            /*27 min downtime if advance*/ "f", /*28 auto-take in radius*/ "f", /*29 work with gps*/ "f",
            /*30 show tariff prices*/ "t", /*31 distance coefficient*/ "1.0", /*32 rounding*/ "0",
            /*33 call client via server*/ "t", /*34 new-order window*/ "t", /*35 map type*/ "0",
            /*36 map server*/ "", /*37 start price after stop*/ "f", /*38 exit button*/ "t",
            /*39 poll seconds*/ "5", /*40 tariff adds*/ "t", /*41 tariff change on trip*/ "t",
            /*42 default car type*/ "1", /*43 take confirmation*/ "t", /*44 local tiles*/ "f",
            /*45 card only*/ "f", /*46 assign-dialog timeout s*/ "30", /*47*/ "", /*48 auto arrival time*/ "f",
            /*49 distance rounding*/ "0", /*50 waiting rounding*/ "0", /*51 round type*/ "0",
            /*52 s until no client*/ "300", /*53 taximeter price visible*/ "t", /*54 call signs on map*/ "t",
            /*55 fake GPS check*/ "f", /*56 next sector required*/ "f", /*57 arrival time required*/ "f",
            /*58 next-sector dialog cancelable*/ "t", /*59 confirmations*/ "f", /*60 min price first*/ "f",
            /*61 manual price*/ "f", /*62 time sync*/ "f", /*63 sync period s*/ "300", /*64 cancel allowed*/ "t",
            /*65 order state required*/ "f", /*66*/ "", /*67 discount active*/ "f", /*68 discount URL*/ "",
            /*69 cancel after accept*/ "t", /*70 Bearer token*/ "", /*71 SOS label*/ "SOS",
            /*72 "f" = tariff may change on own orders*/ "f", /*73 max deviation width*/ "0",
            /*74 deviation type*/ "0", /*75 lock distance*/ "300", /*76 ratings*/ "t", /*77 rating comments*/ "t",
            /*78 waiting without satellites*/ "f", /*79 large GPS jumps*/ "f", /*80 distance by road*/ "f",
            /*81 show bonus/discount*/ "t", /*82 "f" = JSON order layout*/ "t", /*83 money to bonus*/ "f"};

    static String setting(Driver d, int col) {
        String v = d.settings.get(col);
        return v != null ? v : col < LOGIN_DEFAULTS.length ? LOGIN_DEFAULTS[col] : "";
    }

    static String[] login(DispatchState st, Driver d) {
        int n = LOGIN_DEFAULTS.length;
        for (int c : d.settings.keySet()) n = Math.max(n, c + 1);
        String[] r = new String[n];
        for (int c = 0; c < n; c++) r[c] = setting(d, c);
        r[0] = d.callSign;
        r[1] = d.serviceId;
        r[2] = DispatchState.money(d.balance);
        r[3] = d.text;
        r[70] = d.token;
        return r;
    }

    /** A free order (order) or a pre-order (pr_order); own = assigned to this driver ("+" mark). */
    static String[] order(Order o, boolean own) {
        return new String[]{
                String.valueOf(o.id), own ? "1" : "", o.g("from"), o.g("to"), o.g("comment"), o.g("pre"),
                o.g("tariff"), "", o.g("lat"), o.g("lon"), o.g("payment"), o.g("price"), sector(o),
                o.d("lat") != 0 || o.d("lon") != 0 ? "4" : "0", DispatchState.fmt(o.createdAt), o.g("km"),
                o.g("tarif_add"), "0", "0", "", o.g("jobs"), o.g("cancels"), o.g("rating"), o.g("discount_kind"),
                o.g("discount"), points(o), o.g("flame")};
    }

    /** An accepted order of this driver, 33 columns. */
    static String[] myOrder(DispatchState st, Order o) {
        String mode = o.g("price_mode").isEmpty() ? (o.d("price") > 0 ? "2" : "0") : o.g("price_mode");
        String status = o.state == OrderState.ACCEPTED ? "4" : o.state == OrderState.AT_PICKUP ? "5" : "6";
        return new String[]{
                String.valueOf(o.id), o.g("from"), o.g("to"), o.g("comment"), o.g("pre"), o.g("tariff"), "",
                o.g("lat"), o.g("lon"), o.g("payment"), o.g("price"), mode, o.g("discount"), o.g("discount_kind"),
                o.g("phone"), o.g("markup"), o.g("markup_pct"), sector(o), status, DispatchState.fmt(o.createdAt), "",
                o.g("to_lat"), o.g("to_lon"), o.g("km"), o.g("tarif_add"), o.g("bonus"), DispatchState.fmt(o.deadline), "",
                stops(o), o.g("locked"), o.g("rating"), points(o), o.g("flame").equals("0") ? "-1" : o.g("flame")};
    }

    /** Column 28: the given stops, else [[pickup],[destination]] (the app cuts the outer brackets unchecked). */
    static String stops(Order o) {
        if (!o.g("stops").isEmpty() || (o.d("lat") == 0 && o.d("lon") == 0)) return o.g("stops");
        String s = "[[" + o.g("lat") + "," + o.g("lon") + "]";
        if (o.d("to_lat") != 0 || o.d("to_lon") != 0) s += ",[" + o.g("to_lat") + "," + o.g("to_lon") + "]";
        return s + "]";
    }

    /** The order offered to this driver, 21 columns. */
    static String[] assigned(DispatchState st, Order o, Driver d) {
        DispatchState.Sector s = st.sectors.get(DispatchState.ival(sector(o)));
        String km = "0";
        if ((d.lat != 0 || d.lon != 0) && (o.d("lat") != 0 || o.d("lon") != 0))
            km = String.valueOf(Math.round(distanceM(d.lat, d.lon, o.d("lat"), o.d("lon")) / 100) / 10.0);
        String route = o.g("to").isEmpty() ? o.g("from") : o.g("from") + " - " + o.g("to");
        return new String[]{
                String.valueOf(o.id), route, o.g("comment"), o.g("extra"), o.g("pre"), o.g("tariff"), "", "",
                o.g("payment").equals("1") ? "1" : "0", s == null ? "" : s.name, o.g("lat"), o.g("lon"), o.g("price"),
                o.g("arrival").equals("1") ? "1" : "0", km, o.g("tarif_add"), "", "", "", "", points(o)};
    }

    /** unpaid_orders row: id, created, start, finish, -, sum, currency, from, to, status 0, URL, SMS. */
    static String[] unpaid(DispatchState st, Unpaid u) {
        Order o = st.orders.get(u.orderId);
        Driver d = st.drivers.get(u.driver);
        return new String[]{
                String.valueOf(u.orderId), DispatchState.fmt(o.createdAt), DispatchState.fmt(o.assignedAt),
                DispatchState.fmt(o.finishedAt), "", DispatchState.money(u.sum), d == null ? "" : setting(d, 18),
                o.g("from"), o.g("to"), "0", u.url, st.smsAllowed ? "t" : "f"};
    }

    static String sector(Order o) {
        return o.g("sector").isEmpty() ? "0" : o.g("sector");
    }

    /** Column 25 / 31 / 20: JSON list of {main, secondary} stops (NewJsonOrder). */
    static String points(Order o) {
        if (!o.g("points").isEmpty()) return o.g("points");
        if (o.g("from").isEmpty()) return "";
        StringBuilder b = new StringBuilder("[{\"main\":").append(Json.quote(o.g("from"))).append("}");
        if (!o.g("to").isEmpty()) b.append(",{\"main\":").append(Json.quote(o.g("to"))).append("}");
        return b.append(']').toString();
    }

    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
