package com.mob.adpush;

import android.view.View;

/**
 * Receives the view of a self-rendered ad for the placement it was registered under.
 */
public interface AdViewCallback {
    /**
     * Registered by placement id; see AdConfig.adViewCallbacks.
     */
    void onAdViewCallback(View view);
}
