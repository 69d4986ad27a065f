/*
 * Tests the bets list screen against the six bets in stubs/bets.tsv. The tests cover what each row
 * shows, the flag toast, status filtering from the menu and its restoration on the next start, the
 * preferred-bets filter against the saved minimums, opening settings, stopping the timer, and
 * saving the bets when the screen pauses.
 */
package com.example.mirro.strangebets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainScreenTest extends AppTest {
    /**
     * Home teams of the six bets, in the server's order, which is also the list's order when no
     * filter is active.
     */
    private static final List<String> ALL = Arrays.asList("Arsenal", "Sparta", "Ulsan", "LA Galaxy", "Eastern", "Al Hilal");

    /**
     * Joins the nine text fields of a row with single spaces, then checks the status icon and flag
     * by resource id and the PR text colour.
     */
    private static void assertRow(View row, String text, int statusIcon, int flag, int prColour) {
        String shown = text(row, R.id.match_time) + " " + text(row, R.id.home_team) + " " + text(row, R.id.score) + " "
                + text(row, R.id.away_team) + " " + text(row, R.id.summ) + " " + text(row, R.id.bet) + " "
                + text(row, R.id.odd) + " " + text(row, R.id.pr) + " " + text(row, R.id.count);
        assertEquals(text, shown);
        assertEquals(statusIcon, shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        assertEquals(flag, shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals(row.getResources().getColor(prColour), ((TextView) row.findViewById(R.id.pr)).getCurrentTextColor());
    }

    @Test
    public void listsTheServersBets() {
        MainActivity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        assertEquals(ALL, rows(main));
        // A missing PR value shows as "PR=null(null)" in the primary colour. For example, 3(2) and
        // 2(2) are green and 1(2) is red.
        assertRow(list.findViewHolderForAdapterPosition(0).itemView, "18:00 Arsenal 0:0 Chelsea 500 O2.5 1.85 PR=3(2) Count=12",
                R.mipmap.ic_soon, R.drawable.none, R.color.colorPRgreen);
        assertRow(list.findViewHolderForAdapterPosition(1).itemView, "16:30 Sparta 1:0 Slavia 1200 W1 2.10 PR=1(2) Count=7",
                R.mipmap.ic_live, R.drawable.czech_rep, R.color.colorPRred);
        assertRow(list.findViewHolderForAdapterPosition(2).itemView, "14:00 Ulsan 2:2 Suwon 300 X 3.40 PR=2(2) Count=5",
                R.mipmap.ic_finish, R.drawable.south_korea, R.color.colorPRgreen);
        assertRow(list.findViewHolderForAdapterPosition(3).itemView, "19:00 LA Galaxy 0:0 Seattle 80 U1.5 1.50 PR=null(null) Count=4",
                R.mipmap.ic_soon, R.drawable.united_states, R.color.colorPRprim);
        // The progress bar is hidden once the list is shown.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.recyclerProgressBar).getVisibility());
    }

    @Test
    public void tapOnFlagShowsTheLeague() {
        MainActivity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // Row 4 is the Eastern bet. Tapping its flag shows the league name in a toast.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.flag).performClick();
        assertEquals("Hong Kong Premier League", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusItemsFilterTheListAndAreKept() {
        MainActivity main = startMain().get();
        Menu menu = actionBarMenu(main);
        // Soon bets are shown by default. Turning off both soon and finished leaves only the live
        // bets, Sparta and Eastern.
        assertTrue(menu.findItem(R.id.soon_on).isChecked());
        menu.performIdentifierAction(R.id.soon_on, 0);
        menu.performIdentifierAction(R.id.finished_on, 0);
        assertEquals(Arrays.asList("Sparta", "Eastern"), rows(main));

        // A second main screen starts with the same filter and the same check marks, so the choice
        // outlives the screen.
        MainActivity next = startMain().get();
        assertEquals(Arrays.asList("Sparta", "Eastern"), rows(next));
        assertFalse(actionBarMenu(next).findItem(R.id.soon_on).isChecked());
        assertTrue(actionBarMenu(next).findItem(R.id.live_on).isChecked());
    }

    @Test
    public void preferredBetsFilterKeepsBetsOverTheMinimums() {
        // The minimum odd is written with a comma, "1,5", and is still applied as 1.5.
        prefs.edit().putString(StrangeService.PREF_MIN_SUMM, "400").putString(StrangeService.PREF_MIN_ODD, "1,5")
                .putStringSet(MainFragment.PREF_BETS, new HashSet<>(Arrays.asList("O2.5", "W1", "O1.5", "X"))).apply();
        MainActivity main = startMain().get();
        assertEquals(ALL, rows(main));
        Menu menu = actionBarMenu(main);
        // With O2.5, W1, O1.5 and X preferred, sort_on keeps Arsenal (500, 1.85) and Sparta (1200,
        // 2.10). Ulsan's X at 300 is under 400, and LA Galaxy's U1.5 is not preferred. sort_of
        // brings back all six.
        menu.performIdentifierAction(R.id.sort_on, 0);
        assertEquals(Arrays.asList("Arsenal", "Sparta"), rows(main));
        menu.performIdentifierAction(R.id.sort_of, 0);
        assertEquals(ALL, rows(main));
    }

    @Test
    public void settingsOpenFromTheMenu() {
        MainActivity main = startMain().get();
        actionBarMenu(main).performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = start(SettingsActivity.class, intent).get();

        // No credentials are saved in this test, and both the background switch and the sound
        // setting are disabled. The minimum-sum setting stays enabled, and the licence line shows
        // the user's date.
        PreferenceFragmentCompat fragment = settingsFragment(settings);
        assertFalse(fragment.findPreference(SettingsFragment.PREF_KEY_ON_BACKGROUND_WORK).isEnabled());
        assertFalse(fragment.findPreference(StrangeService.PREF_SOUND_NOTIFICATION).isEnabled());
        assertTrue(fragment.findPreference(StrangeService.PREF_MIN_SUMM).isEnabled());
        assertEquals(settings.getString(R.string.license_text) + " " + LICENCE, text(settings.getWindow().getDecorView(), R.id.license));
    }

    @Test
    public void leavingTheScreenEndsItsTimer() throws Exception {
        // java.util.Timer names its threads "Timer-N". Any such thread that appears after this
        // snapshot must end within 2 s of the screen being destroyed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startMain().pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
    }

    @Test
    public void pauseSavesTheFetchedBets() throws Exception {
        ActivityController<MainActivity> main = startMain();
        main.pause();
        // After pause, the file holds all six fetched bets. The second entry, Sparta, has id "2"
        // and bet "W1".
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(app.getFileStreamPath(MainFragment.FILENAME).toPath())));
        assertEquals(6, saved.length());
        assertEquals("2", saved.getJSONObject(1).getString("id"));
        assertEquals("W1", saved.getJSONObject(1).getString("bet"));
    }
}
