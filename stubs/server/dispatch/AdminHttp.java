// Stand-in for the taxi service's dispatch server (not the real one): the dispatcher's admin
// paths, GET /admin/<action>?k=v..., a thin layer over the public DispatchState methods.
package dispatch;

import java.util.*;

final class AdminHttp {
    private AdminHttp() {
    }

    static final String HELP = String.join("\n",
            "Dispatcher admin paths (GET or POST, parameters in the query; replies are plain text):",
            "  /admin/state                                   dump of drivers, orders, sectors, auctions, payments",
            "  /admin/add_driver?login=&pass=&call=&name=&service=1     -> Bearer token",
            "  /admin/driver_setting?login=&col=46&value=20   override one login-row column",
            "  /admin/driver_info?login=&text=&lat=&lon=      driver text (login col 3) / position",
            "  /admin/driver?login=                           driver snapshot",
            "  /admin/add_order?from=&to=&lat=&lon=&price=&payment=0|1|2|3&tariff=1&phone=&pre=+90|yyyy-MM-dd HH:mm:ss",
            "        &comment=&km=&to_lat=&to_lon=&tarif_add=1,2&sector=&arrival=1&...   -> order id",
            "  /admin/update_order?id=&<fields>               change fields (accepted order -> my_order_change)",
            "  /admin/offer_order?id=&login=                  assign a free order to a driver",
            "  /admin/cancel_order?id=                        dispatcher cancels",
            "  /admin/order?id=                               order snapshot (state, facts, log)",
            "  /admin/message?login=(empty = all)&text=       -> message id",
            "  /admin/inbox?login=                            messages the driver sent",
            "  /admin/open_auction?order=&mode=first|lowest&logins=a,b   -> auction id",
            "  /admin/close_auction?id=                       -> winner login (lowest price)",
            "  /admin/sos?login=                              raise that driver's SOS",
            "  /admin/account?login=&amount=-5&text=&note=    account entry",
            "  /admin/rating?login=&rating=4.8&r100=96&rate=5;Fine&rate=4;",
            "  /admin/mark_paid?order=                        card payment received",
            "  /admin/config_row?tag=tarif_add&cols=4|Animal|15|f|t     add a config row",
            "  /admin/clear_config?tag=                       tags: " + DispatchState.CONFIG_TAGS,
            "  /admin/add_sector?id=&name=&poly=lon,lat,lon,lat,...",
            "  /admin/commission?percent=10   /admin/pre_order_lead?minutes=30   /admin/advance_clock?seconds=60",
            "  /admin/reviews                                 client reviews posted by drivers",
            "  /admin/seed?lat=&lon=                          add the demo data", "");

    static String handle(DispatchState st, String action, List<String[]> query) {
        Map<String, String> p = new LinkedHashMap<>();
        List<String> rates = new ArrayList<>();
        for (String[] kv : query) {
            if (kv[0].equals("rate")) rates.add(kv[1]);
            else p.put(kv[0], kv[1]);
        }
        switch (action) {
            case "help": return HELP;
            case "state": return st.dump();
            case "add_driver":
                return st.addDriver(req(p, "login"), req(p, "pass"), p.getOrDefault("call", p.get("login")),
                        p.getOrDefault("name", ""), p.getOrDefault("service", "1")) + "\n";
            case "driver_setting":
                st.setDriverSetting(req(p, "login"), Integer.parseInt(req(p, "col")), p.getOrDefault("value", ""));
                return "ok\n";
            case "driver_info":
                st.setDriverInfo(req(p, "login"), p.get("text"), DispatchState.num(p.get("lat")), DispatchState.num(p.get("lon")));
                return "ok\n";
            case "driver": return lines(st.driverInfo(req(p, "login")));
            case "add_order": return st.addOrder(p) + "\n";
            case "update_order": {
                int id = Integer.parseInt(req(p, "id"));
                st.updateOrder(id, p);
                return "ok\n";
            }
            case "offer_order": st.offerOrder(Integer.parseInt(req(p, "id")), req(p, "login")); return "ok\n";
            case "cancel_order": st.cancelOrder(Integer.parseInt(req(p, "id"))); return "ok\n";
            case "order": return lines(st.orderInfo(Integer.parseInt(req(p, "id"))));
            case "message": return st.sendMessage(p.get("login"), req(p, "text")) + "\n";
            case "inbox": {
                StringBuilder b = new StringBuilder();
                for (String[] m : st.inbox(req(p, "login"))) b.append(String.join(" | ", m)).append('\n');
                return b.toString();
            }
            case "open_auction": {
                String logins = p.getOrDefault("logins", "");
                return st.openAuction(Integer.parseInt(req(p, "order")), "lowest".equals(p.get("mode")),
                        logins.isEmpty() ? new String[0] : logins.split(",")) + "\n";
            }
            case "close_auction": return st.closeAuction(Integer.parseInt(req(p, "id"))) + "\n";
            case "sos": st.raiseSos(req(p, "login")); return "ok\n";
            case "account":
                st.addAccountEntry(req(p, "login"), Double.parseDouble(req(p, "amount")), p.getOrDefault("text", ""), p.get("note"));
                return "ok\n";
            case "rating":
                st.setRating(req(p, "login"), req(p, "rating"), p.getOrDefault("r100", "0"), rates.toArray(new String[0]));
                return "ok\n";
            case "mark_paid": return st.markPaid(Integer.parseInt(req(p, "order"))) + "\n";
            case "config_row": st.addConfigRow(req(p, "tag"), p.getOrDefault("cols", "").split("\\|", -1)); return "ok\n";
            case "clear_config": st.clearConfig(req(p, "tag")); return "ok\n";
            case "add_sector": {
                String[] c = req(p, "poly").split(",");
                double[] poly = new double[c.length];
                for (int k = 0; k < c.length; k++) poly[k] = Double.parseDouble(c[k].trim());
                st.addSector(Integer.parseInt(req(p, "id")), req(p, "name"), poly);
                return "ok\n";
            }
            case "commission": st.setCommissionPercent(Double.parseDouble(req(p, "percent"))); return "ok\n";
            case "pre_order_lead": st.setPreOrderLeadMinutes(Integer.parseInt(req(p, "minutes"))); return "ok\n";
            case "advance_clock":
                st.advanceClock((long) (DispatchState.num(p.get("seconds")) * 1000 + DispatchState.num(p.get("ms"))));
                return "ok\n";
            case "reviews": {
                StringBuilder b = new StringBuilder();
                for (Map<String, String> r : st.reviews()) b.append(r).append('\n');
                return b.toString();
            }
            case "seed": Seed.demo(st, DispatchState.num(p.getOrDefault("lat", "50.4501")), DispatchState.num(p.getOrDefault("lon", "30.5234"))); return "ok\n";
            default: throw new IllegalArgumentException("unknown admin action '" + action + "', see /admin/help");
        }
    }

    private static String req(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("parameter '" + k + "' missing");
        return v;
    }

    private static String lines(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return b.toString();
    }
}
