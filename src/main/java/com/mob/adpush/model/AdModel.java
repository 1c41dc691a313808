/*
 * Holds one ad as parsed from the server's JSON and decides from the ad's own fields whether it
 * may show. fromJson fills every field, applying the defaults the field initializers also use, and
 * sorts the items. The checks compare status, the showing window and the expiry time against the
 * current clock.
 */
package com.mob.adpush.model;

import com.mob.adpush.config.AdConfig.AdBounds;
import com.mob.adpush.model.item.AdItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One ad as the server sends it.
 */
public class AdModel implements Serializable {
    public String id;
    public String placementId;
    /**
     * 1 system notification, 2 in-app notification, 3 icon.
     */
    public int type;
    /**
     * Layout of an in-app notification, 2 to 6; see InAppMsgView.
     */
    public int style;
    public String tag;
    public String title;
    public String content;
    public String imageUrl;
    public String iconUrl;
    public String appName;
    public int sendType;
    public int closeFlag = 1;
    /**
     * Milliseconds since the epoch; -1 never expires.
     */
    public long expireTime = -1L;
    /**
     * 1 to 6: right bottom, center, top; left bottom, center, top.
     */
    public int position;
    public int enterStyle;
    public int exitStyle;
    public int autoHideType;
    public int autoHideTime;
    public AdBounds bounds;
    public List<AdItem> items = new ArrayList<AdItem>();
    /**
     * 0 switches the ad off.
     */
    public int status = 1;
    /**
     * Milliseconds since the epoch; 0 leaves that end of the showing time open.
     */
    public long startTime;
    public long endTime;
    /**
     * A persistent ad stays after a click until it expires.
     */
    public boolean persistent;

    /**
     * Only "id" is required; getString throws JSONException when it is missing, while every other
     * key falls back to a default.
     */
    public static AdModel fromJson(JSONObject json) throws JSONException {
        AdModel model = new AdModel();
        model.id = json.getString("id");
        model.placementId = json.optString("placementId", null);
        model.type = json.optInt("type");
        model.style = json.optInt("style");
        model.tag = json.optString("tag", null);
        model.title = json.optString("title", null);
        model.content = json.optString("content", null);
        model.imageUrl = json.optString("imageUrl", null);
        model.iconUrl = json.optString("iconUrl", null);
        model.appName = json.optString("appName", null);
        model.sendType = json.optInt("sendType");
        // closeFlag and status default to 1 and expireTime to -1, the same values the field
        // initializers give, so a missing key leaves each one as a new AdModel would have it.
        model.closeFlag = json.optInt("closeFlag", 1);
        model.expireTime = json.optLong("expireTime", -1L);
        model.position = json.optInt("position");
        model.enterStyle = json.optInt("enterStyle");
        model.exitStyle = json.optInt("exitStyle");
        model.autoHideType = json.optInt("autoHideType");
        model.autoHideTime = json.optInt("autoHideTime");
        model.status = json.optInt("status", 1);
        model.startTime = json.optLong("startTime");
        model.endTime = json.optLong("endTime");
        model.persistent = json.optBoolean("persistent");
        // Without "bounds", the field stays null, which AdProportionChecker.isInProportion accepts
        // as anywhere.
        JSONObject bounds = json.optJSONObject("bounds");
        if (bounds != null) {
            model.bounds = new AdBounds();
            model.bounds.left = bounds.optInt("left");
            model.bounds.top = bounds.optInt("top");
            model.bounds.right = bounds.optInt("right");
            model.bounds.bottom = bounds.optInt("bottom");
        }
        JSONArray items = json.optJSONArray("items");
        // A missing "items" array leaves the list empty; an element that is not an object makes
        // getJSONObject throw.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            AdItem item = new AdItem();
            item.priority = it.optInt("priority");
            item.title = it.optString("title", null);
            item.imageUrl = it.optString("imageUrl", null);
            item.showClose = it.optInt("showClose", 1);
            item.durationSeconds = it.optInt("durationSeconds");
            item.downloadUrl = it.optString("downloadUrl", null);
            item.landingUrl = it.optString("landingUrl", null);
            item.timeType = it.optInt("timeType");
            item.timeSeconds = it.optInt("timeSeconds");
            model.items.add(item);
        }
        // Sorted once here, so later readers of items can take them in this order.
        Collections.sort(model.items, new AdPriorityComparator());
        return model;
    }

    public boolean isExpired() {
        // For example, with expireTime 1000 and the clock at 2000, the ad is expired; -1 is never
        // expired.
        return expireTime != -1L && expireTime < System.currentTimeMillis();
    }

    public boolean isEnabled() {
        return status != 0;
    }

    public boolean isInTime() {
        long now = System.currentTimeMillis();
        // With startTime 100 and endTime 200, a clock of 150 is in time and 250 is not; an endTime
        // of 0 or less leaves the end open.
        return now >= startTime && (endTime <= 0 || now <= endTime);
    }

    /**
     * All three checks must pass, so a switched-off, out-of-window or expired ad is not shown.
     */
    public boolean isValidForShow() {
        return isEnabled() && isInTime() && !isExpired();
    }

    /**
     * Icon ads, which a MobAdTag activity renders itself.
     */
    public boolean isInnerAd() {
        // Only type 3 counts; in-app notifications (type 2) are not inner ads here.
        return type == 3;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean keepShowingAfterClick() {
        return isPersistent();
    }

    public boolean closeAfterClick() {
        // True exactly when isExpired() is.
        return isExpired();
    }
}
