/*
 * Narrows fetched records using the user's shared preferences. filters picks records for display
 * by the status switches and, when the bets switch is on, by minimum sum, minimum odds and
 * selected bet names. notifyFilters applies the thresholds and bet names to SOON and LIVE records.
 * It then uses a RecordJSONSerializer file to drop records whose id and bet matched on the
 * previous run, and saves the current matches for the next one.
 */
package com.example.mirro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.example.mirro.model.Record;
import com.example.mirro.strangebets.MainFragment;
import com.example.mirro.strangebets.StrangeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.sport_cloud.strangebets.R;

public class Filters {
    public static String TAG = "Filters";

    public static List<Record> filters (Context context, List<Record> listRecords) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean finished = sp.getBoolean(MainFragment.PREF_FINISHED_ON, true);
        boolean live = sp.getBoolean(MainFragment.PREF_LIVE_ON, true);
        boolean soon = sp.getBoolean(MainFragment.PREF_SOON_ON, true);
        boolean isSortOn = sp.getBoolean(MainFragment.PREF_BETS_ON, false);
        int sumSort = 0;
        try {
            sumSort = Integer.valueOf(sp.getString(StrangeService.PREF_MIN_SUMM, "0"));
        } catch (NumberFormatException e) {
            // keep the default
        }
        // Minimum odds stay 1 only when the stored string cannot be parsed; an unset preference
        // reads "0" and gives 0. A comma is turned into a dot first, so "1,5" becomes 1.5.
        float oddSort = 1;
        try {
            oddSort = Float.valueOf(sp.getString(StrangeService.PREF_MIN_ODD, "0").replace(',', '.'));
        } catch (NumberFormatException e) {
            // keep the default
        }
        Set<String> defBetArray = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.bets_on)));
        // The selected bet names default to the whole R.array.bets_on list when nothing has been
        // saved.
        Set<String> setBets = sp.getStringSet(MainFragment.PREF_BETS, defBetArray);

        List<Record> statusFilter = new ArrayList<>();
        List<Record> oddsumFilter = new ArrayList<>();
        List<Record> betFilter = new ArrayList<>();

        // A record is kept when its status is SOON, LIVE or FINISHED and the matching switch is
        // on; all three switches default to on.
        for (Record statusRecord: listRecords) {
            if((soon && statusRecord.getStatus().equals("SOON"))
                    || (live && statusRecord.getStatus().equals("LIVE"))
                    || (finished && statusRecord.getStatus().equals("FINISHED"))) {
                statusFilter.add(statusRecord);
            }
        }
        if (isSortOn) {
            for (Record oddRecord: statusFilter) {
                if (Integer.valueOf(oddRecord.getSum()) >= sumSort && Float.valueOf(oddRecord.getODDS()) >= oddSort)
                    oddsumFilter.add(oddRecord);
            }
            // setBets is a set, so each record equals at most one name and is added once; the
            // order of the thresholded list is kept.
            for (Record betRecord: oddsumFilter) {
                for (String bet: setBets) {
                    if (betRecord.getBet().equals(bet))
                        betFilter.add(betRecord);
                }
            }
        } else betFilter = statusFilter;

        return betFilter;

    }

    public static List<Record> notifyFilters (Context context, List<Record> listRecords) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> defBetArray = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.bets_on)));
        Set<String> setBets = sp.getStringSet(MainFragment.PREF_BETS, defBetArray);
        int sumSort = 0;
        try {
            sumSort = Integer.valueOf(sp.getString(StrangeService.PREF_MIN_SUMM, "0"));
        } catch (NumberFormatException e) {
            // keep the default
        }
        float oddSort = 1;
        try {
            oddSort = Float.valueOf(sp.getString(StrangeService.PREF_MIN_ODD, "0").replace(',', '.'));
        } catch (NumberFormatException e) {
            // keep the default
        }
        RecordJSONSerializer serializer = new RecordJSONSerializer(context, MainFragment.FILENAME);
        List<Record> sortRecordsNotify = new ArrayList<>();
        List<Record> betFilter = new ArrayList<>();
        List<Record> notifItems = new ArrayList<>();

        Log.d(TAG, listRecords.size() + "");

        // FINISHED records are never notified, and the thresholds apply here whatever the bets
        // switch that filters checks.
        for (Record record: listRecords) {
            if((record.getStatus().equals("SOON")||record.getStatus().equals("LIVE"))
                    && (Integer.valueOf(record.getSum()) >= sumSort && Float.valueOf(record.getODDS()) >= oddSort))
                sortRecordsNotify.add(record);
        }

        for (Record betRecord: sortRecordsNotify) {
            for (String bet: setBets) {
                if (betRecord.getBet().equals(bet)) {
                    betFilter.add(betRecord);
                    // notifItems holds the same records and is the list iterated below while
                    // records are removed from betFilter, so the loop never walks the list it
                    // edits.
                    notifItems.add(betRecord);
                }
            }
        }
        List<Record> loadItems;
        try {
            // The previous matches are loaded before the current ones are saved, so the comparison
            // sees last run's records and not this run's; if either call throws, nothing counts as
            // already notified.
            loadItems = serializer.loadNotifRecords();
            serializer.saveNotifRecords(betFilter);
        } catch (Exception e) {
            loadItems = new ArrayList<>();
            e.printStackTrace();
        }

        // Drop records that were already notified last time
        for (Record notifyRecord: notifItems) {
            String id = notifyRecord.getId();
            String bet = notifyRecord.getBet();
            for (Record loadRecord: loadItems) {
                if (loadRecord.getId().equals(id) && loadRecord.getBet().equals(bet))
                    betFilter.remove(notifyRecord);
            }
        }
        return betFilter;
    }

}
