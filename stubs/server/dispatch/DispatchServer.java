// Stand-in for the taxi service's dispatch server (not the real one): a small HTTP/1.1 server that
// serves plain HTTP and HTTPS on ONE port (the first byte 0x16 means a TLS ClientHello), with the
// driver poll, the JSON API, the logo, the route helper, the always-refusing licence/config
// stand-in and the dispatcher's /admin paths. JDK 17 only.
//
//   javac -d target/dispatch stubs/server/dispatch/*.java
//   java -cp target/dispatch dispatch.DispatchServer [port] [dataDir] [--lat=..] [--lon=..] [--also443] [--no-seed] [-v]
package dispatch;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.*;

public final class DispatchServer {
    public static final String STORE_PASSWORD = "changeit";
    private static volatile Path lastTrustStore, lastKeyStore;

    private final DispatchState state;
    private final SSLSocketFactory tls;
    private final List<ServerSocket> sockets = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dispatch-conn");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean verbose;

    private DispatchServer(DispatchState state, SSLSocketFactory tls) {
        this.state = state;
        this.tls = tls;
    }

    /** Starts a server with an empty state (port 0 = a free port). The TLS keystore goes to dataDir. */
    public static DispatchServer start(int port, Path dataDir) throws IOException {
        Path ks = ensureKeyStore(dataDir);
        DispatchServer s = new DispatchServer(new DispatchState(), sslFactory(ks));
        s.listen(port);
        return s;
    }

    public static DispatchServer start(int port, String dataDir) throws IOException {
        return start(port, Paths.get(dataDir));
    }

    /** Listens on one more port (e.g. 443 for config-server.example) with the same handler and certificate. */
    public DispatchServer listenAlso(int port) throws IOException {
        listen(port);
        return this;
    }

    public int port() {
        return sockets.get(0).getLocalPort();
    }

    /** "127.0.0.1:port", the form the app's address field takes. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The dispatcher's admin API (orders, drivers, messages, auctions, ...). */
    public DispatchState state() {
        return state;
    }

    public DispatchServer verbose(boolean v) {
        verbose = v;
        return this;
    }

    public void stop() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    /** PKCS12 trust store holding the server certificate (password "changeit"): javax.net.ssl.trustStore. */
    public static String trustStorePath() {
        return lastTrustStore == null ? null : lastTrustStore.toString();
    }

    /** PKCS12 key store with the server key and certificate (password "changeit"). */
    public static String keyStorePath() {
        return lastKeyStore == null ? null : lastKeyStore.toString();
    }

    public static String trustStorePassword() {
        return STORE_PASSWORD;
    }

    // ------------------------------------------------------------------ sockets and TLS

