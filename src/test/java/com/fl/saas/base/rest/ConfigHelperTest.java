/*
 * Tests ConfigHelper against a PlatformStandIn built from the platform.json resource: a first
 * fetch and reuse of the stored copy, a late refresh answered from the stale copy, failures, and
 * the video verify call. Tests change the shared data object (delay_ms, status, config entries) to
 * steer what the server answers. They then idle the main looper through await until the listener
 * or the reports show the expected state. The listener records every callback in heard, so tests
 * check both the order and the number of answers.
 */
package com.fl.saas.base.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fl.saas.common.listener.ApiSaaSListener;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.http.NetDataUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.SPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    /**
     * Parsed platform.json. Tests change it while standIn runs, and later answers follow those
     * changes.
     */
    private JSONObject data;
    private PlatformStandIn standIn;
    /** What the listener heard, in order: an AdPlace or an error message. */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Success adds the AdPlace and failure adds the message String, so tests cast each entry by
     * the outcome they expect.
     */
    private final ApiSaaSListener listener = new ApiSaaSListener() {
        @Override
        public void onSuccess(AdPlace adPlace) {
            heard.add(adPlace);
        }

        @Override
        public void onFailed(String error) {
            heard.add(error);
        }
    };

    /**
     * The name is relative, so platform.json is looked up in this class's package;
     * try-with-resources closes the stream.
     */
    static JSONObject platformData() throws Exception {
        try (InputStream in = ConfigHelperTest.class.getResourceAsStream("platform.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until done holds (at most 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper before each check so posted callbacks run. The deadline is checked
        // after the condition, so a late success still passes, and the 10 ms sleep gives
        // background work time between rounds. The other rest tests also use it.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        DeviceUtil.init(RuntimeEnvironment.getApplication(), "app1");
        data = platformData();
        standIn = new PlatformStandIn(data, null).start();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private void request(String placeId) {
        ConfigHelper.getInstance().requestConfig(placeId, listener, System.nanoTime());
    }

    /**
     * Counts traffic_request reports whose place_id matches; reports of other places are ignored.
     */
    private int trafficReports(String placeId) {
        int n = 0;
        for (JSONObject report : standIn.reports("traffic_request")) {
            n += placeId.equals(report.optString("place_id")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void requestConfig_fetchesThenReusesFreshCopy() throws Exception {
        request("p_main");
        await(() -> heard.size() == 1 && trafficReports("p_main") == 1);
        AdPlace place = (AdPlace) heard.get(0);
        assertEquals("req-main", place.req_id);
        assertEquals("g1", place.group_id);
        assertEquals(1500, place.timeout);
        assertEquals(2, place.request_num);
        assertEquals(400, place.requestInterval);
        assertTrue(place.isOpenCache && place.isCachedFirst());
        assertEquals(600000L, place.cacheValidTime);
        AdSource second = place.ad_sources.get(1);
        assertEquals("tag-b", second.tagid);
        assertEquals(1, second.sequence);
        assertEquals(8, second.rd_countdown);
        assertEquals(10, place.ad_sources.get(0).floating_value);
        assertEquals("tag-bottom", place.bottom_ad_sources.get(0).tagid);
        assertEquals("tag-c2s", place.c2s_bid_ad_sources.get(0).tagid);
        assertEquals("b1", place.bid_ad_sources.get(0).buyer_id);
        assertTrue(place.isBidding());
        assertEquals("req-main", standIn.reports("traffic_request").get(0).optString("id"));
        assertTrue(ConfigHelper.getInstance().enableQuickApp("p_main"));
        assertTrue(ConfigHelper.getInstance().getVideoSoundEnable("p_main"));

        // A second later the stored copy is still fresh. The listener hears req-main during
        // requestConfig itself, with no new /server/config request, while a second traffic report
        // is still sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        request("p_main");
        assertEquals("req-main", ((AdPlace) heard.get(1)).req_id);
        assertEquals(1, standIn.count("/server/config"));
        await(() -> trafficReports("p_main") == 2);
    }

    @Test
    public void requestConfig_usesStaleCopyWhenRefreshIsLate() throws Exception {
        request("p_stale");
        await(() -> heard.size() == 1);
        assertFalse(ConfigHelper.getInstance().enableQuickApp("p_stale"));
        assertFalse(ConfigHelper.getInstance().getVideoSoundEnable("p_stale"));

        data.getJSONObject("config").getJSONObject("p_stale").put("req_id", "req-stale-2");
        // The server now answers req-stale-2, but 2000 ms late.
        data.put("delay_ms", new JSONObject().put("/server/config", 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        request("p_stale");
        // Within 300 ms the listener already has the stored req-stale-1, so the late refresh was
        // not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, heard.size());
        assertEquals("req-stale-1", ((AdPlace) heard.get(1)).req_id);

        // the late answer is only stored, for the next call
        await(() -> {
            // The stored copy under the place id plus _cs is comma separated; its second field is
            // the response that parseResponseNew reads.
            String stored = SPUtil.getInstance().getString("p_stale_cs");
            return "req-stale-2".equals(NetDataUtils.parseResponseNew(stored.split(",")[1]).optString("req_id"));
        });
        assertEquals(2, heard.size());
        await(() -> trafficReports("p_stale") == 2);
    }

    /** How many config answers or errors ConfigHelper has taken. */
    private static long answers() {
        // Counts config answers and errors by their YdSDK-API log lines. ShadowLog keeps them for
        // the whole test, so the count only grows.
        return ShadowLog.getLogsForTag("YdSDK-API").stream()
                .filter(l -> l.msg.startsWith("ResponseData") || l.msg.startsWith("req onError")).count();
    }

    @Test
    public void requestConfig_staleRefreshTellsListenerOnce() throws Exception {
        request("p_stale");
        await(() -> heard.size() == 1);
        // The refresh fails after the timeout gave the stored copy: a code -1 answer, then an error.
        data.getJSONObject("config").remove("p_stale");
        data.put("delay_ms", new JSONObject().put("/server/config", 500));
        // At i=2 the late answer is code -1; at i=3 it is the 503 set at the end of round 2. In
        // each round the listener gets only the stored req-stale-1, and answers() reaches i, which
        // counts the first fetch.
        for (int i = 2; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            request("p_stale");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Copied because the lambda needs an effectively final value.
            long n = i;
            await(() -> answers() == n);
            assertEquals(i, heard.size());
            assertEquals("req-stale-1", ((AdPlace) heard.get(i - 1)).req_id);
            data.put("status", new JSONObject().put("/server/config", 503));
        }
        // The refresh fails before the timeout: its error alone.
        data.remove("delay_ms");
        // Without delay the 503 error arrives first and is the only callback; the 300 ms idle
        // shows that no stored copy follows.
        request("p_stale");
        await(() -> heard.size() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(4, heard.size());
        assertTrue(((String) heard.get(3)).startsWith("config response error:"));
    }

    @Test
    public void requestConfig_failuresReachOnFailed() throws Exception {
        request("p_unknown");
        await(() -> heard.size() == 1 && trafficReports("p_unknown") == 1);
        // The server's ret and msg are carried into the failure text.
        assertEquals("Incorrect configuration information.ret==-1 msg:unknown place_id p_unknown", heard.get(0));

        data.put("status", new JSONObject().put("/server/config", 503));
        request("p_main");
        // A 503 still leaves a traffic_request report for the place.
        await(() -> heard.size() == 2 && trafficReports("p_main") == 1);
        assertTrue(((String) heard.get(1)).startsWith("config response error:"));
    }

    @Test
    public void reqVideoVerify_resultOnlyOnSuccess() throws Exception {
        int[] results = new int[2];
        // An empty transaction id still reaches /server/serverVerify but never runs the callback;
        // tx-1 runs it once.
        ConfigHelper.getInstance().reqVideoVerify("u1", "c", "app1", "p_main", "", "100", () -> results[0]++);
        await(() -> standIn.count("/server/serverVerify") == 1);
        ConfigHelper.getInstance().reqVideoVerify("u1", "c", "app1", "p_main", "tx-1", "100", () -> results[1]++);
        await(() -> results[1] == 1);
        assertEquals(0, results[0]);
        // The second serverVerify report carries the transaction id that was sent.
        assertEquals("tx-1", standIn.reports("serverVerify").get(1).optString("transaction_id"));
    }
}
