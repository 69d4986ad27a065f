/*
 * Restores the polling alarm from the saved background-work switch on any broadcast it receives:
 * true schedules it, while false or an unset value cancels it.
 */
package com.example.mirro.strangebets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isOn = sp.getBoolean(SettingsFragment.PREF_KEY_ON_BACKGROUND_WORK, false);
        StrangeService.setServiceAlarm(context, isOn);
    }
}