    private void listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        sockets.add(ss);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    pool.execute(() -> serve(c));
                } catch (IOException | RejectedExecutionException e) {
                    if (!ss.isClosed() && verbose) System.err.println("accept: " + e);
                }
            }
        }, "dispatch-accept-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket c) {
        try (Socket sock = c) {
            sock.setSoTimeout(20000);
            InputStream in = sock.getInputStream();
            int first = in.read();
            if (first < 0) return;
            if (first == 0x16) {
                SSLSocket ssl = (SSLSocket) tls.createSocket(sock, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                ssl.setUseClientMode(false);
                handle(ssl.getInputStream(), ssl.getOutputStream(), true);
                ssl.close();
            } else {
                PushbackInputStream pin = new PushbackInputStream(in, 1);
                pin.unread(first);
                handle(pin, sock.getOutputStream(), false);
            }
        } catch (Exception e) {
            if (verbose) System.err.println("connection: " + e);
        }
    }

    static synchronized Path ensureKeyStore(Path dir) throws IOException {
        Files.createDirectories(dir);
        Path ks = dir.resolve("dispatch-keystore.p12"), ts = dir.resolve("dispatch-truststore.p12");
        Path pem = dir.resolve("dispatch-cert.pem");
        if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(pem)) {
            Files.deleteIfExists(ks);
            Files.deleteIfExists(ts);
            keytool("-genkeypair", "-alias", "dispatch", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost, O=Dispatch stand-in", "-ext",
                    "SAN=dns:localhost,ip:127.0.0.1,dns:config-server.example",
                    "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "dispatch", "-keystore", ks.toString(), "-storepass", STORE_PASSWORD,
                    "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "dispatch", "-file", pem.toString(), "-storetype", "PKCS12",
                    "-keystore", ts.toString(), "-storepass", STORE_PASSWORD);
        }
        lastKeyStore = ks;
        lastTrustStore = ts;
        return ks;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static SSLSocketFactory sslFactory(Path ks) throws IOException {
        try (InputStream in = Files.newInputStream(ks)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("TLS setup: " + e, e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Response {
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];

        Response text(int code, String type, String s) {
            this.code = code;
            this.type = type;
            this.body = s.getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    private void handle(InputStream in, OutputStream out, boolean https) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return;
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int k = h.indexOf(':');
            if (k > 0) headers.put(h.substring(0, k).trim().toLowerCase(Locale.ROOT), h.substring(k + 1).trim());
        }
        byte[] body = readBody(in, headers);
        String[] parts = line.split(" ");
        String method = parts[0], target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        Response r = new Response();
        try {
            route(method, path, query, headers, new String(body, StandardCharsets.UTF_8), r);
        } catch (IllegalArgumentException | IllegalStateException e) {
            r.text(400, "text/plain; charset=utf-8", "error: " + e.getMessage() + "\n");
        } catch (RuntimeException e) {
            r.text(500, "text/plain; charset=utf-8", "error: " + e + "\n");
        }
        if (verbose) System.out.println((https ? "https " : "http ") + method + " " + target + " -> " + r.code);
        // Unlike a full HTTP/1.1 server, each connection answers a single request, always with
        // Connection: close, and every status other than 200 gets the reason phrase "Error".
        String head = "HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) out.write(r.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        if (c < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        // Chunk extensions after ";" and any trailer fields are read and dropped rather than kept
        // as headers.
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int n = size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (size != null && !size.isEmpty()) size = readLine(in);
                    return b.toByteArray();
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
        }
        int len = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
        return in.readNBytes(len);
    }

    /** Query pairs in order, URL-decoded (a malformed escape keeps the raw text). */
    static List<String[]> pairs(String query) {
        List<String[]> out = new ArrayList<>();
        for (String p : query.split("&")) {
            if (p.isEmpty()) continue;
            int k = p.indexOf('=');
            out.add(new String[]{decode(k < 0 ? p : p.substring(0, k)), k < 0 ? "" : decode(p.substring(k + 1))});
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ routes

    private void route(String method, String path, String query, Map<String, String> headers, String body, Response r) {
        String host = headers.getOrDefault("host", "127.0.0.1:" + port());
        if (path.equals("/taxi/driver.php")) {
            r.text(200, "text/html; charset=utf-8", state.poll(pairs(query), host));
        } else if (path.startsWith("/taxi/api/v2/driver/")) {
            api(path.substring("/taxi/api/v2/driver/".length()), headers, body, r);
        } else if (path.startsWith("/taxi/images/services/") && path.endsWith(".png")) {
            r.type = "image/png";
            r.body = logo(path.substring("/taxi/images/services/".length(), path.length() - 4));
        } else if (path.startsWith("/taxi/map/osrm_trans")) {
            r.text(200, "text/plain; charset=utf-8", osrm(query));
        } else if (path.startsWith("/taxi/pay/")) {
            boolean ok = state.payOnline(DispatchState.ival(path.substring("/taxi/pay/".length())));
            r.text(ok ? 200 : 404, "text/html; charset=utf-8",
                    "<html><body>" + (ok ? "Payment accepted (stand-in)" : "No such payment") + "</body></html>");
        } else if (path.equals("/driver_configs/driver_configs.php")) {
            // The licence/config stand-in always refuses: never a driver_config.
            r.text(200, "application/json; charset=utf-8",
                    "{\"error\":{\"code\":403,\"message\":\"Promo codes are not issued by this stand-in server\"}}");
        } else if (path.startsWith("/admin/")) {
            r.text(200, "text/plain; charset=utf-8", AdminHttp.handle(state, path.substring(7), pairs(query)));
        } else if (path.equals("/")) {
            r.text(200, "text/plain; charset=utf-8", "Dispatch stand-in server (not the real one). See /admin/help\n");
        } else {
            r.text(404, "text/plain; charset=utf-8", "not found\n");
        }
    }

    private void api(String sub, Map<String, String> headers, String body, Response r) {
        String auth = headers.getOrDefault("authorization", "");
        DispatchState.Driver d = auth.startsWith("Bearer ") ? state.driverByToken(auth.substring(7).trim()) : null;
        if (d == null) {
            r.text(401, "application/json", "{\"status\":false,\"error\":\"unauthorized\"}");
            return;
        }
        Map<String, Object> in;
        try {
            in = Json.object(body);
        } catch (RuntimeException e) {
            r.text(400, "application/json", "{\"status\":false,\"error\":" + Json.quote("bad JSON: " + e.getMessage()) + "}");
            return;
        }
        String json;
        if (sub.equals("stats/ordersByDays")) {
            int page = Math.max(1, (int) Json.num(in.get("page"), 1)), limit = Math.max(1, (int) Json.num(in.get("limit"), 10));
            Map<String, double[]> days = new LinkedHashMap<>();   // day -> count, distance km, commission, price
            for (DispatchState.Trip t : state.tripsOf(d.login, null, null)) {
                double[] a = days.computeIfAbsent(day(t), k -> new double[4]);
                a[0]++;
                a[1] += t.distanceM / 1000;
                a[2] += t.commission;
                a[3] += t.price;
            }
            List<String> items = new ArrayList<>();
            int k = 0;
            for (Map.Entry<String, double[]> e : days.entrySet()) {
                if (k++ / limit + 1 != page) continue;
                double[] a = e.getValue();
                items.add("{\"day\":" + Json.quote(e.getKey()) + ",\"count\":" + (int) a[0] + ",\"distance\":" + Json.num2(a[1])
                        + ",\"commission\":" + Json.num2(a[2]) + ",\"price\":" + Json.num2(a[3]) + "}");
            }
            json = "{\"status\":true,\"response\":[" + String.join(",", items) + "]}";
        } else if (sub.equals("stats/ordersByPeriod")) {
            double[] a = new double[4];
            for (DispatchState.Trip t : state.tripsOf(d.login, date(in.get("start")), date(in.get("end")))) {
                a[0]++;
                a[1] += t.distanceM / 1000;
                a[2] += t.commission;
                a[3] += t.price;
            }
            json = "{\"status\":true,\"response\":{\"count\":" + (int) a[0] + ",\"distance\":" + Json.num2(a[1])
                    + ",\"commission\":" + Json.num2(a[2]) + ",\"price\":" + Json.num2(a[3]) + "}}";
        } else if (sub.equals("stats/ordersInPeriod")) {
            int page = Math.max(1, (int) Json.num(in.get("page"), 1)), limit = Math.max(1, (int) Json.num(in.get("limit"), 10));
            List<DispatchState.Trip> all = state.tripsOf(d.login, date(in.get("start")), date(in.get("end")));
            List<String> items = new ArrayList<>();
            for (int k = (page - 1) * limit; k < Math.min(all.size(), page * limit); k++) {
                DispatchState.Trip t = all.get(k);
                items.add("{\"date_time\":" + Json.quote(DispatchState.fmt(t.time)) + ",\"route\":" + Json.quote(t.route)
                        + ",\"price\":" + Json.num2(t.price) + ",\"distance\":" + Json.num2(t.distanceM / 1000)
                        + ",\"time_wait\":" + Json.quote(String.valueOf(Math.round(t.waitS / 60))) + ",\"commission\":"
                        + Json.num2(t.commission) + "}");
            }
            json = "{\"status\":true,\"response\":[" + String.join(",", items) + "]}";
        } else if (sub.equals("route")) {
            List<double[]> pts = new ArrayList<>();
            Object list = in.get("points");
            if (list instanceof List) for (Object o : (List<?>) list) {
                if (o instanceof Map) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    pts.add(new double[]{Json.num(m.get("lat"), 0), Json.num(m.get("lng") != null ? m.get("lng") : m.get("lon"), 0)});
                }
            }
            if (pts.size() < 2) {
                r.text(400, "application/json", "{\"status\":false,\"error\":\"two points needed\"}");
                return;
            }
            // A grid city: between two points the road runs along the meridian, then the parallel.
            List<double[]> road = new ArrayList<>();
            for (double[] p : pts) {
                if (!road.isEmpty()) road.add(new double[]{p[0], road.get(road.size() - 1)[1]});
                road.add(p);
            }
            json = "{\"status\":true,\"response\":{\"route\":" + Json.quote(polyline(road)) + "}}";
        } else if (sub.matches("order/\\d+/review")) {
            int id = Integer.parseInt(sub.split("/")[1]);
            boolean ok = state.review(d, id, (int) Json.num(in.get("rating"), 0), Json.text(in.get("note")),
                    Boolean.TRUE.equals(in.get("addToBlackList")) || "true".equals(Json.text(in.get("addToBlackList"))));
            if (!ok) {
                r.text(404, "application/json", "{\"status\":false,\"error\":\"no such order\"}");
                return;
            }
            json = "{\"status\":true,\"response\":{}}";
        } else {
            r.text(404, "application/json", "{\"status\":false,\"error\":\"unknown endpoint\"}");
            return;
        }
        r.text(200, "application/json; charset=utf-8", json);
    }

    private static String day(DispatchState.Trip t) {
        return DispatchState.fmt(t.time).substring(0, 10);
    }

    private static LocalDate date(Object v) {
        String s = Json.text(v);
        return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10)) : null;
    }

    /** Google encoded polyline through the points (straight segments). */
    static String polyline(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            enc(lat - pLat, b);
            enc(lon - pLon, b);
            pLat = lat;
            pLon = lon;
        }
        return b.toString();
    }

    private static void enc(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    /** MyRoadManager: "json(" + {"route_geometry":[[lat,lon],...]} + ")" through the loc= points. */
    static String osrm(String query) {
        String q = decode(query.replace("+", "%2B"));
        int k = q.indexOf("url_get=");
        List<String> pts = new ArrayList<>();
        if (k >= 0) for (String part : q.substring(k + 8).split("\\|")) {
            if (!part.startsWith("loc=")) continue;
            String[] ll = part.substring(4).split(",");
            if (ll.length != 2) continue;
            // Along a grid street, as the JSON route does: first the meridian, then the parallel.
            if (!pts.isEmpty()) pts.add("[" + DispatchState.num(ll[0]) + "," + pts.get(pts.size() - 1).split(",")[1]);
            pts.add("[" + DispatchState.num(ll[0]) + "," + DispatchState.num(ll[1]) + "]");
        }
        return "json({\"route_geometry\":[" + String.join(",", pts) + "]})";
    }

    /** A 32x32 single-colour PNG, colour derived from the service id. */
    static byte[] logo(String id) {
        int rgb = 0x1565C0 ^ (id.hashCode() * 0x9E3779B1 & 0x7F7F7F);
        int w = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        byte[] buf = new byte[8192];
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    // ------------------------------------------------------------------ by hand

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String dir = "target/dispatch-data";
        double lat = 50.4501, lon = 30.5234;
        boolean also443 = false, seed = true, verbose = false;
        int plain = 0;
        for (String a : args) {
            if (a.startsWith("--lat=")) lat = Double.parseDouble(a.substring(6));
            else if (a.startsWith("--lon=")) lon = Double.parseDouble(a.substring(6));
            else if (a.equals("--also443")) also443 = true;
            else if (a.equals("--no-seed")) seed = false;
            else if (a.equals("-v")) verbose = true;
            else if (plain++ == 0) port = Integer.parseInt(a);
            else dir = a;
        }
        DispatchServer s = start(port, dir).verbose(verbose);
        if (also443) s.listenAlso(443);
        if (seed) Seed.demo(s.state(), lat, lon);
        System.out.println("Dispatch stand-in (not the real server) on port " + s.port() + (also443 ? " and 443" : "")
                + ", http and https; data " + Paths.get(dir).toAbsolutePath());
        System.out.println("Trust store: " + trustStorePath() + " (password " + STORE_PASSWORD + "), PEM: "
                + Paths.get(dir, "dispatch-cert.pem").toAbsolutePath());
        System.out.println("Admin: http://127.0.0.1:" + s.port() + "/admin/help" + (seed ? "; demo driver driver1 / 1111" : ""));
        Thread.currentThread().join();
    }
}
