package com.fl.saas.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fl.saas.base.annotation.Advertiser;
import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.base.BaseBuilder;
import com.fl.saas.base.interfaces.AdListener;
import com.fl.saas.base.manager.loader.BaseLoader;
import com.fl.saas.base.type.AdType;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.utils.SPUtil;
import com.fl.saas.ydsdk.manager.YdSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeAdManagerTest {

    /**
     * An adapter the test finishes by hand; config sources name it by adapter_class.
     */
    @Advertiser(custom = 21)
    public static class FakeAdapter extends AdapterAPI {
        static final List<FakeAdapter> loaded = new ArrayList<>();

        @Override
        protected void doLoad() {
            loaded.add(this);
        }

        void fill() {
            onLoaded();
        }

        void fail() {
            onLoadFailed(new YdError(20412, "no ad"), 4001);
        }
    }

    private final JSONObject data = new JSONObject();
    private final List<Object> heard = new ArrayList<>();
    private PlatformStandIn standIn;

    @Before
    public void setUp() throws Exception {
        data.put("config", new JSONObject()).put("ads", new JSONObject());
        standIn = new PlatformStandIn(data, new File(".")).start();
        YdSDK.init(RuntimeEnvironment.getApplication(), "app-test");
        FakeAdapter.loaded.clear();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private JSONObject place(String placeId, int requestNum, JSONObject... sources) throws Exception {
        JSONObject adplace = new JSONObject().put("place_id", placeId).put("request_num", requestNum)
                .put("all_time", 20000).put("timeout", 10000).put("request_interval", 10000)
                .put("ad_sources", new JSONArray(sources));
        data.getJSONObject("config").put(placeId, new JSONObject().put("code", 0).put("req_id", "req-" + placeId).put("adplace", adplace));
        return adplace;
    }

    private static JSONObject src(String tagid, int bidfloor) throws Exception {
        return new JSONObject().put("adv_id", 21).put("tagid", tagid).put("bidfloor", bidfloor)
                .put("adapter_class", FakeAdapter.class.getName());
    }

    private BaseLoader<?> request(String placeId) {
        BaseBuilder builder = AdType.NATIVE.createDefaultBuilder(RuntimeEnvironment.getApplication()).setKey(placeId)
                .setAdListener(new AdListener() {
                    @Override
                    public void onAdShow(AdapterAPI ad) {
                        heard.add(ad);
                    }

                    @Override
                    public void onAdFailed(YdError error) {
                        heard.add(error);
                    }
                });
        return AdType.NATIVE.createManager().loadAd(builder);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3 s of the looper's clock, well below the sources' timeouts and intervals.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle(1);
            Thread.sleep(3);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static FakeAdapter loaded(String tagid) throws InterruptedException {
        waitFor(() -> FakeAdapter.loaded.stream().anyMatch(a -> a.getAdSource().tagid.equals(tagid)));
        return FakeAdapter.loaded.stream().filter(a -> a.getAdSource().tagid.equals(tagid)).findFirst().get();
    }

    private String shownTag() throws InterruptedException {
        waitFor(() -> !heard.isEmpty());
        idle(100);
        assertEquals(1, heard.size());
        return heard.get(0) instanceof AdapterAPI ? ((AdapterAPI) heard.get(0)).getAdSource().tagid : heard.get(0).toString();
    }

    private int failCode() throws InterruptedException {
        waitFor(() -> !heard.isEmpty());
        idle(100);
        assertEquals(1, heard.size());
        return ((YdError) heard.get(0)).getCode();
    }

    /**
     * The job: the platform's ads through the S2S adapter (adv_id 10); layer 0 is unfilled, so
     * layer 1 is asked and its ad shown, reported, and answered for by the loader.
     */
    @Test
    public void loadsSecondLayerThroughS2sAdapter() throws Exception {
        place("p1", 1, new JSONObject("{adv_id:10,tagid:s_none,bidfloor:300}"), new JSONObject("{adv_id:10,tagid:s_b,bidfloor:200}"));
        data.getJSONObject("ads").put("s_b", new JSONObject("{code:0,adv_id:11,ads:[{adid:b,price:250,creative:{ctype:2,title:'Ad B'},"
                + "notice_success_urls:['http://adtracker.example/log/win_b']}]}"));
        BaseLoader<?> loader = request("p1");

        assertEquals("s_b", shownTag());
        assertEquals(200, loader.getEcpm());
        assertEquals(11, loader.getAdInfo().adv_id);
        assertEquals("req-p1", loader.getReqId());
        assertTrue(loader.getMaterialJson().contains("Ad B"));
        assertEquals(1, SPUtil.getInstance().getInt("p1lastDayShowNumber"));
        waitFor(() -> standIn.reports("impress").size() == 1 && standIn.reports("traffic_response").size() == 1
                && standIn.reports("error_response2").size() == 1 && standIn.reports("adv_request").size() == 2);
        assertEquals("s_none", standIn.reports("error_response2").get(0).getJSONArray("error_info").getJSONObject(0).getString("tagid"));
        assertEquals(11, standIn.reports("adv_response").get(0).getInt("adv_id"));

        loader.biddingResultUpload(true, 250, 200);
        waitFor(() -> standIn.count("/log/win_b") == 1);
        loader.destroy();
        assertEquals(0, loader.getEcpm());
    }

    /**
     * Lower layers come first: a filled layer 1 waits for layer 0, is shown once layer 0 fails,
     * and loses to layer 0 when that fills.
     */
    @Test
    public void lowerLayerDecidesFirst() throws Exception {
        for (String p : new String[]{"pa", "pb"}) {
            place(p, 1, src(p + "0", 100), src(p + "1", 300)).put("request_interval", 100);
        }
        request("pa");
        FakeAdapter a0 = loaded("pa0");
        loaded("pa1").fill();
        idle(50);
        assertTrue(heard.isEmpty());
        a0.fail();
        assertEquals("pa1", shownTag());

        heard.clear();
        request("pb");
        FakeAdapter b0 = loaded("pb0");
        loaded("pb1").fill();
        b0.fill();
        assertEquals("pb0", shownTag());
    }

    /**
     * In a layer every source answers first; the highest bidfloor wins, ties go to the lower
     * sequence. A failed layer asks for the next one at once.
     */
    @Test
    public void layerPicksHighestBidfloor() throws Exception {
        place("pl", 3, src("l0", 100), src("l1", 300), src("l2", 300), src("l3", 900), src("l4", 50));
        request("pl");
        loaded("l0").fill();
        loaded("l1").fill();
        idle(200);
        assertTrue(heard.isEmpty());
        loaded("l2").fill();
        assertEquals("l1", shownTag());

        heard.clear();
        place("pn", 1, src("n0", 100), src("n1", 50));
        request("pn");
        loaded("n0").fail();
        loaded("n1").fill();
        assertEquals("n1", shownTag());
    }

    /**
     * Quick mode shows the first fill without waiting for a pricier source, and a failure asks
     * for the next source before its timeout.
     */
    @Test
    public void quickModeShowsFirstFill() throws Exception {
        place("pq", 2, src("q0", 100), src("q1", 300), src("q2", 900)).put("quick_request", "A");
        request("pq");
        loaded("q1");
        loaded("q0").fill();
        assertEquals("q0", shownTag());

        heard.clear();
        place("pr", 1, src("r0", 100), src("r1", 300)).put("quick_request", "A");
        request("pr");
        loaded("r0").fail();
        loaded("r1").fill();
        assertEquals("r1", shownTag());
    }

    /**
     * Without a fill: the best bottom ad, else 20401 once; a config failure is 20400; all_time
     * passing is 20408, and a later fill is not shown; selectBottomAd decides at once.
     */
    @Test
    public void endsWithoutFill() throws Exception {
        place("pb", 1, src("w0", 500)).put("bottom_ad_sources", new JSONArray().put(src("b0", 50)).put(src("b1", 80)).put(src("b2", 60)));
        request("pb");
        loaded("w0").fail();
        loaded("b0").fill();
        loaded("b1").fill();
        loaded("b2").fail();
        assertEquals("b1", shownTag());

        heard.clear();
        place("pf", 1, src("f0", 500), src("f1", 100));
        request("pf");
        loaded("f0").fail();
        loaded("f1").fail();
        assertEquals(20401, failCode());

        heard.clear();
        request("p_unknown");
        assertEquals(20400, failCode());

        heard.clear();
        place("pt", 1, src("t0", 500)).put("all_time", 300);
        request("pt");
        FakeAdapter t0 = loaded("t0");
        assertEquals(20408, failCode());
        t0.fill();
        idle(200);
        assertEquals(1, heard.size());

        heard.clear();
        place("ps", 2, src("s0", 500), src("s1", 100)).put("bottom_ad_sources", new JSONArray().put(src("sb", 50)));
        BaseLoader<?> loader = request("ps");
        loaded("s0");
        loaded("sb").fill();
        idle(200);
        assertTrue(heard.isEmpty());
        loader.selectBottomAd();
        assertEquals("sb", shownTag());
    }
}
