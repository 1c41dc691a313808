package com.mob.adpush;

import com.mob.adpush.model.AdModel;

import java.util.Map;

/**
 * Receives the system notification ads (type 1) of a requested placement, by ad id.
 */
public interface SystemNotificationCallback {
    /**
     * RequestAdTask fills a LinkedHashMap, so keys keep the fetched order.
     */
    void onSystemNotification(Map<String, AdModel> ads);
}
