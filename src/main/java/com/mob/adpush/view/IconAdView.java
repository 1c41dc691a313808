/*
 * Builds a floating icon ad from an AdModel and, when AdConfig.enabled is set and there is more
 * than one item, rotates through its items on a main-looper handler. create inflates the layout,
 * loads bitmaps through AdProportionChecker and wires one IconClickListener to the image, close
 * button and text. It also hooks attach and detach so that showing starts rotation and auto-hide,
 * and detaching stops rotation. The views, items, bitmaps, current index, activity name and model
 * are all static, so each create overwrites the state of any earlier icon. The shared lifecycle
 * callbacks pause rotation when the hosting activity stops and resume it when that activity starts
 * again.
 */
package com.mob.adpush.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.adpush.AdListener;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdProportionChecker;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.impl.AppAdManager;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.model.item.AdItem;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class IconAdView {
    /**
     * Created once in the static block below; IconClickListener's constructor passes it to the
     * dispatcher for registration, and the detach handler passes it back for removal.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Position of the item shown by rotation. It starts at -1 and is reset to 0 by create (with
     * AdConfig.enabled), on detach and when a click hides the icon; iconHandler increments it and
     * wraps at bitmaps.size().
     */
    private static int iconIndex = -1;
    private static ImageView iconImage;
    private static ImageView closeButton;
    private static TextView contentText;
    private static IconClickListener clickListener;
    /**
     * Bitmaps for the latest create. iconHandler reads them at the same index as iconList, so
     * rotation relies on the two lists lining up.
     */
    private static ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Replaced, not appended, on each create, so indexes never point into an earlier icon's items.
     */
    private static final List<AdItem> iconList = new ArrayList<AdItem>();
    /**
     * Class name of the hosting activity, set on attach; the lifecycle callbacks act only on
     * activities of this class.
     */
    private static String activityName;
    private static AdModel adModel;

    /**
     * Creates the icon view for the given ad model and listener.
     */
    public static View show(AdModel adModel, AdListener listener) {
        IconAdView.adModel = adModel;
        // Passes no dispatcher, so no lifecycle callbacks are registered, and clicks and auto-hide
        // never remove a cached ad.
        return create(adModel, listener, null);
    }

    /**
     * Returns the inflated root view, not yet attached, or null after reporting failure 70001 when
     * no bitmap loads. Show reporting, rotation and auto-hide begin only once the caller attaches
     * the view to a window.
     */
    public static View create(final AdModel adModel, final AdListener listener
            , final AppAdManager.AdDispatcher callback) {
        IconAdView.adModel = adModel;
        iconList.clear();
        iconList.addAll(adModel.items);
        Context ctx = MobSDK.getContext();
        View view = LayoutInflater.from(ctx).inflate(ResHelper.getLayoutRes(ctx, "adpush_in_app_icon"), null, false);
        iconImage = (ImageView) view.findViewById(ResHelper.getIdRes(ctx, "adpush_ivImg"));
        closeButton = (ImageView) view.findViewById(ResHelper.getIdRes(ctx, "adpush_ivClose"));
        contentText = (TextView) view.findViewById(ResHelper.getIdRes(ctx, "adpush_tvContent"));
        // Each child carries the root view as its tag, so the click listener reaches the root, and
        // through the root the ad tag, from whichever child was clicked.
        iconImage.setTag(view);
        closeButton.setTag(view);
        contentText.setTag(view);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTag(adModel.tag);
        try {
            bitmaps.clear();
            // The list is cleared before checkBitmaps runs, so if that call throws, the size check
            // below sees an empty list and reports failure instead of reusing an earlier icon's
            // bitmaps.
            bitmaps.addAll(AdProportionChecker.checkBitmaps(adModel));
        } catch (Throwable e1) {
            AdErrorLogger.getInstance().warn("bitmap null" + e1.getMessage());
        }
        if (bitmaps.size() < 1) {
            AdScheduler.getInstance().reportFailure(adModel, 70001);
            return null;
        }
        // click listener
        iconImage.setImageBitmap(bitmaps.get(0));
        // One listener serves the image, the close button and, with AdConfig.enabled, the text;
        // its index starts at 0 to match the first bitmap shown above.
        clickListener = new IconClickListener(adModel, listener, callback);
        clickListener.setIndex(0);
        iconImage.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    // The view was inflated from the MobSDK context, so the hosting activity is
                    // read from its parent's context instead.
                    Context context = ((View) v.getParent()).getContext();
                    if (context instanceof Activity) {
                        IconAdView.activityName = ((Activity) context).getClass().getName();
                    } else {
                        AdErrorLogger.getInstance().warn("icon get parent is error");
                    }
                    // Without a listener, or while the view is not visible, none of this runs: no
                    // onShow, no rotation, no auto-hide and no recorded show.
                    if (listener != null && v.getVisibility() == View.VISIBLE) {
                        listener.onShow((String) v.getTag());
                        if (AdConfig.enabled.get() && iconList.size() > 1) {
                            // The first step waits for the first item's durationSeconds, e.g. 5
                            // becomes 5000 ms, computed as a long.
                            iconHandler.sendEmptyMessageDelayed(ICON_SHOW_NEXT, iconList.get(0).durationSeconds * 1000L);
                        }
                        scheduleAutoHide(adModel, v, callback);
                        AdScheduler.getInstance().recordShow(adModel.id, adModel);
                    }
                } catch (Throwable e) {
                    AdErrorLogger.getInstance().error("onViewAttachedToWindow:" + e.getMessage());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (listener != null) {
                        listener.onDissmiss((String) v.getTag());
                    }
                    // Stops pending rotation steps so the handler does not touch views that are no
                    // longer on screen, and drops the callbacks the click listener registered.
                    iconHandler.removeMessages(ICON_SHOW_NEXT);
                    // iconHandler increments before it reads, so a rotation started after this
                    // reset shows item 1 next, as on a fresh start.
                    iconIndex = 0;
                    if (AdUtils.isNotNull(callback)) {
                        callback.unregisterLifecycleCallbacks(lifecycleCallbacks);
                    }
                } catch (Throwable e) {
                    AdErrorLogger.getInstance().error("onViewDetachedFromWindow:" + e.getMessage());
                }

            }
        });
        // content text of the first item
        if (AdConfig.enabled.get()) {
            // An empty items list throws here and is only logged; iconIndex and the text click
            // listener are still set below.
            try {
                String text = adModel.items.get(0).title;
                if (!TextUtils.isEmpty(text)) {
                    contentText.setVisibility(View.VISIBLE);
                    contentText.setText(text);
                }
            } catch (Throwable t) {
                AdErrorLogger.getInstance().warn(t);
            }
            iconIndex = 0;
            contentText.setOnClickListener(clickListener);
        }
        // close button visibility
        boolean closeFlag = true;
        // Uses the first item's showClose when there are items, otherwise the model's closeFlag; 0
        // hides the button. INVISIBLE keeps the button's space in the layout.
        if (adModel.items.size() >= 1) {
            if (adModel.items.get(0).showClose == 0) {
                closeFlag = false;
            }
        } else {
            if (adModel.closeFlag == 0) {
                closeFlag = false;
            }
        }
        if (closeFlag) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Tells clicks apart by resource id. In finally, it removes the ad from the dispatcher's cache
     * when the click set deleteFlag.
     */
    private static class IconClickListener implements View.OnClickListener {
        private final AdModel adModel;
        private final AdListener listener;
        /**
         * Updated by iconHandler on each rotation step, so a click acts on the item that is on
         * screen.
         */
        private volatile int index = 0;
        private AppAdManager.AdDispatcher callback;

        public IconClickListener(AdModel adModel, AdListener listener, AppAdManager.AdDispatcher callback) {
            this.adModel = adModel;
            this.listener = listener;
            this.callback = callback;
            if (AdUtils.isNotNull(callback)) {
                callback.registerLifecycleCallbacks(lifecycleCallbacks);
            }
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            boolean deleteFlag = false;
            try {
                // The root view stored as each child's tag in create; the root's own tag is the ad
                // tag handed to the listener.
                View parent = (View) v.getTag();
                String tag = (String) parent.getTag();
                if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_ivImg")) {

                    // With neither a download URL nor a landing URL, the click is only logged:
                    // nothing is hidden, recorded or reported, and the ad stays cached.
                    if (TextUtils.isEmpty(iconList.get(index).downloadUrl)
                            && TextUtils.isEmpty(iconList.get(index).landingUrl)) {
                        AdErrorLogger.getInstance().error("dl & ll are null");
                        return;
                    }
                    // With AdConfig.enabled, the icon may hide, non-persistent ads are marked for
                    // removal, and the click is recorded against the current item; otherwise only
                    // the model's click is recorded and the view stays.
                    if (AdConfig.enabled.get()) {
                        hideIcon(parent);
                        if (!adModel.isPersistent()) {
                            deleteFlag = true;
                        }
                        AdScheduler.getInstance().recordClick(adModel, iconList.get(index));
                    } else {
                        AdScheduler.getInstance().recordClick(adModel);
                    }
                    if (listener != null) {
                        listener.onClick(tag);
                    }
                } else if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_ivClose")) {
                    // The view is hidden and rotation stopped only when a listener is set, yet the
                    // cached ad is removed either way.
                    if (listener != null) {
                        listener.onDissmiss(tag);
                        parent.setVisibility(View.GONE);
                        iconHandler.removeMessages(ICON_SHOW_NEXT);
                    }
                    deleteFlag = true;
                } else if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_tvContent")) {
                    if (TextUtils.isEmpty(iconList.get(index).downloadUrl)
                            && TextUtils.isEmpty(iconList.get(index).landingUrl)) {
                        AdErrorLogger.getInstance().error("dl & ll are null");
                        return;
                    }
                    if (AdConfig.enabled.get()) {
                        hideIcon(parent);
                        if (!adModel.isPersistent()) {
                            deleteFlag = true;
                        }
                        AdScheduler.getInstance().recordClick(adModel, iconList.get(index));
                    } else {
                        AdScheduler.getInstance().recordClick(adModel);
                    }
                    if (listener != null) {
                        listener.onClick(tag);
                    }
                }
            } catch (Throwable e) {
                AdErrorLogger.getInstance().error("onClick:" + e.getMessage());
            }finally {
                if (deleteFlag&&AdUtils.isNotNull(callback)){
                    callback.removeCachedAd(adModel);
                }
            }
        }

        /**
         * Reads the static IconAdView.adModel from the latest create, not this listener's field. A
         * non-persistent ad always hides; a persistent one hides only once isExpired is true.
         */
        private void hideIcon(View parent) {
            if (IconAdView.adModel != null) {
                if (!IconAdView.adModel.isPersistent()) {
                    parent.setVisibility(View.GONE);
                    iconIndex = 0;
                } else {
                    if (IconAdView.adModel.isExpired()) {
                        parent.setVisibility(View.GONE);
                        iconIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Picks an auto-hide delay in seconds, where -1 means none. With AdConfig.enabled the delay
     * comes from the first item (timeType 1, positive timeSeconds); otherwise it comes from the
     * model (autoHideType 1, positive autoHideTime). For example, 10 posts an IconHideTask after
     * 10000 ms, and a new task is posted on every qualifying attach.
     */
    static void scheduleAutoHide(final AdModel adModel, View view, AppAdManager.AdDispatcher callback) {
        int autoHideTime = -1;
        if (AdConfig.enabled.get()) {
            if (iconList.get(0).timeType == 1 && iconList.get(0).timeSeconds > 0) {
                autoHideTime = adModel.items.get(0).timeSeconds;
            }
        } else {
            if (adModel.autoHideType == 1) {
                if (adModel.autoHideTime > 0) {
                    autoHideTime = adModel.autoHideTime;
                }
            }
        }

        if (autoHideTime != -1) {
            new Handler(Looper.getMainLooper()).
                    postDelayed(new IconHideTask(view, callback, adModel), (long) autoHideTime * 1000);
        }
    }

    /**
     * The only message code iconHandler acts on; any other code is logged as an error.
     */
    private static final int ICON_SHOW_NEXT = 3;

    /**
     * Each step advances iconIndex (with 3 bitmaps: 0, 1, 2, 0), points the click listener at the
     * new item, swaps the image, text and close button, then posts the next step after that item's
     * durationSeconds. The chain runs until ICON_SHOW_NEXT is removed on detach, on close or on
     * activity stop.
     */
    public static Handler iconHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ICON_SHOW_NEXT) {
                try {
                    iconIndex++;
                    if (iconIndex >= bitmaps.size()) {
                        iconIndex = 0;
                    }
                    AdErrorLogger.getInstance().warn("iconShowSort:" + iconIndex);
                    clickListener.setIndex(iconIndex);
                    iconImage.setImageBitmap(bitmaps.get(iconIndex));
                    // An empty text hides the previous item's text.
                    if (!TextUtils.isEmpty(iconList.get(iconIndex).title)) {
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(iconList.get(iconIndex).title);
                    } else {
                        contentText.setVisibility(View.GONE);
                    }
                    if (iconList.get(iconIndex).showClose == 0) {
                        closeButton.setVisibility(View.INVISIBLE);
                    } else {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    iconHandler.sendEmptyMessageDelayed(ICON_SHOW_NEXT, iconList.get(iconIndex).durationSeconds * 1000L);
                } catch (Throwable t) {
                    AdErrorLogger.getInstance().warn("iconHandle throwable" + t);
                }
            } else {
                AdErrorLogger.getInstance().error("iconHandler msg.what=" + msg.what);
            }

        }
    };

    static {
        // Only the started and stopped callbacks do anything, and only for the class in
        // activityName while AdConfig.enabled is set.
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                try {
                    AdErrorLogger.getInstance().warn("start");
                    if (AdConfig.enabled.get()) {
                        if (!TextUtils.isEmpty(activityName)) {
                            // Only the tracked activity's return counts, and only while the icon is
                            // still visible, as on attach.
                            if (activityName.equals(activity.getClass().getName())
                                    && ((View) iconImage.getTag()).getVisibility() == View.VISIBLE) {
                                // Resumes rotation at once, advancing one item, when there is more
                                // than one item to rotate.
                                if (iconList.size() > 1) {
                                    iconHandler.sendEmptyMessage(ICON_SHOW_NEXT);
                                }
                                // A show is recorded on each such return, even with a single item,
                                // using the static adModel.
                                AdScheduler.getInstance().recordShow(adModel.id, adModel);
                            }
                        }
                    }
                } catch (Throwable t) {
                    AdErrorLogger.getInstance().warn("onStart" + t.getMessage());
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                try {
                    AdErrorLogger.getInstance().warn("stop");
                    if (AdConfig.enabled.get()) {
                        if (!TextUtils.isEmpty(activityName)) {
                            if (activityName.equals(activity.getClass().getName())) {
                                // The pending step is dropped whether or not the icon is visible;
                                // onActivityStarted posts a new one.
                                iconHandler.removeMessages(ICON_SHOW_NEXT);
                            }
                        }
                    }
                } catch (Throwable t) {
                    AdErrorLogger.getInstance().warn("OnStop：" + t.getMessage());
                }

            }

        };

    }
}
