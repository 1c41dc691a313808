/*
 * Wraps one requestAd call's parameters for the task that serves it and hands out its three
 * callbacks.
 */
package com.mob.adpush.impl;

import com.mob.adpush.IconAdCallback;
import com.mob.adpush.InnerNotificationCallback;
import com.mob.adpush.SystemNotificationCallback;
import com.mob.adpush.model.AdRequestParams;

/**
 * One requestAd call: the placement asked for and where its ads go.
 */
class RequestAd {
    final AdRequestParams params;

    RequestAd(AdRequestParams params) {
        this.params = params;
    }

    /**
     * Returns the callback as the app passed it, which may be null.
     */
    IconAdCallback getIconAdCallback() {
        return params.iconAdCallback;
    }

    InnerNotificationCallback getInnerNotificationCallback() {
        return params.innerNotificationCallback;
    }

    SystemNotificationCallback getSystemNotificationCallback() {
        return params.systemNotificationCallback;
    }
}
