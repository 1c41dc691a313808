/*
 * Decides when pushed ads are shown by tracking the activity lifecycle and parking ads that cannot
 * be shown yet in two queues of the shared MessageStoreImpl. Incoming messages reach one of two
 * MessageHandler callbacks registered in the constructor. Inner ads that arrive while inner-ad
 * mode is open become icon views, handed to the app's AdViewCallback on the main thread;
 * everything else becomes a DealMessageTask. ActivityLifecycleTracker keeps the current activity
 * and the started count, drains the in-app queue on resume and on the second created activity, and
 * drains the notification queue once no activity is started. Registered app observers receive
 * every lifecycle event through InnerLifecycleCallbacks.
 */
package com.mob.adpush.impl;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mob.MobSDK;
import com.mob.adpush.AdPush;
import com.mob.adpush.MobAdTag;
import com.mob.adpush.handler.MessageHandler;
import com.mob.adpush.base.BaseAdView;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.util.TaskRunner;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.view.InAppAdManager;
import com.mob.adpush.view.IconAdView;
import com.mob.adpush.view.SysNotiManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AppAdManager implements AdController {

    /**
     * The activity in front: set on create and resume, and cleared on pause only if it is still
     * the same one. Null means no screen can host an in-app ad, so the show methods queue instead.
     */
    private Activity currentActivity;

    /**
     * Its queues are reached by casting to MessageStoreImpl, so every method here depends on that
     * implementation.
     */
    final MessageStore messageStore = MessageStoreImpl.getInstance();

    /**
     * Main-looper handler used to deliver built ad views to app callbacks on the UI thread.
     */
    private Handler mainHandler;

    /**
     * Counts every onActivityCreated and never goes down, so the value 2 is reached at most once
     * per instance.
     */
    private final AtomicInteger createdActivityCount = new AtomicInteger(0);

    /**
     * Set after the second-activity drain of the in-app queue, so that drain runs once.
     */
    private final AtomicBoolean unShownHandled = new AtomicBoolean(false);

    /**
     * Goes up on start and down on stop, so it reaches 0 when no activity is started, meaning the
     * app has left the foreground.
     */
    private final AtomicInteger startedActivityCount = new AtomicInteger();

    /**
     * App observers are held weakly, so registering here does not keep them alive; cleared
     * references are skipped when events are forwarded.
     */
    private Set<WeakReference<Application.ActivityLifecycleCallbacks>> lifecycleCallbacks;

    /**
     * Passed to InAppAdManager and IconAdView as their way back into the cache and lifecycle
     * registration.
     */
    private final AdDispatcher dispatcher;

    private final Application.ActivityLifecycleCallbacks innerLifecycleCallbacks;

    /**
     * The only callbacks registered with the Application, done in registerLifecycleTracker. They
     * update this manager's state and then call innerLifecycleCallbacks.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleTracker;

    /**
     * The handler, observer set, dispatcher and callbacks are built before registerCacheListeners,
     * because both message handlers use mainHandler, dispatcher and the store once registered.
     */
    public AppAdManager() {
        mainHandler=new Handler(Looper.getMainLooper());
        lifecycleCallbacks = Collections.synchronizedSet(new HashSet<
                WeakReference<Application.ActivityLifecycleCallbacks>>());
        dispatcher=new CallbackDispatcher();
        innerLifecycleCallbacks=new InnerLifecycleCallbacks();
        lifecycleTracker = new ActivityLifecycleTracker();
        registerCacheListeners();
    }

    /**
     * Callback surface for the ad view layer. In CallbackDispatcher the two cache methods hand
     * their work to TaskRunner tasks, and the two deal methods delegate to the outer manager.
     */
    public interface AdDispatcher {

        void removeCachedAd(AdModel message);

        void cacheAd(AdModel message);

        void registerLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks);

        void unregisterLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks);

        void dealCachedMessages();

        void dealUnShownMsgInApp();

    }

    private class CallbackDispatcher implements  AdDispatcher {

        public void removeCachedAd(final AdModel message) {
            if (AdUtils.isInvalid(message)) {
                return;
            }
            // Removal runs later on a worker, so the queue may still hold the ad when this
            // returns.
            TaskRunner.execute(new RemoveCachedAdTask(AppAdManager.this, message));
        }

        public void cacheAd(final AdModel message) {
            if (AdUtils.isInvalid(message)) {
                return;
            }
            TaskRunner.execute(new CacheAdTask(AppAdManager.this, message));
        }

        public void registerLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
            try {
                boolean hasObserver = false;
                // Compares by identity against live references: registering the same instance
                // twice leaves one entry, while an equal but distinct instance is added again.
                for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                    if (AdUtils.isValid(ref) && callbacks == ref.get()) {
                        hasObserver = true;
                        break;
                    }
                }
                if (!hasObserver) {
                    lifecycleCallbacks.add(new WeakReference<Application.ActivityLifecycleCallbacks>(callbacks));
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void unregisterLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
            try {
                WeakReference<Application.ActivityLifecycleCallbacks> toRemove = null;
                // Removes only the first reference whose target is this exact instance; references
                // already cleared are not purged here.
                for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                    if (AdUtils.isValid(ref) && callbacks == ref.get()) {
                        toRemove = ref;
                        break;
                    }
                }
                if (AdUtils.isValid(toRemove)) {
                    lifecycleCallbacks.remove(toRemove);
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void dealCachedMessages() {
            AppAdManager.this.dealCachedMessages();
        }

        public void dealUnShownMsgInApp() {
            AppAdManager.this.dealUnShownMsgInApp();
        }

    }

    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                currentActivity = activity;
                createdActivityCount.addAndGet(1);
                // Fires when the second activity is created. For example, the launch screen is 1
                // and the first screen opened from it is 2, so a drain of ads held back on the
                // launch screen starts then.
                if (createdActivityCount.get() == 2&&!unShownHandled.get()) {
                    dealUnShownMsgInApp();
                    unShownHandled.set(true);
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
            // Forwarding sits outside the try, so app observers still get the event when the
            // tracker's own handling throws; the other hooks with a try block work the same way.
            innerLifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
        }

        public void onActivityStarted(Activity activity) {
            startedActivityCount.addAndGet(1);
            innerLifecycleCallbacks.onActivityStarted(activity);
        }

        public void onActivityResumed(Activity activity) {
            try {
                currentActivity = activity;
                // A screen whose class carries MobAdTag turns inner-ad mode on through AdPush
                // while resumed, and off again on pause. Any other resumed screen triggers a drain
                // of the in-app queue.
                if (activity.getClass().getAnnotation(MobAdTag.class) != null) {
                    AdPush.setOpenInnerAd(true);
                }else{
                    dealUnShownMsgInApp();
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
            innerLifecycleCallbacks.onActivityResumed(activity);
        }

        public void onActivityPaused(Activity activity) {
            try {
                // Clears only when the paused activity is still the tracked one, so a late pause
                // of an older screen does not erase a newer current activity.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
                if (activity.getClass().getAnnotation(MobAdTag.class) != null) {
                    AdPush.setOpenInnerAd(false);
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
            innerLifecycleCallbacks.onActivityPaused(activity);
        }

        public void onActivityStopped(Activity activity) {
            try {
                startedActivityCount.addAndGet(-1);
                // Trace: A starts (1), B starts (2), A stops (1), B stops (0). Only at 0, and with
                // notifications enabled, are cached notifications flushed and the scheduler told
                // that all activities stopped.
                if (startedActivityCount.get() == 0 && AdConfig.notificationEnabled.get()) {
                    AppAdManager.this.dealUnShownMsgNotification();
                    AdScheduler.getInstance().onAllActivitiesStopped();
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
            innerLifecycleCallbacks.onActivityStopped(activity);
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            innerLifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
        }

        public void onActivityDestroyed(Activity activity) {
            try {
                // InAppAdManager releases what it ties to this activity before observers hear of
                // the destroy.
                InAppAdManager.getInstance(dispatcher).releaseForActivity(activity);
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
            innerLifecycleCallbacks.onActivityDestroyed(activity);
        }

    }

    /**
     * Fans each event out to the registered app observers, reading each weak reference once and
     * skipping cleared ones. The try covers the whole loop, so an observer that throws is logged
     * and the observers after it miss that event.
     */
    private class InnerLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivityCreated(activity, savedInstanceState);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void onActivityStarted(Activity activity) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivityStarted(activity);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void onActivityResumed(Activity activity) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivityResumed(activity);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void onActivityPaused(Activity activity) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivityPaused(activity);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void onActivityStopped(Activity activity) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivityStopped(activity);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivitySaveInstanceState(activity, outState);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

        public void onActivityDestroyed(Activity activity) {
            try {
                if (!AdUtils.isEmpty(lifecycleCallbacks)) {
                    for (WeakReference<Application.ActivityLifecycleCallbacks> ref : lifecycleCallbacks) {
                        Application.ActivityLifecycleCallbacks c = ref.get();
                        if (AdUtils.isValid(c)) {
                            c.onActivityDestroyed(activity);
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error(t);
            }
        }

    }

    /**
     * Receives everything innerAdCallback does not: its predicate is the negation of that one, so
     * for one reading of innerAdOpened each message matches exactly one handler.
     */
    private final MessageHandler<AdModel> systemMsgCallback = new MessageHandler<AdModel>() {

        @Override
        public boolean accept(AdModel message) {
            return !AdConfig.innerAdOpened.get() || !message.isInnerAd();
        }

        @Override
        public void handle(AdModel message) {
            AdErrorLogger.getInstance().trace("dealMessage");
            // All routing by type and innerAdStatus is left to DealMessageTask on a worker thread.
            TaskRunner.execute(new DealMessageTask(AppAdManager.this, message));
        }

    };


    /**
     * Builds an icon view at once for inner ads that arrive while inner-ad mode is open, instead
     * of queueing them.
     */
    private final MessageHandler<AdModel> innerAdCallback=new MessageHandler<AdModel>() {

        @Override
        public boolean accept(AdModel message) {
            return AdConfig.innerAdOpened.get() && message.isInnerAd();
        }

        @Override
        public void handle(AdModel message) {
            View adView=null;
            if(!AdUtils.isInvalid(message)){
                try {
                    if (message.isInnerAd()) {
                        adView = IconAdView.create(message, AdConfig.adListeners.get(message.placementId),dispatcher);
                    }
                } catch (Throwable t) {
                    AdErrorLogger.getInstance().error(t);
                    adView = null;
                }
            }
            // The task is posted even when no view was built, so the placement's callback receives
            // null for an invalid message or a failed creation.
            mainHandler.post(new AdViewCallbackTask(this, message, adView));
        }

    };

    private void registerCacheListeners() {
        messageStore.addCallback(systemMsgCallback);
        messageStore.addCallback(innerAdCallback);
    }

    /**
     * True only when a current activity exists and its component name string equals that of the
     * package's launch intent. DealMessageTask uses it to hold inner ads back on the launch
     * screen.
     */
    boolean isLauncherActivity() {
        boolean isLauncher = false;
        if (currentActivity != null) {
            Intent intent = currentActivity.getPackageManager().getLaunchIntentForPackage(currentActivity.getPackageName());
            ComponentName launchComponent = intent.getComponent();
            ComponentName currentComponent = currentActivity.getComponentName();
            isLauncher = launchComponent.toString().equals(currentComponent.toString());
        }
        return isLauncher;
    }

    public void showIconMessage(AdModel message) {
        try {
            String id = message.id;
            BaseAdView iconView = InAppAdManager.getInstance(dispatcher).
                    getIconView();
            // With no host screen, or an icon already showing, the ad is queued, at most once per
            // id. Otherwise it is shown at once using AdConfig.iconLayout.
            if (currentActivity == null || (iconView != null && iconView.isShowing())) {
                if (((MessageStoreImpl) messageStore).innerAdQueue.containsId(id)) {
                    return;
                }
                AdLogger.getInstance().info("showIconMessage:icon ad add to cache");
                ((MessageStoreImpl) messageStore).innerAdQueue.offer(message);
            } else {
                InAppAdManager.getInstance(dispatcher).showIconAd(currentActivity, message, AdConfig.iconLayout);
            }
        } catch (Throwable t) {
            AdLogger.getInstance().info("showIconMessage:deal icon ad error");
            AdErrorLogger.getInstance().error(t);
        }
    }

    /**
     * Starts a drain only when the notification queue exists and is non-empty, or when
     * innerAdStatus is nonzero. handleNotifications checks its own conditions again under the
     * lock.
     */
    public void dealUnShownMsgNotification() {
        if (((MessageStoreImpl) messageStore).systemNotiQueue !=null && (!((MessageStoreImpl) messageStore).systemNotiQueue.isEmpty() ||
                AdConfig.innerAdStatus.get() != 0)) {
            TaskRunner.execute(new TaskRunner.AdTask() {
                public void run() {
                    // Nothing is shown until the privacy policy grant has been submitted to
                    // MobSDK; the queue is left as it is.
                    if (MobSDK.isForb()) {
                        AdLogger.getInstance().warn("dealUnShownMsgNotification: Please invoke MobSDK.submitPolicyGrantResult first!");
                        return;
                    }
                    AppAdManager.handleNotifications(AppAdManager.this);
                }
            });
        }
    }

    public void clearCache() {
        ((MessageStoreImpl) messageStore).release();
    }

    /**
     * Until this is called, currentActivity stays null and every in-app show is queued. The cast
     * assumes that MobSDK's context is the Application.
     */
    public void registerLifecycleTracker() {
        ((Application) MobSDK.getContext()).registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    /**
     * Shows at most one cached in-app ad per call: the head of innerAdQueue after expired inner
     * ads are dropped.
     */
    public void dealUnShownMsgInApp() {
        TaskRunner.execute(new TaskRunner.AdTask() {
            public void run() {
                try {
                    if (MobSDK.isForb()) {
                        AdLogger.getInstance().warn("dealUnShownMsgInApp: Please invoke MobSDK.submitPolicyGrantResult first!");
                        return;
                    }
                    AdLogger.getInstance().info("dealUnShownMsgInApp:start handle inner ad cache");
                    MessageStoreImpl messageStoreImpl = (MessageStoreImpl) messageStore;
                    // An innerAdStatus of 0 is the cache-only mode in DealMessageTask, so nothing
                    // is drained then.
                    if (messageStoreImpl.innerAdQueue.size() > 0 && AdConfig.innerAdStatus.get() != 0) {
                        AdModel message = peekValidCachedAd(AppAdManager.this);
                        if (message == null) {
                            return;
                        }
                        // While inner-ad mode is open, an inner head ad stays queued and nothing
                        // is shown.
                        if ((!AdConfig.innerAdOpened.get()) || (!message.isInnerAd())) {
                            // Only non-inner ads, or ads not valid for showing, are taken out
                            // before display. A valid inner ad stays queued, and the id check in
                            // showIconMessage stops an icon ad from being added a second time.
                            if (!message.isInnerAd() || !message.isValidForShow()) {
                                messageStoreImpl.innerAdQueue.remove(message);
                            }
                            // Types other than 2 and 3 are not shown here, even if they were
                            // removed above.
                            switch (message.type) {
                                case 2:
                                    showAppMessage(AppAdManager.this, message);
                                    break;
                                case 3:
                                    showIconMessage(message);
                                    break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Only a warning is logged; the throwable itself is not reported.
                    AdLogger.getInstance().warn("dealUnShownMsgInApp: start handle cache ad error");
                }
            }
        });
    }

    /**
     * Queues the ad when no activity is current or the sys notification view is already showing;
     * otherwise shows it on the current activity. Unlike showIconMessage, it does no id check
     * before queueing.
     */
    static void showAppMessage(AppAdManager adManager, AdModel message) {
        try {
            BaseAdView sysView = InAppAdManager.getInstance(adManager.dispatcher).
                    getSysNotiView();
            if (adManager.currentActivity == null || (sysView != null && sysView.isShowing())) {
                ((MessageStoreImpl) adManager.messageStore).innerAdQueue.offer(message);
                AdLogger.getInstance().info("showAppMessage:add inner sys noti ad to cache");
            } else {
                InAppAdManager.getInstance(adManager.dispatcher).showSysNotification(adManager.currentActivity, message);
            }
        } catch (Throwable t) {
            AdLogger.getInstance().info("showAppMessage:deal inner sys noti ad error");
            AdErrorLogger.getInstance().error(t);
        }
    }

    /**
     * Walks innerAdQueue from the head, deleting expired inner ads, and returns the first ad that
     * is not one of them, or null if the queue runs out. Example: [expired inner A, expired
     * non-inner C] returns C with A removed, since expiry is checked only for inner ads.
     */
    private static AdModel peekValidCachedAd(AppAdManager adManager) {
        AdModel result = null;
        try {
            Iterator<AdModel> iterator = ((MessageStoreImpl)adManager.messageStore).innerAdQueue.iterator();
            while (iterator.hasNext()) {
                AdModel ad = iterator.next();
                // an ad whose check throws is still returned
                result = ad;
                if (ad.isInnerAd() && ad.isExpired()) {
                    iterator.remove();
                    result = null;
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            AdErrorLogger.getInstance().error(t);
        }
        return result;
    }

    static void handleNotifications(AppAdManager adManager) {
        // shared lock so only one pass over the notification queue runs at a time
        synchronized (NotificationLock.class) {
            try {
                if (((MessageStoreImpl) adManager.messageStore).systemNotiQueue !=null && (!((MessageStoreImpl) adManager.messageStore).systemNotiQueue.isEmpty() ||
                    AdConfig.notificationEnabled.get())) {
                    ((MessageStoreImpl) adManager.messageStore).systemNotiQueue.release();
                    int count = 0;
                    // Shows at most maxPollCount notifications per pass; expired ones are reported
                    // but not counted. Example: with maxPollCount 3 and [expired X, a, b, c, d], X
                    // is reported with 60004, a, b and c are shown, and d stays queued. Turning
                    // notifications off mid-pass also ends the loop.
                    while (!((MessageStoreImpl) adManager.messageStore).systemNotiQueue.isEmpty() && count < AdConfig.maxPollCount && AdConfig.notificationEnabled.get()) {
                        // Checked on every iteration, so the pass can stop partway and leave the
                        // rest queued.
                        if (MobSDK.isForb()) {
                            AdLogger.getInstance().warn("handleNotifications: Please invoke MobSDK.submitPolicyGrantResult first!");
                            return;
                        }
                        final AdModel message = ((MessageStoreImpl) adManager.messageStore).systemNotiQueue.poll();
                        if (message != null) {
                            // An expireTime of -1 means the ad never expires.
                            if (message.expireTime != -1L && (message.expireTime < System.currentTimeMillis())) {
                                AdErrorLogger.getInstance().debug("server_sys_time: " + message.expireTime +
                                    ", system: " + System.currentTimeMillis());
                                AdErrorLogger.getInstance().debug("the msg has expired: " + message.toString());
                                AdScheduler.getInstance().reportError(message, 60004);
                            } else {
                                count++;
                                SysNotiManager.getInstance().showNotification(message);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().error("handleNotifications: " + t.getMessage());
            }
        }
    }

    /**
     * With notification caching on and a screen in front, the ad waits in systemNotiQueue for the
     * drain that runs when the started count drops to 0; otherwise it is shown now.
     */
    public void handleNotification(AdModel message) {
        if (AdConfig.cacheNotiEnabled && currentActivity != null) {
            ((MessageStoreImpl) messageStore).systemNotiQueue.offer(message);
            AdLogger.getInstance().info("handleNotification: noti ad add to cache");
        } else {
            SysNotiManager.getInstance().showNotification(message);
        }
    }

    public void initNotificationQueue(int capacity) {
         // Only the first call creates the queue, so later capacities are ignored; DealMessageTask
         // may already have created one with Integer.MAX_VALUE capacity.
         if(((MessageStoreImpl)messageStore).systemNotiQueue ==null) {
             ((MessageStoreImpl)messageStore).systemNotiQueue = new BoundedQueue(capacity);
         }
    }

    public void dealCachedMessages() {
        final MessageStoreImpl messageStoreImpl = (MessageStoreImpl) messageStore;
        // DealCachedTask is given the store itself, not this manager, and is queued only when
        // there is something to process.
        if (!messageStoreImpl.innerAdQueue.isEmpty()) {
            TaskRunner.execute(new DealCachedTask(messageStoreImpl));
        }
    }

}
