/*
 * Maps each place an ad window can stand to the gravity that AdDialog uses to lay it out.
 */
package com.mob.adpush.util;

import android.view.Gravity;

/**
 * Where an ad window stands over the activity.
 */
public enum AdPosition {
    DEFAULT(Gravity.CENTER),
    /**
     * These six are listed in the same order as AdModel.position's 1 to 6.
     */
    BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT),
    CENTER_RIGHT(Gravity.CENTER_VERTICAL | Gravity.RIGHT),
    TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
    BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
    CENTER_LEFT(Gravity.CENTER_VERTICAL | Gravity.LEFT),
    TOP_LEFT(Gravity.TOP | Gravity.LEFT);

    public final int gravity;

    AdPosition(int gravity) {
        this.gravity = gravity;
    }
}
