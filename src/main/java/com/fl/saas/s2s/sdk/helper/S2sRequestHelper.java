/*
 * Builds ad requests for a server-to-server endpoint, posts them encrypted, and turns the JSON
 * reply into AdInfoPoJo objects handed to an OnYqAdListener. requestAd is the only public entry
 * point. It stores the ad count and boot time on the shared singleton, picks the URL and request
 * body by whether the AdSource is an API bid ad, encrypts the body with AesUtils and posts it
 * through AdHttpUtils. A successful reply flows into analyzeResponse. That method reads the
 * reply-wide settings, parses each ad with getAdInfoPojo, copies the settings onto every ad, and
 * writes price, bid floor, creative type, title and priority strategy back onto the AdSource.
 */
package com.fl.saas.s2s.sdk.helper;

import android.text.TextUtils;

import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.common.util.Check;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.http.NetDataUtils;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance serves every request, so adCount and reqTime hold whatever the most recent
 * requestAd call stored.
 */
public class S2sRequestHelper {

    /**
     * Volatile, so a thread that reads a non-null reference in getInstance sees a fully
     * constructed instance without taking the lock.
     */
    private static volatile S2sRequestHelper sInstance = null;
    /**
     * Number of ads asked for. requestAd sets it and getImp reads it; only the non-bid body
     * carries it.
     */
    private int adCount;
    /**
     * Boot time captured by requestAd and stamped onto every AdInfoPoJo built by getAdInfoPojo; it
     * stays 0 until the first request.
     */
    private long reqTime = 0;

