// Stand-in for the host SDK core that an app bundles with this SDK: it keeps the application
// context and the user's privacy consent. Until consent is given, isForb() is true.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static volatile Context context;
    private static volatile boolean granted;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void submitPolicyGrantResult(boolean grant) {
        granted = grant;
    }

    public static boolean isForb() {
        return !granted;
    }
}
