/*
 * Base for the bidding tests under Robolectric. setUp starts PlatformStandIn over a JSON map that
 * holds config per placement, ads and bids, then initialises the SDK. place and src write
 * placements into that map, and request starts a native load whose callbacks land in heard. loaded
 * waits for an adapter the SDK created so the test can fill or fail it by hand, and heardOnce
 * reads the single outcome. Time moves by idling the main looper, with short real sleeps so work
 * on other threads can run.
 */
package com.fl.saas.base.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fl.saas.base.adapter.MixNativeHandler;
import com.fl.saas.base.annotation.Advertiser;
import com.fl.saas.base.annotation.BiddingHandler;
import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.interfaces.AdListener;
import com.fl.saas.base.interfaces.AdValid;
import com.fl.saas.base.manager.loader.AdViewManager;
import com.fl.saas.base.manager.loader.BaseLoader;
import com.fl.saas.base.type.AdType;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.ydsdk.manager.YdSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PlatformStandIn;

/**
 * The stand-in, the native manager and a hand-finished adapter for the ad load, bidding and cache tests.
 * Handlers of each kind are registered in src/test/resources/META-INF/services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BidFixture {

    /** Waterfall and C2S sources name it by adapter_class; S2S bids of adv_id 31 get it from BiddingManager. */
    @Advertiser(custom = 31)
    public static class FakeAdapter extends AdapterAPI implements Bidding, BiddingResult, AdValid {
        /**
         * Static, so it is shared by every instance and survives between tests until setUp clears
         * it. doLoad only records the adapter, so a load ends only when the test calls fill or
         * fail.
         */
        public static final List<FakeAdapter> loaded = new ArrayList<>();
        /**
         * Each biddingResult call as "isWin price", for example "false 500".
         */
        public final List<String> results = new ArrayList<>();
        public boolean valid = true;
        /**
         * When set, setAdAdapter throws instead of rebinding.
         */
        public boolean failRebind;

        @Override
        protected void doLoad() {
            loaded.add(this);
        }

        public void fill(int price) {
            // A price of 0 or less keeps adSource.price as the SDK set it; for example, an S2S
            // winner keeps the 650 from its bid.
            if (price > 0) {
                adSource.price = price;
            }
            onLoaded();
        }

        public void fail() {
            onLoadFailed(new YdError(20412, "no ad"), 1);
        }

        @Override
        public void biddingResult(boolean isWin, int price, int secondPrice, int secondAdvId) {
            results.add(isWin + " " + price);
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public AdapterAPI setAdAdapter(AdViewManager manager) {
            if (failRebind) {
                throw new IllegalStateException("rebind failed");
            }
            return super.setAdAdapter(manager);
        }
    }

    /**
     * Found by BiddingManager under custom id 32, but only when no ad type is given.
     */
    @Advertiser(custom = 32)
    public static class MixHandler implements MixNativeHandler, Bidding {
    }

    /**
     * Found under its own id 33 and, through extend, under ExtAdv's id 34.
     */
    @BiddingHandler(value = 33, extend = ExtAdv.class)
    public static class Handler implements Bidding {
    }

    @Advertiser(custom = 34)
    public static class ExtAdv {
    }

    /**
     * Passed to PlatformStandIn at start; the tests keep changing it afterwards, for example
     * adding "status" or new placements.
     */
    protected final JSONObject data = new JSONObject();
    /**
     * Ads from onAdShow and errors from onAdFailed, in arrival order.
     */
    protected final List<Object> heard = new ArrayList<>();
    protected PlatformStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Three empty maps, so place and the tests can call getJSONObject on them without checks.
        data.put("config", new JSONObject()).put("ads", new JSONObject()).put("bids", new JSONObject());
        standIn = new PlatformStandIn(data, new File(".")).start();
        YdSDK.init(RuntimeEnvironment.getApplication(), "app-bid");
        // Without this, ads loaded in earlier tests would still be in the list and loaded(tagid)
        // could return them.
        FakeAdapter.loaded.clear();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /** A placement with one layer of request_num sources; extra holds more adplace keys. */
    protected JSONObject place(String placeId, String extra, JSONObject... sources) throws Exception {
        // org.json reads extra leniently, so "{floating_ratio:1.5}" works without quotes. The 10 s
        // timeout and request interval are longer than waitFor ever lets the looper run.
        JSONObject adplace = new JSONObject(extra).put("place_id", placeId).put("all_time", 20000).put("timeout", 10000)
                .put("request_interval", 10000).put("ad_sources", new JSONArray(sources));
        // request_num defaults to 1; a test can set its own through extra.
        if (!adplace.has("request_num")) {
            adplace.put("request_num", 1);
        }
        // The answer for the placement, with code 0 and req_id "r-" plus the id, for example
        // "r-pc".
        data.getJSONObject("config").put(placeId, new JSONObject().put("code", 0).put("req_id", "r-" + placeId).put("adplace", adplace));
        return adplace;
    }

    protected static JSONObject src(String tagid, int bidfloor) throws Exception {
        // adv_id 31 matches FakeAdapter's custom id and adapter_class names it, so every source
        // built here loads a FakeAdapter.
        return new JSONObject().put("adv_id", 31).put("tagid", tagid).put("bidfloor", bidfloor)
                .put("adapter_class", FakeAdapter.class.getName());
    }

    protected BaseLoader<?> request(String placeId) {
        // Builds a default native request for the key and adds whatever the listener hears to
        // heard; the loader is returned.
        return AdType.NATIVE.createManager().loadAd(AdType.NATIVE.createDefaultBuilder(RuntimeEnvironment.getApplication())
                .setKey(placeId).setAdListener(new AdListener() {
                    @Override
                    public void onAdShow(AdapterAPI ad) {
                        heard.add(ad);
                    }

                    @Override
                    public void onAdFailed(YdError error) {
                        heard.add(error);
                    }
                }));
    }

    protected static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due; other threads
        // are not driven by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3 s of the looper's clock: waiting never reaches place()'s 10 s timeout and interval.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle(1);
            // The real sleep gives threads off the looper, such as network calls to
            // PlatformStandIn, time to progress; 3000 rounds add up to about 9 s of real waiting.
            Thread.sleep(3);
        }
        // Checks once more after the loop, so a condition met in the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The n-th adapter (from 0) loaded for tagid. */
    protected static FakeAdapter loaded(String tagid, int n) throws InterruptedException {
        // A count above n means index n exists; for example, loaded("n", 1) waits for the second
        // load of "n", which comes from a second request.
        waitFor(() -> FakeAdapter.loaded.stream().filter(a -> a.getAdSource().tagid.equals(tagid)).count() > n);
        // Adapters are filtered by tagid and kept in load order.
        return FakeAdapter.loaded.stream().filter(a -> a.getAdSource().tagid.equals(tagid)).skip(n).findFirst().get();
    }

    protected static FakeAdapter loaded(String tagid) throws InterruptedException {
        return loaded(tagid, 0);
    }

    /** The one thing the app heard: the shown ad's tagid or the error code. */
    protected String heardOnce() throws InterruptedException {
        waitFor(() -> !heard.isEmpty());
        // 100 ms more looper time, so a late second callback is caught by the size check below.
        idle(100);
        assertEquals(1, heard.size());
        Object o = heard.remove(0);
        // The shown ad's tagid, such as "c1", or else the error code as text.
        return o instanceof AdapterAPI ? ((AdapterAPI) o).getAdSource().tagid : String.valueOf(((YdError) o).getCode());
    }
}
