/*
 * A holder with public fields for one ad: creative and app details, display and interaction
 * settings, and one list of tracking urls per event. S2sAdapter writes the whole object to JSON
 * through Yson, and it sends the win and loss lists itself. Every url list and every
 * AdInteractiveMode string starts non-null. Nested objects such as creative and adInteractiveMode
 * start null.
 */
package com.fl.saas.s2s.sdk.helper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of the platform's answer, as S2sRequestHelper parses it.
 */
public class AdInfoPoJo {
    public long reqTime;
    public String adid;
    public String advName;
    public String ac_type;
    /**
     * The bid in the auction; in BidTest an API ad at 600 beats a waterfall bidfloor of 300, and
     * one at 150 loses to it.
     */
    public int price;
    public String click_url;
    public String deep_url;
    public String download_url;
    public String app_package;
    public String ad_logo;
    public String app_name;
    public String advertiser_name;
    public String app_version;
    public String package_size_bytes;
    public String permissions_url;
    public String privacy_agreement;
    /**
     * An org.json array, unlike the plain lists below; Yson serialises it through Gson like any
     * other field.
     */
    public JSONArray permission_list;
    public String app_intro_url;
    public String wxAppId;
    public String miniProgramOriginId;
    public String miniPath;
    public int autoPlayType;
    public int draw_type;

    public String title;
    public String description;
    public String video_url;
    public int VIDEO_TIME;
    public String end_html;
    public String img_url;
    public int width;
    public int height;
    public String logo_icon;
    public Creative creative;
    public AdInteractiveMode adInteractiveMode;

    // set from the answer and the ad source
    public String place_id;
    /**
     * Left unset here; the values come from the answer and the ad source.
     */
    public String trackId;
    public int adv_id;
    public String hotspot;
    public int hotspot_type;
    public int scale_type;
    public int template_type_id;
    public int left_right_margin;
    public int top_bottom_margin;
    public int sensitivity;
    public boolean isApiBidAd;
    public boolean isShowDownloadDialog;
    public int rd_type;
    public int rd_countdown;
    public int rd_skip_time;
    public int rd_click_time;
    public int rd_auto_type;
    public int rd_auto_time;
    public String rd_autoskip_sts;
    public int display_mask;
    public double click_value;

    // notice urls
    public List<String> impress_notice_urls = new ArrayList<>();
    /**
     * S2sAdapter.biddingResult sends a GET to each of these urls when the ad wins.
     */
    public List<String> notice_success_urls = new ArrayList<>();
    /**
     * Requested instead of the success list when the ad loses.
     */
    public List<String> notice_failed_urls = new ArrayList<>();
    public List<String> click_notice_urls = new ArrayList<>();
    public List<String> deeplink_notice_urls = new ArrayList<>();
    public List<String> playing_end_notice_urls = new ArrayList<>();
    public List<String> download_start_notice_urls = new ArrayList<>();
    public List<String> download_notice_urls = new ArrayList<>();
    public List<String> install_start_notice_urls = new ArrayList<>();
    public List<String> install_end_notice_urls = new ArrayList<>();
    public List<String> open_notice_urls = new ArrayList<>();
    public List<String> video_view_urls = new ArrayList<>();
    public List<String> closes = new ArrayList<>();
    public List<String> video_start_notice_urls = new ArrayList<>();
    public List<String> video_pause_notice_urls = new ArrayList<>();
    public List<String> video_fullscreen_notice_urls = new ArrayList<>();
    public List<String> video_continue_notice_urls = new ArrayList<>();
    public List<String> video_skip_notice_urls = new ArrayList<>();
    public List<String> video_mute_notice_urls = new ArrayList<>();
    public List<String> video_first_quartile_notice_urls = new ArrayList<>();
    public List<String> video_midpoint_notice_urls = new ArrayList<>();
    public List<String> video_third_quartile_notice_urls = new ArrayList<>();
    public List<String> app_installed_notice_urls = new ArrayList<>();
    public List<String> dp_attempt_notice_urls = new ArrayList<>();
    public List<String> dpfail_notice_urls = new ArrayList<>();

    /**
     * Nested creative; imgs starts empty, while video and icon stay null unless filled.
     */
    public static class Creative {
        public String cid;
        public int ctype;
        public String title;
        public String desc;
        public String button;
        public String brand;
        public Video video;
        public List<Img> imgs = new ArrayList<>();
        public Img icon;
    }

    public static class Video {
        public String video_url;
        public int width;
        public int height;
        public int duration;
        public long size;
        public String end_url;
        public Img cover;
    }

    public static class Img {
        public String url;
        public int width;
        public int height;
    }

    /**
     * Each mode starts as "" rather than null, so it can be compared without a null check.
     */
    public static class AdInteractiveMode {
        public String normalclick = "";
        public String shake = "";
        public String slideclick = "";
        public String twist = "";
    }
}
