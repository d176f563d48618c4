/*
 * Runs a local HTTP server whose only handler decrypts each request's payload, taken from the "e"
 * query parameter or else from the body, and records the path, last path segment and payload under
 * the calls lock. If decryption yields null, the raw body is recorded instead. The record is made
 * before the per-path delay and status overrides apply, so a request still counts even when it is
 * answered with a non-200 status. The request is then routed by exact path to a JSON answer drawn
 * from data, encrypted through sendEncrypted. Paths that match no route are served from filesDir
 * or get 404, and any thrown exception becomes a 500 carrying its text. The reports, count and
 * printReports methods only read that record under the same lock.
 */
package stubs;

import com.fl.saas.config.utils.AesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain stand-in for the ad platform's servers (config, server check, S2S bidding, ads, tracker,
 * file downloads), for tests and the example only. It is not the platform: it answers from the
 * data it is given, encrypted with the project's own AesUtils, and records what it is sent.
 * start() points the JVM's http.proxyHost/http.proxyPort at it, so the SDK's URLs stay as they
 * are. The data object is read on every request: a caller may change it between requests.
 *
 * Data keys: "config" {place_id: answer}, "init" (answer of /log/newInitialization), "bids"
 * {tagid: bid}, "ads" {tagid: answer}, "delay_ms" {path: ms}, "status" {path: HTTP status}.
 */
public class PlatformStandIn implements AutoCloseable {

    private final JSONObject data;
    private final File filesDir;
    private final List<String[]> calls = new ArrayList<>(); // {path, name, payload}
    private HttpServer server;
    private ExecutorService executor;

    public PlatformStandIn(JSONObject data, File filesDir) {
        this.data = data;
        this.filesDir = filesDir;
    }

    public PlatformStandIn(File dataFile, File filesDir) throws IOException, JSONException {
        this(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)), filesDir);
    }

    /** Starts on a free loopback port and sends the JVM's HTTP traffic to it. */
    public PlatformStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    /** Stops the server. The proxy properties stay on the closed port, so later calls fail as unreachable. */
    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The decrypted payloads received on paths ending in name (e.g. "impress", "config"), in order. */
    public List<JSONObject> reports(String name) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (calls) {
            for (String[] call : calls) {
                if (call[1].equals(name)) {
                    list.add(toJson(call[2]));
                }
            }
        }
        return list;
    }

    /** How many requests reached path (e.g. "/server/config"). */
    public int count(String path) {
        int n = 0;
        synchronized (calls) {
            for (String[] call : calls) {
                if (call[0].equals(path)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** One line per tracker (/log/) call: its name and decrypted payload. */
    public String printReports() {
        StringBuilder sb = new StringBuilder();
        synchronized (calls) {
            for (String[] call : calls) {
                if (call[0].startsWith("/log/")) {
                    sb.append(call[1]).append(' ').append(call[2]).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            String e = queryParam(exchange.getRequestURI().getRawQuery(), "e");
            String payload = AesUtils.decrypt(e != null ? e : body);
            synchronized (calls) {
                calls.add(new String[]{path, path.substring(path.lastIndexOf('/') + 1),
                        payload != null ? payload : body});
            }
            long delay = optObject("delay_ms").optLong(path, 0);
            if (delay > 0) {
                Thread.sleep(delay);
            }
            int status = optObject("status").optInt(path, 200);
            if (status != 200) {
                send(exchange, status, new byte[0]);
                return;
            }
            JSONObject request = toJson(payload);
            if (path.equals("/server/config")) {
                String placeId = request.optString("place_id");
                JSONObject answer = optObject("config").optJSONObject(placeId);
                if (answer == null) {
                    answer = new JSONObject().put("code", -1).put("msg", "unknown place_id " + placeId);
                }
                sendEncrypted(exchange, answer);
            } else if (path.equals("/server/serverVerify")) {
                boolean ok = request.optString("place_id").length() > 0 && request.optString("transaction_id").length() > 0;
                send(exchange, 200, (ok ? "success" : "fail").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/server_bidding")) {
                JSONArray bids = new JSONArray();
                JSONArray imps = request.optJSONArray("imp");
                for (int i = 0; imps != null && i < imps.length(); i++) {
                    String tagid = imps.optJSONObject(i).optString("tagid");
                    JSONObject bid = optObject("bids").optJSONObject(tagid);
                    if (bid != null) {
                        bids.put(new JSONObject(bid.toString()).put("tagid", tagid));
                    }
                }
                sendEncrypted(exchange, new JSONObject().put("code", 0).put("id", request.optString("id")).put("bids", bids));
            } else if (path.equals("/ad/bid") || path.equals("/ad/api_bidding")) {
                JSONObject imp = request.optJSONObject("imp");
                String tagid = imp != null ? imp.optString("tagid") : request.optString("place_id");
                JSONObject answer = optObject("ads").optJSONObject(tagid);
                sendEncrypted(exchange, answer != null ? answer : new JSONObject().put("code", -1).put("msg", "no ad"));
            } else if (path.equals("/log/newInitialization")) {
                sendEncrypted(exchange, optObject("init"));
            } else if (path.startsWith("/log/")) {
                send(exchange, 200, new byte[0]);
            } else {
                File file = new File(filesDir, path.substring(1));
                if (filesDir != null && file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject optObject(String key) {
        JSONObject object = data.optJSONObject(key);
        return object != null ? object : new JSONObject();
    }

    private static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            try {
                return new JSONObject().put("text", text);
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void sendEncrypted(HttpExchange exchange, JSONObject answer) throws IOException {
        send(exchange, 200, AesUtils.encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }
}
