// Stand-in for the host SDK's device helper: the app's name.
package com.mob.tools.utils;

import android.content.Context;

public class DeviceHelper {
    private final Context context;

    private DeviceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceHelper getInstance(Context context) {
        return new DeviceHelper(context);
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
