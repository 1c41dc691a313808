package com.mob.adpush;

/**
 * Events of an ad view, each with the ad's tag.
 */
public interface AdListener {
    /**
     * Called with the ad's tag; registered by placement in AdConfig.adListeners.
     */
    void onShow(String tag);

    void onDissmiss(String tag);

    void onClick(String tag);
}
