/*
 * Exercises YdHttp and NetAPI against a local HttpServer on a free port. It covers encrypted and
 * plain JSON posts, typed and text answers, file download, report posting, failure paths, and the
 * retry and delay behaviour of HttpTask and ThreadPoolManager. The handlers store request bodies
 * in received and either answer with fixed bodies or echo the decrypted request encrypted again.
 * Callbacks fill a Calls collector, which the test polls and then checks for results, failures and
 * duplicates. The proxy system properties set by one test are cleared after every test.
 */
package com.fl.saas.config.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fl.saas.base.bean.ReportBaseBean;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.net.annotations.YnetPath;
import com.fl.saas.config.utils.net.bean.Response;
import com.fl.saas.config.utils.net.callback.CallbackListener;
import com.fl.saas.config.utils.net.request.IHttpRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YdHttpTest {

    /**
     * Its public fields carry name and count to the server and back.
     */
    public static class Item {
        public String name;
        public int count;
    }

    /** A report bean posted by NetAPI to its @YnetPath (reached through the proxy settings). */
    @YnetPath("http://adtracker.example/log/test_report")
    static class TestReport extends ReportBaseBean {
        /**
         * Passes the source on to ReportBaseBean, whose fields the report test reads back from the
         * posted body.
         */
        TestReport(AdSource adSource) {
            super(adSource);
        }
    }

    /**
     * Includes 0xff and 0, so a download that altered bytes, for example by decoding them as text,
     * would fail the byte comparison.
     */
    private static final byte[] FILE = {1, 2, 3, (byte) 0xff, 0, 42};

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler threads and read on the test thread, hence a concurrent
     * list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        DeviceUtil.init(RuntimeEnvironment.getApplication(), "app-1");
        // Port 0 asks the system for a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the decrypted request body, encrypted again.
        server.createContext("/enc", ex -> answer(ex, 200, AesUtils.encrypt(AesUtils.decrypt(record(ex)))));
        // Plain unencrypted JSON, used to check plain parsing and to check that an encrypted
        // request rejects a plain answer.
        server.createContext("/plain", ex -> answer(ex, 200, "{\"name\":\"plain\",\"count\":7}"));
        // A body that is not JSON, for the unreadable-answer case.
        server.createContext("/junk", ex -> answer(ex, 200, "not json"));
        // Status 500 with a valid JSON body, so the failure can only come from the status.
        server.createContext("/err", ex -> answer(ex, 500, "{\"name\":\"e\"}"));
        // The same echo as /enc, at the path named in TestReport's annotation.
        server.createContext("/log/test_report", ex -> answer(ex, 200, AesUtils.encrypt(AesUtils.decrypt(record(ex)))));
        server.createContext("/file", ex -> {
            // The content length is set to the exact byte count before the body is written.
            ex.sendResponseHeaders(200, FILE.length);
            ex.getResponseBody().write(FILE);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing both properties stops the proxy routing used by the report test from affecting
        // requests in later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String record(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        // The whole body is read and stored before answering, so received holds exactly what was
        // sent over the wire.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        return body;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The declared length must be the UTF-8 byte count, not the character count.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Collects what a callback got: results and "code:msg" failures. */
    static class Calls {
        final List<Object> results = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();

        void await() throws InterruptedException {
            // The 15 s cap keeps a callback that never comes from hanging the test; the assertions
            // then fail on empty lists.
            long end = System.currentTimeMillis() + 15000;
            while (results.isEmpty() && failures.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Anything reported twice would show up now.
            Thread.sleep(100);
        }
    }

    private static IJsonDataTrans<Item> itemCallback(Calls calls) {
        return new IJsonDataTrans<Item>() {
            @Override
            public void onSuccess(Response<Item> response) {
                // Here getData() is the answer parsed into an Item.
                calls.results.add(response.getData());
            }

            @Override
            public void onFailure(int code, String msg) {
                // The code:msg form lets tests compare failures as exact strings such as -1:server
                // exception.
                calls.failures.add(code + ":" + msg);
            }
        };
    }

    /** The answer as text. An ApiCallback is an IJsonDataTrans, so YdHttp takes it as well as NetAPI. */
    private static NetAPI.ApiCallback<String> textCallback(Calls calls) {
        return new NetAPI.ApiCallback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                // Here getData() is the answer body as unparsed text.
                calls.results.add(response.getData());
            }

            @Override
            public void onFailure(int code, String msg) {
                calls.failures.add(code + ":" + msg);
            }
        };
    }

    /** The file's bytes, read before onSuccess returns (the stream closes then). */
    private static IJsonDataTrans<InputStream> fileCallback(Calls calls) {
        return new IJsonDataTrans<InputStream>() {
            @Override
            public void onSuccess(Response<InputStream> response) {
                try {
                    calls.results.add(response.getData().readAllBytes());
                } catch (java.io.IOException e) {
                    calls.failures.add(e.toString());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                calls.failures.add(code + ":" + msg);
            }
        };
    }

    private static Item item(String name, int count) {
        Item item = new Item();
        item.name = name;
        item.count = count;
        return item;
    }

    @Test
    public void postJsonEncodeRequest_sendsEncryptedJsonAndGetsTypedAnswer() throws Exception {
        Calls calls = new Calls();
        YdHttp.postJsonEncodeRequest(false, base + "/enc", item("apple", 3), itemCallback(calls));
        calls.await();

        assertEquals(List.of(), calls.failures);
        Item got = (Item) calls.results.get(0);
        assertEquals("apple", got.name);
        assertEquals(3, got.count);
        // On the wire the body is ciphertext, not the JSON.
        String sent = received.get(0);
        // The name must not appear in the posted body; decrypting the body gives the JSON back.
        assertTrue(!sent.contains("apple"));
        assertEquals("apple", new JSONObject(AesUtils.decrypt(sent)).getString("name"));
    }

    @Test
    public void answerIsReadAsPlainOrEncryptedOrText() throws Exception {
        Calls plain = new Calls();
        YdHttp.postJsonRequest(false, base + "/plain", item("a", 1), itemCallback(plain));
        plain.await();
        assertEquals(7, ((Item) plain.results.get(0)).count);

        // A plain answer can't be decrypted: failure, not success.
        Calls encodedPlain = new Calls();
        YdHttp.postJsonEncodeRequest(false, base + "/plain", item("a", 1), itemCallback(encodedPlain));
        encodedPlain.await();
        // Decrypting a plain answer yields nothing, and that is reported as a failure with code -1
        // and this message rather than as an empty success.
        assertEquals(List.of("-1:Server response object is empty"), encodedPlain.failures);

        Calls text = new Calls();
        YdHttp.postJsonRequest(false, base + "/plain", item("a", 1), textCallback(text));
        text.await();
        // The same answer given to a text callback is handed over verbatim, without parsing.
        assertEquals(List.of("{\"name\":\"plain\",\"count\":7}"), text.results);
    }

    @Test
    public void postReport_postsBeanToItsPathWithSourceIdsAndAppAndDevice() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With the local server as HTTP proxy, the request for the annotation's host arrives at
        // /log/test_report on this server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        AdSource source = new AdSource();
        source.req_id = "req-9";
        source.place_id = "place-5";
        source.tagid = "tag-7";
        source.adv_id = 12;
        Calls calls = new Calls();
        NetAPI.postReport(new TestReport(source), textCallback(calls));
        calls.await();

        assertEquals(List.of(), calls.failures);
        // The report body is encrypted like the /enc requests; once decrypted it carries the
        // source's ids, the version, and the app and device blocks.
        JSONObject body = new JSONObject(AesUtils.decrypt(received.get(0)));
        assertEquals("req-9", body.getString("id"));
        assertEquals("place-5", body.getString("place_id"));
        assertEquals("tag-7", body.getString("tagid"));
        assertEquals(12, body.getInt("adv_id"));
        assertEquals("2.8.1", body.getString("version"));
        // app_id is the one given to DeviceUtil.init in setUp.
        assertEquals("app-1", body.getJSONObject("app").getString("app_id"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), body.getJSONObject("app").getString("bundle"));
        assertEquals("Android", body.getJSONObject("device").getString("os"));

        // A bean without @YnetPath is not sent; its callback hears the failure.
        Calls unnamed = new Calls();
        NetAPI.postReport(new ReportBaseBean(source) {
        }, textCallback(unnamed));
        unnamed.await();
        // The failure comes with code -1, and received still holding a single body shows that the
        // bean was never sent.
        assertEquals(List.of("-1:"), unnamed.failures);
        assertEquals(1, received.size());
    }

    @Test
    public void getFile_handsOverTheBytes() throws Exception {
        Calls calls = new Calls();
        YdHttp.getFile(base + "/file", fileCallback(calls));
        calls.await();
        assertArrayEquals(FILE, (byte[]) calls.results.get(0));
    }

    @Test
    public void errorStatusUnreachableServerOrUnreadableAnswerFailOnce() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with nothing listening on it,
        // for the unreachable case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three causes in turn: a 500 status, a refused connection and a non-JSON body. Each must
        // fail exactly once with code -1 and never reach onSuccess.
        for (String url : new String[]{base + "/err", "http://127.0.0.1:" + closedPort + "/x", base + "/junk"}) {
            Calls calls = new Calls();
            YdHttp.postJsonRequest(false, url, item("a", 1), itemCallback(calls));
            calls.await();
            assertEquals(url, List.of(), calls.results);
            assertEquals(url, 1, calls.failures.size());
            assertTrue(url, calls.failures.get(0).startsWith("-1:"));
        }
        Calls file = new Calls();
        YdHttp.getFile(base + "/err", fileCallback(file));
        file.await();
        // A download that gets an error status fails with the fixed message server exception.
        assertEquals(List.of("-1:server exception"), file.failures);
    }

    /** A request that throws on its first `failures` runs and records when it ran. */
    static class FlakyRequest implements IHttpRequest {
        final List<Long> runs = new CopyOnWriteArrayList<>();
        /**
         * How many of the first runs throw; Integer.MAX_VALUE makes every run throw.
         */
        final int failures;

        FlakyRequest(int failures) {
            this.failures = failures;
        }

        /**
         * The setters ignore their input, so only execute's behaviour reaches HttpTask.
         */
        public IHttpRequest setUrl(String url) { return this; }
        public IHttpRequest setData(byte[] data) { return this; }
        public IHttpRequest setListener(CallbackListener l) { return this; }
        public IHttpRequest setRequestHeader(String k, String v) { return this; }
        public IHttpRequest setRequestMethod(String m) { return this; }
        public IHttpRequest setContentType(String... t) { return this; }

        public void execute() {
            // The time is recorded before throwing, so failed runs are timed too, for the gaps
            // checked below.
            runs.add(System.nanoTime());
            if (runs.size() <= failures) {
                throw new RuntimeException("fail " + runs.size());
            }
        }
    }

    /**
     * Polls every 10 ms for up to 10 s; the assertions that follow decide the result.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void retriesAndDelayedTasksRunAfterTheirDelay() throws Exception {
        List<String> failed = new CopyOnWriteArrayList<>();
        // Only failures are recorded, and onSuccess is never reached because FlakyRequest.execute
        // calls no listener.
        CallbackListener listener = new CallbackListener() {
            @Override
            public void onSuccess(Response.NetInfo info, InputStream inputStream) {
            }

            @Override
            public void onFailure() {
                failed.add("failure");
            }
        };
        // One failure, one retry: the retry comes after the delay and succeeds.
        FlakyRequest once = new FlakyRequest(1);
        HttpTask task = new HttpTask(once, listener);
        // With maxRetryCount 1 and one failure, the request runs, waits at least 300 ms, runs
        // again and succeeds, and no failure is reported.
        task.setMaxRetryCount(1);
        task.setRetryDelayTime(300);
        ThreadPoolManager.getInstance().addTask(task);
        waitFor(() -> once.runs.size() == 2);
        assertEquals(2, once.runs.size());
        assertTrue(TimeUnit.NANOSECONDS.toMillis(once.runs.get(1) - once.runs.get(0)) >= 300);
        assertEquals(List.of(), failed);

        // Failing every time: tried 1 + maxRetryCount times, then reported once.
        FlakyRequest always = new FlakyRequest(Integer.MAX_VALUE);
        HttpTask failing = new HttpTask(always, listener);
        // maxRetryCount 2 gives 3 runs; the 200 ms sleep after the failure leaves time for a
        // fourth run or a second report to show if there were one.
        failing.setMaxRetryCount(2);
        failing.setRetryDelayTime(50);
        ThreadPoolManager.getInstance().addTask(failing);
        waitFor(() -> !failed.isEmpty());
        Thread.sleep(200);
        assertEquals(3, always.runs.size());
        assertEquals(List.of("failure"), failed);

        // A retry runs when it is due, even behind a later one queued first.
        FlakyRequest slow = new FlakyRequest(1);
        HttpTask slowTask = new HttpTask(slow, listener);
        slowTask.setMaxRetryCount(1);
        slowTask.setRetryDelayTime(3000);
        ThreadPoolManager.getInstance().addTask(slowTask);
        // Waiting for the slow task's first run means its 3000 ms retry is already pending when
        // the fast task is queued.
        waitFor(() -> slow.runs.size() == 1);
        FlakyRequest fast = new FlakyRequest(1);
        HttpTask fastTask = new HttpTask(fast, listener);
        fastTask.setMaxRetryCount(1);
        fastTask.setRetryDelayTime(100);
        ThreadPoolManager.getInstance().addTask(fastTask);
        waitFor(() -> fast.runs.size() == 2);
        // A gap under 2000 ms shows that the fast retry, due after 100 ms, was not held behind the
        // slow one due at 3000 ms.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(fast.runs.get(1) - fast.runs.get(0)) < 2000);

        // Delayed tasks run once their delay has passed, the shorter one first.
        List<String> order = new CopyOnWriteArrayList<>();
        long start = System.nanoTime();
        List<Long> at = new CopyOnWriteArrayList<>();
        // The 400 ms task is added first, so early running before late shows that tasks run in
        // order of delay, not of insertion.
        ThreadPoolManager.getInstance().addDelayTask(new CustomDelayTask(() -> order.add("late"), 400));
        ThreadPoolManager.getInstance().addDelayTask(new CustomDelayTask(() -> {
            at.add(System.nanoTime());
            order.add("early");
        }, 200));
        waitFor(() -> order.size() == 2);
        assertEquals(List.of("early", "late"), order);
        // The early task ran no sooner than 200 ms after start.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(at.get(0) - start) >= 200);
    }
}
