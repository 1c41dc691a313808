/*
 * Carries one placement id and the three callbacks to which a request's fetched ads go, one for
 * each ad type.
 */
package com.mob.adpush.model;

import com.mob.adpush.IconAdCallback;
import com.mob.adpush.InnerNotificationCallback;
import com.mob.adpush.SystemNotificationCallback;

/**
 * What requestAd asks for: the ads of one placement, handed back by type.
 */
public class AdRequestParams {
    public final String placementId;
    public final IconAdCallback iconAdCallback;
    public final InnerNotificationCallback innerNotificationCallback;
    public final SystemNotificationCallback systemNotificationCallback;

    /**
     * Nothing is checked here: the placement id is what gets fetched, and RequestAdTask groups the
     * results so the icon, in-app and system callbacks each get the ads of their type.
     */
    public AdRequestParams(String placementId, IconAdCallback iconAdCallback,
                           InnerNotificationCallback innerNotificationCallback,
                           SystemNotificationCallback systemNotificationCallback) {
        this.placementId = placementId;
        this.iconAdCallback = iconAdCallback;
        this.innerNotificationCallback = innerNotificationCallback;
        this.systemNotificationCallback = systemNotificationCallback;
    }
}
