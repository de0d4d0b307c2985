// Starts and stops the stand-in servers on loopback, and is itself the stand-in for the two
// outside services the app reaches at fixed hosts through the JVM's HTTP proxy settings:
// - the vendor's licence server (promo.php at www.vendor-primary.example and
//   www.vendor-backup.example): it ALWAYS refuses, answering with a licence whose expiry date
//   has passed and no server address, whatever is asked;
// - the short-link service (shorturl.example/__getshorturl.php): it stores a long URL under a
//   counter-based code, answers the short URL, and redirects GET /<code> to the long URL.
// The shop's own server is ShopHandler over ShopStore, reached through the app's Lokasi setting.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * startShop reads the seed into a ShopStore and serves it through ShopHandler on loopback, and
 * shopLocation needs it to have run first; startProxy opens a second loopback server and sets the
 * JVM's HTTP proxy properties to its port, so requests for the fixed hosts reach routeByHost,
 * which takes the host from the absolute request URI or the Host header, drops any port and
 * lowercases it. Each server starts once under the class lock, so a repeated start returns the
 * same port. Short codes count up in base 36 from 1296, so the first URL gets code 100 and the
 * next 101, while a URL seen before gets its old code back. stop clears the proxy properties only
 * while they still name this proxy's port, then empties both URL maps.
 */
public final class StandIns {

    static final List<String> VENDOR_HOSTS = Arrays.asList("www.vendor-primary.example", "www.vendor-backup.example");
    static final String SHORT_LINK_HOST = "shorturl.example";
    /** The refused licence's end date: long past, so the app's expiry check always fires. */
    static final String EXPIRED = "2000-01-01";

    private static HttpServer shop, proxy;
    private static ShopStore store;
    private static final Map<String, String> longUrls = new HashMap<>(), shortCodes = new HashMap<>();

    private StandIns() {
    }

    /** Starts the shop's server on a loopback port (0 = any free one), with the seed's data; returns the port. */
    public static synchronized int startShop(int port) throws IOException {
        if (shop == null) {
            try (Reader seed = new InputStreamReader(openSeed(), StandardCharsets.UTF_8)) {
                store = new ShopStore(seed);
            }
            shop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            shop.createContext("/", new ShopHandler(store));
            shop.start();
        }
        return shop.getAddress().getPort();
    }

    /** The value of the app's Lokasi setting that points at the running shop server. */
    public static synchronized String shopLocation() {
        return "127.0.0.1:" + shop.getAddress().getPort();
    }

    /** The running shop server's data (e.g. for the verification code it "mailed"). */
    public static synchronized ShopStore shopStore() {
        return store;
    }

    /**
     * Starts the server for the vendor and short-link hosts on a loopback port and points the JVM's
     * http.proxyHost/http.proxyPort at it (loopback addresses stay direct); returns the port.
     */
    public static synchronized int startProxy() throws IOException {
        if (proxy == null) {
            proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            proxy.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    routeByHost(exchange);
                }
            });
            proxy.start();
        }
        int port = proxy.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** Stops both servers, clears the proxy settings made by startProxy and forgets the data. */
    public static synchronized void stop() {
        if (shop != null) shop.stop(0);
        if (proxy != null) {
            proxy.stop(0);
            if (String.valueOf(proxy.getAddress().getPort()).equals(System.getProperty("http.proxyPort"))) {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
        }
        shop = proxy = null;
        store = null;
        longUrls.clear();
        shortCodes.clear();
    }

    /** Starts both servers and prints the shop's address (the Lokasi value) on the first line. */
    public static void main(String[] args) throws IOException {
        int port = startShop(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        int proxyPort = startProxy();
        System.out.println("127.0.0.1:" + port);
        System.out.println("vendor and short-link hosts through the HTTP proxy 127.0.0.1:" + proxyPort);
    }

    /** The seed: the file named by -Dserver.seed, else server/shop-seed.txt on the class path, else stubs/server/ under the working directory. */
    private static InputStream openSeed() throws IOException {
        String file = System.getProperty("server.seed");
        if (file != null) return new FileInputStream(file);
        InputStream in = StandIns.class.getResourceAsStream("shop-seed.txt");
        return in != null ? in : new FileInputStream(new File(System.getProperty("user.dir"), "stubs/server/shop-seed.txt"));
    }

    private static void routeByHost(HttpExchange exchange) throws IOException {
        try {
            // A proxy request names the host in its absolute request URI; fall back to the Host header.
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> params = ShopHandler.params(exchange);
            if (VENDOR_HOSTS.contains(host)) {
                if (path.equals("/promo.php")) text(exchange, 200, refusal());
                else ShopHandler.notFound(exchange);
            } else if (host.equals(SHORT_LINK_HOST)) {
                if (path.equals("/__getshorturl.php")) {
                    text(exchange, 200, shorten(ShopStore.str(params, "LinkShort")));
                } else {
                    String target = resolve(path.startsWith("/") ? path.substring(1) : path);
                    if (target == null) {
                        ShopHandler.notFound(exchange);
                    } else {
                        exchange.getResponseHeaders().set("Location", target);
                        text(exchange, 302, target);
                    }
                }
            } else {
                text(exchange, 502, "No stand-in serves the host " + host);
            }
        } finally {
            exchange.close();
        }
    }

    /** The licence reply: expired long ago, no shop address, so the app shows its expiry dialog. */
    static String refusal() {
        return ShopStore.json(ShopStore.obj("lokasi", "", "registerto", "", "expired", EXPIRED,
                "dari", 0, "sampai", 0, "setiap", 0, "update", ShopStore.now()));
    }

    private static synchronized String shorten(String longUrl) {
        if (longUrl.trim().isEmpty()) return "0";
        String code = shortCodes.get(longUrl);
        if (code == null) {
            code = Integer.toString(1296 + longUrls.size(), 36);
            shortCodes.put(longUrl, code);
            longUrls.put(code, longUrl);
        }
        return "http://" + SHORT_LINK_HOST + "/" + code;
    }

    private static synchronized String resolve(String code) {
        String target = longUrls.get(code);
        return target == null || target.contains("://") ? target : "http://" + target;
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        ShopHandler.send(exchange, status, ShopHandler.HTML, body.getBytes(StandardCharsets.UTF_8));
    }
}
