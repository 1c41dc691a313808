package com.mob.adpush.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mob.adpush.base.BaseAdView;
import com.mob.adpush.config.AdConfig;
import com.mob.adpush.config.AdConfig.AdBounds;
import com.mob.adpush.impl.AppAdManager;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.ui.IAdDialog;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;

/**
 * An in-app notification: InAppMsgView's view in a window over the activity. Its close button
 * takes the view out of the window.
 */
public class SysNotiView extends BaseAdView {

    private AppAdManager.AdDispatcher dispatcher;

    private SysNotiView(Activity activity, AdModel adModel) {
        super(activity, adModel, null);
    }

    /**
     * The view loads the same pictures again through AdProportionChecker, which keeps them.
     */
    public static SysNotiView create(Activity activity, AdModel adModel, ArrayList<Bitmap> bitmaps) {
        return new SysNotiView(activity, adModel);
    }

    @Override
    public View createView(Activity activity, AdModel adModel, AdBounds bounds) {
        // The listener is the one registered for the ad's placement.
        View view = InAppMsgView.createView(adModel, AdConfig.adListeners.get(adModel.placementId));
        // Detaching is the only signal that the close button was used.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Still set: the message was closed, not dismissed with its window, which goes
                // now too, and the next cached ad may show.
                final IAdDialog dialog = (IAdDialog) adWindow;
                if (dialog != null) {
                    adWindow = null;
                    // The window is dismissed from a later message, not from inside this detach
                    // callback.
                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            dialog.dismiss();
                            return false;
                        }
                    });
                    // Without a dispatcher, closing releases no cached ad.
                    if (dispatcher != null) {
                        dispatcher.dealCachedMessages();
                    }
                }
            }
        });
        return view;
    }

    /**
     * The message view handles its own clicks.
     */
    @Override
    public void onClick(View v) {
    }

    public void setDispatcher(AppAdManager.AdDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Only call this while the window is set. After dismiss, adWindow is null.
     */
    public void show(Activity activity) {
        ((IAdDialog) adWindow).show(activity);
    }

    public void dismiss() {
        IAdDialog dialog = (IAdDialog) adWindow;
        // Cleared before dismissing, so the detach listener sees null and this dismiss releases no
        // cached ad.
        adWindow = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
