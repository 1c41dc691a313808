/*
 * Worker task queued by the dispatcher's cacheAd. It appends the ad to the in-app ad queue unless
 * innerAdQueue.contains reports its id already present.
 */
package com.mob.adpush.impl;

import com.mob.adpush.util.TaskRunner;
import com.mob.adpush.model.AdModel;

class CacheAdTask extends TaskRunner.AdTask {
    final AppAdManager owner;
    final AdModel message;

    CacheAdTask(AppAdManager owner, AdModel message) {
        this.owner=owner;
        this.message=message;
    }

    @Override
    public void run() {
        if (((MessageStoreImpl) owner.messageStore).innerAdQueue.contains(message.id)) {
            return;
        }
        ((MessageStoreImpl) owner.messageStore).innerAdQueue.offer(message);
    }
}
