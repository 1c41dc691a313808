package com.mob.adpush.base;

import android.app.Activity;
import android.view.View;

import com.mob.adpush.config.AdConfig.AdBounds;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.ui.AdDialog;

/**
 * An ad window over an activity: the content from createView in an AdDialog, then the window's
 * animations from setupAnimation.
 */
public abstract class BaseAdView implements View.OnClickListener {

    /**
     * The window (an IAdDialog), null once dismissed.
     */
    protected View adWindow;

    /**
     * createView and setupAnimation run from this constructor, before a subclass's own field
     * initializers, so they must not depend on those fields.
     */
    protected BaseAdView(Activity activity, AdModel adModel, AdBounds bounds) {
        View content = createView(activity, adModel, bounds);
        AdDialog dialog = new AdDialog(activity);
        dialog.addView(content);
        // Built but not attached: isShowing stays false until the dialog is shown over an
        // activity.
        adWindow = dialog;
        setupAnimation(activity, adModel, bounds);
    }

    public abstract View createView(Activity activity, AdModel adModel, AdBounds bounds);

    public void setupAnimation(Activity activity, AdModel adModel, AdBounds bounds) {
    }

    protected void applyCustomStyle(View view, AdModel adModel) {
    }

    /**
     * True while the window stands over an activity.
     */
    public boolean isShowing() {
        // Read once, so a concurrent dismiss that nulls the field cannot fail the check.
        View window = adWindow;
        return window != null && window.getParent() != null;
    }
}
