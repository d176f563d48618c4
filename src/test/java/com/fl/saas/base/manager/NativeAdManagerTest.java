/*
 * Checks NativeAdManager's layered loading through BidFixture's placements and fake adapters:
 * which source is shown, when the next layer is asked, how layers and quick mode decide, and how a
 * load ends without a fill. Each test asserts on what the app hears, on the loader's getters and
 * on the reports counted by standIn. The second argument of src acts as the bidfloor that ranks
 * sources.
 */
package com.fl.saas.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fl.saas.base.bidding.BidFixture;
import com.fl.saas.base.manager.loader.BaseLoader;
import com.fl.saas.config.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativeAdManagerTest extends BidFixture {

    /**
     * The job: the platform's ads through the S2S adapter (adv_id 10); layer 0 is unfilled, so
     * layer 1 is asked and its ad shown, reported, and answered for by the loader.
     */
    @Test
    public void loadsSecondLayerThroughS2sAdapter() throws Exception {
        // Only s_b is given an answer below, so layer 0 (s_none) ends unfilled and layer 1 is
        // asked.
        place("p1", "{}", new JSONObject("{adv_id:10,tagid:s_none,bidfloor:300}"), new JSONObject("{adv_id:10,tagid:s_b,bidfloor:200}"));
        data.getJSONObject("ads").put("s_b", new JSONObject("{code:0,adv_id:11,ads:[{adid:b,price:250,creative:{ctype:2,title:'Ad B'},"
                + "notice_success_urls:['http://adtracker.example/log/win_b']}]}"));
        BaseLoader<?> loader = request("p1");

        assertEquals("s_b", heardOnce());
        // The ecpm is the source's bidfloor of 200, not the answer's price of 250, while adv_id 11
        // comes from the answer.
        assertEquals(200, loader.getEcpm());
        assertEquals(11, loader.getAdInfo().adv_id);
        assertEquals("r-p1", loader.getReqId());
        assertTrue(loader.getMaterialJson().contains("Ad B"));
        // The daily show counter is kept in SPUtil under the place id plus lastDayShowNumber.
        assertEquals(1, SPUtil.getInstance().getInt("p1lastDayShowNumber"));
        // Polled until all arrive: two adv_request reports, one per layer asked, and one
        // error_response2 for the unfilled s_none.
        waitFor(() -> standIn.reports("impress").size() == 1 && standIn.reports("traffic_response").size() == 1
                && standIn.reports("error_response2").size() == 1 && standIn.reports("adv_request").size() == 2);
        assertEquals("s_none", standIn.reports("error_response2").get(0).getJSONArray("error_info").getJSONObject(0).getString("tagid"));
        assertEquals(11, standIn.reports("adv_response").get(0).getInt("adv_id"));

        // A win sends the answer's notice_success_urls, here /log/win_b, once.
        loader.biddingResultUpload(true, 250, 200);
        waitFor(() -> standIn.count("/log/win_b") == 1);
        loader.destroy();
        assertEquals(0, loader.getEcpm());
    }

    /**
     * destroy() during a load drops the pending next-layer message: the next layer is not asked.
     */
    @Test
    public void destroyStopsPendingLayers() throws Exception {
        // With request_interval 100, layer 1 (d1) would be asked after 100 ms even while d0 is
        // pending; destroy comes before that, and 300 ms of idling shows that d1 never loads.
        place("pd", "{}", src("d0", 300), src("d1", 100)).put("request_interval", 100);
        BaseLoader<?> loader = request("pd");
        loaded("d0");
        loader.destroy();
        idle(300);
        assertTrue(FakeAdapter.loaded.stream().noneMatch(a -> a.getAdSource().tagid.equals("d1")));
    }

    /**
     * Lower layers come first: a filled layer 1 waits for layer 0, is shown once layer 0 fails,
     * and loses to layer 0 when that fills.
     */
    @Test
    public void lowerLayerDecidesFirst() throws Exception {
        for (String p : new String[]{"pa", "pb"}) {
            place(p, "{}", src(p + "0", 100), src(p + "1", 300)).put("request_interval", 100);
        }
        request("pa");
        FakeAdapter a0 = loaded("pa0");
        loaded("pa1").fill(0);
        // pa1 has filled but layer 0 has not answered, so nothing is shown yet.
        idle(50);
        assertTrue(heard.isEmpty());
        a0.fail();
        assertEquals("pa1", heardOnce());

        request("pb");
        FakeAdapter b0 = loaded("pb0");
        loaded("pb1").fill(0);
        // pb0 fills after pb1 yet wins, since the lower layer decides first.
        b0.fill(0);
        assertEquals("pb0", heardOnce());
    }

    /**
     * In a layer every source answers first; the highest bidfloor wins, ties go to the lower
     * sequence. A failed layer asks for the next one at once.
     */
    @Test
    public void layerPicksHighestBidfloor() throws Exception {
        // request_num:3 puts l0, l1 and l2 in the first layer.
        place("pl", "{request_num:3}", src("l0", 100), src("l1", 300), src("l2", 300), src("l3", 900), src("l4", 50));
        request("pl");
        loaded("l0").fill(0);
        loaded("l1").fill(0);
        // Two of three have answered, so the layer waits for l2 before choosing.
        idle(200);
        assertTrue(heard.isEmpty());
        loaded("l2").fill(0);
        // l1 and l2 tie at 300; l1 has the lower sequence.
        assertEquals("l1", heardOnce());

        place("pn", "{}", src("n0", 100), src("n1", 50));
        request("pn");
        loaded("n0").fail();
        loaded("n1").fill(0);
        assertEquals("n1", heardOnce());
    }

    /**
     * Quick mode shows the first fill without waiting for a pricier source, and a failure asks
     * for the next source before its timeout. Bottom sources are asked once.
     */
    @Test
    public void quickModeShowsFirstFill() throws Exception {
        // q0 and q1 form the first layer; q0 at 100 is shown while q1 at 300 is still pending.
        place("pq", "{request_num:2}", src("q0", 100), src("q1", 300), src("q2", 900)).put("quick_request", "A");
        request("pq");
        loaded("q1");
        loaded("q0").fill(0);
        assertEquals("q0", heardOnce());

        place("pr", "{}", src("r0", 100), src("r1", 300)).put("quick_request", "A");
        request("pr");
        // r0's failure asks r1 at once, without waiting out a timeout.
        loaded("r0").fail();
        loaded("r1").fill(0);
        assertEquals("r1", heardOnce());

        // The first round takes every source and asks the bottom one, which is not asked again.
        place("pu", "{request_num:2}", src("u0", 100)).put("quick_request", "A")
                .put("bottom_ad_sources", new JSONArray().put(src("ub", 50)));
        request("pu");
        loaded("ub");
        loaded("u0").fail();
        idle(200);
        // ub is loaded only once, though u0 failed and time passed.
        assertEquals(1, FakeAdapter.loaded.stream().filter(a -> a.getAdSource().tagid.equals("ub")).count());
    }

    /**
     * Without a fill: the best bottom ad, else 20401 once; a config failure is 20400; all_time
     * passing is 20408, and a later fill is not shown; selectBottomAd decides at once.
     */
    @Test
    public void endsWithoutFill() throws Exception {
        place("pb", "{}", src("w0", 500)).put("bottom_ad_sources", new JSONArray().put(src("b0", 50)).put(src("b1", 80)).put(src("b2", 60)));
        request("pb");
        loaded("w0").fail();
        loaded("b0").fill(0);
        loaded("b1").fill(0);
        loaded("b2").fail();
        // Bottom ads b0 at 50 and b1 at 80 filled; b1 is the higher, and b2's failure changes
        // nothing.
        assertEquals("b1", heardOnce());

        place("pf", "{}", src("f0", 500), src("f1", 100));
        request("pf");
        loaded("f0").fail();
        loaded("f1").fail();
        assertEquals("20401", heardOnce());

        // p_unknown was never placed, so its config request fails with 20400.
        request("p_unknown");
        assertEquals("20400", heardOnce());

        place("pt", "{}", src("t0", 500)).put("all_time", 300);
        request("pt");
        FakeAdapter t0 = loaded("t0");
        // all_time 300 ends the load with 20408 before t0 answers; t0's later fill is then
        // dropped.
        assertEquals("20408", heardOnce());
        t0.fill(0);
        idle(200);
        assertTrue(heard.isEmpty());

        place("ps", "{request_num:2}", src("s0", 500), src("s1", 100)).put("bottom_ad_sources", new JSONArray().put(src("sb", 50)));
        BaseLoader<?> loader = request("ps");
        loaded("s0");
        // sb has filled but s0 is pending, so nothing is shown until selectBottomAd decides.
        loaded("sb").fill(0);
        idle(200);
        assertTrue(heard.isEmpty());
        loader.selectBottomAd();
        assertEquals("sb", heardOnce());
    }
}
