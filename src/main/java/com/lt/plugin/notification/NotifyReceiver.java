/*
 * Rebuilds a local notification from the JSON held in the broadcast's k_model extra and shows it
 * at once, zeroing the parsed model's interval first.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.Util;

import localnotify.LocalNotifier;

import notifymodel.NotifyModel;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String model = intent.getStringExtra("k_model");
        LocalNotifier notify = new LocalNotifier();
        notify.model = Util.fromJson(model, NotifyModel.class);
        // The interval is cleared only when parsing produced a model, but show is called either
        // way.
        if (notify.model != null) {
            notify.model.interval = 0;
        }
        notify.show(context);
    }
}
