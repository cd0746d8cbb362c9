// Stand-in for the ad server, an ad service that is not to be had here. It runs in-process on
// 127.0.0.1 with a free port and does the server's part for the library's own client (AdApi):
// - GET /ad: the ads of the JSON file it is given ({"ads":[...], "s":{...}}, the shape the library
//   parses), leaving out ads whose ots the request lists as cached and types ("at") not asked for.
//   "${server}" in the file stands for this server's base URL.
// - GET /media/NAME: the file NAME beside that JSON file.
// - GET /imp and /vt (beacons): 200, each hit recorded.
// - GET /redirect: 302 to a landing URL (/landing, which answers 200).
// Every request is recorded, in order.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServerStandIn {
    private final HttpServer server;
    private final File adsFile;
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger beaconFailures = new AtomicInteger();
    private volatile int adStatus = 200;

    public AdServerStandIn(File adsFile) throws IOException {
        this.adsFile = adsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The status /ad answers with; 200 serves the ads. */
    public void setAdStatus(int status) {
        adStatus = status;
    }

    /** The next n beacons are answered 500. */
    public void failBeacons(int n) {
        beaconFailures.set(n);
    }

    /** Path and query of every request so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path is the given one, e.g. "/imp". */
    public List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (String r : requests()) {
            if (r.equals(path) || r.startsWith(path + "?")) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(query == null ? path : path + "?" + query);
        }
        try {
            if (path.equals("/ad")) {
                if (adStatus != 200) {
                    send(exchange, adStatus, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/json", ads(query).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/media/")) {
                File file = new File(adsFile.getParentFile(), path.substring("/media/".length()));
                if (file.isFile()) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else if (path.equals("/imp") || path.equals("/vt")) {
                boolean fail = beaconFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
                send(exchange, fail ? 500 : 200, "text/plain", new byte[0]);
            } else if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", baseUrl() + "/landing?" + query);
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.equals("/landing")) {
                send(exchange, 200, "text/html", "<html><body>landing</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String ads(String query) throws Exception {
        List<String> cachedOts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                if (kv[0].equals("ots")) {
                    cachedOts.add(value);
                } else if (kv[0].equals("at")) {
                    types.add(value);
                }
            }
        }
        String text = new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8).replace("${server}", baseUrl());
        JSONObject file = new JSONObject(text);
        JSONArray ads = file.getJSONArray("ads");
        JSONArray served = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!cachedOts.contains(ad.getString("ots")) && types.contains(ad.optString("at").toLowerCase())) {
                served.put(ad);
            }
        }
        file.put("ads", served);
        return file.toString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
