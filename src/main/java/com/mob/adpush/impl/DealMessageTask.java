/*
 * Routes one arriving ad on a TaskRunner worker by its type and the global switches in AdConfig.
 * Type 1 is a system notification: it is passed to AppAdManager.handleNotification when
 * notifications are enabled, and otherwise parked in systemNotiQueue and reported as cached. Every
 * other type is an in-app ad governed by innerAdStatus: -1 caches it on the launch screen and
 * shows it elsewhere, 0 always caches, and 1 always shows. Type 2 is shown through showAppMessage
 * and type 3 through showIconMessage.
 */
package com.mob.adpush.impl;

import com.mob.MobSDK;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.TaskRunner;
import com.mob.adpush.model.AdModel;

class DealMessageTask extends TaskRunner.AdTask {

    final AppAdManager owner;
    final AdModel message;

    DealMessageTask(AppAdManager controller, AdModel message) {
        owner= controller;
        this.message=message;
    }

    @Override
    public void run() {
        // The message is dropped, not queued, while the policy grant is missing.
        if (MobSDK.isForb()) {
            AdLogger.getInstance().info("Please invoke MobSDK.submitPolicyGrantResult first!");
            return;
        }
        if (message != null) {
            AdErrorLogger.getInstance().debug("ad message is arrive");
            String id = message.id;
            if (message.type == 1) {
                if (AdConfig.notificationEnabled.get()) {
                    owner.handleNotification(message);
                    AdLogger.getInstance().info("deal system notification");
                } else {
                    // Creates an effectively unbounded queue when initNotificationQueue has not
                    // run yet, so ads arriving with notifications off are kept for a later drain.
                    if (((MessageStoreImpl) owner.messageStore).systemNotiQueue == null) {
                        ((MessageStoreImpl) owner.messageStore).systemNotiQueue = new BoundedQueue(Integer.MAX_VALUE);
                    }
                    ((MessageStoreImpl) owner.messageStore).systemNotiQueue.offer(message);
                    AdScheduler.getInstance().reportCached(id);
                    AdLogger.getInstance().info("add system notification ad to cache");
                }
            } else {
                if (AdConfig.innerAdStatus.get() == -1) {
                    // Holds inner ads back while the launch screen is in front; the
                    // second-activity and resume hooks in AppAdManager drain them later.
                    if (owner.isLauncherActivity()) {
                        ((MessageStoreImpl) owner.messageStore).innerAdQueue.offer(message);
                        AdScheduler.getInstance().reportCached(id);
                        AdLogger.getInstance().info("activity is first ,so add inner ad to cache:" + id);
                    } else {
                        switch (message.type) {
                            case 2:
                                AdLogger.getInstance().info("deal inner notification ad");
                                AppAdManager.showAppMessage(owner, message);
                                break;
                            case 3:
                                AdLogger.getInstance().info("deal icon ad");
                                owner.showIconMessage(message);
                                break;
                        }
                    }
                } else if (AdConfig.innerAdStatus.get() == 0) {
                    AdLogger.getInstance().info("inner ad add to cache:" + id);
                    ((MessageStoreImpl) owner.messageStore).innerAdQueue.offer(message);
                    AdScheduler.getInstance().reportCached(id);
                } else if (AdConfig.innerAdStatus.get() == 1) {
                    switch (message.type) {
                        case 2:
                            AdLogger.getInstance().info("deal inner notification ad");
                            AppAdManager.showAppMessage(owner, message);
                            break;
                        case 3:
                            AdLogger.getInstance().info("deal icon ad");
                            owner.showIconMessage(message);
                            break;
                    }
                }
            }
        }
    }
}
