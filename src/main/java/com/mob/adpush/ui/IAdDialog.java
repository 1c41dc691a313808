package com.mob.adpush.ui;

import android.app.Activity;

import com.mob.adpush.util.AdPosition;

/**
 * A window that stands over an activity's content.
 */
public interface IAdDialog {
    /**
     * Call before show; the position is applied when the window is added.
     */
    void setPosition(AdPosition position);

    void show(Activity activity);

    void dismiss();
}
