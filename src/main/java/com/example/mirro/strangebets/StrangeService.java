/*
 * Runs when its alarm fires: fetches records with the saved login and password, reduces them to
 * new ones through Filters.notifyFilters, and builds one notification for them. The notification
 * is not posted here but sent as an ordered broadcast limited to PERM_PRIVATE, so a resumed
 * VisibleFragment can mark it cancelled. The static helpers schedule, cancel and detect the
 * repeating alarm through the same PendingIntent (this service, request code 0), which is what
 * lets isServiceAlarmOn tell whether an alarm exists.
 */
package com.example.mirro.strangebets;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.example.mirro.model.Record;
import com.example.mirro.utils.Filters;
import com.example.mirro.utils.StrangeFetcher;

import java.util.List;

import ru.sport_cloud.strangebets.R;

public class StrangeService extends IntentService {
    private static final String TAG = "StrangeService";
    /**
     * Same string as SettingsFragment.PREF_SELECTED_TIME_INTERVAL; the stored value is a number of
     * minutes kept as a string.
     */
    private static final String PREF_LOAD_INTERVAL = "selected_time_interval";
    public static final String ACTION_SHOW_NOTIFICATION = "com.example.strangebets.SHOW_NOTIFICATION";
    public static final String PERM_PRIVATE = "com.example.strangebets.PRIVATE";
    public static final String PREF_MIN_SUMM = "selected_min_summ";
    public static final String PREF_MIN_ODD = "selected_min_odd";
    public static final String PREF_SOUND_NOTIFICATION = "notification_sound";

    public static Intent newIntent(Context context) {
        return new Intent(context, StrangeService.class);
    }

    public StrangeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isNetworkAvailableAndConnected())
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean soundNotification = sp.getBoolean(PREF_SOUND_NOTIFICATION, false);

        String login = sp.getString(AuthFragment.PREF_LOGIN, "");
        String password = sp.getString(AuthFragment.PREF_PASSWORD, "");

        List<Record> fetchedRecords = new StrangeFetcher(login, password).fetchItems();
        // Nothing to filter when the fetch or the authorization failed
        if (fetchedRecords == null)
            return;
        List<Record> notifyRecords = Filters.notifyFilters(this, fetchedRecords);

        // Tapping the notification opens MainActivity with the credentials as extras; request code
        // 0 with no flags makes getActivity return an existing matching PendingIntent if there is
        // one.
        Intent ia = new Intent(this, MainActivity.class);
        ia.putExtra(MainFragment.EXTRA_LOGIN, login);
        ia.putExtra(MainFragment.EXTRA_PASSWORD, password);
        PendingIntent pia = PendingIntent.getActivity(this, 0, ia, 0);
        Resources r = getResources();

        if (!notifyRecords.isEmpty()) {
            int size = notifyRecords.size();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_notify)
                    .setContentIntent(pia)
                    .setAutoCancel(true);

            // One record gets a plain title and text of the form bet - home : away; two or more
            // get an inbox list with one such line per record.
            if (size == 1) {
                builder.setContentTitle(r.getString(R.string.new_event_title))
                        .setContentText(notifyRecords.get(0).getBet() + " - " + notifyRecords.get(0).getHome() +
                                " : "+ notifyRecords.get(0).getAway());
            } else {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // The title wording depends on the count: 2 to 4 records use
                // new_events_title_little and 5 or more use new_events_title_big, so 3 records
                // give "3 " followed by the little string.
                if (size < 5 && size > 1)
                    inboxStyle.setBigContentTitle(size + " " + r.getString(R.string.new_events_title_little));
                else if (size >= 5)
                    inboxStyle.setBigContentTitle(size + " " + r.getString(R.string.new_events_title_big));

                for (Record record : notifyRecords) {
                    String home = record.getHome();
                    String away = record.getAway();
                    String bet = record.getBet();
                    inboxStyle.addLine(bet + " - " + home + " : "+ away);
                }
                builder.setStyle(inboxStyle);
            }

            if (soundNotification)
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

            Notification notification = builder.build();
            showBackgroundNotification(0, notification);
        }

    }

    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active; that is checked first so
        // isConnected is never called on null.
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        return isNetworkAvailable &&
                cm.getActiveNetworkInfo().isConnected();
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int pollInterval = Integer.valueOf(sp.getString(PREF_LOAD_INTERVAL, "5"));
        Intent i = StrangeService.newIntent(context);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC with the current time as first trigger starts one run right away, then repeats every
        // interval: the default "5" gives 5 × 60000 = 300000 ms, and "15" gives 900000 ms.
        if (isOn) {
            // Interval preference is in minutes
            alarmManager.setRepeating(
                    AlarmManager.RTC,
                    System.currentTimeMillis(),
                    pollInterval * DateUtils.MINUTE_IN_MILLIS,
                    pi);
        } else {
            // Cancelling the PendingIntent as well as the alarm is what makes isServiceAlarmOn
            // report false afterwards, since that method only checks whether this PendingIntent
            // still exists.
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * FLAG_NO_CREATE returns an existing matching PendingIntent or null without creating one; this
     * intent matches the one from newIntent, so non-null means setServiceAlarm(true) ran and no
     * cancel has followed.
     */
    public static boolean isServiceAlarmOn(Context context) {
        Intent i = new Intent(context, StrangeService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * The ordered broadcast starts with RESULT_OK and reaches only receivers registered under
     * PERM_PRIVATE; a receiver such as VisibleFragment's can change the result to RESULT_CANCELED.
     * The request code and notification travel as the REQUEST_CODE and NOTIFICATION extras.
     */
    void showBackgroundNotification(int requestCode, Notification notif) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notif);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

}
