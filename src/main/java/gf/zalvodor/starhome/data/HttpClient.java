/*
 * Performs one blocking HTTP exchange with HttpURLConnection and turns every outcome into a
 * string. request first encodes the parameters, then either appends them to the URL for GET or
 * writes them as a form body after connecting for POST. It reads the success or error stream and
 * always disconnects. The blocking calls mean callers must not run it on the main thread.
 */
package gf.zalvodor.starhome.data;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends a request to the server and returns the body text, never null. Method 2 is a form POST,
 * any other method a GET with the parameters in the query. The body of an error page (a 404's
 * "Object not found!") is returned as well. A connect timeout returns a text holding
 * "org.apache.http.conn.ConnectTimeoutException"; any other failure returns "".
 * The JVM's http.proxyHost/http.proxyPort settings are honoured.
 */
public class HttpClient {

    /**
     * Any other method number, including 1 or 0, is sent as a GET.
     */
    private static final int POST = 2;

    private Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    public String request(String url, int method, List<NameValuePair> params) {
        // 0 leaves both timeouts unlimited
        return request(url, method, params, 0, 0);
    }

    public String request(String url, int method, List<NameValuePair> params, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;

        try {
            String query = encodeParams(params);
            // An existing query is extended: "a?b=1" with params c=2 becomes "a?b=1&c=2". With no
            // params the URL is left unchanged.
            if (method != POST && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Caching is off, so each call reaches the server.
            connection.setUseCaches(false);

            if (method == POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }

            try {
                // Only a timeout during connect gets the exception-named text. A read timeout
                // later throws from getResponseCode or the stream read, is an IOException, and
                // ends as "".
                connection.connect();
            } catch (SocketTimeoutException e) {
                return "org.apache.http.conn.ConnectTimeoutException: Connect to " + url + " timed out";
            }

            if (method == POST) {
                // The body is written after connect. The query string built above is reused as the
                // form body.
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // HTTP status 400 and above are read from the error stream, so their page text is
            // returned like a normal reply. A null error stream reads as "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            return readText(in);
        } catch (IOException e) {
            return "";
        } catch (RuntimeException e) {
            // a malformed address (e.g. an empty host) ends here
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path, including the early timeout return.
                connection.disconnect();
            }
        }
    }

    private static String encodeParams(List<NameValuePair> params) throws IOException {
        StringBuilder query = new StringBuilder();

        if (params != null) {
            for (NameValuePair param : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getName(), "UTF-8"));
                query.append('=');
                // Names and values are form-encoded in UTF-8, and a null value is sent as empty:
                // "q" with "a b" gives "q=a+b", with null "q=".
                query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        }

        return query.toString();
    }

    private static String readText(InputStream in) throws IOException {
        // Covers getErrorStream returning null when the error reply has no body.
        if (in == null) {
            return "";
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;

        try {
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        // Bytes are collected whole and then decoded as UTF-8, so a multi-byte character split
        // across two reads is still decoded correctly.
        return body.toString("UTF-8");
    }
}
