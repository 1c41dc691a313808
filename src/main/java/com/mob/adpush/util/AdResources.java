/*
 * Hands out, through one shared instance, the drawable resource that system notifications use as
 * their small icon.
 */
package com.mob.adpush.util;

import com.mob.adpush.R;

public class AdResources {
    private static final AdResources instance = new AdResources();

    public static AdResources getInstance() {
        return instance;
    }

    public int getDefaultIconRes() {
        return R.drawable.adpush_default_icon;
    }
}
