/*
 * Checks the bid cache. Each test sets up a placement with cache turned on, drives requests and
 * adapter fills through the BidFixture helpers, and asserts which source or error code the app
 * hears and in what order. The enhance_target value appended to CACHE picks the cache mode: 1
 * shows the cached ad first, 2 makes it compete.
 */
package com.fl.saas.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fl.saas.base.bidding.BidFixture;

import org.junit.Test;

public class BidCacheTest extends BidFixture {

    /**
     * Left without its last value and brace, so CACHE + "1}" makes a full JSON object with
     * enhance_target:1.
     */
    private static final String CACHE = "{adv_cache_sts:'A',adv_cache_time:1,request_num:2,enhance_target:";

    /**
     * The job, cache mode 1: after a show the best remaining ad is cached; the next request shows
     * it at once, and what that request loads refills the cache for the one after.
     */
    @Test
    public void cachedAdShownFirst() throws Exception {
        place("p1", CACHE + "1}", src("a", 300), src("b", 200), src("c", 100));
        request("p1");
        loaded("a").fill(0);
        loaded("b").fill(0);
        assertEquals("a", heardOnce());

        // b is heard before any new fill: it is the 200 source left over from the first request,
        // taken from the cache.
        request("p1");
        assertEquals("b", heardOnce());
        loaded("a", 1).fill(0);
        loaded("b", 1).fill(0);
        // The refill only restocks the cache, so nothing more reaches the app.
        idle(200);
        assertTrue(heard.isEmpty());

        request("p1");
        assertEquals("a", heardOnce());
    }

    /**
     * Cache mode 2: the cached ad competes with the new request's ads and wins on a higher
     * bidfloor.
     */
    @Test
    public void cachedAdCompetes() throws Exception {
        place("p2", CACHE + "2}", src("a", 300), src("b", 200));
        request("p2");
        loaded("a").fill(0);
        loaded("b").fill(0);
        assertEquals("a", heardOnce());

        place("p2", CACHE + "2}", src("c", 100));
        request("p2");
        FakeAdapter c = loaded("c");
        // Mode 2 holds the cached ad back until the new source answers.
        idle(200);
        assertTrue(heard.isEmpty());
        c.fill(0);
        // c fills at 100, so the cached b at 200 wins.
        assertEquals("b", heardOnce());
    }

    /**
     * A cached ad past adv_cache_time, no longer valid, or failing to rebind is dropped: the
     * request loads anew.
     */
    @Test
    public void expiredOrInvalidCachedAdNotUsed() throws Exception {
        place("pr", CACHE + "1}", src("pra", 300), src("prb", 200));
        request("pr");
        loaded("pra").fill(0);
        loaded("prb").fill(0);
        assertEquals("pra", heardOnce());
        // The cached prb fails to rebind, so this request must pick from fresh loads.
        loaded("prb").failRebind = true;
        request("pr");
        loaded("prb", 1).fill(0);
        loaded("pra", 1).fill(0);
        assertEquals("pra", heardOnce());

        for (String p : new String[]{"pe", "pi"}) {
            place(p, CACHE + "1}", src(p + "a", 300), src(p + "b", 200));
            request(p);
            loaded(p + "a").fill(0);
            loaded(p + "b").fill(0);
            assertEquals(p + "a", heardOnce());
        }
        // Both cached ads are now past adv_cache_time, and pib is also marked not valid.
        idle(61000);
        loaded("pib").valid = false;
        for (String p : new String[]{"pe", "pi"}) {
            request(p);
            loaded(p + "b", 1).fill(0);
            loaded(p + "a", 1).fill(0);
            assertEquals(p + "a", heardOnce());
        }
    }

    /**
     * refresh_num: a failed request is made again (config asked anew) as many times as it says;
     * after that the app hears the failure, once.
     */
    @Test
    public void refreshNumReRequests() throws Exception {
        place("pr", "{refresh_num:1}", src("r", 300));
        request("pr");
        loaded("r").fail();
        loaded("r", 1).fill(0);
        assertEquals("r", heardOnce());

        place("pf", "{refresh_num:2}", src("f", 300));
        request("pf");
        loaded("f").fail();
        loaded("f", 1).fail();
        loaded("f", 2).fail();
        assertEquals("20401", heardOnce());
        // Five config requests in all: two for pr (one refresh) and three for pf (two refreshes).
        assertEquals(2 + 3, standIn.count("/server/config"));
    }
}
