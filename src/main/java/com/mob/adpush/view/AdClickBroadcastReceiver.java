/*
 * Turns the tap and swipe broadcasts that SysNotiManager attaches to each notification into ad
 * actions through AdScheduler.
 */
package com.mob.adpush.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mob.adpush.model.AdModel;
import com.mob.adpush.util.AdScheduler;

/**
 * A tapped notification opens its ad's first item; a swiped one is reported dismissed.
 */
public class AdClickBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AdModel adModel = (AdModel) intent.getSerializableExtra(SysNotiManager.EXTRA_AD);
        // An intent without the ad extra is ignored.
        if (adModel == null) {
            return;
        }
        if (SysNotiManager.ACTION_OPENED.equals(intent.getAction())) {
            // Only the first item is opened. An ad with no items passes a null item, which still
            // records a click.
            AdScheduler.getInstance().handleClick(adModel, adModel.items.isEmpty() ? null : adModel.items.get(0));
        } else {
            // Any action other than ACTION_OPENED, ACTION_DISMISS included, counts as a dismiss.
            AdScheduler.getInstance().recordDismiss(adModel);
        }
    }
}
