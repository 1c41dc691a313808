/*
 * Runnable that scheduleAutoHide posts after the auto-hide delay. It removes the icon view from
 * its parent; then, when AdConfig.enabled is set and a dispatcher exists, it removes the ad from
 * the dispatcher's cache and calls dealCachedMessages.
 */
package com.mob.adpush.view;

import android.view.View;
import android.view.ViewGroup;

import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.impl.AppAdManager;
import com.mob.adpush.model.AdModel;

final class IconHideTask implements Runnable {

    final View view;

    final AppAdManager.AdDispatcher callback;

    final AdModel adModel;

    IconHideTask(View view, AppAdManager.AdDispatcher callback, AdModel adModel) {
        this.view = view;
        this.callback = callback;
        this.adModel = adModel;
    }

    @Override
    public void run() {
        try {
            // A view that is already detached has no parent, so nothing is removed, but the cache
            // step below still runs.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (AdUtils.isNotNull(parent)) {
                parent.removeView(view);
            }
        } catch (Throwable t) {
            AdErrorLogger.getInstance().error("show:" + t.getMessage());
        }
        if (AdConfig.enabled.get() && AdUtils.isNotNull(callback)) {
            callback.removeCachedAd(adModel);
            callback.dealCachedMessages();
        }

    }

}
