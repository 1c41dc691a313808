/*
 * Fetches one placement's ads on a task thread and sorts them into three maps by type. It then
 * posts a single dispatcher to the main looper, which delivers each map to the request's matching
 * callback.
 */
package com.mob.adpush.impl;

import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.TaskRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches a placement's ads and hands them, grouped by type, to the request's callbacks on the
 * main thread.
 */
class RequestAdTask extends TaskRunner.AdTask {
    final RequestAd requestAd;

    RequestAdTask(RequestAd requestAd) {
        this.requestAd = requestAd;
    }

    @Override
    public void run() {
        // Without the privacy grant, nothing is fetched and no callback ever runs.
        if (MobSDK.isForb()) {
            AdLogger.getInstance().info("Please invoke MobSDK.submitPolicyGrantResult first!");
            return;
        }
        // Insertion-ordered maps keep the fetch order; a repeated id replaces the earlier ad but
        // keeps its first place.
        Map<String, AdModel> iconAds = new LinkedHashMap<String, AdModel>();
        Map<String, AdModel> innerNotifications = new LinkedHashMap<String, AdModel>();
        Map<String, AdModel> systemNotifications = new LinkedHashMap<String, AdModel>();
        try {
            for (AdModel ad : AdScheduler.getInstance().fetch(requestAd.params.placementId)) {
                // Ads of any type other than 1, 2 or 3 are dropped.
                if (ad.type == 1) {
                    systemNotifications.put(ad.id, ad);
                } else if (ad.type == 2) {
                    innerNotifications.put(ad.id, ad);
                } else if (ad.type == 3) {
                    iconAds.put(ad.id, ad);
                }
            }
        } catch (Throwable t) {
            // Any failure while fetching or sorting drops the whole request, so none of the three
            // callbacks is called.
            AdErrorLogger.getInstance().error("requestAd: " + t);
            return;
        }
        // The maps are built here and then handed to the main thread, where the dispatcher
        // delivers them.
        new Handler(Looper.getMainLooper()).post(
                new AdCallbackDispatcher(requestAd, iconAds, innerNotifications, systemNotifications));
    }
}
