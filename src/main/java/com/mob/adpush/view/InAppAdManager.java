/*
 * Process-wide singleton that keeps at most one notification-style view and one floating icon view
 * on screen, each tied to the activity class it was shown in. Both show methods check bitmaps
 * right away, then build and show the view inside a UIHandler callback. An ad that arrives while
 * the same kind of view is showing goes to the dispatcher's cache instead. releaseForActivity
 * dismisses whichever view belongs to the given activity class, which frees that slot for the next
 * ad.
 */
package com.mob.adpush.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.mob.adpush.base.AdComponent;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdProportionChecker;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.impl.AppAdManager;
import com.mob.adpush.model.AdModel;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;

public class InAppAdManager extends AdComponent {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built manager.
     */
    private static volatile InAppAdManager instance;

    private SysNotiView sysNotiView;

    private InAppIconView iconView;

    private String iconActivityName;

    private AppAdManager.AdDispatcher callback;

    private String sysNotiActivityName;

    public InAppIconView getIconView() {
        return iconView;
    }

    public InAppAdManager(AppAdManager.AdDispatcher callback) {
        this.callback = callback;
    }

    /**
     * Only the first call's dispatcher is kept; later calls get the same manager, whatever
     * dispatcher they pass.
     */
    public static InAppAdManager getInstance(AppAdManager.AdDispatcher callback) {
        if (instance == null) {
            synchronized (InAppAdManager.class) {
                if (instance == null) {
                    instance = new InAppAdManager(callback);
                }
            }
        }
        return instance;
    }

    public SysNotiView getSysNotiView() {
        return sysNotiView;
    }

    public void showSysNotification(final Activity activity, final AdModel adModel) {
        // check images
        final ArrayList<Bitmap> bitmaps = AdProportionChecker.checkBitmaps(adModel);
        // A null list reports failure 60001 and posts nothing; an empty list still goes ahead.
        if (bitmaps == null) {
            AdScheduler.getInstance().reportFailure(adModel, 60001);
            return;
        }
        // The busy check, caching and view creation run later in the UIHandler callback, not in
        // this call.
        UIHandler.sendEmptyMessage(0, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // if sys noti ad be shown,then cache it
                    if (sysNotiView != null && sysNotiView.isShowing()) {
                        if (AdUtils.isNotNull(callback)) {
                            callback.cacheAd(adModel);
                        }
                        // The new ad waits in the dispatcher's cache rather than replacing the
                        // view on screen.
                        return false;
                    }
                    // Named only once its view is shown, so a cached or failed ad keeps the
                    // showing view's activity.
                    sysNotiActivityName = activity.getClass().getName();
                    sysNotiView = SysNotiView.create(activity, adModel, bitmaps);
                    sysNotiView.setDispatcher(callback);
                    sysNotiView.show(activity);
                    AdLogger.getInstance().info("add inner sys noti ad show");
                } catch (Throwable t) {
                    AdLogger.getInstance().error("showMessage:" + t.getMessage());
                }

                return false;
            }
        });
    }

    /**
     * show icon ad to activity
     */
    public void showIconAd(final Activity activity, final AdModel adModel, final AdConfig.AdBounds bounds) {
        final ArrayList<Bitmap> bitmaps = AdProportionChecker.checkBitmaps(adModel);
        if (bitmaps == null) {
            AdScheduler.getInstance().reportFailure(adModel, 60001);
            return;
        }
        UIHandler.sendEmptyMessage(0, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // if icon ad be shown,then cache it
                    if (iconView != null && iconView.isShowing()) {
                        if (AdUtils.isNotNull(callback)) {
                            callback.cacheAd(adModel);
                        }
                        return false;
                    }
                    // no icon bitmaps
                    if (bitmaps.isEmpty()) {
                        // Unlike a null list, an empty one is dropped silently: nothing is shown,
                        // cached or reported.
                        return false;
                    }
                    // Recorded before the view is built, so releaseForActivity can match this icon
                    // to the activity's class.
                    iconActivityName = activity.getClass().getName();
                    iconView = InAppIconView.create(activity, bitmaps, adModel, bounds);
                    iconView.setAdListener(callback);
                    iconView.show(activity);
                    AdLogger.getInstance().info("icon ad show");
                } catch (Throwable t) {
                    AdLogger.getInstance().error("icon ad show error");
                }

                return false;
            }
        });
    }

    /**
     * Matches by class name, so any instance of the same activity class releases the views.
     * Nulling the fields lets the next ad show instead of being cached.
     */
    public void releaseForActivity(Activity activity) {
        String activityName = activity.getClass().getName();
        if (sysNotiView != null && activityName.equals(sysNotiActivityName)) {
            sysNotiView.dismiss();
            sysNotiView = null;
        }
        if (iconView != null && activityName.equals(iconActivityName)) {
            iconView.dismiss();
            iconView = null;
        }
    }
}
