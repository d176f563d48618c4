/*
 * Checks that each ReportHelper call reaches PlatformStandIn carrying the ad source's ids, the app
 * id and the fields specific to that report. Every test fires its reports and waits until the
 * expected counts appear. It then reads each recorded report by name through only(), which also
 * asserts that the report arrived exactly once. A new PlatformStandIn is started before each test
 * and closed after it.
 */
package com.fl.saas.base.rest;

import static com.fl.saas.base.rest.ConfigHelperTest.await;
import static org.junit.Assert.assertEquals;

import com.fl.saas.base.widget.ErrorInfo;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.utils.DeviceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest {

    private PlatformStandIn standIn;
    private final ReportHelper reporter = ReportHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        // The app id given here is the one every report is expected to carry under app.app_id.
        DeviceUtil.init(RuntimeEnvironment.getApplication(), "app1");
        standIn = new PlatformStandIn(new JSONObject(), null).start();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /**
     * Gives every copied field its own value, so a field sent under the wrong key shows up in the
     * joined strings compared below.
     */
    private static AdSource source(String tagid) {
        AdSource source = new AdSource();
        source.req_id = "r1";
        source.place_id = "p_main";
        source.group_id = "g1";
        source.test_id = "t1";
        source.track_id = "tr1";
        source.adv_id = 9;
        source.tagid = tagid;
        source.bidfloor = 500;
        source.creative_id = "cr1";
        source.isApiAd = true;
        source.setTitle("title");
        return source;
    }

    /**
     * Passing the report name as the assertion message shows which report was missing or
     * duplicated.
     */
    private JSONObject only(String name) {
        List<JSONObject> reports = standIn.reports(name);
        assertEquals(name, 1, reports.size());
        return reports.get(0);
    }

    @Test
    public void reports_reachTrackerWithTheirFields() throws Exception {
        AdSource source = source("tag-a");
        reporter.reportRequest(source);
        reporter.reportResponse(source);
        reporter.reportDisplay(source);
        reporter.reportClick(source);
        reporter.reportRequestShow(source);
        reporter.reportC2SBiddingAd(source);
        reporter.reportFullAd(source, 42);
        // The reqBidJson arguments come back in the notice as is_win 1, auction_price 900,
        // highest_loss_price 700, the win url as nurl and tagid tag-s2s.
        reporter.reportSDKBidding(reporter.reqBidJson(9, 1, "900", "700", "9", "http://n.example/win", "http://n.example/loss", "tag-s2s", 12));
        String[] names = {"adv_request", "adv_response", "impress", "click", "trigger_impress", "bid_response", "traffic_response"};
        // The bidding notice is awaited by path and the rest by report name, so all eight have
        // arrived before any of them is read.
        await(() -> standIn.count("/log/s2s_bidding_notice2") == 1
                && Arrays.stream(names).allMatch(name -> standIn.reports(name).size() == 1));
        for (String name : names) {
            JSONObject report = only(name);
            // Joining the fields lets one assertion compare all the shared ids for each report;
            // adv_id is set as the int 9 and is read back as the string 9 through optString.
            assertEquals(name, "r1|p_main|g1|t1|tr1|9|tag-a|2.8.1", String.join("|", report.optString("id"),
                    report.optString("place_id"), report.optString("group_id"), report.optString("test_id"),
                    report.optString("track_id"), report.optString("adv_id"), report.optString("tagid"),
                    report.optString("version")));
            assertEquals(name, "app1", report.getJSONObject("app").optString("app_id"));
        }
        JSONObject impress = only("impress");
        // With bidfloor 500, both price and adv_price in the impression equal that floor.
        assertEquals(500, impress.getInt("price"));
        assertEquals(500, impress.getInt("adv_price"));
        // source() sets no cache flag, and is_cached is expected to be 0.
        assertEquals("cr1|title|0", impress.optString("creative_id") + "|" + impress.optString("title") + "|" + impress.optInt("is_cached"));
        assertEquals(500, only("bid_response").getInt("price"));
        // The 42 passed to reportFullAd is sent as traffic_resp_time.
        assertEquals(42, only("traffic_response").getInt("traffic_resp_time"));
        JSONObject notice = only("s2s_bidding_notice2");
        assertEquals("1|900|700|http://n.example/win|tag-s2s", notice.optString("is_win") + "|" + notice.optString("auction_price")
                + "|" + notice.optString("highest_loss_price") + "|" + notice.optString("nurl") + "|" + notice.optString("tagid"));
    }

    private static ErrorInfo error(String advId, String tagid, int code, int errorType, String msg) {
        ErrorInfo info = new ErrorInfo();
        info.adv_id = advId;
        info.tagid = tagid;
        info.code = code;
        info.errorType = errorType;
        info.msg = msg;
        return info;
    }

    @Test
    public void reportFillFail_listsEachCodeByItsRules() throws Exception {
        // A call with an empty error list must send nothing, otherwise two error_response2 reports
        // would exist and only() would fail.
        reporter.reportFillFail("r0", "p_main", "g1", "t1", new ArrayList<>(), "tr0", 1);
        // Each entry tests one rule for the code field, as the expected string below shows. For
        // t1, reason 5 is appended, giving 40001_5. A reason of 0 (t2), a non-numeric reason (t3)
        // and adv_id 2 (t4) all leave 40001. For t5 and t6, whose code is 20412, their errorType 3
        // and 7 is sent instead. t6 also appends reason 2 even without spaces, and a reason placed
        // after the message (t7) is not picked up.
        List<ErrorInfo> errors = Arrays.asList(
                error("1", "t1", 40001, 0, "code: 1 reason: 5 message: no fill"),
                error("1", "t2", 40001, 0, "reason: 0 message: none"),
                error("1", "t3", 40001, 0, "reason: x message: none"),
                error("2", "t4", 40001, 0, "reason: 5 message: none"),
                error("9", "t5", 20412, 3, null),
                error("1", "t6", 20412, 7, "reason:2message:m"),
                error("1", "t7", 40001, 0, "code: 2 message: m reason: 3"));
        reporter.reportFillFail("r1", "p_main", "g1", "t1", errors, "tr1", 7);
        await(() -> standIn.count("/log/error_response2") == 1);
        JSONObject report = only("error_response2");
        assertEquals("r1", report.optString("id"));
        // The last argument of reportFillFail becomes cost_time.
        assertEquals(7, report.getInt("cost_time"));
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < report.getJSONArray("error_info").length(); i++) {
            JSONObject info = report.getJSONArray("error_info").getJSONObject(i);
            codes.append(info.optString("tagid")).append('=').append(info.optString("code")).append(' ');
        }
        assertEquals("t1=40001_5 t2=40001 t3=40001 t4=40001 t5=3 t6=7_2 t7=40001 ", codes.toString());
    }

    @Test
    public void apiBidSource_reportsOnlyRequestShow() throws Exception {
        AdSource api = source("tag-api");
        // Setting isApiBidAd on top of isApiAd is what suppresses every report here except
        // trigger_impress.
        api.isApiBidAd = true;
        reporter.reportRequest(api);
        reporter.reportResponse(api);
        reporter.reportDisplay(api);
        reporter.reportClick(api);
        reporter.reportC2SBiddingAd(api);
        reporter.reportRequestShow(api);
        // The click from an ordinary source gives the await a report that must arrive, so the
        // suppressed reports have had time to show up before they are counted.
        reporter.reportClick(source("tag-a"));
        await(() -> standIn.count("/log/trigger_impress") == 1 && standIn.count("/log/click") == 1);
        assertEquals("tag-api", only("trigger_impress").optString("tagid"));
        assertEquals("tag-a", only("click").optString("tagid"));
        // Summing the four counts checks that none of the suppressed reports was sent.
        assertEquals(0, standIn.count("/log/adv_request") + standIn.count("/log/adv_response")
                + standIn.count("/log/impress") + standIn.count("/log/bid_response"));
    }
}
