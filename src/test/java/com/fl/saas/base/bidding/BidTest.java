/*
 * Each test configures placements in data, sends a request and fills or fails the FakeAdapters by
 * hand. It then checks what the app heard, the win or loss each bidder was told, and what reached
 * PlatformStandIn, both as named reports and as hits per path. The tests cover C2S bids against
 * the waterfall, loss prices, the platform's API bid, S2S bids from bid_ad_sources and
 * BiddingManager lookup.
 */
package com.fl.saas.base.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fl.saas.base.type.AdType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class BidTest extends BidFixture {

    /**
     * The job: a C2S bid above the waterfall's bidfloor is shown; it hears its win, the other
     * bidders (filled or failed) a loss at the winning price.
     */
    @Test
    public void c2sBidAboveWaterfallWins() throws Exception {
        // One waterfall source with bidfloor 300 and three C2S sources with bidfloor 0.
        place("pc", "{}", src("w", 300)).put("client_bid_ad_sources", new JSONArray()
                .put(src("c1", 0)).put(src("c2", 0)).put(src("c3", 0)));
        request("pc");
        loaded("w").fill(0);
        // Kept as references so their results can be checked after the auction.
        FakeAdapter c2 = loaded("c2");
        FakeAdapter c3 = loaded("c3");
        // c1 at 500 beats c2 at 400 and the waterfall at 300; c3 fails without a price.
        loaded("c1").fill(500);
        c2.fill(400);
        c3.fail();
        assertEquals("c1", heardOnce());
        assertEquals(Collections.singletonList("true 500"), loaded("c1").results);
        assertEquals(Collections.singletonList("false 500"), c2.results);
        // A bidder that failed is still told of the loss, at the winner's 500.
        assertEquals(Collections.singletonList("false 500"), c3.results);
    }

    /**
     * A C2S bid below the waterfall loses at the waterfall's price times floating_ratio; a loss
     * price below the loser's own bid is raised by its floating_value percent.
     */
    @Test
    public void c2sLossPrices() throws Exception {
        // The loss price is 300 × 1.5 = 450, against c's bid of 200.
        place("pr", "{floating_ratio:1.5}", src("w", 300)).put("client_bid_ad_sources", new JSONArray().put(src("c", 0)));
        request("pr");
        loaded("w").fill(0);
        loaded("c").fill(200);
        assertEquals("w", heardOnce());
        assertEquals(Collections.singletonList("false 450"), loaded("c").results);

        // The waterfall wins on its bidfloor (500) but pays 250, below the loser's 400.
        place("pv", "{}", src("v", 500)).put("client_bid_ad_sources", new JSONArray().put(src("d", 0).put("floating_value", 20)));
        request("pv");
        loaded("v").fill(250);
        loaded("d").fill(400);
        assertEquals("v", heardOnce());
        // The loss price of 250 is raised by 20% to 300.
        assertEquals(Collections.singletonList("false 300"), loaded("d").results);
    }

    /**
     * has_api_bid: the platform's API-bid ad (S2S adapter, /ad/api_bidding) competes at its price;
     * it hears its win or loss through its notice urls.
     */
    @Test
    public void apiBidCompetesAtItsPrice() throws Exception {
        // Both placements have a waterfall at 300; the API ad is priced at 600 for pa and 150 for
        // pb.
        for (String p : new String[]{"pa", "pb"}) {
            place(p, "{has_api_bid:true}", src(p + "w", 300));
            data.getJSONObject("ads").put(p, new JSONObject("{code:0,adv_id:12,ads:[{adid:x,price:" + (p.equals("pa") ? 600 : 150)
                    + ",creative:{ctype:2,title:t},notice_success_urls:['http://adtracker.example/log/win_" + p
                    + "'],notice_failed_urls:['http://adtracker.example/log/loss_" + p + "']}]}"));
            request(p);
            loaded(p + "w").fill(0);
            // For pa, 600 > 300, so the API ad is shown under tagid "pa"; for pb, 150 < 300, so
            // the waterfall source pbw is shown.
            assertEquals(p.equals("pa") ? "pa" : "pbw", heardOnce());
        }
        // Exactly one win notice for pa and one loss notice for pb reach PlatformStandIn.
        waitFor(() -> standIn.count("/log/win_pa") == 1 && standIn.count("/log/loss_pb") == 1);
        // pa is requested first, so its report comes first.
        assertEquals("pa", standIn.reports("api_bidding").get(0).getString("place_id"));
    }

    /**
     * The job: the S2S bid of bid_ad_sources is won by the highest bid; its adapter comes from
     * BiddingManager, loads and is shown over a cheaper waterfall; s2s_bidding_notice2 tells of it.
     */
    @Test
    public void s2sBidWinnerShown() throws Exception {
        // s2 has bidfloor 500 and s1 has 400; the bid answers are 650 for s1 and 450 for s2.
        place("ps", "{}", src("w", 300)).put("bid_ad_sources", new JSONArray("[{adv_id:31,tagid:s2,bidfloor:500},{adv_id:31,tagid:s1,bidfloor:400}]"));
        data.getJSONObject("bids").put("s1", new JSONObject("{price:650,nurl:'http://n1',lurl:'http://l1'}")).put("s2", new JSONObject("{price:450}"));
        request("ps");
        loaded("w").fill(0);
        // s1's 650 is the highest bid, so the adapter BiddingManager made for it loads, flagged
        // isSDKBidAd and priced from the bid.
        FakeAdapter s1 = loaded("s1");
        assertTrue(s1.getAdSource().isSDKBidAd);
        assertEquals(650, s1.getAdSource().price);
        s1.fill(0);
        // 650 beats the waterfall's 300.
        assertEquals("s1", heardOnce());
        waitFor(() -> standIn.reports("s2s_bidding_notice2").size() == 1);
        JSONObject notice = standIn.reports("s2s_bidding_notice2").get(0);
        assertEquals(1, notice.getInt("is_win"));
        assertEquals("650", notice.getString("auction_price"));
        assertEquals("http://n1", notice.getString("nurl"));
        // Both bid sources go out as imps in one server_bidding request.
        assertEquals(2, standIn.reports("server_bidding").get(0).getJSONArray("imp").length());
    }

    /**
     * An S2S winner paying less than the waterfall's bidfloor loses (notice is_win 0); no bid, or a failed
     * bid request, lets the waterfall finish alone without a notice.
     */
    @Test
    public void s2sBidLosesOrHasNoWinner() throws Exception {
        // s1 bids 250, above its own bidfloor of 200 but below the waterfall's 300.
        place("pl", "{}", src("w", 300)).put("bid_ad_sources", new JSONArray("[{adv_id:31,tagid:s1,bidfloor:200}]"));
        data.getJSONObject("bids").put("s1", new JSONObject("{price:250,nurl:'http://n1',lurl:'http://l1'}"));
        request("pl");
        loaded("s1").fill(0);
        loaded("w").fill(0);
        assertEquals("w", heardOnce());
        waitFor(() -> standIn.reports("s2s_bidding_notice2").size() == 1);
        assertEquals(0, standIn.reports("s2s_bidding_notice2").get(0).getInt("is_win"));
        // The loss notice carries the bid's lurl.
        assertEquals("http://l1", standIn.reports("s2s_bidding_notice2").get(0).getString("lurl"));

        // bids has no entry for sx, so no bid comes back.
        place("pn", "{}", src("n", 300)).put("bid_ad_sources", new JSONArray("[{adv_id:31,tagid:sx,bidfloor:900}]"));
        request("pn");
        loaded("n").fill(0);
        assertEquals("n", heardOnce());
        // From here on, server_bidding answers 503.
        data.put("status", new JSONObject().put("/api/server_bidding", 503));
        request("pn");
        // The second adapter loaded for n, created by the second request.
        loaded("n", 1).fill(0);
        assertEquals("n", heardOnce());
        idle(200);
        // After 200 ms more, there is still only pl's notice: neither the no-bid case nor the
        // failed request sent one.
        assertEquals(1, standIn.reports("s2s_bidding_notice2").size());
        // The server_bidding requests for pl, for pn and for pn's failed request each still went
        // out.
        assertEquals(3, standIn.count("/api/server_bidding"));
    }

    /**
     * Handlers registered through META-INF/services: an adapter that bids, per ad type; a
     * mix-native handler when no type is given; a @BiddingHandler under its id and its extend's.
     */
    @Test
    public void biddingManagerFindsEachKind() {
        BiddingManager m = BiddingManager.getInstance();
        assertTrue(m.loadBiddingHandle(AdType.NATIVE, 31) instanceof FakeAdapter);
        // Each lookup builds a new instance.
        assertNotSame(m.loadBiddingHandle(AdType.NATIVE, 31), m.loadBiddingHandle(AdType.NATIVE, 31));
        // An adapter that bids is found only for a given ad type.
        assertNull(m.loadBiddingHandle(null, 31));
        assertTrue(m.loadBiddingHandle(null, 32) instanceof MixHandler);
        assertNull(m.loadBiddingHandle(AdType.NATIVE, 32));
        // A @BiddingHandler is found whether or not a type is given.
        for (AdType type : Arrays.asList(AdType.NATIVE, null)) {
            assertTrue(m.loadBiddingHandle(type, 33) instanceof Handler);
            assertTrue(m.loadBiddingHandle(type, 34) instanceof Handler);
        }
        // Nothing is registered under 35.
        assertNull(m.loadBiddingHandle(AdType.NATIVE, 35));
    }
}
