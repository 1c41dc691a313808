// Stand-in for the host SDK's resource helper: a resource id by its name, in the context's
// package.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

    public static int getLayoutRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getIdRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
