// Stand-in for the host SDK's device authorization: the device id is a random id made once and
// kept in the app's SharedPreferences.
package com.mob.commons.authorize;

import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.commons.ADPUSH;

import java.util.UUID;

public class DeviceAuthorizer {

    public static synchronized String authorize(ADPUSH product) {
        SharedPreferences prefs = MobSDK.getContext().getSharedPreferences("mob_device", 0);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
