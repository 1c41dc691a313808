/*
 * Worker task queued by CallbackDispatcher.removeCachedAd; it removes the given ad object from
 * AppAdManager's in-app ad queue on a TaskRunner thread.
 */
package com.mob.adpush.impl;

import com.mob.adpush.util.TaskRunner;
import com.mob.adpush.model.AdModel;

class RemoveCachedAdTask extends TaskRunner.AdTask {
    final AppAdManager owner;
    final AdModel message;

    RemoveCachedAdTask(AppAdManager owner, AdModel message) {
        this.owner=owner;
        this.message=message;
    }

    @Override
    public void run() {
         ((MessageStoreImpl) owner.messageStore).innerAdQueue.remove(message);
    }

}
