/*
 * Runs on the main thread, posted by AppAdManager, and passes a built ad view to the
 * AdViewCallback that AdConfig.adViewCallbacks holds under the message's placementId. It does
 * nothing when that map is null or empty or holds no valid callback for the placement.
 */
package com.mob.adpush.impl;

import android.view.View;

import com.mob.adpush.AdViewCallback;
import com.mob.adpush.handler.MessageHandler;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.util.TaskRunner;
import com.mob.adpush.model.AdModel;

class AdViewCallbackTask extends TaskRunner.AdTask {

    final AdModel message;
    final View view;

    AdViewCallbackTask(MessageHandler<AdModel> selfRenderCallback, AdModel message, final View view) {
        this.message=message;
        this.view=view;
    }

    @Override
    public void run() {
        AdErrorLogger.getInstance().trace("selfRenderConsumer");
        if(!(AdConfig.adViewCallbacks==null||AdConfig.adViewCallbacks.isEmpty())) {
            AdViewCallback adViewCallback = AdConfig.adViewCallbacks.get(message.placementId);
            if (AdUtils.isValid(adViewCallback)) {
                AdErrorLogger.getInstance().trace("onAdViewCallback");
                // The view may be null when the message was invalid or building the icon view
                // failed.
                adViewCallback.onAdViewCallback(view);
            }
        }
    }
}
