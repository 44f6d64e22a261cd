// Stand-in for the taxi service's dispatch server (not the real one): all server state, the poll
// (/taxi/driver.php) command handling and the dispatcher's admin API. Every public method is
// synchronized; replies are computed from this state only.
package dispatch;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Holds drivers, orders, sector queues, auctions, unpaid card orders, trips and config blocks in
 * memory. poll checks login and pass, splits query pairs into command segments, runs writes before
 * reads, then adds order lists, one queued message and an open auction, which Reply renders as
 * pipe-joined rows in tags. Orders go FREE to ASSIGNED (reverted by expire after the driver's
 * column 46 seconds) or AUCTION, then ACCEPTED, AT_PICKUP, CLIENT_IN and FINISHED, which logs a
 * trip, a commission entry when positive and, for payment 2 or 3, an Unpaid. Config edits bump
 * configVersion so drivers get the anytime blocks next poll.
 */
public final class DispatchState {

    public enum OrderState { FREE, ASSIGNED, AUCTION, ACCEPTED, AT_PICKUP, CLIENT_IN, FINISHED, CANCELLED }

    static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("log_in", "set_order", "take_order",
            "set_left_order", "set_auction", "set_message", "set_sos", "set_work_status", "set_car_line",
            "set_phone_to_client", "get_account_info", "get_cars_position", "get_car_line_areas",
            "get_areas_info", "get_unpaid_status", "pay_by_cash", "pay_sms_send"));
    /** Read commands are answered from the state after all commands of the poll ran. */
    static final Set<String> READS = new HashSet<>(Arrays.asList("get_account_info", "get_cars_position",
            "get_car_line_areas", "get_areas_info", "get_unpaid_status"));
    /** Config blocks sent with every login. */
    public static final List<String> CONFIG_TAGS = Arrays.asList("tarif", "tarif_add", "tarif_km", "tarif_time",
            "tarif_area", "tariff_area_time", "cancel_reasons", "pay_links", "printer", "taxi_name");
    /** Config blocks the app reads at any time: re-sent on the next poll after a change. */
    static final List<String> ANYTIME_TAGS = Arrays.asList("tarif", "tarif_add", "pay_links", "printer",
            "cancel_reasons", "taxi_name");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ACC_TS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /** Order fields (admin keys) and their defaults. */
    static final Map<String, String> ORDER_DEFAULTS = new LinkedHashMap<>();
    static {
        String[] d = {"from", "", "to", "", "comment", "", "pre", "", "tariff", "1", "lat", "0", "lon", "0",
                "to_lat", "0", "to_lon", "0", "payment", "0", "price", "0", "price_mode", "", "phone", "",
                "km", "0", "sector", "", "tarif_add", "", "bonus", "0", "discount", "0", "discount_kind", "0",
                "markup", "0", "markup_pct", "0", "rating", "0", "flame", "0", "stops", "", "locked", "f",
                "arrival", "0", "jobs", "", "cancels", "", "extra", "", "points", ""};
        for (int k = 0; k < d.length; k += 2) ORDER_DEFAULTS.put(d[k], d[k + 1]);
    }
    static final Set<String> NUMERIC = new HashSet<>(Arrays.asList("tariff", "lat", "lon", "to_lat", "to_lon",
            "payment", "price", "price_mode", "km", "sector", "bonus", "discount", "discount_kind", "markup",
            "markup_pct", "rating", "flame", "arrival"));

    static final class Driver {
        final String login;
        String pass, callSign, name, serviceId, token, text = "", key = "";
        double balance;
        final Map<Integer, String> settings = new HashMap<>();
        final List<String[]> account = new ArrayList<>();      // newest first: date, amount, text, note, id
        String rating = "5.0", rating100 = "100";
        final List<String> rates = new ArrayList<>();          // "stars;comment"
        double lat, lon, speed, azimuth;
        long lastSeen = -1;
        int workStatus;
        boolean sos;
        final Deque<String[]> outbox = new ArrayDeque<>();     // dispatcher -> driver: text, id
        final List<String[]> inbox = new ArrayList<>();       // driver -> dispatcher: time, reply-to id, text
        int configSeen = -1;

        Driver(String login) {
            this.login = login;
        }
    }

    static final class Order {
        final int id;
        OrderState state = OrderState.FREE;
        final Map<String, String> f = new HashMap<>();
        String driver;                                          // login of the assigned / accepting driver
        long createdAt, assignedAt, deadline, finishedAt;
        boolean changed;                                        // dispatcher edit not yet sent as my_order_change
        final Map<String, String> facts = new LinkedHashMap<>();
        final List<String> log = new ArrayList<>();

        Order(int id) {
            this.id = id;
        }

        String g(String k) {
            String v = f.get(k);
            return v != null ? v : ORDER_DEFAULTS.getOrDefault(k, "");
        }

        double d(String k) {
            try {
                return Double.parseDouble(g(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean active() {
            return state == OrderState.ACCEPTED || state == OrderState.AT_PICKUP || state == OrderState.CLIENT_IN;
        }
    }

    static final class Sector {
        final int id;
        final String name;
        final double[] poly;                                    // lon,lat pairs
        final List<String> queue = new ArrayList<>();           // driver logins

        Sector(int id, String name, double[] poly) {
            this.id = id;
            this.name = name;
            this.poly = poly;
        }
    }

    static final class Auction {
        final int id, orderId;
        final boolean lowestPrice;
        final Set<String> eligible;                             // null = every free driver
        final Set<String> answered = new HashSet<>();
        final List<String[]> bids = new ArrayList<>();          // login, minutes, price
        boolean open = true;
        String winner;

        Auction(int id, int orderId, boolean lowestPrice, Set<String> eligible) {
            this.id = id;
            this.orderId = orderId;
            this.lowestPrice = lowestPrice;
            this.eligible = eligible;
        }
    }

    static final class Unpaid {
        final int orderId;
        final String driver, url;
        final double sum;
        String phone = "";
        boolean paid;
        final long createdAt;

        Unpaid(int orderId, String driver, double sum, String url, long createdAt) {
            this.orderId = orderId;
            this.driver = driver;
            this.sum = sum;
            this.url = url;
            this.createdAt = createdAt;
        }
    }

    /** A finished order, a trip without order or a street ("left") trip: source of the stats. */
    static final class Trip {
        String login, kind, route = "";
        int orderId;
        long time;
        double price, distanceM, waitS, commission;
    }

    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new TreeMap<>();
    final Map<Integer, Sector> sectors = new LinkedHashMap<>();
    final Map<Integer, Auction> auctions = new LinkedHashMap<>();
    final Map<Integer, Unpaid> unpaid = new LinkedHashMap<>();
    final List<Trip> trips = new ArrayList<>();
    final List<Map<String, String>> reviews = new ArrayList<>();
    final Map<String, List<String[]>> config = new LinkedHashMap<>();
    int configVersion;
    int nextOrderId = 101, nextAuctionId = 1, nextMessageId = 1, nextEntryId = 1;
    double commissionPercent = 10;
    int preOrderLeadMinutes = 30, onlineSeconds = 60;
    boolean smsAllowed = true;
    long clockOffset;

    DispatchState() {
        for (String t : CONFIG_TAGS) config.put(t, new ArrayList<>());
    }

    // ------------------------------------------------------------------ time and formatting

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    static String fmt(long ms) {
        return ms <= 0 ? "" : LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(TS);
    }

    static long parseTime(String s) {
        return LocalDateTime.parse(s.trim().substring(0, 19), TS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String money(double d) {
        return Json.num2(d);
    }

    // ------------------------------------------------------------------ the poll

    /**
     * Answers one poll. params = the query pairs in order (decoded); host = the Host header (for
     * the pay URL). Command keys open segments; non-command keys before the first command and
     * login_id anywhere are global.
     */
    public synchronized String poll(List<String[]> params, String host) {
        long now = now();
        expire(now);
        Map<String, String> g = new HashMap<>();
        List<Map<String, String>> segs = new ArrayList<>();
        Map<String, String> cur = null;
        for (String[] p : params) {
            if (p[0].equals("login_id")) {
                g.put("login_id", p[1]);
            } else if (COMMANDS.contains(p[0])) {
                cur = new HashMap<>();
                cur.put("#", p[0]);
                cur.put(p[0], p[1]);
                segs.add(cur);
            } else if (cur == null) {
                g.put(p[0], p[1]);
            } else {
                cur.put(p[0], p[1]);
            }
        }
        Driver d = drivers.get(g.getOrDefault("login", ""));
        if (d == null || !d.pass.equals(g.get("pass"))) {
            return "<s><message>Wrong login or password|0</message></s>";
        }
        d.lastSeen = now;
        d.key = g.getOrDefault("key", "");
        double lat = num(g.get("lat")), lon = num(g.get("lon"));
        if (lat != 0 || lon != 0) {
            d.lat = lat;
            d.lon = lon;
        }
        d.speed = num(g.get("speed"));
        d.azimuth = num(g.get("azimuth"));

        Reply r = new Reply();
        boolean login = false;
        for (Map<String, String> s : segs) {
            String c = s.get("#");
            if (READS.contains(c)) continue;
            switch (c) {
                case "log_in": login = true; break;
                case "set_order": r.one("set_order", setOrder(d, ival(s.get("id_order")), now) ? "1" : "0"); break;
                case "take_order": takeOrder(d, s, now, host); r.one("take_order", s.getOrDefault("take_key", "")); break;
                case "set_left_order": leftOrder(d, s, now); r.one("set_left_order", s.getOrDefault("left_key", "0")); break;
                case "set_auction": bid(d, s, now); r.one("set_auction", "1"); break;
                case "set_message":
                    d.inbox.add(new String[]{fmt(now), s.getOrDefault("id_msg", "0"), s.getOrDefault("text", "")});
                    r.one("set_message", "1");
                    break;
                case "set_sos": sos(d); r.one("set_sos", "1"); break;
                case "set_work_status": d.workStatus = ival(s.get("set_work_status")); break;
                case "set_car_line": carLine(d, ival(s.get("set_car_line")), ival(s.get("id_area"))); r.one("set_car_line", "1"); break;
                case "set_phone_to_client": {
                    Order o = orders.get(ival(s.get("id_order")));
                    boolean ok = o != null && d.login.equals(o.driver) && o.active() && !o.g("phone").isEmpty();
                    if (ok) o.log.add(fmt(now) + " call request");
                    r.one("set_phone_to_client", ok ? "1" : "0");
                    break;
                }
                case "pay_by_cash": {
                    Unpaid u = unpaid.get(ival(s.get("id_unpaid_order")));
                    boolean ok = u == null || u.driver.equals(d.login);
                    if (u != null && ok) u.paid = true;
                    r.one("pay_by_cash", ok ? "t" : "f");
                    break;
                }
                case "pay_sms_send": {
                    Unpaid u = unpaid.get(ival(s.get("id_unpaid_order")));
                    boolean ok = u != null && u.driver.equals(d.login);
                    if (ok) u.phone = s.getOrDefault("phone", "");
                    r.one("pay_sms_send", ok || u == null ? "t" : "f");
                    break;
                }
                default: break;
            }
        }
        for (Map<String, String> s : segs) {
            String c = s.get("#");
            if (READS.contains(c)) read(d, c, s, r);
        }
        if (login) {
            if (g.containsKey("login_id")) r.one("login_id", g.get("login_id"));
            r.put("login", Collections.singletonList(Rows.login(this, d)));
            List<String> rating = new ArrayList<>(Arrays.asList(d.rating, d.rating100));
            rating.addAll(d.rates);
            r.put("rating", Collections.singletonList(rating.toArray(new String[0])));
            r.put("area_border", areaBorder());
            for (String t : CONFIG_TAGS) r.put(t, config.get(t));
            d.configSeen = configVersion;
        } else if (d.configSeen != configVersion) {
            for (String t : ANYTIME_TAGS) if (!config.get(t).isEmpty()) r.put(t, config.get(t));
            d.configSeen = configVersion;
        }
        r.one("work_status", String.valueOf(d.workStatus));
        r.one("get_time", String.valueOf(now / 1000));
        Sector q = queueOf(d.login);
        if (q != null) r.one("sinfo", q.name, String.valueOf(q.queue.indexOf(d.login) + 1));
        List<String[]> free = new ArrayList<>(), pre = new ArrayList<>(), mine = new ArrayList<>(), changed = new ArrayList<>();
        Order assigned = null;
        for (Order o : orders.values()) {
            boolean own = d.login.equals(o.driver);
            if (o.state == OrderState.FREE || (o.state == OrderState.ASSIGNED && own)) {
                boolean far = !o.g("pre").isEmpty() && parseTime(o.g("pre")) - now > preOrderLeadMinutes * 60000L;
                (far ? pre : free).add(Rows.order(o, own));
            }
            if (o.state == OrderState.ASSIGNED && own && assigned == null) assigned = o;
            if (o.active() && own) {
                mine.add(Rows.myOrder(this, o));
                if (o.changed && changed.isEmpty()) {
                    changed.add(Rows.myOrder(this, o));
                    o.changed = false;
                }
            }
        }
        r.put("order", free);
        r.put("pr_order", pre);
        r.put("my_order", mine);
        r.put("my_order_change", changed);
        if (assigned != null) r.put("order_assigned", Collections.singletonList(Rows.assigned(this, assigned, d)));
        String[] m = d.outbox.poll();
        if (m != null) r.one("message", m);
        Auction a = auctionFor(d);
        if (a != null) {
            Order o = orders.get(a.orderId);
            r.one("auction", String.valueOf(a.id), o.g("from"), o.g("to"), o.g("tariff"), o.g("price"));
        }
        return r.render();
    }

    private void read(Driver d, String c, Map<String, String> s, Reply r) {
        switch (c) {
            case "get_account_info": {
                int page = Math.max(1, s.containsKey("page") ? ival(s.get("page")) : 1);
                int from = (page - 1) * 10, to = Math.min(d.account.size(), page * 10);
                r.put("account_info", from < to ? new ArrayList<>(d.account.subList(from, to)) : new ArrayList<>());
                r.one("account_balance", money(d.balance));
                break;
            }
            case "get_cars_position": {
                List<String[]> rows = new ArrayList<>();
                String call = s.getOrDefault("call_position", "");
                for (Driver x : drivers.values()) {
                    boolean wanted = call.isEmpty() ? x != d && online(x) : x.callSign.equals(call);
                    if (wanted && (x.lat != 0 || x.lon != 0))
                        rows.add(new String[]{x.callSign, String.valueOf(x.lat), String.valueOf(x.lon), String.valueOf(carStatus(x))});
                }
                r.put("cars_position", rows);
                break;
            }
            case "get_car_line_areas": {
                List<String[]> rows = new ArrayList<>();
                for (Sector x : sectors.values())
                    rows.add(new String[]{String.valueOf(x.id), x.name, String.valueOf(x.queue.size()),
                            String.valueOf(x.queue.indexOf(d.login) + 1)});
                r.put("car_line_areas", rows);
                break;
            }
            case "get_areas_info": {
                List<String[]> rows = new ArrayList<>();
                Sector x = sectors.get(ival(s.get("id_area")));
                if (x != null) for (String l : x.queue) {
                    Driver q = drivers.get(l);
                    int st = carStatus(q);
                    rows.add(st == 2 ? new String[]{q.callSign, "0", "1", "0"}
                            : st == 3 ? new String[]{q.callSign, "0", "0", "1"} : new String[]{q.callSign, "1", "0", "0"});
                }
                r.put("areas_info", rows);
                break;
            }
            case "get_unpaid_status": {
                Unpaid u = unpaid.get(ival(s.get("id_unpaid_order")));
                boolean out = u != null && !u.paid && u.driver.equals(d.login);
                r.put("unpaid_orders", out ? Collections.singletonList(Rows.unpaid(this, u)) : new ArrayList<>());
                break;
            }
            default: break;
        }
    }

    /** 2 busy (has an accepted order), 3 pause, else the work status (0 free). */
    int carStatus(Driver x) {
        for (Order o : orders.values()) if (o.active() && x.login.equals(o.driver)) return 2;
        return x.workStatus;
    }

    boolean online(Driver x) {
        return x.lastSeen >= 0 && now() - x.lastSeen <= onlineSeconds * 1000L;
    }

    private boolean setOrder(Driver d, int id, long now) {
        Order o = orders.get(id);
        if (o == null || o.state != OrderState.FREE) return false;
        assign(o, d.login, now, "requested by " + d.login);
        return true;
    }

    private void assign(Order o, String login, long now, String why) {
        o.state = OrderState.ASSIGNED;
        o.driver = login;
        o.assignedAt = now;
        o.log.add(fmt(now) + " assigned: " + why);
    }

    private void takeOrder(Driver d, Map<String, String> s, long now, String host) {
        int kind = ival(s.get("take_order"));
        int id = ival(s.get("id_order"));
        Order o = orders.get(id);
        boolean own = o != null && d.login.equals(o.driver);
        if (kind == 6 && id == 0) {
            if (num(s.get("price_fact")) > 0 || num(s.get("distance_fact")) > 0)
                addTrip(d, "no_order", 0, "", s.get("price_fact"), s.get("distance_fact"), s.get("time_wait_fact"), now);
            return;
        }
        if (o == null) return;
        if (kind == 1 && (o.state == OrderState.FREE || (o.state == OrderState.ASSIGNED && own))) {
            o.state = OrderState.ACCEPTED;
            o.driver = d.login;
            if (o.assignedAt == 0) o.assignedAt = now;
            o.deadline = now + ival(s.get("minutes")) * 60000L;
            o.log.add(fmt(now) + " accepted, " + ival(s.get("minutes")) + " min");
            carLine(d, 2, 0);
        } else if (kind == 5 && own && (o.state == OrderState.ASSIGNED || o.active())) {
            String reason = s.getOrDefault("reason", "");
            o.log.add(fmt(now) + (o.state == OrderState.ASSIGNED ? " refused" : " cancelled by driver: " + reason));
            if (o.active()) o.f.put("cancel_reason", reason);
            o.state = OrderState.FREE;
            o.driver = null;
            o.deadline = 0;
        } else if (kind == 2 && own && (o.state == OrderState.ACCEPTED || o.state == OrderState.AT_PICKUP)) {
            o.state = OrderState.AT_PICKUP;
            o.log.add(fmt(now) + " at pickup");
        } else if ((kind == 3 || kind == 7) && own && o.active()) {
            o.state = OrderState.CLIENT_IN;
            o.log.add(fmt(now) + " client in (" + kind + ")");
        } else if (kind == 6 && own && o.active()) {
            for (String k : new String[]{"distance_fact", "time_wait_fact", "price_fact", "bonus_summ_fact",
                    "discount_summ_fact", "add_price", "tzt"})
                o.facts.put(k, s.getOrDefault(k, ""));
            o.state = OrderState.FINISHED;
            o.finishedAt = now;
            o.log.add(fmt(now) + " finished");
            String route = o.g("to").isEmpty() ? o.g("from") : o.g("from") + " - " + o.g("to");
            double price = num(s.get("price_fact"));
            addTrip(d, "order", o.id, route, s.get("price_fact"), s.get("distance_fact"), s.get("time_wait_fact"), now);
            int pay = (int) o.d("payment");
            if (pay == 2 || pay == 3) {
                double sum = price > 0 ? price : o.d("price");
                unpaid.put(o.id, new Unpaid(o.id, d.login, sum, "http://" + host + "/taxi/pay/" + o.id, now));
            }
        }
    }

    private void leftOrder(Driver d, Map<String, String> s, long now) {
        addTrip(d, "left", 0, "Street order", s.get("price_fact_l"), s.get("distance_fact_l"), s.get("time_wait_fact_l"), now);
    }

    private void addTrip(Driver d, String kind, int orderId, String route, String price, String dist, String wait, long now) {
        Trip t = new Trip();
        t.login = d.login;
        t.kind = kind;
        t.orderId = orderId;
        t.route = route;
        t.time = now;
        t.price = num(price);
        t.distanceM = num(dist);
        t.waitS = num(wait);
        t.commission = Math.round(t.price * commissionPercent) / 100.0;
        trips.add(t);
        if (t.commission > 0) {
            String what = orderId > 0 ? "Commission, order #" + orderId : "Commission, " + route.toLowerCase(Locale.ROOT);
            entry(d, -t.commission, what, "", "c" + trips.size(), now);
        }
    }

    private void entry(Driver d, double amount, String text, String note, String id, long now) {
        d.balance = Math.round((d.balance + amount) * 100) / 100.0;
        d.account.add(0, new String[]{LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).format(ACC_TS),
                (amount > 0 ? "+" : "") + money(amount), text, note, id});
    }

    private void bid(Driver d, Map<String, String> s, long now) {
        Auction a = auctions.get(ival(s.get("id_order")));
        if (a == null || !a.open || a.answered.contains(d.login)) return;
        a.answered.add(d.login);
        if (ival(s.get("set_auction")) != 1) return;
        a.bids.add(new String[]{d.login, s.getOrDefault("time", "0"), s.getOrDefault("price", "")});
        if (!a.lowestPrice) settle(a, a.bids.get(0), now);
    }

    private void settle(Auction a, String[] bid, long now) {
        a.open = false;
        Order o = orders.get(a.orderId);
        if (bid == null) {
            o.state = OrderState.FREE;
            o.log.add(fmt(now) + " auction " + a.id + " closed without bids");
            return;
        }
        a.winner = bid[0];
        double price = num(bid[2]);
        if (price > 0) o.f.put("price", Json.text(price));
        o.state = OrderState.ACCEPTED;
        o.driver = bid[0];
        o.assignedAt = now;
        o.deadline = now + ival(bid[1]) * 60000L;
        o.log.add(fmt(now) + " auction " + a.id + " won by " + bid[0]);
        carLine(drivers.get(bid[0]), 2, 0);
    }

    private Auction auctionFor(Driver d) {
        if (d.workStatus != 0 || carStatus(d) == 2) return null;
        for (Auction a : auctions.values())
            if (a.open && !a.answered.contains(d.login) && (a.eligible == null || a.eligible.contains(d.login))) return a;
        return null;
    }

    private void sos(Driver d) {
        d.sos = true;
        for (Driver x : drivers.values())
            if (x != d && online(x)) x.outbox.add(new String[]{"#sos/" + d.callSign, String.valueOf(nextMessageId++)});
    }

    /** 1 join (leaving other queues), 2 leave all, 4 leave that sector. */
    private void carLine(Driver d, int op, int area) {
        if (op == 1 && !sectors.containsKey(area)) return;
        for (Sector s : sectors.values()) if (op != 4 || s.id == area) s.queue.remove(d.login);
        if (op == 1) sectors.get(area).queue.add(d.login);
    }

    Sector queueOf(String login) {
        for (Sector s : sectors.values()) if (s.queue.contains(login)) return s;
        return null;
    }

    /** Assignments not answered within the driver's login[46] seconds go back to FREE. */
    private void expire(long now) {
        for (Order o : orders.values()) {
            if (o.state != OrderState.ASSIGNED) continue;
            Driver d = drivers.get(o.driver);
            int secs = d == null ? 30 : ival(Rows.setting(d, 46));
            if (secs > 0 && now - o.assignedAt > secs * 1000L) {
                o.state = OrderState.FREE;
                o.log.add(fmt(now) + " assignment to " + o.driver + " timed out");
                o.driver = null;
            }
        }
    }

    private List<String[]> areaBorder() {
        List<String[]> rows = new ArrayList<>();
        for (Sector s : sectors.values()) {
            if (s.poly.length < 6) continue;
            String[] row = new String[s.poly.length + 1];
            row[0] = String.valueOf(s.id);
            for (int k = 0; k < s.poly.length; k++) row[k + 1] = String.valueOf(Math.round(s.poly[k] * 1e6) / 1e6);
            rows.add(row);
        }
        return rows;
    }

    /** The sector whose polygon holds the point, or 0. */
    int sectorAt(double lat, double lon) {
        for (Sector s : sectors.values()) {
            boolean in = false;
            int n = s.poly.length / 2;
            for (int a = 0, b = n - 1; a < n; b = a++) {
                double xa = s.poly[2 * a], ya = s.poly[2 * a + 1], xb = s.poly[2 * b], yb = s.poly[2 * b + 1];
                if ((ya > lat) != (yb > lat) && lon < (xb - xa) * (lat - ya) / (yb - ya) + xa) in = !in;
            }
            if (in) return s.id;
        }
        return 0;
    }

    static double num(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int ival(String s) {
        return (int) num(s);
    }

    // ------------------------------------------------------------------ JSON API data

    synchronized Driver driverByToken(String token) {
        for (Driver d : drivers.values()) if (d.token.equals(token)) return d;
        return null;
    }

    /** Trips of a driver whose day lies in [start, end] (either may be null), newest first. */
    synchronized List<Trip> tripsOf(String login, LocalDate start, LocalDate end) {
        List<Trip> out = new ArrayList<>();
        for (int k = trips.size() - 1; k >= 0; k--) {
            Trip t = trips.get(k);
            LocalDate day = Instant.ofEpochMilli(t.time).atZone(ZoneId.systemDefault()).toLocalDate();
            if (t.login.equals(login) && (start == null || !day.isBefore(start)) && (end == null || !day.isAfter(end)))
                out.add(t);
        }
        return out;
    }

    synchronized boolean review(Driver d, int orderId, int rating, String note, boolean blacklist) {
        Order o = orders.get(orderId);
        if (o == null) return false;
        Map<String, String> r = new LinkedHashMap<>();
        r.put("order", String.valueOf(orderId));
        r.put("driver", d.login);
        r.put("rating", String.valueOf(rating));
        r.put("note", note);
        r.put("addToBlackList", String.valueOf(blacklist));
        reviews.add(r);
        o.log.add(fmt(now()) + " client rated " + rating + (blacklist ? " (blacklisted)" : ""));
        return true;
    }

    synchronized boolean payOnline(int orderId) {
        Unpaid u = unpaid.get(orderId);
        if (u == null) return false;
        u.paid = true;
        return true;
    }

    // ------------------------------------------------------------------ admin API (dispatcher)

    /** Adds (or replaces) a driver. Returns its Bearer token (login column 70). */
    public synchronized String addDriver(String login, String pass, String callSign, String name, String serviceId) {
        Driver d = drivers.containsKey(login) ? drivers.get(login) : new Driver(login);
        d.pass = pass;
        d.callSign = callSign;
        d.name = name == null ? "" : name;
        d.text = d.name;
        d.serviceId = serviceId == null || serviceId.isEmpty() ? "1" : serviceId;
        if (d.token == null) d.token = UUID.randomUUID().toString().replace("-", "");
        drivers.put(login, d);
        return d.token;
    }

    /** Overrides one login-row column (0..83) for a driver, e.g. 46 = assignment timeout seconds. */
    public synchronized void setDriverSetting(String login, int col, String value) {
        need(login).settings.put(col, value);
    }

    /** Sets the driver's text (login column 3) and position (lat/lon; 0,0 = keep). */
    public synchronized void setDriverInfo(String login, String text, double lat, double lon) {
        Driver d = need(login);
        if (text != null) d.text = text;
        if (lat != 0 || lon != 0) {
            d.lat = lat;
            d.lon = lon;
        }
    }

    /** Convenience: a free order with a fixed price (0 = none). */
    public synchronized int addOrder(String from, String to, double lat, double lon, double price) {
        return addOrder(fields("from", from, "to", to, "lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "price", Json.text(price)));
    }

    /**
     * Adds a free order (or a pre-order when "pre" is set) and returns its id. Keys: see
     * ORDER_DEFAULTS (from, to, comment, pre = "yyyy-MM-dd HH:mm:ss" or "+minutes", tariff (1-based),
     * lat, lon, to_lat, to_lon, payment 0 cash/1 cashless/2,3 card, price, phone, km, sector, ...).
     * Also: "id" to choose the id.
     */
    public synchronized int addOrder(Map<String, String> fields) {
        Map<String, String> f = new HashMap<>(fields);
        int id = f.containsKey("id") ? Integer.parseInt(f.remove("id")) : nextOrderId;
        if (orders.containsKey(id)) throw new IllegalArgumentException("order " + id + " exists");
        nextOrderId = Math.max(nextOrderId, id + 1);
        Order o = new Order(id);
        o.createdAt = now();
        put(o, f);
        orders.put(id, o);
        o.log.add(fmt(o.createdAt) + " created");
        return id;
    }

    /** Changes order fields; an accepted order is re-sent once as my_order_change. */
    public synchronized void updateOrder(int id, Map<String, String> fields) {
        Order o = needOrder(id);
        Map<String, String> f = new HashMap<>(fields);
        f.remove("id");
        put(o, f);
        o.changed = o.active();
    }

    private void put(Order o, Map<String, String> f) {
        for (Map.Entry<String, String> e : f.entrySet()) {
            String k = e.getKey(), v = e.getValue() == null ? "" : e.getValue();
            if (!ORDER_DEFAULTS.containsKey(k)) throw new IllegalArgumentException("unknown order field " + k);
            if (NUMERIC.contains(k) && !v.isEmpty()) Double.parseDouble(v);
            if (k.equals("pre") && v.startsWith("+")) v = fmt(now() + Long.parseLong(v.substring(1)) * 60000L);
            else if (k.equals("pre") && !v.isEmpty()) parseTime(v);
            o.f.put(k, v);
        }
        if (o.g("sector").isEmpty() && (o.d("lat") != 0 || o.d("lon") != 0)) {
            int s = sectorAt(o.d("lat"), o.d("lon"));
            if (s != 0) o.f.put("sector", String.valueOf(s));
        }
    }

    /** Offers (assigns) an order to a driver: it gets order_assigned until it answers or times out. */
    public synchronized void offerOrder(int id, String login) {
        Order o = needOrder(id);
        need(login);
        if (o.state != OrderState.FREE) throw new IllegalStateException("order " + id + " is " + o.state);
        assign(o, login, now(), "offered by dispatcher");
    }

    /** Dispatcher cancels an order: it leaves every list. */
    public synchronized void cancelOrder(int id) {
        Order o = needOrder(id);
        o.state = OrderState.CANCELLED;
        o.log.add(fmt(now()) + " cancelled by dispatcher");
    }

    /** Queues a message for one driver (login) or all (null, "" or "*"); returns its id. */
    public synchronized int sendMessage(String login, String text) {
        int id = nextMessageId++;
        for (Driver d : drivers.values())
            if (login == null || login.isEmpty() || login.equals("*") || d.login.equals(login))
                d.outbox.add(new String[]{text, String.valueOf(id)});
        return id;
    }

    /** Opens an auction for a free order. lowestPrice=false: the first bid wins; else closeAuction picks. */
    public synchronized int openAuction(int orderId, boolean lowestPrice, String... logins) {
        Order o = needOrder(orderId);
        if (o.state != OrderState.FREE) throw new IllegalStateException("order " + orderId + " is " + o.state);
        o.state = OrderState.AUCTION;
        Set<String> el = logins == null || logins.length == 0 ? null : new HashSet<>(Arrays.asList(logins));
        Auction a = new Auction(nextAuctionId++, orderId, lowestPrice, el);
        auctions.put(a.id, a);
        o.log.add(fmt(now()) + " auction " + a.id + " opened");
        return a.id;
    }

    /** Closes an auction: the lowest price (earliest on a tie) wins; returns the winner or null. */
    public synchronized String closeAuction(int auctionId) {
        Auction a = auctions.get(auctionId);
        if (a == null) throw new IllegalArgumentException("no auction " + auctionId);
        if (!a.open) return a.winner;
        String[] best = null;
        for (String[] b : a.bids) {
            double p = num(b[2]) > 0 ? num(b[2]) : Double.MAX_VALUE;
            if (best == null || p < (num(best[2]) > 0 ? num(best[2]) : Double.MAX_VALUE)) best = b;
        }
        settle(a, best, now());
        return a.winner;
    }

    /** Raises a driver's SOS as if it pressed the button: other online drivers get #sos/<call>. */
    public synchronized void raiseSos(String login) {
        sos(need(login));
    }

    /** Adds an account entry (positive = credit) and changes the balance. */
    public synchronized void addAccountEntry(String login, double amount, String text, String note) {
        entry(need(login), amount, text, note == null ? "" : note, "a" + nextEntryId++, now());
    }

    /** Sets the rating shown on login: main rating, 100-scale and "stars;comment" rates. */
    public synchronized void setRating(String login, String rating, String rating100, String... rates) {
        Driver d = need(login);
        d.rating = rating;
        d.rating100 = rating100;
        d.rates.clear();
        d.rates.addAll(Arrays.asList(rates));
    }

    /** Marks an unpaid (card) order paid. */
    public synchronized boolean markPaid(int orderId) {
        return payOnline(orderId);
    }

    /** Adds a row to a config block (tarif, tarif_add, tarif_km, tarif_time, tarif_area, ...). */
    public synchronized void addConfigRow(String tag, String... cols) {
        List<String[]> rows = config.get(tag);
        if (rows == null) throw new IllegalArgumentException("unknown config block " + tag + ", use " + CONFIG_TAGS);
        if (tag.equals("printer") || tag.equals("taxi_name")) rows.clear();
        rows.add(cols);
        configVersion++;
    }

    public synchronized void clearConfig(String tag) {
        config.get(tag).clear();
        configVersion++;
    }

    /** Adds a sector (parking queue and tariff area) with its polygon as lon,lat pairs. */
    public synchronized void addSector(int id, String name, double... lonLat) {
        sectors.put(id, new Sector(id, name, lonLat));
        configVersion++;
    }

    public synchronized void setCommissionPercent(double percent) {
        commissionPercent = percent;
    }

    /** Pre-orders further ahead than this go to pr_order, nearer ones to order. */
    public synchronized void setPreOrderLeadMinutes(int minutes) {
        preOrderLeadMinutes = minutes;
    }

    /** Shifts the server clock (assignment timeouts, pre-order lead, get_time). */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    // ------------------------------------------------------------------ inspection (tests)

    /** Snapshot of an order: state, driver, fields, facts (fact.*), cancel_reason, log. */
    public synchronized Map<String, String> orderInfo(int id) {
        Order o = needOrder(id);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(o.id));
        m.put("state", o.state.name());
        m.put("driver", o.driver == null ? "" : o.driver);
        m.put("deadline", fmt(o.deadline));
        for (String k : ORDER_DEFAULTS.keySet()) m.put(k, o.g(k));
        m.put("cancel_reason", o.g("cancel_reason"));
        for (Map.Entry<String, String> e : o.facts.entrySet()) m.put("fact." + e.getKey(), e.getValue());
        Unpaid u = unpaid.get(id);
        m.put("unpaid", u == null ? "" : u.paid ? "paid" : "outstanding");
        m.put("sms_phone", u == null ? "" : u.phone);
        m.put("log", String.join("\n", o.log));
        return m;
    }

    public synchronized OrderState orderState(int id) {
        return needOrder(id).state;
    }

    /** Snapshot of a driver: balance, work_status, sos, position, sector, token, online. */
    public synchronized Map<String, String> driverInfo(String login) {
        Driver d = need(login);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("login", d.login);
        m.put("call", d.callSign);
        m.put("token", d.token);
        m.put("balance", money(d.balance));
        m.put("work_status", String.valueOf(d.workStatus));
        m.put("sos", String.valueOf(d.sos));
        m.put("lat", String.valueOf(d.lat));
        m.put("lon", String.valueOf(d.lon));
        Sector s = queueOf(login);
        m.put("sector", s == null ? "" : String.valueOf(s.id));
        m.put("online", String.valueOf(online(d)));
        m.put("pending_messages", String.valueOf(d.outbox.size()));
        m.put("account_entries", String.valueOf(d.account.size()));
        return m;
    }

    /** Messages the driver sent: {time, reply-to id, text}. */
    public synchronized List<String[]> inbox(String login) {
        return new ArrayList<>(need(login).inbox);
    }

    public synchronized List<Map<String, String>> reviews() {
        return new ArrayList<>(reviews);
    }

    public synchronized List<Integer> orderIds() {
        return new ArrayList<>(orders.keySet());
    }

    /** A plain-text dump of the whole state (GET /admin/state). */
    public synchronized String dump() {
        expire(now());
        StringBuilder b = new StringBuilder("time " + fmt(now()) + "\n");
        for (Driver d : drivers.values())
            b.append("driver ").append(d.login).append(" call=").append(d.callSign).append(" balance=")
                    .append(money(d.balance)).append(" status=").append(d.workStatus).append(" online=")
                    .append(online(d)).append(" pos=").append(d.lat).append(',').append(d.lon).append(" sos=")
                    .append(d.sos).append(" inbox=").append(d.inbox.size()).append('\n');
        for (Order o : orders.values())
            b.append("order ").append(o.id).append(' ').append(o.state).append(o.driver == null ? "" : " " + o.driver)
                    .append(" ").append(o.g("from")).append(" -> ").append(o.g("to")).append(" pre=").append(o.g("pre"))
                    .append(" pay=").append(o.g("payment")).append(" price=").append(o.g("price")).append('\n');
        for (Sector s : sectors.values()) b.append("sector ").append(s.id).append(' ').append(s.name).append(" queue=").append(s.queue).append('\n');
        for (Auction a : auctions.values())
            b.append("auction ").append(a.id).append(" order=").append(a.orderId).append(a.open ? " open" : " closed")
                    .append(" bids=").append(a.bids.size()).append(" winner=").append(a.winner).append('\n');
        for (Unpaid u : unpaid.values())
            b.append("unpaid ").append(u.orderId).append(' ').append(money(u.sum)).append(u.paid ? " paid" : " outstanding").append('\n');
        b.append("trips ").append(trips.size()).append(", reviews ").append(reviews.size()).append('\n');
        return b.toString();
    }

    /** Builds a field map from key, value pairs. */
    public static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        return m;
    }

    private Driver need(String login) {
        Driver d = drivers.get(login);
        if (d == null) throw new IllegalArgumentException("no driver " + login);
        return d;
    }

    private Order needOrder(int id) {
        expire(now());
        Order o = orders.get(id);
        if (o == null) throw new IllegalArgumentException("no order " + id);
        return o;
    }

    /** Reply blocks in insertion order; rendered as <s><tag>rows</tag>...</s>. */
    static final class Reply {
        final Map<String, List<String[]>> blocks = new LinkedHashMap<>();

        void put(String tag, List<String[]> rows) {
            blocks.put(tag, rows);
        }

        void one(String tag, String... cells) {
            blocks.put(tag, Collections.singletonList(cells));
        }

        /** Empty lists are left out, except the answers to read commands (an empty block = none). */
        String render() {
            StringBuilder b = new StringBuilder("<s>");
            for (Map.Entry<String, List<String[]>> e : blocks.entrySet()) {
                boolean read = e.getKey().equals("account_info") || e.getKey().equals("unpaid_orders")
                        || e.getKey().equals("cars_position") || e.getKey().equals("areas_info")
                        || e.getKey().equals("car_line_areas");
                if (e.getValue().isEmpty() && !read) continue;
                b.append('<').append(e.getKey()).append('>');
                for (int k = 0; k < e.getValue().size(); k++) {
                    if (k > 0) b.append("\r\n");
                    String[] row = e.getValue().get(k);
                    for (int c = 0; c < row.length; c++) {
                        if (c > 0) b.append('|');
                        b.append(cell(row[c]));
                    }
                }
                b.append("</").append(e.getKey()).append('>');
            }
            return b.append("</s>").toString();
        }

        static String cell(String v) {
            return v == null ? "" : v.replace("|", "").replace("\r", "").replace("</", "< /");
        }
    }
}
