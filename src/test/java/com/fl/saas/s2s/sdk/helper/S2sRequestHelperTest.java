/*
 * Runs S2sRequestHelper.requestAd against PlatformStandIn, whose ads object answers by tagid. It
 * checks how each answer rewrites the AdSource and which error code each failure brings. request()
 * waits for the listener by advancing the main looper in small steps.
 */
package com.fl.saas.s2s.sdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.ydsdk.manager.YdSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class S2sRequestHelperTest {

    private final JSONObject data = new JSONObject();
    private PlatformStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Keyed by tagid: s_a has its own adv_id and floating_type 2 with value 30, s_pct has
        // floating_type 1 with value 20, s_plain has neither, and s_empty has no ads.
        data.put("ads", new JSONObject("{"
                + "s_a:{code:0,adv_id:12,priority_race:'A',floating_type:2,floating_value:30,ads:[{adid:a,price:150,creative:{ctype:2,title:'A'}}]},"
                + "s_pct:{code:0,priority_race:'A',floating_type:1,floating_value:20,ads:[{adid:c,price:150}]},"
                + "s_plain:{code:0,ads:[{adid:p,price:150}]},"
                + "s_empty:{code:0,ads:[]}}"));
        standIn = new PlatformStandIn(data, new File(".")).start();
        YdSDK.init(RuntimeEnvironment.getApplication(), "app-test");
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /**
     * The ads for the source, or the error's code.
     */
    private Object request(AdSource source) throws InterruptedException {
        // An array slot lets the anonymous listener store its result; null means no answer has
        // come yet.
        Object[] result = new Object[1];
        S2sRequestHelper.getInstance().requestAd(1, source, new OnYqAdListener() {
            @Override
            public void onAdFailed(YdError error) {
                result[0] = error.getCode();
            }

            @Override
            public void onNativeAdReceived(List<AdInfoPoJo> adInfoList) {
                result[0] = adInfoList;
            }
        });
        // Up to 1000 rounds of advancing the main looper 10 ms and sleeping 5 ms; null is returned
        // if no callback arrives.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return result[0];
    }

    private static AdSource source(String tagid, int advId, int bidfloor, boolean apiBid) {
        AdSource source = new AdSource();
        source.tagid = tagid;
        source.adv_id = advId;
        source.bidfloor = bidfloor;
        source.isApiBidAd = apiBid;
        return source;
    }

    @Test
    public void answerSetsSourceAndPrice() throws Exception {
        AdSource a = source("s_a", 10, 100, false);
        assertTrue(request(a) instanceof List);
        // The answer's adv_id of 12 replaces the source's 10 in both adv_id and mAdv_id.
        assertEquals(12, a.adv_id);
        assertEquals(12, a.mAdv_id);
        assertEquals(150, a.price);
        assertEquals(100, a.bidfloor);
        // floating_type 2 adds the value: 200 + 30 = 230.
        assertEquals(230, (int) a.getPriorityStrategy().apply(200));
        AdSource percent = source("s_pct", 10, 100, false);
        request(percent);
        // floating_type 1 adds a percentage: 420 + 420 × 20 / 100 = 504.
        assertEquals(504, (int) percent.getPriorityStrategy().apply(420));

        AdSource plain = source("s_plain", 10, 100, false);
        request(plain);
        // s_plain has no adv_id, so the source keeps its own 10, and no priority strategy is set.
        assertEquals(10, plain.adv_id);
        assertNull(plain.getPriorityStrategy());

        AdSource apiBid = source("s_plain", 0, 0, true);
        request(apiBid);
        // For an API bid source, bidfloor becomes the answered price of 150, and exactly one
        // request goes to /ad/api_bidding.
        assertEquals(150, apiBid.bidfloor);
        assertEquals(1, standIn.count("/ad/api_bidding"));
    }

    @Test
    public void emptyOrFailedAnswerFails() throws Exception {
        assertEquals(20401, request(source("s_empty", 10, 100, false)));
        // A tagid that is missing from the data fails with the same code as an empty ads list.
        assertEquals(20401, request(source("s_unknown", 10, 100, false)));
        // Once the status entry for /ad/bid is set to 503, the request fails with 20403.
        data.put("status", new JSONObject().put("/ad/bid", 503));
        assertEquals(20403, request(source("s_a", 10, 100, false)));
    }
}
