/*
 * Shows a floating icon ad over one activity and handles its rotation, timed closing and clicks.
 * create stores the icon bitmaps and the host activity's class name in static fields, then builds
 * the view; createView sizes and wires it, setupAnimation picks its screen corner and animations,
 * and show displays it and queues handler messages: 1 advances the rotation, 2 closes the view.
 * setAdListener registers activity lifecycle callbacks that pause the rotation when the host
 * activity stops and restart it when it starts. dismiss unregisters them, stops the rotation,
 * hides and drops the window, then posts a request to deal with cached ads. The static fields are
 * shared by every instance, so each create call replaces the bitmaps, host class name, index and
 * click listener seen by any earlier instance.
 */
package com.mob.adpush.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.adpush.R;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.config.AdConfig.AdBounds;
import com.mob.adpush.config.AdConfig.AdLayoutConfig;
import com.mob.adpush.base.BaseAdView;
import com.mob.adpush.util.AdErrorLogger;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdPosition;
import com.mob.adpush.util.AdProportionChecker;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.util.AdUtils;
import com.mob.adpush.util.DisplayUtils;
import com.mob.adpush.impl.AppAdManager.AdDispatcher;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.model.item.AdItem;
import com.mob.adpush.ui.IAdDialog;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内悬浮icon实现
 *
 */
public class InAppIconView extends BaseAdView {

    /**
     * The ad being displayed. Its id keys the show records in the scheduler, and its model-level
     * flags decide how a click closes the view.
     */
    private final AdModel adModel;
    /**
     * Set in createView. Until then the handler's message 1 throws on these views; the error is
     * caught and logged, and no further rotation is queued.
     */
    private ImageView iconView;
    private ImageView closeView;
    private TextView contentView;
    /**
     * Indexed in step with adItems by iconIndex, so position n in this list is shown with the
     * title and close setting of item n. Rotation wraps on this list's size.
     */
    private static ArrayList<Bitmap> iconBitmaps;


    /**
     * Starts at -1 and is set to 0 by createView and by dismiss. The handler increments it before
     * use, so the first rotation step shows index 1. The outer onClick also reads it to pick the
     * clicked item.
     */
    private static int iconIndex = -1;
    /**
     * Taken from the activity passed to create. Both lifecycle callbacks compare it with the class
     * name of the activity the event is for, so they react only to the host activity.
     */
    private static String activityClassName;
    /**
     * Filled by setupAnimation, whose every branch assigns it. show and dismiss read it and expect
     * it to be set.
     */
    private AnimationPair animationPair;


    /**
     * Copied from the model in the constructor. Its positions match the bitmap indexes used by the
     * handler and the click listener.
     */
    private final List<AdItem> adItems = new ArrayList<AdItem>();
    /**
     * Static and replaced in createView. The handler moves its position with each rotation step,
     * so a tap on the icon or title acts on the item currently visible.
     */
    private static IconClickListener iconClickListener;

    /**
     * Set by setAdListener. When it is null, no lifecycle callbacks are registered, nothing is
     * removed from the ad cache, and dismiss posts no follow-up work.
     */
    private AdDispatcher adListener;

    /**
     * Only onActivityStarted and onActivityStopped have bodies. The callbacks are registered
     * through adListener in setAdListener and unregistered in dismiss.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                    try {
                        // Returning to the host activity restarts rotation at once and records
                        // another show for this slot, if the window is showing.
                        if (!TextUtils.isEmpty(activityClassName) && activityClassName.equals(activity.getClass().getName())
                                && isShowing()) {
                            AdErrorLogger.getInstance().w("start");
                            // This sends message 1 immediately, not delayed, so the next icon
                            // appears as soon as the activity starts again. As in show(), a
                            // single item never rotates.
                            if (adItems.size() > 1) {
                                handler.sendEmptyMessage(1);
                            }

                            AdScheduler.getInstance().recordShow(adModel.id, adModel);
                        }
                    } catch (Throwable e) {
                        AdErrorLogger.getInstance().w("onStart" + e.getMessage());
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
                        AdErrorLogger.getInstance().w("stop");
                        // Only the host activity's stop matters. Pending rotation steps are
                        // dropped so the icon does not change while hidden. A queued message 2
                        // stays, so the auto-hide timer keeps running while the activity is
                        // stopped.
                        if (!TextUtils.isEmpty(activityClassName) && activityClassName.equals(activity.getClass().getName())) {

                            handler.removeMessages(1);
                        }
                    } catch (Throwable e) {
                        AdErrorLogger.getInstance().w("OnStop：" + e.getMessage());
                    }

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };

    /**
     * Private, so instances come only from create, which writes the static fields before this
     * runs.
     */
    private InAppIconView(Activity activity, AdModel model, AdBounds bounds) {
        super(activity, model, bounds);
        this.adModel = model;

        adItems.clear();
        adItems.addAll(model.items);

    }

