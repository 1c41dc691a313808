package com.mob.adpush.impl;

import com.mob.adpush.model.AdModel;
import com.mob.adpush.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the in-app ads cached when it starts and hands each to the store's handlers again, which
 * show it or cache it anew.
 */
class DealCachedTask extends TaskRunner.AdTask {
    final MessageStoreImpl store;

    DealCachedTask(MessageStoreImpl store) {
        this.store = store;
    }

    @Override
    public void run() {
        List<AdModel> cached = new ArrayList<AdModel>();
        // Drained fully before dispatch: a handler may cache an ad again, and polling in the same
        // loop would take it straight back, without end.
        for (Object ad = store.innerAdQueue.poll(); ad != null; ad = store.innerAdQueue.poll()) {
            cached.add((AdModel) ad);
        }
        for (AdModel ad : cached) {
            store.onMessage(ad);
        }
    }
}
