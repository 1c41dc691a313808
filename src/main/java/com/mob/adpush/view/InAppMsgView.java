/*
 * Builds an in-app message ad view whose layout is chosen by adModel.style. It fills the title,
 * content and main image, and for styles 3 and 5 also an app name, the time and a small icon. An
 * attach listener reports shows to the AdListener and records them with AdScheduler; a detach
 * listener reports dismissals. A single MsgClickListener handles the close button, which removes
 * the view, and the body area, which reports and records the click. Unknown styles yield null.
 */
package com.mob.adpush.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.adpush.AdListener;
import com.mob.adpush.util.AdLogger;
import com.mob.adpush.util.AdProportionChecker;
import com.mob.adpush.util.AdResources;
import com.mob.adpush.util.AdScheduler;
import com.mob.adpush.model.AdModel;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Message View create
 */
public class InAppMsgView {

    /**
     * 24-hour pattern, so 2:15 in the afternoon prints as 14:15; used for the time in styles 3 and
     * 5.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static View createView(final AdModel adModel, final AdListener listener) {
        Context ctx = MobSDK.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View parent = null;
        // Styles 2 and 5 share the card layout and differ only in the app row and icon filled
        // below. Any other style returns null with nothing reported.
        switch (adModel.style) {
            case 2: {
                int layoutId = ResHelper.getLayoutRes(ctx, "adpush_in_app_msg_card");
                parent = inflater.inflate(layoutId, null, false);
            }
            break;
            case 3: {
                int layoutId = ResHelper.getLayoutRes(ctx, "adpush_in_app_msg_nativ");
                parent = inflater.inflate(layoutId, null, false);
            }
            break;
            case 4: {
                int layoutId = ResHelper.getLayoutRes(ctx, "adpush_in_app_msg_banner");
                parent = inflater.inflate(layoutId, null, false);
            }
            break;
            case 5: {
                int layoutId = ResHelper.getLayoutRes(ctx, "adpush_in_app_msg_card");
                parent = inflater.inflate(layoutId, null, false);
            }
            break;
            case 6: {
                int layoutId = ResHelper.getLayoutRes(ctx, "adpush_in_app_msg_pure");
                parent = inflater.inflate(layoutId, null, false);
            }
            break;
        }
        if (parent == null) {
            return null;
        }
        // This ad tag is what the listener callbacks receive.
        parent.setTag(adModel.tag);
        parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    // Without a listener, or while the view is not visible, neither onShow nor the
                    // recorded show happens.
                    if (listener != null && v.getVisibility() == View.VISIBLE) {
                        listener.onShow((String) v.getTag());
                        // record msg view is shown
                        AdScheduler.getInstance().recordShow(adModel.id, adModel);
                    }
                } catch (Throwable t) {
                    AdLogger.getInstance().error("onViewAttachedToWindow:" + t.getMessage());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (listener != null) {
                        listener.onDissmiss((String) v.getTag());
                    }
                } catch (Throwable t) {
                    AdLogger.getInstance().error("onViewDetachedFromWindow:" + t.getMessage());
                }
            }
        });
        // init data
        try {
            ArrayList<Bitmap> bitmaps = AdProportionChecker.checkBitmaps(adModel);
            // A null list reports failure 70001, but the view is still returned, with no text,
            // images or click handling set.
            if (bitmaps == null) {
                AdScheduler.getInstance().reportFailure(adModel, 70001);
            } else {
                Context context = parent.getContext();
                int style = adModel.style;
                TextView tvTitle = (TextView) parent.findViewById(ResHelper.getIdRes(context, "adpush_tvTitle"));
                TextView tvContent = (TextView) parent.findViewById(ResHelper.getIdRes(context, "adpush_tvContent"));
                ImageView imageView = (ImageView) parent.findViewById(ResHelper.getIdRes(context, "adpush_ivImg"));
                // The first bitmap is the main image, shown only when the model has an imageUrl.
                if (!TextUtils.isEmpty(adModel.imageUrl) && !bitmaps.isEmpty()) {
                    imageView.setImageBitmap(bitmaps.get(0));
                    imageView.setVisibility(View.VISIBLE);
                }
                // agent native icon,app name and shown time
                if (style == 3 || style == 5) {
                    // sendType 2 leaves the app name and time unset; otherwise the model's app
                    // name is used, or the app's own name from DeviceHelper when the model's is
                    // empty.
                    if (adModel.sendType != 2) {
                        String appName = adModel.appName;
                        if (TextUtils.isEmpty(appName)) {
                            appName = DeviceHelper.getInstance(context).getAppName();
                        }
                        TextView tvAppName = (TextView) parent.findViewById(ResHelper.getIdRes(context, "adpush_tvAppName"));
                        TextView tvTime = (TextView) parent.findViewById(ResHelper.getIdRes(context, "adpush_tvTime"));
                        tvAppName.setText(appName);
                        tvTime.setText(timeFormat.format(new Date(System.currentTimeMillis())));
                    }
                    if (!TextUtils.isEmpty(adModel.iconUrl)) {
                        ImageView ivIcon = (ImageView) parent.findViewById(ResHelper.getIdRes(context, "adpush_ivIcon"));
                        ivIcon.setVisibility(View.VISIBLE);
                        // The second bitmap, when present, is the small icon; with only one
                        // bitmap, the default icon resource is used.
                        if (bitmaps.size() > 1) {
                            ivIcon.setImageBitmap(bitmaps.get(1));
                        } else {
                            ivIcon.setImageResource(AdResources.getInstance().getDefaultIconRes());
                        }
                    }

                }
                // The title and content are set only when the layout has these views.
                if (tvTitle != null) {
                    tvTitle.setText(adModel.title);
                }
                if (tvContent != null) {
                    tvContent.setText(adModel.content);
                }
                MsgClickListener clickListener = new MsgClickListener(adModel, listener);
                ImageView closeView = (ImageView) parent.findViewById(ResHelper.getIdRes(context, "adpush_ivClose"));
                closeView.setOnClickListener(clickListener);
                // A closeFlag of 0 hides the close button but keeps its space.
                if (adModel.closeFlag == 0) {
                    closeView.setVisibility(View.INVISIBLE);
                } else {
                    closeView.setVisibility(View.VISIBLE);
                }
                View llView = parent.findViewById(ResHelper.getIdRes(context, "adpush_llView"));
                // The body area carries the ad tag itself, so its click reads the tag straight
                // from the clicked view.
                llView.setTag(adModel.tag);
                llView.setOnClickListener(clickListener);
            }
        } catch (Throwable t) {
            AdLogger.getInstance().error("initView:" + t.getMessage());
        }
        return parent;
    }

    /**
     * On close, removes the close button's container from that container's parent and records
     * nothing. On a body click, notifies the listener, then records the click, and leaves the view
     * in place.
     */
    private static class MsgClickListener implements View.OnClickListener {
        private final AdModel adModel;
        private final AdListener listener;

        public MsgClickListener(AdModel adModel, AdListener listener) {
            this.adModel = adModel;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            try {
                Context ctx = v.getContext();
                // A click on a view with no context is ignored.
                if (ctx != null) {
                    Context context = MobSDK.getContext();
                    if (v.getId() == ResHelper.getIdRes(context, "adpush_ivClose")) {
                        ViewGroup parent = (ViewGroup) v.getParent();
                        ((ViewGroup) parent.getParent()).removeView(parent);
                    } else if (v.getId() == ResHelper.getIdRes(ctx, "adpush_llView")) {
                        if (listener != null) {
                            listener.onClick((String) v.getTag());
                        }
                        AdScheduler.getInstance().recordClick(adModel);
                    }
                }
            } catch (Throwable t) {
                AdLogger.getInstance().error("onClick:" + t.getMessage());
            }
        }
    }
}
