/*
 * Delivers the icon ads, in-app notifications and system notifications from one request to the
 * callbacks set on its RequestAd when run. It keeps the three maps and the request, and reads the
 * callbacks from the request only at run time.
 */
package com.mob.adpush.impl;

import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdLogger;

import java.util.Map;

class AdCallbackDispatcher implements Runnable {
    final Map iconAds;
    final Map innerNotifications;
    final RequestAd requestAd;
    final Map systemNotifications;

    AdCallbackDispatcher(RequestAd requestAd, Map iconAds, Map innerNotifications, Map systemNotifications) {
        this.requestAd = requestAd;
        this.iconAds = iconAds;
        this.innerNotifications = innerNotifications;
        this.systemNotifications = systemNotifications;
    }

    @Override
    public void run() {
        // Order is icon, inner notification, then system notification, and a group is skipped when
        // its map is empty or no callback is set. One try covers all three, so if the icon
        // callback throws, the other two are not called and only the message is logged.
        try {
            if (this.iconAds.size() > 0 && this.requestAd.getIconAdCallback() != null) {
                this.requestAd.getIconAdCallback().onIconAd(this.iconAds);
                AdLogger.getInstance().info("iocn ad callback on call");
            }
            if (this.innerNotifications.size() > 0 && this.requestAd.getInnerNotificationCallback() != null) {
                this.requestAd.getInnerNotificationCallback().onInnerNotification(this.innerNotifications);
                AdLogger.getInstance().info("inner notification callback on call");
            }
            if (this.systemNotifications.size() > 0 && this.requestAd.getSystemNotificationCallback() != null) {
                this.requestAd.getSystemNotificationCallback().onSystemNotification(this.systemNotifications);
                AdLogger.getInstance().info("notification callback on call");
            }
        } catch (Throwable t) {
            AdErrorLogger.getInstance().e("Handler:" + t.getMessage());
        }
    }
}
