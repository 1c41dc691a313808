package com.mob.adpush;

import com.mob.adpush.model.AdModel;

import java.util.Map;

/**
 * Receives the icon ads (type 3) of a requested placement, by ad id.
 */
public interface IconAdCallback {
    /**
     * RequestAdTask fills a LinkedHashMap, so keys keep the fetched order.
     */
    void onIconAd(Map<String, AdModel> ads);
}
