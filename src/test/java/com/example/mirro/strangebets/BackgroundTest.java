/*
 * Tests the background side of the app: the repeating alarm that the settings switch and the
 * interval list control, the service run that posts notifications for new matching bets, the
 * receiver chain that lets a visible main screen cancel a notification, and rearming the alarm
 * after device start. runService runs the service's work synchronously and then idles the main
 * looper, so its broadcast is delivered before the assertions.
 */
package com.example.mirro.strangebets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackgroundTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service once, as its alarm does, and delivers its broadcast. */
    private void runService() {
        // handleIntent runs the service's work on the test thread. The idle that follows delivers
        // the ordered broadcast that the service sends.
        Robolectric.buildIntentService(StrangeService.class, StrangeService.newIntent(app)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For example, 15 minutes is 15 * 60 * 1000 = 900000 ms. The alarm's PendingIntent must also
     * start StrangeService.
     */
    private void assertAlarmEvery(int minutes) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(minutes * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(StrangeService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Saved credentials leave the switch enabled. Turning it on arms a 5-minute alarm, and
     * choosing "15" replaces it with a 15-minute one, still a single alarm. Turning it off cancels
     * the alarm, and isServiceAlarmOn then reports false.
     */
    @Test
    public void backgroundSwitchArmsTheAlarmAtTheChosenInterval() {
        saveCredentials();
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get();
        PreferenceFragmentCompat fragment = settingsFragment(settings);
        TwoStatePreference background = (TwoStatePreference) fragment.findPreference(SettingsFragment.PREF_KEY_ON_BACKGROUND_WORK);
        assertTrue(background.isEnabled());
        assertNull(alarms().peekNextScheduledAlarm());

        background.performClick();
        assertAlarmEvery(5);
        ((ListPreference) fragment.findPreference(SettingsFragment.PREF_SELECTED_TIME_INTERVAL)).setValue("15");
        assertAlarmEvery(15);
        assertEquals(1, alarms().getScheduledAlarms().size());

        background.performClick();
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(StrangeService.isServiceAlarmOn(app));
    }

    @Test
    public void closedSettingsNoLongerHandleChanges() {
        saveCredentials();
        ActivityController<SettingsActivity> closed = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        PreferenceFragmentCompat old = settingsFragment(closed.get());
        closed.pause().stop().destroy();

        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get();
        PreferenceFragmentCompat fragment = settingsFragment(settings);
        fragment.findPreference(SettingsFragment.PREF_KEY_ON_BACKGROUND_WORK).performClick();
        assertAlarmEvery(5);
        assertNull(old.getActivity());
    }

    @Test
    public void unreadableAnswerNotifiesNothing() throws Exception {
        saveCredentials();
        serverAnswersOnly("<RESPONSE></RESPONSE>");
        runService();
        assertEquals(0, notifications().size());
    }

    /**
     * With minimums of 400 and 1.5, two bets qualify: Arsenal O2.5 at 500 and 1.85, and Sparta W1
     * at 1200 and 2.10. Ulsan at 300 and LA Galaxy at 80 fall below the sum. A second run after
     * cancelAll posts nothing, because those bets were already notified. Bet 7 at 900 and 3.10
     * then arrives alone and gets the single-event title, with DRAW shown as X.
     */
    @Test
    public void serviceNotifiesNewBetsOnce() {
        saveCredentials();
        server.setPaid(LOGIN, true);
        // The minimums are stored as strings under the service's preference keys.
        prefs.edit().putString(StrangeService.PREF_MIN_SUMM, "400").putString(StrangeService.PREF_MIN_ODD, "1.5").apply();
        runService();
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("2 " + app.getString(R.string.new_events_title_little), posted.get(0).extras.getString(Notification.EXTRA_TITLE_BIG));
        assertArrayEquals(new String[]{"O2.5 - Arsenal : Chelsea", "W1 - Sparta : Slavia"},
                posted.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        notificationManager().cancelAll();
        runService();
        assertEquals(0, notifications().size());

        Map<String, String> bet = new LinkedHashMap<>();
        bet.put("ID", "7");
        bet.put("HOME", "Vardar");
        bet.put("AWAY", "Shkupi");
        bet.put("LEAGUE", "Macedonia FYR.First League");
        bet.put("STATUS", "SOON");
        bet.put("SUM", "900");
        bet.put("BET", "DRAW");
        bet.put("ODDS", "3.10");
        server.addBet(bet);
        runService();
        Notification single = notifications().getAllNotifications().get(0);
        assertEquals(app.getString(R.string.new_event_title), single.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("X - Vardar : Shkupi", single.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void visibleMainScreenStopsTheNotification() {
        // Robolectric loses the manifest's android:priority: give the receiver its -999 again
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(StrangeService.ACTION_SHOW_NOTIFICATION)).get(0);
        assertTrue(receiver instanceof NotificationReceiver);
        // Registering the receiver again with priority -999 puts it after the main screen's
        // receiver in the ordered delivery, so that screen gets the chance to cancel first.
        app.unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter(StrangeService.ACTION_SHOW_NOTIFICATION);
        filter.setPriority(-999);
        app.registerReceiver(receiver, filter);

        saveCredentials();
        // A resumed main screen stands for the visible one. The broadcast is still sent, but no
        // notification is posted.
        startMain();
        runService();
        assertEquals(StrangeService.ACTION_SHOW_NOTIFICATION, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(0, notifications().size());
    }

    @Test
    public void deviceStartRearmsTheAlarmOnlyWhenBackgroundWorkIsOn() {
        // With background work off, boot completion arms nothing. Once the preference is true, the
        // same broadcast arms the default 5-minute alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms().peekNextScheduledAlarm());

        prefs.edit().putBoolean(SettingsFragment.PREF_KEY_ON_BACKGROUND_WORK, true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertAlarmEvery(5);
    }
}