    /**
     * Lazily creates the singleton. The outer null check skips locking once the instance exists,
     * and the inner check stops two threads that both passed the outer one from creating two
     * instances.
     */
    public static S2sRequestHelper getInstance() {
        if (sInstance == null) {
            synchronized (S2sRequestHelper.class) {
                if (sInstance == null) {
                    sInstance = new S2sRequestHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * 请求参数
     */
    private JSONObject requestBidParam(AdSource adSource) {
        // Body for API bid requests. It sends tagid under the key place_id and carries the group,
        // test and track ids, but has no imp object and no ad count.
        JSONObject rt = new JSONObject();
        try {
            // putOpt leaves out any key whose value is null, so a missing id or track id
            // disappears from the body instead of being sent as null.
            rt.putOpt("id", adSource.req_id);
            rt.putOpt("version", "2.8.1");
            rt.putOpt("place_id", adSource.tagid);
            rt.putOpt("app", DeviceUtil.getAppInfo());
            rt.putOpt("device", DeviceUtil.getDeviceInfo());
            rt.putOpt("group_id", adSource.group_id);
            rt.putOpt("test_id", adSource.test_id);
            rt.putOpt("track_id", adSource.track_id);
        } catch (JSONException e) {
            // A JSONException only leaves the object partly filled; the caller still receives it
            // and sends the keys added before the failure.
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * 请求参数
     */
    private JSONObject requestParam(AdSource adSource) {
        // Body for ordinary requests. Ad-slot details go into a nested imp object built by getImp,
        // and the timeout is sent as the string 5000, not as a number.
        JSONObject reJson = new JSONObject();
        try {
            reJson.putOpt("id", adSource.req_id);
            reJson.putOpt("version", "2.8.1");
            reJson.putOpt("imp", getImp(adSource));
            reJson.putOpt("app", DeviceUtil.getAppInfo());
            reJson.putOpt("device", DeviceUtil.getDeviceInfo());
            reJson.putOpt("timeout", "5000");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reJson;
    }

    /**
     * Impression object. Its adcount comes from the field that requestAd stores before it calls
     * requestParam, so the count always belongs to the current request.
     */
    private JSONObject getImp(AdSource adSource) {
        JSONObject reJson = new JSONObject();
        try {
            reJson.putOpt("adcount", adCount);
            reJson.putOpt("adv_id", adSource.adv_id);
            reJson.putOpt("tagid", adSource.tagid);
            reJson.putOpt("place_id", adSource.place_id);
            reJson.putOpt("bidfloor", adSource.bidfloor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reJson;
    }

    /**
     * Ends by calling onNativeAdReceived on success, or onAdFailed with code 20401 on any problem
     * with the reply. Any exception inside the try, including one thrown by the listener itself,
     * is also turned into onAdFailed. With a null listener the reply is dropped and adSource is
     * left unchanged.
     */
    private void analyzeResponse(String response, OnYqAdListener onAdListener, AdSource adSource) {
        if (onAdListener == null)
            return;
        if (TextUtils.isEmpty(response)) {
            onAdListener.onAdFailed(YdError.create(20401, "return null-string response"));
            return;
        }
        try {
            // NetDataUtils.parseResponseNew decodes the raw body into JSON; any exception it
            // throws lands in the catch at the end.
            JSONObject responseJson = NetDataUtils.parseResponseNew(response);
            // Only a missing or non-numeric code (default -1) or an explicit -1 fails here; any
            // other value, including other non-zero codes, goes on to parsing.
            int ret = responseJson.optInt("code", -1);
            if (ret == -1) {
                onAdListener.onAdFailed(YdError.create(20401, "ret==" + ret));
                return;
            }
            JSONArray adArray = responseJson.optJSONArray("ads");
            List<AdInfoPoJo> adInfoList = new ArrayList<>();
            // A non-zero adv_id in the reply overwrites both adv_id fields on adSource, so it
            // persists on the AdSource after this reply; 0 or absent keeps the configured value.
            int adv_id = responseJson.optInt("adv_id", 0);
            if (adv_id != 0) {
                adSource.adv_id = adv_id;
                adSource.mAdv_id = adv_id;
            }
            // Missing keys give 0 or an empty string, and these hotspot values are copied onto
            // each ad with no fallback to adSource. is_download defaults to S, so its absence
            // defers to adSource.is_download at the dialog check below.
            int hotspot_type = responseJson.optInt("hotspot_type");
            int scale_type = responseJson.optInt("scale_type");
            String is_download = responseJson.optString("is_download", "S");
            String hotspot = responseJson.optString("hotspot");
            // Starts from the configured sensitivity; only API bid ads take it from the reply,
            // defaulting to 50 when absent.
            int sensitivity = adSource.sensitivity;
            if (adSource.isApiBidAd) {
                // parseJson runs first, so the close button, count_down and button_size set on the
                // next lines are the values that remain. When absent they default to A, 5 and 50.
                adSource.parseJson(responseJson);
                sensitivity = responseJson.optInt("sensitivity", 50);
                adSource.setCloseButtonShow(responseJson.optString("close_button_type", "A"));
                adSource.count_down = responseJson.optInt("count_down", 5);
                adSource.button_size = responseJson.optInt("button_size", 50);
            }
            // No fallback to adSource here: a missing template or margin key becomes 0.
            // click_callback_ratio defaults to 100 and is stored on each ad as click_value.
            int template_type_id = responseJson.optInt("template_type_id");
            int left_right_margin = responseJson.optInt("left_right_margin");
            int top_bottom_margin = responseJson.optInt("top_bottom_margin");
            double click_callback_ratio = responseJson.optDouble("click_callback_ratio", 100);

            // The rd settings start from adSource and are replaced as a group only when the reply
            // contains rd_countdown. In that case each missing rd key takes the default given
            // below, not the adSource value. Example: a reply with only rd_countdown 10 yields
            // type 1, countdown 10, skip and click time -1, auto type 2, auto time 0 and autoskip
            // S.
            int rdType = adSource.rd_type;
            int rdCountdown = adSource.rd_countdown;
            int rdSkipTime = adSource.rd_skip_time;
            int rdClickTime = adSource.rd_click_time;
            int rdAutoType = adSource.rd_auto_type;
            int rdAutoTime = adSource.rd_auto_time;
            String rdAutoSkip = adSource.rd_autoskip_sts;
            if (responseJson.has("rd_countdown")) {
                rdType = responseJson.optInt("rd_type", 1);
                rdCountdown = responseJson.optInt("rd_countdown", 15);
                rdSkipTime = responseJson.optInt("rd_skip_time", -1);
                rdClickTime = responseJson.optInt("rd_click_time", -1);
                rdAutoType = responseJson.optInt("rd_auto_type", 2);
                rdAutoTime = responseJson.optInt("rd_auto_time", 0);
                rdAutoSkip = responseJson.optString("rd_autoskip_sts", "S");
            }
            // Keeps adSource's display_mask unless the key exists; a present but non-numeric value
            // then becomes 1.
            int display_mask = adSource.display_mask;
            if (responseJson.has("display_mask")) {
                display_mask = responseJson.optInt("display_mask", 1);
            }
            // optJSONObject returns null for an element that is not an object. getAdInfoPojo then
            // throws on it, and the catch reports the whole reply as failed.
            if (adArray != null && adArray.length() > 0) {
                for (int k = 0; k < adArray.length(); k++) {
                    adInfoList.add(getAdInfoPojo(adArray.optJSONObject(k)));
                }
            }
            // Covers a missing ads key, a non-array value and an empty array alike.
            if (adInfoList.size() == 0) {
                onAdListener.onAdFailed(YdError.create(20401, "adInfoList is empty"));
                return;
            }
            // Reply-wide settings are copied onto every ad. adv_id and scale_type use the reply
            // value when it is non-zero and fall back to adSource otherwise. place_id and trackId
            // always come from adSource.
            for (int i = 0; i < adInfoList.size(); i++) {
                adInfoList.get(i).place_id = adSource.place_id;
                adInfoList.get(i).trackId = adSource.track_id;
                if (adv_id != 0) {
                    adInfoList.get(i).adv_id = adv_id;
                } else {
                    adInfoList.get(i).adv_id = adSource.adv_id;
                }
                adInfoList.get(i).hotspot = hotspot;
                adInfoList.get(i).hotspot_type = hotspot_type;
                if (scale_type != 0) {
                    adInfoList.get(i).scale_type = scale_type;
                } else {
                    adInfoList.get(i).scale_type = adSource.scale_type;
                }
                adInfoList.get(i).template_type_id = template_type_id;
                adInfoList.get(i).left_right_margin = left_right_margin;
                adInfoList.get(i).top_bottom_margin = top_bottom_margin;
                adInfoList.get(i).sensitivity = sensitivity;
                adInfoList.get(i).isApiBidAd = adSource.isApiBidAd;
                // Only ever set to true here. The dialog flag turns on when either
                // adSource.is_download or the reply's is_download differs from S; with both equal
                // to S the ad keeps the AdInfoPoJo default.
                if (!"S".equals(adSource.is_download) || !"S".equals(is_download)) {
                    adInfoList.get(i).isShowDownloadDialog = true;
                }
                adInfoList.get(i).rd_type = rdType;
                adInfoList.get(i).rd_countdown = rdCountdown;
                adInfoList.get(i).rd_skip_time = rdSkipTime;
                adInfoList.get(i).rd_click_time = rdClickTime;
                adInfoList.get(i).rd_auto_type = rdAutoType;
                adInfoList.get(i).rd_auto_time = rdAutoTime;
                adInfoList.get(i).rd_autoskip_sts = rdAutoSkip;
                adInfoList.get(i).display_mask = display_mask;
                adInfoList.get(i).click_value = click_callback_ratio;
            }
            // getAdInfoPojo never returns null and the list is non-empty here, so this is the
            // first ad. Its creative is always set by getAdInfoPojo, so reading ctype needs no
            // null check.
            AdInfoPoJo adInfoPoJo = Check.findFirstNonNull(adInfoList);
            if (adInfoPoJo != null) {
                adSource.setCtype(adInfoPoJo.creative.ctype);
                adSource.setTitle(adInfoPoJo.title);
                adSource.setDesc(adInfoPoJo.description);
            }
            // A strategy is installed only when priority_race is A, and it captures this reply's
            // floating values. Type 1 with value 200 and floating_value 10 gives 200*110/100 =
            // 220; any other type gives 200+10 = 210. Integer division truncates, so 55 with 10
            // percent gives 6050/100 = 60.
            if (TextUtils.equals(responseJson.optString("priority_race"), "A")) {
                int floatingType = responseJson.optInt("floating_type");
                int floatingValue = responseJson.optInt("floating_value");
                // floating_type 1 raises the priority by floating_value percent, otherwise adds the value
                adSource.setPriorityStrategy(value -> {
                            int priority;
                            if (floatingType == 1) {
                                priority = value * (100 + floatingValue) / 100;
                            } else {
                                priority = value + floatingValue;
                            }
                            return priority;
                        }
                );
            }
            // The first ad's price becomes the source price for both request kinds; if that ad has
            // no price field, the source price is 0.
            adSource.price = adInfoList.get(0).price;
            //只有竞价请求才需要参与竞价
            if (adInfoList.get(0).price > 0 && adSource.isApiBidAd) {
                // A positive winning price replaces the bid floor; a price of 0 or less keeps the
                // earlier floor.
                adSource.bidfloor = adInfoList.get(0).price;
            }
            // The listener receives the whole list, including ads beyond the first, each already
            // carrying the reply-wide settings.
            onAdListener.onNativeAdReceived(adInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            // e.getMessage() may be null, and it is passed on as the error message unchanged.
            onAdListener.onAdFailed(YdError.create(20401, e.getMessage()));
        }
    }

    //解析
    private AdInfoPoJo getAdInfoPojo(JSONObject object) {
        // Builds one ad. Several values are stored twice: in the nested Creative, Video and Img
        // objects, and in flat fields on the ad (title, description, video_url, duration as
        // VIDEO_TIME, end_url as end_html, the first image, icon url as logo_icon). Readers of
        // either shape see the same data. Missing strings become empty and missing numbers 0.
        AdInfoPoJo adInfoPojo = new AdInfoPoJo();
        // Stamps the boot time stored by the latest requestAd call, not a time taken when the
        // reply arrives.
        adInfoPojo.reqTime = reqTime;
        adInfoPojo.adid = object.optString("adid");
        // adv_name falls back to a fixed label when absent, unlike the other strings, which fall
        // back to empty.
        adInfoPojo.advName = object.optString("adv_name", "广告");
        adInfoPojo.ac_type = object.optString("ac_type");
        adInfoPojo.price = object.optInt("price");
        adInfoPojo.click_url = object.optString("landing_page");
        adInfoPojo.deep_url = object.optString("deeplink_url");
        adInfoPojo.download_url = object.optString("download_url");
        adInfoPojo.app_package = object.optString("app_package");
        adInfoPojo.ad_logo = object.optString("ad_logo");
        adInfoPojo.app_name = object.optString("app_name");
        adInfoPojo.advertiser_name = object.optString("advertiser_name");
        adInfoPojo.app_version = object.optString("app_version");
        adInfoPojo.package_size_bytes = object.optString("package_size_bytes");
        adInfoPojo.permissions_url = object.optString("permissions_url");
        adInfoPojo.privacy_agreement = object.optString("privacy_agreement");
        adInfoPojo.permission_list = object.optJSONArray("permission_list");
        adInfoPojo.app_intro_url = object.optString("app_intro_url");
        adInfoPojo.wxAppId = object.optString("wx_app_id");
        adInfoPojo.miniProgramOriginId = object.optString("wx_mini_pro_id");
        adInfoPojo.miniPath = object.optString("wx_mini_pro_path");
        adInfoPojo.autoPlayType = object.optInt("auto_play_type", 0);
        adInfoPojo.draw_type = object.optInt("draw_type", 0);

        JSONObject creative = object.optJSONObject("creative");
        // Creative is always created and attached, even when the ad has none, so callers can read
        // adInfoPojo.creative without a null check. Its fields then keep their defaults.
        AdInfoPoJo.Creative creativeObject = new AdInfoPoJo.Creative();
        JSONObject videoObj = null;
        if (creative != null) {
            creativeObject.cid = creative.optString("cid");
            creativeObject.ctype = creative.optInt("ctype");
            creativeObject.title = creative.optString("title");
            adInfoPojo.title = creative.optString("title");
            creativeObject.desc = creative.optString("desc");
            adInfoPojo.description = creative.optString("desc");
            creativeObject.button = creative.optString("button");
            creativeObject.brand = creative.optString("brand");
            videoObj = creative.optJSONObject("video");
        }
        // The video is attached only when the creative contains one; its cover is attached only
        // when present.
        AdInfoPoJo.Video video = new AdInfoPoJo.Video();
        if (videoObj != null) {

            video.video_url = videoObj.optString("video_url");
            adInfoPojo.video_url = videoObj.optString("video_url");

            video.width = videoObj.optInt("width");
            video.height = videoObj.optInt("height");

            video.duration = videoObj.optInt("duration");
            adInfoPojo.VIDEO_TIME = videoObj.optInt("duration");

            video.size = videoObj.optLong("size");
            video.end_url = videoObj.optString("end_url");
            adInfoPojo.end_html = videoObj.optString("end_url");
            JSONObject coverObj = videoObj.optJSONObject("cover");
            if (coverObj != null) {
                AdInfoPoJo.Img cover = new AdInfoPoJo.Img();
                cover.url = coverObj.optString("url");
                cover.width = coverObj.optInt("width");
                cover.height = coverObj.optInt("height");
                video.cover = cover;
            }
            creativeObject.video = video;
        }

        // Every image entry goes into imgs, and the first also fills img_url, width and height on
        // the ad. imgs is always a list, empty when the array is missing. A non-object entry makes
        // optJSONObject return null and throws, failing the whole reply.
        JSONArray imgsArray = creative != null ? creative.optJSONArray("imgs") : null;
        AdInfoPoJo.Img img;
        List<AdInfoPoJo.Img> imgList = new ArrayList<>();
        if (imgsArray != null) {
            for (int i = 0; i < imgsArray.length(); i++) {
                JSONObject imgJsonObj = imgsArray.optJSONObject(i);
                img = new AdInfoPoJo.Img();
                img.url = imgJsonObj.optString("url");
                img.width = imgJsonObj.optInt("width");
                img.height = imgJsonObj.optInt("height");
                imgList.add(img);
                if (i == 0) {
                    adInfoPojo.img_url = imgJsonObj.optString("url");
                    adInfoPojo.width = imgJsonObj.optInt("width");
                    adInfoPojo.height = imgJsonObj.optInt("height");
                }
            }
        }
        creativeObject.imgs = imgList;
        JSONObject icon = creative != null ? creative.optJSONObject("icon") : null;
        // The icon is attached, and logo_icon filled, only when the creative has an icon object.
        AdInfoPoJo.Img iconImg = new AdInfoPoJo.Img();
        if (icon != null) {
            iconImg.url = icon.optString("url");
            iconImg.width = icon.optInt("width");
            iconImg.height = icon.optInt("height");
            creativeObject.icon = iconImg;
            adInfoPojo.logo_icon = icon.optString("url");
        }
        adInfoPojo.creative = creativeObject;

        // Always attached; each of its four strings is empty when the reply lacks the
        // ad_interactio_mode object or that key.
        AdInfoPoJo.AdInteractiveMode adInteractiveMode = new AdInfoPoJo.AdInteractiveMode();
        JSONObject modeObj = object.optJSONObject("ad_interactio_mode");
        if (modeObj != null) {
            adInteractiveMode.normalclick = modeObj.optString("normalclick", "");
            adInteractiveMode.shake = modeObj.optString("shake", "");
            adInteractiveMode.slideclick = modeObj.optString("slideclick", "");
            adInteractiveMode.twist = modeObj.optString("twist", "");
        }
        adInfoPojo.adInteractiveMode = adInteractiveMode;

        // Each tracking array is appended in order to a list already held by the new AdInfoPoJo. A
        // missing or empty array leaves that list as created, and non-string entries are stored in
        // their string form by optString.
        JSONArray imUrlsArray = object.optJSONArray("imp_notice_urls");
        if (imUrlsArray != null && imUrlsArray.length() > 0) {
            for (int i = 0; i < imUrlsArray.length(); i++) {
                adInfoPojo.impress_notice_urls.add(imUrlsArray.optString(i));
            }
        }
        JSONArray successUrlsArray = object.optJSONArray("notice_success_urls");
        if (successUrlsArray != null && successUrlsArray.length() > 0) {
            for (int i = 0; i < successUrlsArray.length(); i++) {
                adInfoPojo.notice_success_urls.add(successUrlsArray.optString(i));
            }
        }
        JSONArray failUrlsArray = object.optJSONArray("notice_failed_urls");
        if (failUrlsArray != null && failUrlsArray.length() > 0) {
            for (int i = 0; i < failUrlsArray.length(); i++) {
                adInfoPojo.notice_failed_urls.add(failUrlsArray.optString(i));
            }
        }
        JSONArray clickUrlsArray = object.optJSONArray("click_notice_urls");
        if (clickUrlsArray != null && clickUrlsArray.length() > 0) {
            for (int i = 0; i < clickUrlsArray.length(); i++) {
                adInfoPojo.click_notice_urls.add(clickUrlsArray.optString(i));
            }
        }

        // Deeplink success URLs go into deeplink_notice_urls, whose name differs from the reply
        // key.
        JSONArray dpSuccessUrlsArray = object.optJSONArray("dpsuccess_notice_urls");
        if (dpSuccessUrlsArray != null && dpSuccessUrlsArray.length() > 0) {
            for (int i = 0; i < dpSuccessUrlsArray.length(); i++) {
                adInfoPojo.deeplink_notice_urls.add(dpSuccessUrlsArray.optString(i));
            }
        }

        JSONArray playEndUrlsArray = object.optJSONArray("video_end_notice_urls");
        if (playEndUrlsArray != null && playEndUrlsArray.length() > 0) {
            for (int i = 0; i < playEndUrlsArray.length(); i++) {
                adInfoPojo.playing_end_notice_urls.add(playEndUrlsArray.optString(i));
            }
        }

        JSONArray downloadStartUrlsArray = object.optJSONArray("download_start_notice_urls");
        if (downloadStartUrlsArray != null && downloadStartUrlsArray.length() > 0) {
            for (int i = 0; i < downloadStartUrlsArray.length(); i++) {
                adInfoPojo.download_start_notice_urls.add(downloadStartUrlsArray.optString(i));
            }
        }

        // Download end URLs fill download_notice_urls, not a list named after the end event.
        JSONArray downloadEndUrlsArray = object.optJSONArray("download_end_notice_urls");
        if (downloadEndUrlsArray != null && downloadEndUrlsArray.length() > 0) {
            for (int i = 0; i < downloadEndUrlsArray.length(); i++) {
                adInfoPojo.download_notice_urls.add(downloadEndUrlsArray.optString(i));
            }
        }

        JSONArray installStartUrlsArray = object.optJSONArray("install_start_notice_urls");
        if (installStartUrlsArray != null && installStartUrlsArray.length() > 0) {
            for (int i = 0; i < installStartUrlsArray.length(); i++) {
                adInfoPojo.install_start_notice_urls.add(installStartUrlsArray.optString(i));
            }
        }

        JSONArray installEndUrlsArray = object.optJSONArray("install_end_notice_urls");
        if (installEndUrlsArray != null && installEndUrlsArray.length() > 0) {
            for (int i = 0; i < installEndUrlsArray.length(); i++) {
                adInfoPojo.install_end_notice_urls.add(installEndUrlsArray.optString(i));
            }
        }

        JSONArray openUrlsArray = object.optJSONArray("open_notice_urls");
        if (openUrlsArray != null && openUrlsArray.length() > 0) {
            for (int i = 0; i < openUrlsArray.length(); i++) {
                adInfoPojo.open_notice_urls.add(openUrlsArray.optString(i));
            }
        }

        JSONArray videoViewUrlsArray = object.optJSONArray("video_view_urls");
        if (videoViewUrlsArray != null && videoViewUrlsArray.length() > 0) {
            for (int i = 0; i < videoViewUrlsArray.length(); i++) {
                adInfoPojo.video_view_urls.add(videoViewUrlsArray.optString(i));
            }
        }

        // The reply key here is close, and it fills the closes list.
        JSONArray closeUrlsArray = object.optJSONArray("close");
        if (closeUrlsArray != null && closeUrlsArray.length() > 0) {
            for (int i = 0; i < closeUrlsArray.length(); i++) {
                adInfoPojo.closes.add(closeUrlsArray.optString(i));
            }
        }
        JSONArray videoStartUrlsArray = object.optJSONArray("video_start_notice_urls");
        if (videoStartUrlsArray != null && videoStartUrlsArray.length() > 0) {
            for (int i = 0; i < videoStartUrlsArray.length(); i++) {
                adInfoPojo.video_start_notice_urls.add(videoStartUrlsArray.optString(i));
            }
        }

        JSONArray videoPauseUrlsArray = object.optJSONArray("video_pause_notice_urls");
        if (videoPauseUrlsArray != null && videoPauseUrlsArray.length() > 0) {
            for (int i = 0; i < videoPauseUrlsArray.length(); i++) {
                adInfoPojo.video_pause_notice_urls.add(videoPauseUrlsArray.optString(i));
            }
        }
        JSONArray videoFullscreenUrlsArray = object.optJSONArray("video_fullscreen_notice_urls");
        if (videoFullscreenUrlsArray != null && videoFullscreenUrlsArray.length() > 0) {
            for (int i = 0; i < videoFullscreenUrlsArray.length(); i++) {
                adInfoPojo.video_fullscreen_notice_urls.add(videoFullscreenUrlsArray.optString(i));
            }
        }
        JSONArray videoContinueUrlsArray = object.optJSONArray("video_continue_notice_urls");
        if (videoContinueUrlsArray != null && videoContinueUrlsArray.length() > 0) {
            for (int i = 0; i < videoContinueUrlsArray.length(); i++) {
                adInfoPojo.video_continue_notice_urls.add(videoContinueUrlsArray.optString(i));
            }
        }
        JSONArray videoSkipUrlsArray = object.optJSONArray("video_skip_notice_urls");
        if (videoSkipUrlsArray != null && videoSkipUrlsArray.length() > 0) {
            for (int i = 0; i < videoSkipUrlsArray.length(); i++) {
                adInfoPojo.video_skip_notice_urls.add(videoSkipUrlsArray.optString(i));
            }
        }
        JSONArray videoMuteUrlsArray = object.optJSONArray("video_mute_notice_urls");
        if (videoMuteUrlsArray != null && videoMuteUrlsArray.length() > 0) {
            for (int i = 0; i < videoMuteUrlsArray.length(); i++) {
                adInfoPojo.video_mute_notice_urls.add(videoMuteUrlsArray.optString(i));
            }
        }

        JSONArray videoFirstQuartileUrlsArray = object.optJSONArray("video_first_quartile_notice_urls");
        if (videoFirstQuartileUrlsArray != null && videoFirstQuartileUrlsArray.length() > 0) {
            for (int i = 0; i < videoFirstQuartileUrlsArray.length(); i++) {
                adInfoPojo.video_first_quartile_notice_urls.add(videoFirstQuartileUrlsArray.optString(i));
            }
        }
        JSONArray videoMidpointUrlsArray = object.optJSONArray("video_midpoint_notice_urls");
        if (videoMidpointUrlsArray != null && videoMidpointUrlsArray.length() > 0) {
            for (int i = 0; i < videoMidpointUrlsArray.length(); i++) {
                adInfoPojo.video_midpoint_notice_urls.add(videoMidpointUrlsArray.optString(i));
            }
        }
        JSONArray videoThirdQuartileUrlsArray = object.optJSONArray("video_third_quartile_notice_urls");
        if (videoThirdQuartileUrlsArray != null && videoThirdQuartileUrlsArray.length() > 0) {
            for (int i = 0; i < videoThirdQuartileUrlsArray.length(); i++) {
                adInfoPojo.video_third_quartile_notice_urls.add(videoThirdQuartileUrlsArray.optString(i));
            }
        }
        JSONArray appInstalledUrlsArray = object.optJSONArray("app_installed_notice_urls");
        if (appInstalledUrlsArray != null && appInstalledUrlsArray.length() > 0) {
            for (int i = 0; i < appInstalledUrlsArray.length(); i++) {
                adInfoPojo.app_installed_notice_urls.add(appInstalledUrlsArray.optString(i));
            }
        }
        JSONArray dpAttemptUrlsArray = object.optJSONArray("dp_attempt_notice_urls");
        if (dpAttemptUrlsArray != null && dpAttemptUrlsArray.length() > 0) {
            for (int i = 0; i < dpAttemptUrlsArray.length(); i++) {
                adInfoPojo.dp_attempt_notice_urls.add(dpAttemptUrlsArray.optString(i));
            }
        }
        JSONArray dpFailUrlsArray = object.optJSONArray("dpfail_notice_urls");
        if (dpFailUrlsArray != null && dpFailUrlsArray.length() > 0) {
            for (int i = 0; i < dpFailUrlsArray.length(); i++) {
                adInfoPojo.dpfail_notice_urls.add(dpFailUrlsArray.optString(i));
            }
        }
        return adInfoPojo;
    }

    /**
     * The count and boot time must be stored before the body is built: getImp reads adCount now,
     * and getAdInfoPojo reads reqTime when the reply is parsed. One isApiBidAd flag picks both the
     * URL and the body builder, so the bidding endpoint always gets the bid body.
     */
    public void requestAd(int adCount, AdSource adSource, OnYqAdListener onAdListener) {
        this.adCount = adCount;
        this.reqTime = DeviceUtil.getBootTime();
        String advUrl;
        if (adSource.isApiBidAd) {
            advUrl = "http://ads.example:8080/ad/api_bidding";
        } else {
            advUrl = "http://ads.example:8080/ad/bid";
        }
        final JSONObject requestJson;
        if (adSource.isApiBidAd) {
            requestJson = requestBidParam(adSource);
        } else {
            requestJson = requestParam(adSource);
        }
        // The whole JSON body is encrypted into one string before posting; analyzeResponse decodes
        // the reply with NetDataUtils.parseResponseNew.
        final String postParam = AesUtils.encrypt(requestJson.toString());

        // onSuccess hands the reply to analyzeResponse, and onJump is ignored, so it calls no
        // listener method. onError logs, then reports code 20403, distinct from the 20401 used for
        // reply problems. With a null listener onError stops after logging.
        AdHttpUtils.getInstance().doPost(advUrl, postParam, new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String response) {
                analyzeResponse(response, onAdListener, adSource);
            }

            @Override
            public void onJump(String data) {
            }

            @Override
            public void onError(Exception e) {
                LogcatUtil.e(e.getMessage());
                if (onAdListener == null)
                    return;
                onAdListener.onAdFailed(YdError.create(20403, e.getMessage()));
            }
        });
    }
}
