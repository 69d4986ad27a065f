/*
 * Shows the preferences from R.xml.preferences and keeps the StrangeService polling alarm in step
 * with them. Toggling the background-work switch starts or stops the alarm, and changing the
 * interval restarts a running alarm. Without a saved password, the background-work and sound
 * options are disabled and any running alarm is cancelled. The change listener is registered when
 * the preferences are created and removed in onDestroy.
 */
package com.example.mirro.strangebets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import ru.sport_cloud.strangebets.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the same string StrangeService reads as its poll interval, so the two keys must stay
     * equal.
     */
    public static final String PREF_SELECTED_TIME_INTERVAL = "selected_time_interval";
    public static final String PREF_KEY_ON_BACKGROUND_WORK = "on_background_work";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Paired with the unregister in onDestroy, so changes are handled only while this fragment
        // exists.
        sp.registerOnSharedPreferenceChangeListener(this);
        boolean isKeepPass = sp.getBoolean(AuthFragment.IS_KEEP_PASS, false);
        Preference backgroundWork = findPreference(PREF_KEY_ON_BACKGROUND_WORK);
        Preference notifSound = findPreference(StrangeService.PREF_SOUND_NOTIFICATION);

        // Background polling needs saved credentials
        if (!isKeepPass) {
            backgroundWork.setEnabled(false);
            notifSound.setEnabled(false);
            if (StrangeService.isServiceAlarmOn(getActivity()))
                StrangeService.setServiceAlarm(getActivity(), false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key){
            case PREF_KEY_ON_BACKGROUND_WORK:
                Boolean switchOn = sharedPreferences.getBoolean(key, false);
                // Acts only when the alarm state differs from the switch, so a repeated value does
                // not reschedule the alarm and reset its first trigger time.
                if (!switchOn) {
                    if (StrangeService.isServiceAlarmOn(getActivity()))
                        StrangeService.setServiceAlarm(getActivity(), false);
                } else {
                    if (!StrangeService.isServiceAlarmOn(getActivity()))
                        StrangeService.setServiceAlarm(getActivity(), true);
                }
                break;
            case PREF_SELECTED_TIME_INTERVAL:
                // Restart the alarm so the new interval takes effect
                if (StrangeService.isServiceAlarmOn(getActivity())) {
                    StrangeService.setServiceAlarm(getActivity(), false);
                    StrangeService.setServiceAlarm(getActivity(), true);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}
