/*
 * Runs at the end of the ordered show-notification broadcast and posts the notification carried in
 * its extras, unless an earlier receiver changed the result code.
 */
package com.example.mirro.strangebets;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Posts the notification of StrangeService unless a visible fragment cancelled the broadcast
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        // A receiver that runs earlier in the ordered delivery cancels the notification by setting
        // any result code other than RESULT_OK.
        if (getResultCode() != Activity.RESULT_OK)
            return;

        // The request code becomes the notification id, so a later broadcast with the same code
        // replaces the earlier notification; a missing extra gives 0.
        int requestCode = i.getIntExtra("REQUEST_CODE", 0);
        Notification notification = i.getParcelableExtra("NOTIFICATION");
        NotificationManagerCompat.from(c).notify(requestCode, notification);
    }
}
