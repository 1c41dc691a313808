package com.mob.adpush;

import com.mob.adpush.model.AdModel;

import java.util.Map;

/**
 * Receives the in-app notification ads (type 2) of a requested placement, by ad id.
 */
public interface InnerNotificationCallback {
    /**
     * RequestAdTask fills a LinkedHashMap, so keys keep the fetched order.
     */
    void onInnerNotification(Map<String, AdModel> ads);
}