    /**
     * 轮播icon及定时关闭
     **/
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 1 is one rotation step. With 3 bitmaps and iconIndex at 2, the index becomes
            // 3, which is not below the size, so it wraps to 0. Everything after the increment is
            // inside the try block. If any step throws, the next message 1 is never queued and the
            // rotation stops.
            if (msg.what == 1) {
                try {
                    iconIndex++;

                    if (iconIndex >= iconBitmaps.size()) {
                        //icon无限轮播
                        iconIndex = 0;
                    }

                    AdErrorLogger.getInstance().w("iconShowSort:" +iconIndex);
                    // The listener's position is updated before the image is swapped, so clicks
                    // always resolve to the item whose bitmap is being shown.
                    iconClickListener.setPosition(iconIndex);
                    iconView.setImageBitmap(iconBitmaps.get(iconIndex));

                    //替换标题
                    if (!TextUtils.isEmpty(adItems.get(iconIndex).title)) {
                        contentView.setVisibility(View.VISIBLE);
                        contentView.setText(adItems.get(iconIndex).title);
                    } else {
                        contentView.setVisibility(View.GONE);
                    }

                    //替换关闭button显示状态
                    if (adItems.get(iconIndex).showClose == 0) {
                        closeView.setVisibility(View.INVISIBLE);
                    } else {
                        closeView.setVisibility(View.VISIBLE);
                    }
                    // Each step schedules the next one using the new item's own duration. With
                    // durationSeconds of 5 the delay is 5 * 1000L = 5000 ms. The long literal
                    // keeps the product from overflowing int. A duration of 0 queues the next step
                    // with no delay.
                    handler.sendEmptyMessageDelayed(1, adItems.get(iconIndex).durationSeconds * 1000L);

                } catch (Throwable throwable) {
                    AdErrorLogger.getInstance().w("iconHandle throwable" +throwable);
                }

            } else if (2 == msg.what) {
                try {
                    // The isShowing check makes a late message 2 do nothing after the view was
                    // already closed by a tap or another timer. A timed close also removes the ad
                    // from the cache, so it is not dealt again.
                    if (isShowing()) {
                        AdErrorLogger.getInstance().w("close when showTime");
                        dismiss();
                        if (AdUtils.isNotNull(adListener)) {
                            adListener.removeCachedAd(adModel);
                        }
                    }
                } catch (Throwable e) {
                    AdErrorLogger.getInstance().e(e);
                }
            } else {
                // Only codes 1 and 2 are sent by this class. Any other value is logged.
                AdErrorLogger.getInstance().e("iconHandler msg.what=" + msg.what);
            }

        }
    };

    public void dismiss() {

        // The callbacks are unregistered first, so a later start of the host activity cannot queue
        // rotation for a closed view. Message 2 is not removed here; its handler skips the close
        // when the view is no longer showing.
        if (AdUtils.isNotNull(adListener)) {
            adListener.unregisterLifecycleCallbacks(lifecycleCallbacks);
        }
        handler.removeMessages(1);


        // Resetting the index to 0 rather than -1 means a reused instance would start its rotation
        // at index 1.
        iconIndex = 0;
        // 执行关闭动画
        if (adWindow != null && animationPair.exitAnimation != null) {
            // exitAnimation is null when setupAnimation chose no exit style. In that case the
            // window just disappears.
            adWindow.startAnimation(animationPair.exitAnimation);
        }

        //dialog处理
        IAdDialog dialog = (IAdDialog) adWindow;
        // Casting null gives null, so a second dismiss skips hiding the already cleared window. It
        // still unregisters, clears messages and posts dealCachedMessages again.
        if (dialog != null) {// 隐藏
            dialog.dismiss();
            adWindow.setVisibility(View.INVISIBLE);
        }
        // After this, setupAnimation and show find no dialog and skip positioning and showing.
        adWindow = null;


        try {

            if (AdUtils.isNotNull(adListener)) {
                // Posted: a close removes this ad from the cache after dismissing it, and that
                // removal must come first, or the cached ads dealt again would show it again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adListener.dealCachedMessages();
                    }
                });
            }

        } catch (Throwable throwable) {
            AdLogger.getInstance().log("dismiss:" + throwable.getMessage());
        }

    }

    /**
     * createView wires only the close button to this method; the icon and title get
     * IconClickListener. The image and title branches here pick the item by the static iconIndex,
     * not by a listener position.
     */
    @Override
    public void onClick(View v) {
        // The finally block removes the cached ad only when result is true. The early returns for
        // items without URLs leave it false, so nothing is removed.
        boolean result = false;
        try {
            // 点击关闭button处理
            if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_ivClose")) {
                // A close tap always dismisses, whatever the model's click flags. It sets result
                // so the finally block drops the ad from the cache, then notifies the global
                // listener.
                dismiss();
                // 关闭成功后通知监听器
                result = true;

                if (AdConfig.listener != null) {
                    AdConfig.listener.onAdClose();
                }

            } else if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_ivImg")) {//点击图片
                // An item with neither a download nor a landing URL has nothing to open. The click
                // is logged and ignored, and the view stays open.
                if (TextUtils.isEmpty(adItems.get(iconIndex).downloadUrl) && TextUtils.isEmpty(adItems.get(iconIndex).landingUrl)) {
                    AdErrorLogger.getInstance().e("dl & ll are null");
                    return;
                }
                // 按需关闭
                closeIfNeeded();

                // 点击后是否已关闭
                result = !adModel.keepShowingAfterClick();

                // The scheduler is told of the click after any immediate dismiss, and it is given
                // the item currently indexed.
                AdScheduler.getInstance().handleClick(adModel, adItems.get(iconIndex));
            } else if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_tvContent")) {
                if (TextUtils.isEmpty(adItems.get(iconIndex).downloadUrl) && TextUtils.isEmpty(adItems.get(iconIndex).landingUrl)) {
                    AdErrorLogger.getInstance().e("dl & ll are null");
                    return;
                }
                // 按需关闭
                closeIfNeeded();

                // 点击后是否已关闭
                result = !adModel.keepShowingAfterClick();

                AdScheduler.getInstance().handleClick(adModel, adItems.get(iconIndex));
            }

        } catch (Throwable throwable) {
            AdErrorLogger.getInstance().e(throwable);
        } finally {
            if (result && AdUtils.isNotNull(adListener)) {
                adListener.removeCachedAd(adModel);
            }
        }

    }

    /**
     * There are three outcomes. If the ad does not keep showing after a click, it is dismissed
     * now. If it keeps showing but closeAfterClick is set, message 2 closes it on a later pass of
     * the main looper. Otherwise it stays open.
     */
    private void closeIfNeeded() {

        if (adModel != null) {

            if (!adModel.keepShowingAfterClick()) {
                dismiss();
            } else if (adModel.closeAfterClick()) {
                // Queued rather than dismissing directly, so the caller's handleClick runs while
                // the view is still up. The message 2 handler then removes the cached ad itself,
                // which is why the callers leave result false in this case.
                this.handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * The statics are written before the instance exists, and every earlier instance sees the new
     * bitmaps and host class name as well. The host is matched by class name, so any activity of
     * the same class counts as the host.
     */
    public static InAppIconView create(Activity activity, ArrayList<Bitmap> icons, AdModel adModel, AdBounds bounds) {
        iconBitmaps = icons;
        activityClassName = activity.getClass().getName();
        return new InAppIconView(activity, adModel, bounds);
    }

    /**
     * 设置动画对象
     */
    @Override
    public void setupAnimation(Activity activity, AdModel adModel, AdBounds bounds) {
        // The model position maps to a corner or side: 1 to 3 on the right (bottom, center, top)
        // and 4 to 6 on the left (bottom, center, top). Any other value keeps DEFAULT. The dialog
        // is positioned first, then the enter and exit animations are chosen from enterStyle and
        // exitStyle.
        super.setupAnimation(activity, adModel, bounds);

        AdPosition position = AdPosition.DEFAULT; // 默认位置

        switch (adModel.position) {

            case 1:
                position = AdPosition.BOTTOM_RIGHT;
                break;
            case 2:
                position = AdPosition.CENTER_RIGHT;
                break;
            case 3:
                position = AdPosition.TOP_RIGHT;
                break;
            case 4:
                position = AdPosition.BOTTOM_LEFT;
                break;
            case 5:
                position = AdPosition.CENTER_LEFT;
                break;
            case 6:
                position = AdPosition.TOP_LEFT;
                break;

        }

        // Without a window, no position is set, but the animation pair is still built so show and
        // dismiss can read it.
        IAdDialog dialog = (IAdDialog) adWindow;
        if (dialog != null) {
            dialog.setPosition(position);
        }

        Animation enterAnim = null;
        Animation exitAnim = null;
        // This local shadows the field. Every branch below copies it into the field, including the
        // no-animation ones.
        AnimationPair animationPair = new AnimationPair();

        // 获取进入及退出动画
        if (adModel.position == 1) {//右下
            // For the right-side positions, enterStyle 2 uses the right enter animation, 3 the
            // gradient one, and 1 none. exitStyle 1 uses the right exit animation, 2 the gradient
            // one, and 0 none. Any pair outside these, such as enterStyle 1 with exitStyle 0,
            // gives no animation at all.
            if (adModel.enterStyle == 2 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 1) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 2) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else {
                enterAnim = null;
                exitAnim = null;
            }

            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;


        } else if (adModel.position == 2) {//右中
            // This uses the same style table as position 1. Only the dialog position set above
            // differs.
            if (adModel.enterStyle == 2 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 1) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 2) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else {
                enterAnim = null;
                exitAnim = null;
            }

            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;

        } else if (adModel.position == 3) {//右上
            // This uses the same style table as position 1 for the top-right placement.
            if (adModel.enterStyle == 2 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_right);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 1) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_right);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 2) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else {
                enterAnim = null;
                exitAnim = null;
            }

            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;

        } else if (adModel.position == 4) {//左下
            // The left-side positions use the table from the right side with left animations in
            // place of right ones. For example, enterStyle 3 with exitStyle 1 gives the gradient
            // enter and the left exit.
            if (adModel.enterStyle == 2 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 1) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 2) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else {
                enterAnim = null;
                exitAnim = null;
            }

            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;

        } else if (adModel.position == 5) {//左中
            // This uses the same style table as position 4.
            if (adModel.enterStyle == 2 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 1) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 2) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else {
                enterAnim = null;
                exitAnim = null;
            }

            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;

        } else if (adModel.position == 6) {//左上
            // This uses the same style table as position 4 for the top-left placement.
            if (adModel.enterStyle == 2 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 2 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_left);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 1) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 2) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else if (adModel.enterStyle == 3 && adModel.exitStyle == 0) {
                enterAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_enter_gradient);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 1) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_left);
            } else if (adModel.enterStyle == 1 && adModel.exitStyle == 2) {
                exitAnim = AnimationUtils.loadAnimation(activity, R.anim.adpush_dialog_exit_gradient);
            } else {
                enterAnim = null;
                exitAnim = null;
            }

            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;

        } else {// 其他位置无动画
            // Both animations are still null here, so a model position outside 1 to 6 appears and
            // disappears without animation.
            animationPair.enterAnimation = enterAnim;
            animationPair.exitAnimation = exitAnim;
            this.animationPair = animationPair;
        }

    }

    /**
     * @param activity 当前Activity
     * @param adModel  广告数据内容
     * @param bounds   广告可显示区域
     * @return 广告视图
     */
    @Override
    public View createView(Activity activity, AdModel adModel, AdBounds bounds) {

        // 加载布局资源, 并初始化相关的布局资源参数
        View view = LayoutInflater.from(activity).inflate(ResHelper.getLayoutRes(activity,
                "adpush_in_app_icon"), null, false);

        iconView = (ImageView) view.findViewById(ResHelper.getIdRes(activity, "adpush_ivImg"));// icon
        closeView = (ImageView) view.findViewById(ResHelper.getIdRes(activity, "adpush_ivClose"));
        contentView = (TextView) view.findViewById(ResHelper.getIdRes(activity, "adpush_tvContent"));

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The icon is a square, a quarter of the shorter screen side, capped by the shorter side
        // of the bounds. For a 1080x1920 screen the quarter is 270. Bounds of 200x500 cap it at
        // 200. Without bounds it stays 270.
        int size = 0;
        if (bounds != null) {
            int boundsSize = Math.min(bounds.right - bounds.left, bounds.bottom - bounds.top);
            int sideLength = Math.min(DisplayUtils.getScreenWidth(activity), DisplayUtils.getScreenHeight(activity));
            size = Math.min(sideLength / 4, boundsSize);

        } else {
            size = Math.min(DisplayUtils.getScreenWidth(activity), DisplayUtils.getScreenHeight(activity)) / 4;
        }
        ViewGroup.LayoutParams iconViewLP = iconView.getLayoutParams();
        iconViewLP.height = size;
        iconViewLP.width = size;
        iconView.setLayoutParams(iconViewLP);


        // If the bitmap list or the item list is empty, the get throws. The catch logs it, and the
        // icon is left without an image or title.
        try {
            iconView.setImageBitmap(iconBitmaps.get(0)); // 设置主图
            String title = adModel.items.get(0).title;
            // Only a non-empty title changes the visibility. Otherwise the title keeps the
            // visibility it has in the layout.
            if (!TextUtils.isEmpty(title)) {
                contentView.setVisibility(View.VISIBLE);

                contentView.setText(title);
            }
        } catch (Throwable e) {
            AdErrorLogger.getInstance().w("img or content is empty");
        }


        // 绑定点击事件
        iconClickListener = new IconClickListener();
        // Position 0 matches the bitmap set just above.
        iconClickListener.setPosition(0);
        iconView.setOnClickListener(iconClickListener);

        // 设置标题尺寸及点击事件
        ViewGroup.LayoutParams contentViewLP = contentView.getLayoutParams();
        contentViewLP.width = size;
        // The title is as wide as the icon and one fifth as tall: 270 gives 54, and 200 gives 40.
        contentViewLP.height = size / 5;
        contentView.setLayoutParams(contentViewLP);
        contentView.setOnClickListener(iconClickListener);

        // The close button goes to the outer onClick, which always dismisses.
        closeView.setOnClickListener(this);

        // This undoes the -1 start, so the first rotation step moves to index 1 instead of 0.
        iconIndex = 0;

        // This runs after the size is set above, so a positive width or height in the layout
        // config overrides the computed size.
        applyCustomStyle(view, adModel);

        return view;
    }

    public void show(Activity activity) {

        // If the proportion check fails, the window is not shown, no timers start and no exposure
        // is reported.
        if (!AdProportionChecker.isInProportion(adModel.bounds)) { // 广告比例检查, 如果给定区域的比例不正确, 则中断该广告的显示!
            AdScheduler.getInstance().recordNotShown(adModel.id, adModel);

            AdErrorLogger.getInstance().d("ad is not in proportion");
            return;
        } else {

            // Showing the dialog, starting the enter animation and recording the show happen in
            // that order, so the show is recorded only after the window was asked to appear.
            IAdDialog dialog = (IAdDialog) adWindow;
            if (dialog != null) {
                dialog.show(activity);
            }
            // 开启显示动画
            if (animationPair.enterAnimation != null) {
                adWindow.startAnimation(animationPair.enterAnimation);
            }

            AdScheduler.getInstance().recordShow(adModel.id, adModel); // 记录该广告已进行展示

            // Rotation starts only with more than one item. The first step waits for item 0's
            // duration: 3 seconds gives 3000 ms.
            if (adItems.size() > 1) {
                handler.sendEmptyMessageDelayed(1, adItems.get(0).durationSeconds * 1000L);
            }

            // The model-level auto hide wins. With autoHideType 1 and autoHideTime 10, message 2
            // fires after 10000 ms, and item 0's timer is ignored. Otherwise item 0 gives the
            // delay when its timeType is 1 and timeSeconds is positive. In any other case no hide
            // timer is queued.
            if (adModel.autoHideType == 1 && adModel.autoHideTime > 0) {
                this.handler.sendEmptyMessageDelayed(2, adModel.autoHideTime * 1000L);
            } else if (adModel.items.get(0).timeType == 1) {
                if (adModel.items.get(0).timeSeconds > 0) {
                    this.handler.sendEmptyMessageDelayed(2, adModel.items.get(0).timeSeconds * 1000L);
                }
            }
        }

        if (AdConfig.listener != null) {
            AdConfig.listener.onAdExposure();
        }
    }

    // 应用外部传入进来的自定义布局配置信息
    @Override
    protected void applyCustomStyle(View view, AdModel adModel) {
        // The layout config is global, so it applies to every icon ad. Margins accept 0 and above;
        // width and height must be positive, so negative or zero values keep the earlier setting.
        super.applyCustomStyle(view, adModel);

        try {

            AdLayoutConfig layoutConfig = AdConfig.layoutConfig;
            if (layoutConfig != null) {

                // 获得相关控件对象
                ImageView ivClose = (ImageView) view.findViewById(ResHelper.getIdRes(MobSDK.getContext(), "adpush_ivClose")); // 关闭按钮
                // The ids are resolved against the SDK-wide context rather than the view's
                // context.
                ImageView ivImg = (ImageView) view.findViewById(ResHelper.getIdRes(MobSDK.getContext(), "adpush_ivImg")); // 主图

                int topMargin = layoutConfig.topMargin; // 顶部外间距
                int rightMargin = layoutConfig.rightMargin; // 右部外间距
                // The cast requires the close button's parent to use FrameLayout parameters. Any
                // other type throws before anything is changed; the catch then logs the error, and
                // none of the custom style is applied.
                FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) ivClose.getLayoutParams();

                if (topMargin >= 0) {
                    closeParams.topMargin = topMargin;
                }
                if (rightMargin >= 0) {
                    closeParams.rightMargin = rightMargin;
                }

                // 主图的自定义配置信息
                ViewGroup.LayoutParams imageParams = ivImg.getLayoutParams();
                int width = layoutConfig.width;
                if (width > 0) {
                    imageParams.width = width;
                }

                int height = layoutConfig.height;
                if (height > 0) {
                    imageParams.height = height;
                }
                ivImg.setLayoutParams(imageParams);

            }

        } catch (Throwable throwable) {
            AdErrorLogger.getInstance().e(throwable);
        }

    }

    /**
     * 设置广告监听器
     */
    public void setAdListener(AdDispatcher adListener) {
        // This must be called for the lifecycle pause and restart and for the cache cleanup to
        // work. Passing null stores null and registers nothing.
        this.adListener = adListener;

        if (AdUtils.isNotNull(adListener)) {
            adListener.registerLifecycleCallbacks(lifecycleCallbacks);
        }
    }


    /**
     * Either animation may be null, meaning that transition has no animation.
     */
    private static class AnimationPair {
        Animation enterAnimation;
        Animation exitAnimation;
    }

    /**
     * This keeps its own position, moved by the handler on each rotation step and set to 0 by
     * createView. A tap therefore acts on the item whose bitmap is visible.
     */
    private class IconClickListener implements View.OnClickListener {
        private volatile int position = 0;

        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            boolean result = false;
            try {
                // 点击图片处理
                if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_ivImg")) {
                    // An item without URLs is logged and ignored. result stays false, so the
                    // finally block leaves the cache alone.
                    if (TextUtils.isEmpty(adItems.get(position).downloadUrl) && TextUtils.isEmpty(adItems.get(position).landingUrl)) {
                        AdErrorLogger.getInstance().e("dl & ll are null");
                        return;
                    }
                    // 按需关闭
                    closeIfNeeded();

                    // 点击后是否已关闭
                    result = !adModel.keepShowingAfterClick();

                    // The item passed to the scheduler is the one at this listener's position.
                    AdScheduler.getInstance().handleClick(adModel, adItems.get(position));
                } else if (v.getId() == ResHelper.getIdRes(v.getContext(), "adpush_tvContent")) {
                    if (TextUtils.isEmpty(adItems.get(position).downloadUrl) && TextUtils.isEmpty(adItems.get(position).landingUrl)) {
                        AdErrorLogger.getInstance().e("dl & ll are null");
                        return;
                    }
                    // 按需关闭
                    closeIfNeeded();

                    // 点击后是否已关闭
                    result = !adModel.keepShowingAfterClick();

                    AdScheduler.getInstance().handleClick(adModel, adItems.get(position));
                }
            } catch (Throwable throwable) {
                AdErrorLogger.getInstance().e(throwable);
            } finally {
                // Removes the cached ad only when the click dismissed the view right away. A delayed
                // close through message 2 is removed by the handler instead.
                if (result && AdUtils.isNotNull(adListener)) {
                    adListener.removeCachedAd(adModel);
                }
            }
        }
    }

}
