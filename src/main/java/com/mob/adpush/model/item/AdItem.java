package com.mob.adpush.model.item;

import java.io.Serializable;

/**
 * One picture of an ad; an icon ad rotates through its items.
 */
public class AdItem implements Serializable {
    /**
     * Items are shown in ascending priority.
     */
    public int priority;
    /**
     * Items travel inside the serialized AdModel, so new fields must be serializable too.
     */
    public String title;
    public String imageUrl;
    /**
     * 0 hides the close button while this item shows.
     */
    public int showClose = 1;
    public int durationSeconds;
    public String downloadUrl;
    public String landingUrl;
    /**
     * 1 closes the ad timeSeconds after it shows.
     */
    public int timeType;
    public int timeSeconds;
}
