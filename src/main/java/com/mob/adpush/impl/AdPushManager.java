/*
 * Serves as the process-wide entry point of the ad push module: a lazily created singleton that
 * starts the module once and forwards settings to AdConfig and the AppAdManager engine. init
 * registers the lifecycle tracker on the calling thread and does the remaining setup on a new
 * thread. The setters write AdConfig fields, then ask the engine to act on the new values.
 */
package com.mob.adpush.impl;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.adpush.AdViewCallback;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.model.AdRequestParams;
import com.mob.adpush.view.AdClickBroadcastReceiver;
import com.mob.commons.ADPUSH;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.utils.ReflectHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdPushManager {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile AdPushManager instance;
    /**
     * ad engine manager
     */
    private final AdController engine;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Filled in by the init thread; null until that step has run.
     */
    public String deviceId;

    public AdPushManager() {
        engine = new AppAdManager();
    }

    public static AdPushManager getInstance() {
        if (instance == null) {
            synchronized (AdPushManager.class) {
                if (instance == null) {
                    instance = new AdPushManager();
                }
            }
        }
        return instance;
    }

    public void init() {
        // When MobSDK.isForb() is true nothing starts and initialized stays false, so a later call
        // can still start the module.
        if (MobSDK.isForb()) {
            return;
        }
        // Only the first call passes compareAndSet. The flag stays true even if the background
        // work fails, so init is never retried.
        if (initialized.compareAndSet(false, true)) {
            ((AppAdManager) engine).registerLifecycleTracker();
            // init AdSDK
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        AdErrorLogger.getInstance();
                        AdLogger.getInstance().info("adpush init : " + System.currentTimeMillis());
                        //get deviceId
                        deviceId = DeviceAuthorizer.authorize(new ADPUSH());
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.mob.adpush.intent.NOTIFICATION_OPENED");
                        filter.addAction("com.mob.adpush.intent.NOTIFICATION_DISMISS");
                        // registerReceiver is invoked by reflection on the SDK context, for the
                        // opened and dismiss notification actions.
                        ReflectHelper.invokeInstanceMethod(MobSDK.getContext(),
                                "registerReceiver",
                                new Object[]{new AdClickBroadcastReceiver(), filter},
                                new Class[]{BroadcastReceiver.class, IntentFilter.class});
                        ((AppAdManager) engine).clearCache();
                        // prepare must come before start.
                        AdScheduler.getInstance().prepare();
                        AdScheduler.getInstance().start();
                        AdLogger.getInstance().info("adpush init end : " + System.currentTimeMillis());
                    } catch (Throwable tr) {
                        // Any failure skips the remaining steps, and only a fixed message is
                        // logged.
                        AdLogger.getInstance().error("ad sdk init error");
                    }
                }
            }).start();
        }
    }


    public void setDebugMode(final boolean debug) {
        AdConfig.debugMode.set(debug);
        if (debug) {
            ((AppAdManager) engine).dealUnShownMsgNotification();
        }
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        // The interval becomes Integer.MAX_VALUE whatever the flag is, replacing any earlier
        // interval.
        AdConfig.refreshEnabled = refreshEnabled;
        AdConfig.refreshInterval = Integer.MAX_VALUE;
        ((AppAdManager) engine).initNotificationQueue(Integer.MAX_VALUE);
    }

    public void setRefreshEnabledWithInterval(boolean refreshEnabled, int intervalSeconds) {
        AdConfig.refreshEnabled = refreshEnabled;
        // A zero or negative value keeps the previous interval, which is still passed to the
        // engine. For example, a call with 0 after an earlier call with 60 rebuilds the queue with
        // 60.
        if (intervalSeconds > 0) {
            AdConfig.refreshInterval = intervalSeconds;
        }
        ((AppAdManager) engine).initNotificationQueue(AdConfig.refreshInterval);
    }

    public void requestAd(final AdRequestParams params) {
        RequestAd requestAd = new RequestAd(params);
        RequestAdTask task = new RequestAdTask(requestAd);
        task.execute();

    }

    public void registerAdViewCallback(String placeId, AdViewCallback adViewCallback) {
        if (TextUtils.isEmpty(placeId) || AdUtils.isEmpty(adViewCallback)) {
            AdLogger.getInstance().error("registerAdViewCallBack ERROR!");
        } else {
            // Stored under placeId; cached messages are handed over only once callbacksReady is
            // set.
            AdConfig.adViewCallbacks.put(placeId, adViewCallback);
            if (AdConfig.callbacksReady.get()) {
                ((AppAdManager) engine).dealCachedMessages();
            }
        }

    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        if (preloadEnabled) {
            // Status 1 turns preloading on and delivers in-app messages not yet shown; 0 turns it
            // off with no further action.
            AdConfig.innerAdStatus.set(1);
            ((AppAdManager) engine).dealUnShownMsgInApp();

        } else {
            AdConfig.innerAdStatus.set(0);
        }
    }

}
