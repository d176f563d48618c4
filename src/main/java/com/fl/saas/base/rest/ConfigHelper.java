/*
 * Loads per-placement ad configuration from a server and turns its JSON into AdPlace and AdSource
 * objects. It also posts reward-verification and server-bid requests. requestConfig is the entry
 * point. It reads the stored "<placeId>_cs" entry, written as "millis,response", and uses it
 * directly while it is within cache_time. If the entry is older but still within
 * config_expiration_time, a network request races a main-thread timer that falls back to the
 * stored copy. Otherwise it makes a plain request. Accepted responses pass through
 * checkConfigObject and handleData, are reported via sdkTrafficReq and saved back. handleData also
 * fills the per-placement maps read by enableQuickApp and getVideoSoundEnable, and requestParam
 * fills the installed-app list.
 */
package com.fl.saas.base.rest;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fl.saas.base.interfaces.VideoVerifyRequstListener;
import com.fl.saas.common.crash.CrashHandler;
import com.fl.saas.common.listener.ApiSaaSListener;
import com.fl.saas.common.listener.SdkBidListener;
import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.ConfigLib;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.http.NetDataUtils;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.SPUtil;
import com.fl.saas.ydsdk.manager.YdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigHelper {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ConfigHelper sInstance;

    /**
     * Keyed by the place_id inside the adplace JSON; the value is true only when the server sent
     * enable_quick_app as 0.
     */
    private Map<String, Boolean> enableQuickAppConfig;
    /**
     * Keyed like enableQuickAppConfig; the value is true when video_mute_playback was 1, and
     * getVideoSoundEnable inverts it.
     */
    private Map<String, Boolean> videoMutePlay;
    /**
     * Stays null until requestParam runs with app-list access disabled; from then on it holds the
     * bundles found installed during the last such request.
     */
    private List<String> installeds; //已安装应用

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static ConfigHelper getInstance() {
        if (sInstance == null) {
            synchronized (ConfigHelper.class) {
                sInstance = new ConfigHelper();
            }
        }
        return sInstance;
    }

    /**
     * 启动网络请求
     *
     * @param placeId     广告位ID
     * @param listener    API请求
     * @param timeout     超时后使用本地策略的毫秒数，小于等于0则不启用
     * @param requestTime 请求开始时间（nanoTime）
     */
    private void startReq(final String placeId, final ApiSaaSListener listener, final int timeout,
                          final long requestTime) {
        LogcatUtil.d("YdSDK-API", "URL: http://config.adplatform.example:8080/server/config");
        LogcatUtil.d("YdSDK-API", "请求的: appId:" + DeviceUtil.appId + "   posId:" + placeId);

        // One-element arrays let the anonymous timer and the HTTP callback share mutable flags.
        // Whichever runs first decides who notifies the listener.
        final boolean[] isTimeout = {false};
        final boolean[] isReqDone = {false};
        // This id goes into the request body and is also the id reported when the request fails
        // with an error.
        final String reqId = DeviceUtil.getReqID(placeId);

        // A timeout of zero or less, which requestConfig passes as -1, means no fallback timer, so
        // only the network result reaches the listener.
        if (timeout > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer acts only if neither onSuccess nor onError has run yet. Setting
                    // isTimeout makes any later network callback skip the listener.
                    if (!isReqDone[0]) {
                        isTimeout[0] = true;
                        LogcatUtil.d("YdSDK-API", "Configure timeout and use the local policy");
                        // The stored value has the form "millis,response", so index 1 of the split
                        // is the response text saved by onSuccess.
                        String localConfig = (String) SPUtil.getInstance().get(placeId + "_cs", "");
                        JSONObject localData = NetDataUtils.parseResponseNew(localConfig.split(",")[1]);
                        JSONObject adplaceJson = localData.optJSONObject("adplace");
                        // If the stored copy has no adplace object, the timer does nothing
                        // further.
                        if (adplaceJson != null) {
                            String reqId = localData.optString("req_id");
                            AdPlace adPlace = handleData(adplaceJson, reqId, placeId);
                            // Converts elapsed nanoseconds to milliseconds; for example,
                            // 250,000,000 ns gives 250 ms.
                            long costTime = (System.nanoTime() - requestTime) / 1000000;
                            if (adPlace != null) {
                                listener.onSuccess(adPlace);
                                sdkTrafficReq(adPlace.req_id, placeId, adPlace.group_id, adPlace.test_id, adPlace.track_id, false, costTime);
                            } else {
                                sdkTrafficReq("", placeId, "", "", "", false, costTime);
                            }
                        }
                    }
                }
            }, timeout);
        }
        AdHttpUtils.getInstance().doPost("http://config.adplatform.example:8080/server/config", AesUtils.encrypt(requestParam(placeId, reqId).toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String data) {
                LogcatUtil.d("YdSDK-API", "ResponseData: " + data);
                // Marks the request finished so a still-pending timer does nothing when it fires.
                isReqDone[0] = true;

                JSONObject responseJson = NetDataUtils.parseResponseNew(data);
                long costTime = (System.nanoTime() - requestTime) / 1000000;
                // After the timeout the stored copy was given: a failed refresh tells nothing more.
                if (isTimeout[0] && (responseJson == null || responseJson.optInt("code", -1) == -1)) {
                    return;
                }
                // When this returns false, checkConfigObject has already reported the traffic and
                // called listener.onFailed.
                if (checkConfigObject(responseJson, placeId, false, listener, costTime)) {
                    JSONObject adplaceJson = responseJson.optJSONObject("adplace");
                    String responseReqId = responseJson.optString("req_id");
                    AdPlace adPlace = handleData(adplaceJson, responseReqId, placeId);
                    // After a timeout the listener was already served from storage. The response
                    // is still parsed so that crash-log handling and the stored copy are
                    // refreshed.
                    if (!isTimeout[0]) {
                        if (adPlace != null) {
                            listener.onSuccess(adPlace);
                            sdkTrafficReq(adPlace.req_id, placeId, adPlace.group_id, adPlace.test_id, adPlace.track_id, false, costTime);
                        } else {
                            sdkTrafficReq("", placeId, "", "", "", false, costTime);
                        }
                    }

                    handleCrashReport(responseJson);
                    // Saves the raw response with the current wall-clock time; requestConfig
                    // compares this time against cache_time and config_expiration_time.
                    SPUtil.getInstance().putString(placeId + "_cs", System.currentTimeMillis() + "," + data);
                    LogcatUtil.d("YdSDK-API", "保存策略成功");
                }
            }

            @Override
            public void onJump(String url) {

            }

            @Override
            public void onError(Exception e) {
                LogcatUtil.d("YdSDK-API", "req onError: " + e.getMessage());
                // Sets the done flag first so a pending timer stays idle. After a timeout the
                // error is ignored because the stored copy was already delivered.
                isReqDone[0] = true;
                if (isTimeout[0]) {
                    return;
                }
                long costTime = (System.nanoTime() - requestTime) / 1000000;
                // Reports the request's own id with empty group, test and track ids.
                sdkTrafficReq(reqId, placeId, "", "", "", false, costTime);
                listener.onFailed("config response error:" + e.getMessage());
            }
        });
    }


    /**
     * Builds the reward-verification body. putOpt leaves out any argument that is null, and any
     * exception leaves a partly filled object.
     */
    private JSONObject requestServerVerifyParam(String user_id, String custom_parameters,
                                                String app_id, String place_id,
                                                String transaction_id, String reward_ecpm) {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("user_id", user_id);
            obj.putOpt("custom_parameters", custom_parameters);
            obj.putOpt("app_id", app_id);
            obj.putOpt("place_id", place_id);
            obj.putOpt("transaction_id", transaction_id);
            obj.putOpt("reward_ecpm", reward_ecpm);
        } catch (Exception e) {

        }
        return obj;
    }

    /**
     * Adds one imp entry per source, each with a fixed 1080x1920 video block, a 5–60 s duration
     * and CNY currency. The top-level group_id and test_id come from the last source in the list.
     * An empty list yields an empty imp array and empty ids.
     */
    private JSONObject requestSdkBidParam(List<AdSource> adSources, String place_id, String id,
                                          int api_timeout) {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("place_id", place_id);
            JSONArray imps = new JSONArray();
            String group_id = "";
            String test_id = "";
            for (AdSource adSource : adSources) {
                group_id = adSource.group_id;
                test_id = adSource.test_id;
                JSONObject imp = new JSONObject();
                imp.putOpt("bidfloor", adSource.bidfloor);
                imp.putOpt("bidfloorcur", "CNY");
                JSONObject video = new JSONObject();
                video.putOpt("h", 1920);
                video.putOpt("w", 1080);
                video.putOpt("minduration", 5);
                video.putOpt("maxduration", 60);
                imp.putOpt("video", video);

                imp.putOpt("app_id", adSource.app_id);
                imp.putOpt("tagid", adSource.tagid);
                imp.putOpt("adv_id", adSource.adv_id);
                imp.putOpt("slot_id", adSource.slot_id);
                imp.putOpt("buyer_id", adSource.buyer_id);
                imp.putOpt("support_h265", true);
                imp.putOpt("support_splash_zoomout", false);
                imp.putOpt("sdk_info", adSource.sdk_info);
                imp.putOpt("opensdk_ver", adSource.opensdk_ver);
                imp.putOpt("h", adSource.adSizeH);
                imp.putOpt("w", adSource.adSizeW);
                imps.put(imp);
            }
            obj.putOpt("imp", imps);
            obj.putOpt("app", DeviceUtil.getAppInfo());
            obj.putOpt("device", DeviceUtil.getDeviceInfo());
            JSONArray cur = new JSONArray();
            cur.put("CNY");
            obj.putOpt("cur", cur);
            obj.putOpt("api_timeout", api_timeout);
            // Sends the same version string as the config request in requestParam.
            obj.putOpt("version", "2.8.1");

            obj.putOpt("group_id", group_id);
            obj.putOpt("test_id", test_id);
            obj.putOpt("id", id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds the config request body: request id, version, placement, app and device info, and
     * optional user-defined values.
     */
    private JSONObject requestParam(String place_id, String reqId) {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("id", reqId);
            obj.putOpt("version", "2.8.1");
            obj.putOpt("place_id", place_id);
            // 应用信息
            obj.putOpt("app", DeviceUtil.getAppInfo());
            obj.putOpt("device", DeviceUtil.getDeviceInfo());

            // Custom key-values are sent only when they have been set.
            if (DeviceUtil.customMap != null) {
                obj.putOpt("user_defined", new JSONObject(DeviceUtil.customMap));
            }

            // With no pending app list, the body is returned without app_list, and the upload date
            // is not updated.
            if (DeviceUtil.appList == null || DeviceUtil.appList.length() <= 0) {
                return obj;
            }
            // When app-list access is disabled, installeds is created if needed and emptied, so it
            // holds only this request's findings.
            if (YdConfig.getInstance().hasDisableAppListAccess()) {
                if (installeds == null) {
                    installeds = new ArrayList<>();
                }
                installeds.clear();
            }
            JSONArray jsArr = new JSONArray();
            for (int i = 0; i < DeviceUtil.appList.length(); i++) {

                JSONObject obj2 = DeviceUtil.appList.optJSONObject(i);
                if (obj2 != null) {
                    String str = obj2.optString("bundle");
                    // Only bundles that checkApkExist confirms are sent and recorded. Entries that
                    // are not JSON objects are skipped.
                    if (DeviceUtil.checkApkExist(str)) {
                        if (installeds != null) {
                            installeds.add(str);
                        }
                        jsArr.put(str);
                    }

                }
            }

            // app_list is added only when at least one candidate bundle is installed.
            if (jsArr.length() > 0) {
                obj.putOpt("app_list", jsArr);
            }
            // Records the upload date and clears appList, so later requests send no list until
            // appList is set again.
            SPUtil.getInstance().put(SPUtil.UPLOAD_DATE, DeviceUtil.getDate());
            DeviceUtil.appList = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * A crash_log_sts of "A" initialises the crash handler and uploads logs. Any other value,
     * including a missing field (default "S"), removes the stored crash logs.
     */
    private void handleCrashReport(JSONObject responseJson) {
        String crashLogSts = responseJson.optString("crash_log_sts", "S");
        if ("A".equals(crashLogSts)) {
            CrashHandler.getInstance().init(DeviceUtil.getContext());
            CrashHandler.getInstance().uploadCrashLog();
        } else {
            CrashHandler.getInstance().removeCrashLog(DeviceUtil.getContext());
        }
    }

    /**
     * Builds the sources under one key of adplaceJson; handleData calls it for the four source
     * kinds. A missing or empty array gives an empty list, never null. It is synchronized on the
     * instance.
     */
    private synchronized List<AdSource> buildAdSourceList(String responseReqId, JSONObject adplaceJson, String key, String trackId) {
        JSONArray ad_sources = adplaceJson.optJSONArray(key);
        List<AdSource> adSourceList = new ArrayList<>();
        if (ad_sources == null || ad_sources.length() == 0) {
            return adSourceList;
        }
        for (int i = 0; i < ad_sources.length(); i++) {
            AdSource adSource = new AdSource();
            // A non-object entry yields null here, and the following field read throws. handleData
            // catches that and returns null for the whole placement.
            JSONObject sourceJson = ad_sources.optJSONObject(i);
            adSource.adv_id = sourceJson.optInt("adv_id");
            adSource.mAdv_id = sourceJson.optInt("adv_id");
            adSource.app_id = sourceJson.optString("app_id");
            adSource.app_key = sourceJson.optString("app_key");
            adSource.slot_id = sourceJson.optString("slot_id");
            adSource.bidfloor = sourceJson.optInt("bidfloor");
            adSource.bidfloor_filter_sts = sourceJson.optString("bidfloor_filter_sts", "S");
            adSource.tagid = sourceJson.optString("tagid");
            adSource.mTagid = sourceJson.optString("tagid");
            adSource.price = sourceJson.optInt("price");
            adSource.skip = sourceJson.optString("skip", "S");
            adSource.is_download = sourceJson.optString("is_download", "S");

            // Defaults when fields are absent: close button type "A", a 5 s count_down,
            // button_size 50 and sensitivity 50.
            adSource.setCloseButtonShow(sourceJson.optString("close_button_type", "A"));
            adSource.count_down = sourceJson.optInt("count_down", 5);
            adSource.button_size = sourceJson.optInt("button_size", 50);
            adSource.sensitivity = sourceJson.optInt("sensitivity", 50);

            // sequence keeps the server's array order: 0 for the first entry, 1 for the next, and
            // so on.
            adSource.sequence = i;
            adSource.advName = sourceJson.optString("adv_name", "广告");

            // Placement-level ids are copied into every source so each one can be reported on its
            // own.
            adSource.req_id = responseReqId;
            adSource.group_id = adplaceJson.optString("group_id");
            adSource.place_id = adplaceJson.optString("place_id");
            adSource.test_id = adplaceJson.optString("test_id");

            // parseJson runs after the explicit field reads, on the same source JSON.
            adSource.parseJson(sourceJson);

            // All sources built in one handleData call share its trackId.
            adSource.track_id = trackId;
            adSource.customClassName = sourceJson.optString("adapter_class");
            adSource.customParameJson = sourceJson.optString("ext");
            adSourceList.add(adSource);
            // For sources with adv_id 3, the raw source JSON is also passed to ConfigLib's sensor
            // and app setters.
            if (adSource.adv_id == 3) {
                ConfigLib.getInstance().setKsSensorConfig(sourceJson);
                ConfigLib.getInstance().setKsAppConfig(sourceJson);
            }

        }
        return adSourceList;
    }

    /**
     * 设置快应用配置
     *
     * @param key
     * @param value
     */
    private void setEnableQuickApp(String key, int value) {
        // Creates the map on first use. A value of 0 stores true and any other value stores false,
        // so handleData's default of 1 means disabled.
        if (enableQuickAppConfig == null) {
            enableQuickAppConfig = new HashMap<>();
        }
        enableQuickAppConfig.put(key, value == 0);
    }

    /**
     * 设置视频播放声音
     *
     * @param key
     * @param value
     */
    private void setVideoMutePlay(String key, boolean value) {
        // Creates the map on first use; the last value for a key wins.
        if (videoMutePlay == null) {
            videoMutePlay = new HashMap<>();
        }
        videoMutePlay.put(key, value);
    }

    /**
     * 优先载入SP保存数据
     *
     * @param placeId
     * @param listener
     * @param requestTime
     */
    public void requestConfig(String placeId, ApiSaaSListener listener, long requestTime) {
        // Uses the stored configuration when it is fresh, races the network against it when it is
        // stale but unexpired, and otherwise waits for the network.
        String configJson = "";
        try {
            // A failure reading the stored value is treated the same as having no stored value.
            configJson = (String) SPUtil.getInstance().get(placeId + "_cs", "");
        } catch (Throwable e) {

        }
        if (TextUtils.isEmpty(configJson)) {
            LogcatUtil.d("YdSDK-API", "request strategies");
            startReq(placeId, listener, -1, requestTime);
        } else {
            // A stored response that contains a comma splits into more than two parts and is
            // refetched in the same way as a corrupt entry.
            String[] split = configJson.split(",");
            if (split == null || split.length != 2) {
                LogcatUtil.d("YdSDK-API", "sp strategies error reacquire");
                startReq(placeId, listener, -1, requestTime);
                return;
            }
            try {
                long savedTime = Long.parseLong(split[0]);
                JSONObject savedJson = NetDataUtils.parseResponseNew(split[1]);
                // The stored copy is usable only with a positive timestamp, a parseable response
                // and a code field present and not -1.
                if (savedTime > 0 && savedJson != null && savedJson.optInt("code", -1) != -1) {
                    long currentTime = System.currentTimeMillis();
                    long savedAge = currentTime - savedTime;
                    JSONObject adplaceJson = savedJson.optJSONObject("adplace");
                    // Fresh means the age is positive and less than cache_time seconds. For
                    // example, with cache_time 600 the limit is 600,000 ms, so an entry saved
                    // 300,000 ms ago is used without any request. An age of zero or less counts as
                    // not fresh.
                    if (adplaceJson != null && savedAge > 0 && (savedAge < (adplaceJson.optInt("cache_time") * 1000L))) {
                        AdPlace adPlace = handleData(adplaceJson, savedJson.optString("req_id"), placeId);
                        long costTime = (System.nanoTime() - requestTime) / 1000000;
                        if (adPlace != null) {
                            listener.onSuccess(adPlace);
                            sdkTrafficReq(adPlace.req_id, placeId, adPlace.group_id, adPlace.test_id, adPlace.track_id, false, costTime);
                        } else {
                            sdkTrafficReq("", placeId, "", "", "", false, costTime);
                        }
                        // The cached path refreshes the crash-log handling but makes no request
                        // and does not re-save the entry.
                        handleCrashReport(savedJson);
                    } else {
                        // A stale entry is still a fallback while its age is under
                        // config_expiration_time seconds and config_timeout is positive. For
                        // example, with config_timeout 800 and expiration 86400, the stored copy
                        // is served if the server has not answered within 800 ms.
                        if (adplaceJson != null && (savedAge > 0) && ((adplaceJson.optInt("config_timeout") > 0) && (savedAge < (adplaceJson.optInt("config_expiration_time") * 1000L)))) {
                            startReq(placeId, listener, adplaceJson.optInt("config_timeout"), requestTime);
                        } else {
                            // Otherwise the request runs with no timer, and only its result
                            // reaches the listener.
                            startReq(placeId, listener, -1, requestTime);
                        }
                    }
                } else {
                    LogcatUtil.d("YdSDK-API", "strategies error reacquire");
                    startReq(placeId, listener, -1, requestTime);
                }
            } catch (Throwable e) {
                // Any parse failure, such as a non-numeric timestamp, falls back to a plain
                // request.
                startReq(placeId, listener, -1, requestTime);
            }
        }
    }

    /**
     * 上报广告请求
     *
     * @param req_id
     * @param place_id
     * @param group_id
     * @param test_id
     */
    public void sdkTrafficReq(String req_id, String place_id, String group_id, String test_id, String track_id, boolean isPreload, long costTime) {
        // Packs the identifiers into a fresh AdSource, which serves only as a carrier for
        // ReportHelper. Callers without a configuration pass empty strings.
        AdSource adSource = new AdSource();
        adSource.req_id = req_id;
        adSource.place_id = place_id;
        adSource.group_id = group_id;
        adSource.test_id = test_id;
        adSource.isPreload = isPreload;
        adSource.track_id = track_id;
        adSource.cost_time = costTime;
        ReportHelper.getInstance().reportRequestAd(adSource);
    }

    /**
     * 视频服务端上报
     *
     * @param user_id
     * @param custom_parameters
     * @param app_id
     * @param place_id
     * @param transaction_id
     * @param reward_ecpm
     */
    public void reqVideoVerify(String user_id, String custom_parameters,
                               String app_id, String place_id,
                               String transaction_id, String reward_ecpm,
                               final VideoVerifyRequstListener listener) {
        // The listener is called only when the response body is exactly "success". Other bodies
        // and errors leave it uncalled.
        AdHttpUtils.getInstance().doPost("http://config.adplatform.example:8080/server/serverVerify", AesUtils.encrypt(requestServerVerifyParam(user_id, custom_parameters, app_id, place_id, transaction_id, reward_ecpm).toString())
                , new HttpCallbackStringListener() {
                    @Override
                    public void onSuccess(String data) {
                        LogcatUtil.d("YdSDK-API", "VideoVerify:" + data);
                        if (!TextUtils.isEmpty(data)) {
                            if (data.equals("success")) {
                                listener.onResult();
                            }
                        }
                    }

                    @Override
                    public void onJump(String url) {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
    }


    /**
     * 发送SDK竞价请求
     *
     * @param adSources
     * @param listener
     */
    public void reqSDKBid(List<AdSource> adSources, String place_id, String id, int api_timeout, final SdkBidListener listener) {
        // Unlike the config request, any parseable response is passed on without a code check.
        // Only a null parse or a transport error reaches onFailed.
        AdHttpUtils.getInstance().doPost("http://config.adplatform.example:8080/api/server_bidding", AesUtils.encrypt(requestSdkBidParam(adSources, place_id, id, api_timeout).toString())
                , new HttpCallbackStringListener() {
                    @Override
                    public void onSuccess(String data) {
                        LogcatUtil.d("YdSDK-API", "ResponseData: " + data);
                        JSONObject jsonObject;
                        if ((jsonObject = NetDataUtils.parseResponseNew(data)) != null) {
                            listener.onSuccess(jsonObject);
                        } else {
                            listener.onFailed("config response is null");
                        }
                    }

                    @Override
                    public void onJump(String url) {

                    }

                    @Override
                    public void onError(Exception e) {
                        LogcatUtil.d("YdSDK-API", "req onError: " + e.getMessage());
                        listener.onFailed("config response error:" + e.getMessage());
                    }
                });
    }

    /**
     * May return null, and it returns the list field itself, which the next requestParam call
     * clears and refills.
     */
    public List<String> getInstalleds() {
        return installeds;
    }

    /**
     * 检查配置返回
     *
     * @param responseJson
     * @param placeId
     * @param listener
     * @param costTime
     * @return
     */
    public boolean checkConfigObject(JSONObject responseJson, String placeId, boolean isPreload, ApiSaaSListener listener, long costTime) {
        // A missing code field and a code of -1 are both rejected. Each reports traffic with empty
        // ids and calls onFailed, and the second adds the server msg when present. Every other
        // code is accepted.
        String errorMsg = "";
        if (responseJson == null || !responseJson.has("code")) {
            sdkTrafficReq("", placeId, "", "", "", isPreload, costTime);
            listener.onFailed("Incorrect configuration information");
            return false;
        } else {
            int code = responseJson.optInt("code", -1);
            if (code == -1) {
                sdkTrafficReq("", placeId, "", "", "", isPreload, costTime);
                errorMsg = "Incorrect configuration information.ret==-1";
                if (responseJson.has("msg")) {
                    errorMsg += " msg:" + responseJson.optString("msg");
                }
                listener.onFailed(errorMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 转化host返回实体
     *
     * @param adplaceJson
     * @param responseReqId
     * @param placeId
     * @return
     */
    public AdPlace handleData(JSONObject adplaceJson, String responseReqId, String placeId) {
        // Maps the adplace JSON onto an AdPlace and records the quick-app and mute settings as a
        // side effect.
        try {
            AdPlace adPlace = new AdPlace();
            // A new track id is made on every call and shared by the placement and all of its
            // sources.
            String trackId = DeviceUtil.getReqID(placeId);
            adPlace.all_time = adplaceJson.optInt("all_time");
            adPlace.cache_time = adplaceJson.optInt("cache_time");
            adPlace.group_id = adplaceJson.optString("group_id");
            adPlace.place_id = adplaceJson.optString("place_id");
            // An empty server req_id is replaced by a locally generated one.
            adPlace.req_id = TextUtils.isEmpty(responseReqId) ? DeviceUtil.getReqID(placeId) : responseReqId;
            adPlace.test_id = adplaceJson.optString("test_id");
            adPlace.request_num = adplaceJson.optInt("request_num");//子广告请求数
            adPlace.timeout = adplaceJson.optInt("timeout");

            // Defaults when fields are absent: a 500 request interval, a 3000 api_timeout and a
            // 5000 client_timeout.
            adPlace.requestInterval = adplaceJson.optInt("request_interval", 500);
            adPlace.has_api_bid = adplaceJson.optBoolean("has_api_bid");
            adPlace.api_timeout = adplaceJson.optInt("api_timeout", 3000);
            adPlace.client_timeout = adplaceJson.optInt("client_timeout", 5000);
            adPlace.server_verify = adplaceJson.optBoolean("server_verify", false);

            // 广告缓存
            String adv_cache_sts = adplaceJson.optString("adv_cache_sts", "S");
            String active = "A";
            // Only "A" turns on ad caching, and enhance_target is read only in that case.
            if (active.equals(adv_cache_sts)) {
                adPlace.isOpenCache = true;
                adPlace.enhanceTarget = adplaceJson.optInt("enhance_target", 0);
            }
            // adv_cache_time is in minutes; for example, 30 becomes 1,800,000 ms.
            adPlace.cacheValidTime = adplaceJson.optInt("adv_cache_time") * 60 * 1000L;
            adPlace.floatingRatio = adplaceJson.optDouble("floating_ratio", 1);
            // cacheable advertiser id
            JSONArray cacheable_list = adplaceJson.optJSONArray("adv_cacheabled_list");
            // The cacheable-advertiser list stays unset when the array is missing or empty.
            if (cacheable_list != null && cacheable_list.length() > 0) {
                adPlace.advCacheabledList = new ArrayList<>();
                for (int i = 0; i < cacheable_list.length(); i++) {
                    adPlace.advCacheabledList.add(cacheable_list.optInt(i));
                }
            }
            // 快速请求模式
            String quickRequest = adplaceJson.optString("quick_request", "S");
            // Quick mode is enabled only by "A".
            if (active.equals(quickRequest)) {
                adPlace.isOpenQuickModel = true;
            }


            adPlace.track_id = trackId;
            adPlace.refresh_num = adplaceJson.optInt("refresh_num", 0);
            adPlace.bid_notice_type = adplaceJson.optInt("bid_notice_type", 0);
            adPlace.impress_freq_hour = adplaceJson.optInt("impress_freq_hour", 0);
            adPlace.impress_freq_day = adplaceJson.optInt("impress_freq_day", 0);
            adPlace.impress_interval = adplaceJson.optInt("impress_interval", 0);

            //快应用配置
            int enableQuickApp = adplaceJson.optInt("enable_quick_app", 1);
            // The setting is keyed by the place_id inside the JSON, not by the placeId argument.
            setEnableQuickApp(adPlace.place_id, enableQuickApp);
            //视频播放声音控制
            int videoMute = adplaceJson.optInt("video_mute_playback", 1);
            // The default of 1 records the placement as muted.
            setVideoMutePlay(adPlace.place_id, videoMute == 1);

            // 广告源
            adPlace.ad_sources = buildAdSourceList(responseReqId, adplaceJson, "ad_sources", trackId);
            // 竞价广告源
            adPlace.bid_ad_sources = buildAdSourceList(responseReqId, adplaceJson, "bid_ad_sources", trackId);
            // 底价广告源
            adPlace.bottom_ad_sources = buildAdSourceList(responseReqId, adplaceJson, "bottom_ad_sources", trackId);
            // 客户端竞价广告源
            adPlace.c2s_bid_ad_sources = buildAdSourceList(responseReqId, adplaceJson, "client_bid_ad_sources", trackId);

            // A non-null result always has all four source lists set, though some may be empty.
            return adPlace;
        } catch (Throwable e) {
            // Any exception while mapping makes the method return null, and callers then report
            // traffic with empty ids.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 快应用是否开启
     *
     * @param placeId
     * @return
     */
    public boolean enableQuickApp(String placeId) {
        // Returns false when no configuration has been handled or the placement is unknown.
        return enableQuickAppConfig != null && Boolean.TRUE.equals(enableQuickAppConfig.get(placeId));
    }

    /**
     * 获取视频播放声音
     *
     * @param adId
     * @return
     */
    public boolean getVideoSoundEnable(String adId) {
        // A placement stored as muted gives false, one stored as unmuted gives true. Before any
        // configuration has been handled the map is null and the result is false, but once the map
        // exists an unknown id gives true.
        return videoMutePlay != null && !Boolean.TRUE.equals(videoMutePlay.get(adId));
    }

}
