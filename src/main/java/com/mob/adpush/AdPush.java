package com.mob.adpush;

import com.mob.adpush.config.AdConfig;

public class AdPush {

    /**
     * While open, arriving icon ads go to the app's AdViewCallback instead of the SDK's window.
     */
    public static void setOpenInnerAd(boolean open) {
        // Kept process-wide in AdConfig; false until the app sets it.
        AdConfig.innerAdOpened.set(open);
    }
}
