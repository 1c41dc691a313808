/*
 * Shows ad content as a child of the activity's content view, placed by its AdPosition's gravity,
 * and removes it again on dismiss.
 */
package com.mob.adpush.ui;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mob.adpush.util.AdPosition;

/**
 * Added over the activity's content at its position's corner, removed on dismiss.
 */
public class AdDialog extends FrameLayout implements IAdDialog {
    /**
     * Until setPosition is called, the window is centred.
     */
    private AdPosition position = AdPosition.DEFAULT;

    public AdDialog(Context context) {
        super(context);
    }

    @Override
    public void setPosition(AdPosition position) {
        this.position = position;
    }

    @Override
    public void show(Activity activity) {
        // The gravity is read when the view is added, so setPosition must come before show to take
        // effect.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, position.gravity));
    }

    @Override
    public void dismiss() {
        // When the window is not attached, nothing happens, so a second dismiss is harmless.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
