/*
 * Tests that ReportHelper.reportPreloadAd preloads each cache-enabled placement from the init
 * answer's config_list, one after another, whether it is called before or after init. It also
 * checks that a later native load shows that cached ad. setUp resets ReportHelper's and
 * PreloadHelper's statics by reflection and clears both placements' native caches, so each test
 * starts fresh. It then fills data with the init, config and ad answers that PlatformStandIn
 * returns. Progress is read by polling private fields and the bid reports.
 */
package com.fl.saas.base.rest;

import static com.fl.saas.base.rest.ConfigHelperTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.interfaces.AdListener;
import com.fl.saas.base.manager.NativeAdManager;
import com.fl.saas.base.type.AdType;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.ydsdk.manager.YdSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class PreloadHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final JSONObject data = new JSONObject();
    private PlatformStandIn standIn;

    /**
     * Opens a declared, possibly private, field for reflection; getDeclaredField throws
     * NoSuchFieldException if the name is absent.
     */
    private static Field field(Class<?> clz, String name) throws Exception {
        Field field = clz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Polls until the field equals value. owner is null for static fields, and value must be the
     * field's boxed type, e.g. Integer 3 for an int field.
     */
    private static void awaitField(Class<?> clz, String name, Object owner, Object value) throws Exception {
        Field field = field(clz, name);
        await(() -> {
            try {
                return value.equals(field.get(owner));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static JSONObject place(String placeId, int position) throws Exception {
        // Every placement turns cache on with adv_cache_sts A and enhance_target 1, and has one
        // adv_id 10 source tagged t_ plus its id.
        return new JSONObject().put("place_id", placeId).put("position", position).put("adv_cache_sts", "A")
                .put("enhance_target", 1).put("cache_time", 60).put("adv_cache_time", 10).put("request_num", 1)
                .put("timeout", 3000).put("all_time", 5000).put("ad_sources", new JSONArray().put(new JSONObject().put("adv_id", 10).put("tagid", "t_" + placeId)));
    }

    private static JSONObject ad(String id) throws Exception {
        // An answer with code 0 and one ad priced 100, whose title is its id.
        return new JSONObject().put("code", 0).put("ads", new JSONArray().put(new JSONObject().put("adid", id)
                .put("price", 100).put("creative", new JSONObject().put("ctype", 2).put("title", id))));
    }

    @Before
    public void setUp() throws Exception {
        // a new app process: no init report sent, nothing preloaded yet
        field(ReportHelper.class, "sInstance").set(null, null);
        field(PreloadHelper.class, "sInstance").set(null, null);
        // isRequest is static too, so without this reset it would carry over from an earlier test.
        field(PreloadHelper.class, "isRequest").set(null, false);
        ((NativeAdManager) AdType.NATIVE.createManager()).getCaches().removeCacheAd("p_pre1");
        ((NativeAdManager) AdType.NATIVE.createManager()).getCaches().removeCacheAd("p_pre2");
        // p_unknown sits between the two real placements with position 99 and has no config or ad
        // answer; only t_p_pre1 and t_p_pre2 are bid for.
        data.put("init", new JSONObject().put("config_list", new JSONArray()
                .put(place("p_pre1", 1)).put(place("p_unknown", 99)).put(place("p_pre2", 1))));
        data.put("ads", new JSONObject().put("t_p_pre1", ad("ad-1")).put("t_p_pre2", ad("ad-2")));
        data.put("config", new JSONObject().put("p_pre1", new JSONObject().put("code", 0).put("adplace", place("p_pre1", 1)))
                .put("p_pre2", new JSONObject().put("code", 0).put("adplace", place("p_pre2", 1))));
        standIn = new PlatformStandIn(data, null).start();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /**
     * Tag ids of the bid reports in arrival order, so the list order shows the preload sequence.
     */
    private List<String> bidTags() {
        List<String> tags = new ArrayList<>();
        for (JSONObject bid : standIn.reports("bid")) {
            tags.add(bid.optJSONObject("imp").optString("tagid"));
        }
        return tags;
    }

    @Test
    public void reportPreloadAd_afterInitAnswer_preloadsInTurn_nextRequestServedFromCache() throws Exception {
        YdSDK.init(context, "app1");
        // Waits until the init report is done before asking for the preload.
        awaitField(ReportHelper.class, "isReportSDKInitDone", ReportHelper.getInstance(), true);
        ReportHelper.getInstance().reportPreloadAd();
        // the chain's cursor passes the end once the last placement's preload is done
        awaitField(PreloadHelper.class, "index", null, 3);
        // p_pre1 is preloaded before p_pre2, and p_unknown is never bid for.
        assertEquals("[t_p_pre1, t_p_pre2]", bidTags().toString());

        // served from the cache before the refill asks for another ad
        assertEquals("t_p_pre1 cached, 2 asked", show("p_pre1"));
    }

    @Test
    public void reportPreloadAd_beforeInitAnswer_preloadsWhenItComes() throws Exception {
        // Called before init: the preload starts once the init answer arrives, with the same
        // result.
        ReportHelper.getInstance().reportPreloadAd();
        YdSDK.init(context, "app1");
        awaitField(PreloadHelper.class, "index", null, 3);
        assertEquals("[t_p_pre1, t_p_pre2]", bidTags().toString());
        assertEquals("t_p_pre2 cached, 2 asked", show("p_pre2"));
    }

    /**
     * Loads placeId as a native ad and returns what the listener heard first: cached or loaded
     * with the bid count at show time, or the error text. A count of 2 means only the two preloads
     * were bid, so the ad came from the cache before any refill request.
     */
    private String show(String placeId) throws InterruptedException {
        StringBuilder heard = new StringBuilder();
        AdType.NATIVE.createManager().loadAd(AdType.NATIVE.createDefaultBuilder(context).setKey(placeId)
                .setAdListener(new AdListener() {
                    @Override
                    public void onAdShow(AdapterAPI ad) {
                        heard.append(ad.getAdSource().tagid).append(ad.getAdSource().isCacheAd ? " cached, " : " loaded, ")
                                .append(bidTags().size()).append(" asked");
                    }

                    @Override
                    public void onAdFailed(YdError error) {
                        heard.append(error);
                    }
                }));
        await(() -> heard.length() > 0);
        return heard.toString();
    }
}
