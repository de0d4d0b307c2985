// Stand-in for the shop's web server (in the field a PHP host at the app's Lokasi setting): it
// routes /androidphp/<name>.php by name to ShopStore.call, serves /photo/NAME and /privacypolicy,
// and answers any other path with a 404 page that says "Object not found!", which the app's
// checks look for. Calls are form POSTs; GET query parameters are read too.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class ShopHandler implements HttpHandler {

    static final String HTML = "text/html; charset=UTF-8";
    static final String NOT_FOUND = "<!DOCTYPE html><html><head><title>Object not found!</title></head><body>"
            + "<h1>Object not found!</h1><p>The requested URL was not found on this server.</p><h2>Error 404</h2></body></html>";

    private final ShopStore store;

    ShopHandler(ShopStore store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/androidphp/") && path.endsWith(".php")) {
                String reply = store.call(path.substring("/androidphp/".length(), path.length() - ".php".length()), params(exchange));
                if (reply != null) {
                    send(exchange, 200, HTML, reply.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (path.startsWith("/photo/")) {
                byte[] image = store.photo(path.substring("/photo/".length()));
                if (image != null) {
                    send(exchange, 200, "image/png", image);
                    return;
                }
            } else if (path.equals("/privacypolicy")) {
                send(exchange, 200, HTML, store.privacyPolicy().getBytes(StandardCharsets.UTF_8));
                return;
            }
            notFound(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, HTML, ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The query and form-body parameters of a request (UTF-8). */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(params, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        parse(params, new String(body.toByteArray(), StandardCharsets.UTF_8));
        return params;
    }

    private static void parse(Map<String, String> params, String form) throws UnsupportedEncodingException {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) exchange.getResponseBody().write(body);
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, HTML, NOT_FOUND.getBytes(StandardCharsets.UTF_8));
    }
}
