/*
 * Builds and sends ad-tracking reports. Each reportX entry point either passes an AdSource to
 * doRequest, which picks a URL builder by numeric type and queues the GET on ThreadPoolManager, or
 * builds a URL or body itself. Every builder fills a JSONObject with ids, device and app info and
 * timing, encrypts its string with AesUtils and puts it in the e query parameter, adding place_id
 * in clear where one exists. One shared instance holds the SDK-init report state and the preload
 * place list. The success callback of reportSDKInit and reportPreloadAd meet under the instance
 * lock, so whichever of the two runs second starts the preload.
 */
package com.fl.saas.base.rest;

import android.os.Build;
import android.text.TextUtils;

import com.fl.saas.base.widget.ErrorInfo;
import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.common.saas.bean.PreAdPlace;
import com.fl.saas.common.util.JSONUtil;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.http.NetDataUtils;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.OaidUtils;
import com.fl.saas.config.utils.net.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHelper {

    /**
     * volatile so the unlocked null check in getInstance sees a fully constructed instance once
     * another thread has published it.
     */
    private static volatile ReportHelper sInstance;
    /**
     * Filled from config_list when the init report succeeds, holding only places with cache
     * enabled and a positive cache_time, and handed whole to PreloadHelper.
     */
    private List<PreAdPlace> adPlaces = new ArrayList<>();
    /**
     * Set under the instance lock once the init response has been parsed; reportPreloadAd reads it
     * to decide whether it may start preloading itself.
     */
    private boolean isReportSDKInitDone = false;
    /**
     * Records that reportPreloadAd ran before init finished, so the init callback starts the
     * preload instead.
     */
    private boolean isPreload = false;

    /**
     * Double-checked locking: the outer check avoids taking the class lock on every call, and the
     * inner one stops two threads that both saw null from each creating an instance.
     */
    public static ReportHelper getInstance() {
        if (sInstance == null) {
            synchronized (ReportHelper.class) {
                if (sInstance == null) {
                    sInstance = new ReportHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * States of the SDK-init report. reportSDKInit returns early only in ING or FINISH, so both
     * INIT and FAILED let a later call send it again.
     */
    private static final int INIT_REP_FAILED = -1;
    private static final int INIT_REP_INIT = 0;
    private static final int INIT_REP_ING = 1;
    private static final int INIT_REP_FINISH = 2;

    /**
     * Written under the instance lock in reportSDKInit and also from the HTTP callbacks.
     */
    private int initReportStatus = INIT_REP_INIT;

    // type: 0 request, 1 display, 5 response, 2 click, 8 sdk request, 9 request show, 10 c2s bidding
    private synchronized void doRequest(int type, AdSource source) {
        // A null source is dropped without any log or error.
        if (source == null) {
            return;
        }
        if (source.isApiBidAd && 9 != type) { //如果是聚合接口的bid广告，并且不是符合展示时上报,则忽略广告上报
            return;
        }
        // Only URL building and the GET run on the pool thread, so the lock doRequest holds is
        // released as soon as the task is queued. Because of the filter above, the only type an
        // API bid source still reaches this point with is 9, from reportRequestShow.
        ThreadPoolManager.getInstance().addTask(() -> {
            String url = "";
            if (type == 0) {
                url = getRequestUrl(source);
            } else if (1 == type) {
                url = getDisplayUrl(source);
            } else if (5 == type) {
                url = getResponseUrl(source);
            } else if (2 == type) {
                url = getClickUrl(source);
            } else if (8 == type) {
                url = getSdkRequestUrl(source);
            } else if (9 == type) {
                url = getRequestShowUrl(source);
            } else if (10 == type) {
                url = getRequestC2SBiddingUrl(source);
            }
            // requestUrl takes the instance lock again, so pool tasks queue up on it while
            // starting their GETs.
            requestUrl(url);
        });
    }

    /**
     * Fire-and-forget GET: a success result is ignored and a failure is only logged, so a lost
     * report is never retried.
     */
    private synchronized void requestUrl(String url) {
        AdHttpUtils.getInstance().doGet(url, new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(Exception exception) {
                LogcatUtil.d("YdSDk-doRequest", "上报失败:" + exception.toString());
            }

            @Override
            public void onJump(String url) {

            }
        });
    }

    /**
     * Request report, type 0: request ids, device and app info, and time elapsed since the
     * request.
     */
    private String getRequestUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, so an absent id leaves its key out of the payload instead
            // of sending null.
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            // Elapsed time is the boot clock now minus source.reqTime; e.g. getBootTime() 5400
            // with reqTime 5000 gives 400, in whatever unit getBootTime uses, which reqTime must
            // share.
            jsonObject.putOpt("cost_time", DeviceUtil.getBootTime() - source.reqTime);
        } catch (JSONException e) {
            // putOpt throws only for non-finite numbers; if it does, the fields put so far are
            // still encrypted and sent.
            e.printStackTrace();
        }
        // The encrypted JSON rides in the e parameter, while place_id is also appended unencrypted
        // so it can be read without decrypting.
        return "http://adtracker.example/log/adv_request?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }

    /**
     * Impression report, type 1: the request fields plus creative_id, a cache flag, two prices,
     * the response time and, for API ads, the creative's text.
     */
    private String getDisplayUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            jsonObject.putOpt("creative_id", source.creative_id);
            // Boolean sent as 1 or 0.
            jsonObject.putOpt("is_cached", source.isCacheAd ? 1 : 0);
            // price comes from getAdvPrice(), while adv_price below is the raw bid: source.price
            // when positive, otherwise bidfloor; e.g. price 0 with bidfloor 2 reports adv_price 2.
            jsonObject.putOpt("price", source.getAdvPrice());

            if (source.price > 0) {
                jsonObject.putOpt("adv_price", source.price);
            } else {
                jsonObject.putOpt("adv_price", source.bidfloor);
            }

            jsonObject.putOpt("time", source.responseTime);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());

            // ctype, title and desc are added only for API ads; other sources omit these keys.
            if (source.isApiAd) {
                jsonObject.putOpt("ctype", source.getCtype());
                jsonObject.putOpt("title", source.getTitle());
                jsonObject.putOpt("desc", source.getDesc());
            }
            jsonObject.putOpt("cost_time", DeviceUtil.getBootTime() - source.reqTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/impress?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }

    /**
     * C2S bidding report, type 10; price falls back to bidfloor when source.price is zero or
     * negative. It catches Throwable, so a failure while collecting fields still yields a URL with
     * whatever was put.
     */
    private String getRequestC2SBiddingUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            if (source.price > 0) {
                jsonObject.putOpt("price", source.price);
            } else {
                jsonObject.putOpt("price", source.bidfloor);
            }
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("cost_time", DeviceUtil.getBootTime() - source.reqTime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/bid_response?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }

    /**
     * Type 9 report, the only type API bid sources are sent with; same payload as the C2S bidding
     * report but sent to a different path.
     */
    private String getRequestShowUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            if (source.price > 0) {
                jsonObject.putOpt("price", source.price);
            } else {
                jsonObject.putOpt("price", source.bidfloor);
            }
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("cost_time", DeviceUtil.getBootTime() - source.reqTime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/trigger_impress?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }

    /**
     * Click report, type 2: request fields plus creative_id, with no price or response time.
     */
    private String getClickUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            jsonObject.putOpt("creative_id", source.creative_id);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("cost_time", DeviceUtil.getBootTime() - source.reqTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/click?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }

    /**
     * Fill-failure report for a whole request: each ErrorInfo becomes one object in error_info
     * with its own adv_id, tagid and code, and cost_time is taken from the caller rather than
     * derived here.
     */
    private String getErrorUrl(String req_Id, String place_Id, String group_Id, String test_Id, List<ErrorInfo> error_info, String track_Id, long cost_time) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", req_Id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", place_Id);
            jsonObject.putOpt("group_id", group_Id);
            jsonObject.putOpt("test_id", test_Id);
            jsonObject.putOpt("track_id", track_Id);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            JSONArray jsonErrorList = new JSONArray();
            // reportFillFail returns before this point when error_info is null or empty, so the
            // loop always has at least one entry.
            for (ErrorInfo errorInfo : error_info) {
                JSONObject errorJson = new JSONObject();
                errorJson.putOpt("adv_id", errorInfo.adv_id);
                errorJson.putOpt("tagid", errorInfo.tagid);
                int errorCode = errorInfo.code;
                // For code 20412 the reported code is replaced by errorType.
                if (errorInfo.code == 20412) {
                    errorCode = errorInfo.errorType;
                }
                boolean isAdvIdOne = "1".equals(errorInfo.adv_id);
                // for adv_id "1" append the numeric reason found between "reason:" and "message:"
                if (isAdvIdOne && !TextUtils.isEmpty(errorInfo.msg)
                        && errorInfo.msg.contains("reason:")
                        && errorInfo.msg.contains("message:")
                        && errorInfo.msg.indexOf("message:", errorInfo.msg.indexOf("reason:")) > 0) {

                    // The guard ensures "message:" is found after "reason:", so reasonEnd is at
                    // least reasonStart plus 7 and the substring cannot throw; the +7 skips the
                    // length of "reason:" itself.
                    int reasonStart = errorInfo.msg.indexOf("reason:") ;
                    int reasonEnd = errorInfo.msg.indexOf("message:", reasonStart);
                    // E.g. msg "reason: 42 message: timeout" yields " 42 ", trimmed and parsed to
                    // 42, so with errorCode 500 the code sent is "500_42".
                    String reason = errorInfo.msg.substring(reasonStart + 7, reasonEnd);
                    try {
                        int subReasonCode = Integer.parseInt(reason.trim());
                        // A zero or unparsable reason keeps the plain code. The combined form is a
                        // String while the plain form is an int, so the JSON type of code varies
                        // between entries.
                        if (subReasonCode != 0) {
                            errorJson.putOpt("code", errorCode + "_" + subReasonCode);
                        } else {
                            errorJson.putOpt("code", errorCode);
                        }
                    } catch (NumberFormatException e) {
                        errorJson.putOpt("code", errorCode);
                    }
                } else {
                    errorJson.putOpt("code", errorCode);
                }

                jsonErrorList.put(errorJson);
            }
            jsonObject.putOpt("error_info", jsonErrorList);
            jsonObject.putOpt("cost_time", cost_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/error_response2?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + place_Id;
    }


    /**
     * Traffic-request report, type 8: no adv_id or tagid, adds the preload flag string, and sends
     * source.cost_time as given instead of computing it from reqTime.
     */
    private String getSdkRequestUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("is_proload", source.getPreLoadStr());
            jsonObject.putOpt("cost_time", source.cost_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/traffic_request?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }


    /**
     * Traffic-response report for reportFullAd: price comes from getPrice(), traffic_resp_time is
     * passed in by the caller, and cost_time repeats source.responseTime rather than a boot-clock
     * difference.
     */
    private String getAdFullUrl(AdSource source, long traffic_resp_time) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);
            jsonObject.putOpt("price", source.getPrice());
            jsonObject.putOpt("time", source.responseTime);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("is_proload", source.getPreLoadStr());
            jsonObject.put("traffic_resp_time", traffic_resp_time);
            jsonObject.putOpt("cost_time", source.responseTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/traffic_response?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }

    /**
     * Response report, type 5; price uses the same fallback as the impression's adv_price, e.g.
     * price 0 with bidfloor 2 sends 2.
     */
    private String getResponseUrl(AdSource source) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", source.req_id);
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("place_id", source.place_id);
            jsonObject.putOpt("group_id", source.group_id);
            jsonObject.putOpt("adv_id", source.adv_id);
            jsonObject.putOpt("tagid", source.tagid);
            jsonObject.putOpt("test_id", source.test_id);
            jsonObject.putOpt("track_id", source.track_id);

            if (source.price > 0) {
                jsonObject.putOpt("price", source.price);
            } else {
                jsonObject.putOpt("price", source.bidfloor);
            }

            jsonObject.putOpt("time", source.responseTime);
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("cost_time", DeviceUtil.getBootTime() - source.reqTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/adv_response?e=" + AesUtils.encrypt(jsonObject.toString()) + "&place_id=" + source.place_id;
    }


    private String getSDKBiddingUrl(AdSource source) {
        return "http://adtracker.example/log/s2s_bidding_notice?e=" + AesUtils.encrypt(source.biddingUrl);
    }

    /**
     * Init report payload: no request ids or place_id, only app and device info, the is_applist
     * flag and, when DeviceUtil.customMap is set, that map as the user_defined object.
     */
    private String getSDKInitUrl() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("version", "2.8.1");
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            jsonObject.putOpt("is_applist", DeviceUtil.isAppList());

            if (DeviceUtil.customMap != null) {
                JSONObject customJson = new JSONObject(DeviceUtil.customMap);
                jsonObject.putOpt("user_defined", customJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://adtracker.example/log/newInitialization?e=" + AesUtils.encrypt(jsonObject.toString());
    }


    /**
     * Sends the init report at most once at a time: it returns at once while a report is in flight
     * or after one has succeeded, and a call after a failure sends it again.
     */
    public synchronized void reportSDKInit() {
        if (initReportStatus == INIT_REP_ING || initReportStatus == INIT_REP_FINISH) {
            return;
        }
        // Set before the GET so a second call made before the response arrives returns early.
        initReportStatus = INIT_REP_ING;
        // OaidUtils.init is called only on API 21 and above; the report is sent either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            OaidUtils.init();
        }
        String path = getSDKInitUrl();
        AdHttpUtils.getInstance().doGet(path, new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String result) {
                // Marked finished as soon as any response arrives, even an empty one or one that
                // fails to parse, so the init report is not sent again.
                initReportStatus = INIT_REP_FINISH;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = NetDataUtils.parseResponseNew(result);
                        if (jsonObject != null) {
                            // app_list replaces DeviceUtil.appList only when present; a missing
                            // key keeps the earlier value.
                            JSONArray appList = jsonObject.optJSONArray("app_list");
                            if (appList != null) {
                                DeviceUtil.appList = appList;
                            }

                            JSONArray configList = jsonObject.optJSONArray("config_list");
                            if (configList != null && configList.length() > 0) {
                                LogcatUtil.d("YdSDK-Preload", "configList:" + configList.length());
                                for (int i = 0; i < configList.length(); i++) {
                                    String placeId = configList.optJSONObject(i).optString("place_id");
                                    int position = configList.optJSONObject(i).optInt("position");
                                    // Entries without a place_id or with position 0 are skipped
                                    // before handleData is called.
                                    if (TextUtils.isEmpty(placeId) || position == 0) {
                                        continue;
                                    }
                                    JSONObject config = configList.optJSONObject(i);
                                    AdPlace place = ConfigHelper.getInstance().handleData(config, "", placeId);
                                    // Only places with cache on and a positive cache_time become
                                    // preload entries; e.g. cache_time 0 is skipped even with
                                    // isOpenCache true.
                                    if (place != null && (place.isOpenCache && place.cache_time > 0)) {
                                        PreAdPlace preAdPlace = PreAdPlace.create(position, place);
                                        adPlaces.add(preAdPlace);
                                    }
                                }
                            }
                            LogcatUtil.d("YdSDK-Preload", "preload adPlaces:" + adPlaces.size());
                            // Under the lock of reportPreloadAd, so that one of the two starts the preload.
                            synchronized (ReportHelper.this) {
                                isReportSDKInitDone = true;
                                // Starts the preload here only if reportPreloadAd already ran and
                                // set isPreload; otherwise reportPreloadAd starts it later once it
                                // sees isReportSDKInitDone.
                                if (isPreload && adPlaces != null && adPlaces.size() > 0) {
                                    PreloadHelper.getInstance().requestPreloadAd(adPlaces);
                                }
                            }

                            JSONArray imgUrlList = jsonObject.optJSONArray("img_url_list");
                            if (imgUrlList != null) {
                                // The image URLs are copied into a list and handed to
                                // PreResManager on a pool thread, so downloads are not started
                                // from the HTTP callback.
                                ThreadPoolManager.getInstance().addTask(() -> {
                                    List<String> imgList = new ArrayList<>();
                                    for (int i = 0; i < imgUrlList.length(); i++) {
                                        String imgUrl = imgUrlList.optString(i);
                                        imgList.add(imgUrl);
                                    }
                                    PreResManager.handleDownload(PreResManager.RAIN_CACHE, imgList);
                                });
                            }

                            JSONArray advIdList = jsonObject.optJSONArray("adv_id_list");
                            // Entries in adv_id_list that are not strings map to null in the list
                            // given to setMaterialAdv.
                            DeviceUtil.setMaterialAdv(JSONUtil.jsonArrayToList(advIdList, o -> {
                                return o instanceof String ? (String) o : null;
                            }));
                        }
                    } catch (Exception e) {
                        // Any parse error is printed and swallowed: the status stays FINISH, and
                        // anything updated before the error keeps its new value.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                LogcatUtil.d("YdSDk-Preload", "上报失败:" + exception.toString());
                // FAILED lets the next reportSDKInit call send the report again.
                initReportStatus = INIT_REP_FAILED;
            }

            @Override
            public void onJump(String url) {

            }
        });
    }

    /**
     * 预加载素材
     */
    public synchronized void reportPreloadAd() {
        LogcatUtil.d("YdSDk-Preload", "reportPreloadAd");
        // Starts the preload directly only when init has finished with at least one place, and
        // does so again on every such call; otherwise it only records the request. If init
        // finished with an empty list, nothing later starts the preload.
        if (isReportSDKInitDone && adPlaces != null && adPlaces.size() > 0) {
            PreloadHelper.getInstance().requestPreloadAd(adPlaces);
        } else {
            isPreload = true;
        }
    }

    /**
     * Type 5 through doRequest, so it is dropped for a null source or an API bid source.
     */
    public synchronized void reportResponse(AdSource source) {
        doRequest(5, source);
    }

    /**
     * Type 8, whose payload comes from getSdkRequestUrl.
     */
    public synchronized void reportRequestAd(AdSource source) {
        doRequest(8, source);
    }

    /**
     * Bypasses doRequest, so neither the null check nor the API-bid filter applies; the URL is
     * built and sent on a pool thread.
     */
    public synchronized void reportFullAd(AdSource source, long traffic_resp_time) {
        ThreadPoolManager.getInstance().addTask(() -> {
            String url = getAdFullUrl(source, traffic_resp_time);
            requestUrl(url);
        });
    }


    /**
     * Type 10; dropped by the filter in doRequest for API bid sources.
     */
    public synchronized void reportC2SBiddingAd(AdSource source) {
        doRequest(10, source);
    }


    /**
     * s2s 竞价成功/失败上报
     */
    public synchronized void reportSDKBidding(JSONObject obj) {
        // Unlike the GET reports, the encrypted JSON goes in the POST body and no place_id is
        // attached; failures are only logged.
        AdHttpUtils.getInstance().doPost("http://adtracker.example/log/s2s_bidding_notice2", AesUtils.encrypt(obj.toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(Exception exception) {
                LogcatUtil.d("YdSDk-doRequest", "s2s上报失败:" + exception.toString());
            }

            @Override
            public void onJump(String url) {

            }
        });
    }

    public synchronized void reportFillFail(String req_Id, String place_Id, String group_Id, String test_Id, List<ErrorInfo> error_info, String track_Id, long cost_time) {
        // Does nothing for a null or empty error list. Otherwise the URL is built and the GET
        // started on the caller's thread with the instance lock held, not through the pool.
        if (error_info == null || error_info.size() <= 0) {
            return;
        }
        requestUrl(getErrorUrl(req_Id, place_Id, group_Id, test_Id, error_info, track_Id, cost_time));
    }

    /**
     * Type 9 is the one report API bid sources still send.
     */
    public synchronized void reportRequestShow(AdSource source) {
        doRequest(9, source);
    }

    /**
     * Type 1, built by getDisplayUrl; dropped for API bid sources.
     */
    public synchronized void reportDisplay(AdSource source) {
        doRequest(1, source);
    }

    /**
     * Type 2, built by getClickUrl; dropped for API bid sources.
     */
    public synchronized void reportClick(AdSource source) {
        doRequest(2, source);
    }

    /**
     * Type 0, built by getRequestUrl; dropped for API bid sources.
     */
    public synchronized void reportRequest(AdSource source) {
        doRequest(0, source);
    }

    /**
     * Only builds the s2s bidding notice object and returns it unsent; the prices stay strings as
     * passed in, and putOpt leaves out any null argument such as a missing nurl or lurl.
     */
    public JSONObject reqBidJson(int advId, int isWin, String auctionPrice, String highestLossPrice, String winAdvId, String nurl, String lurl, String tagID, long costTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("adv_id", advId);
            jsonObject.putOpt("is_win", isWin);
            jsonObject.putOpt("auction_price", auctionPrice);
            jsonObject.putOpt("highest_loss_price", highestLossPrice);
            jsonObject.putOpt("win_adv_id", winAdvId);
            jsonObject.putOpt("nurl", nurl);
            jsonObject.putOpt("lurl", lurl);
            jsonObject.putOpt("tagid", tagID);
            jsonObject.putOpt("cost_time", costTime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
