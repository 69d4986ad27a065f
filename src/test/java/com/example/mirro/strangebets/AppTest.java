/*
 * Base class for the Robolectric tests. Before each test it starts a fresh bets server on loopback
 * port 80, loads the bets from stubs/bets.tsv and adds one user, who stays unpaid until a test
 * calls setPaid. Subclasses start activities through start, so that stopAll can pause any activity
 * still resumed before the server is shut down. waitFor is the shared way to let the app's
 * background network work and the main looper catch up. The other helpers read views, menus and
 * list rows.
 */
package com.example.mirro.strangebets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.BetsServer;

/** Starts the bets server's stand-in on 127.0.0.1:80 (bets.example in the hosts file) with stubs/bets.tsv. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * addUser parses LICENCE with LocalDate.parse, so it must stay yyyy-MM-dd. The sign-in and
     * settings tests expect this exact text after the licence messages.
     */
    static final String LOGIN = "user";
    static final String PASSWORD = "secret";
    static final String LICENCE = "2027-06-30";

    BetsServer server;
    Application app;
    SharedPreferences prefs;
    /**
     * Every activity started through start, kept so stopAll can find the ones still resumed.
     */
    private final List<ActivityController<? extends AppCompatActivity>> mControllers = new ArrayList<>();
    /**
     * Set only by serverAnswersOnly, and stopped in stopAll when present.
     */
    private HttpServer mPlain;

    /**
     * A new server and user for each test keeps one test's setPaid or addBet from reaching the
     * next.
     */
    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = new BetsServer(80);
        server.loadBets(Paths.get("stubs/bets.tsv"));
        server.addUser(LOGIN, PASSWORD, LICENCE);
    }

    @After
    public void stopAll() {
        // a resumed main screen keeps fetching on its timer
        for (ActivityController<? extends AppCompatActivity> c : mControllers)
            if (c.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
                c.pause();
        // Frees port 80 so the next test's server can bind it again.
        server.stop();
        if (mPlain != null)
            mPlain.stop(0);
    }

    /** Puts a server that answers every request with this body alone in the stand-in's place. */
    void serverAnswersOnly(String body) throws IOException {
        // Both servers bind port 80, so the bets server must stop before the plain one is created.
        server.stop();
        mPlain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        mPlain.createContext("/", exchange -> {
            // The content length sent is the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mPlain.start();
    }

    <T extends AppCompatActivity> ActivityController<T> start(Class<T> activity, Intent intent) {
        // setup drives the activity through create, start and resume, so its fragment and menu
        // exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        mControllers.add(controller);
        return controller;
    }

    /** The main screen of a paid user, once its first fetch is listed. */
    ActivityController<MainActivity> startMain() {
        // Marks the user paid before the start, because an unpaid user's first fetch would get the
        // licence refusal instead of the bets.
        server.setPaid(LOGIN, true);
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainFragment.EXTRA_LOGIN, LOGIN)
                .putExtra(MainFragment.EXTRA_PASSWORD, PASSWORD);
        ActivityController<MainActivity> main = start(MainActivity.class, intent);
        RecyclerView list = main.get().findViewById(R.id.my_recycler_view);
        // The adapter is set only once the first fetch has been listed, so a non-null adapter
        // means the rows are there.
        waitFor(() -> list.getAdapter() != null);
        return main;
    }

    /**
     * Stores the same three values that choosing to keep the password at sign-in stores. apply
     * updates the in-memory preferences at once, so the app sees them right away.
     */
    void saveCredentials() {
        prefs.edit().putBoolean(AuthFragment.IS_KEEP_PASS, true).putString(AuthFragment.PREF_LOGIN, LOGIN)
                .putString(AuthFragment.PREF_PASSWORD, PASSWORD).apply();
    }

    /**
     * Polls for up to 10 s of wall time. Each round moves the main looper 20 ms forward on its own
     * clock and sleeps 10 ms for real, so network threads progress and their results posted to the
     * main thread get handled. A final 50 ms idle runs any UI work posted after the condition
     * first held.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The settings screen's preferences fragment. */
    static PreferenceFragmentCompat settingsFragment(SettingsActivity settings) {
        // The settings activity keeps its preferences fragment in the R.id.content container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The options menu as the action bar holds it. */
    static Menu actionBarMenu(Activity activity) {
        // Reads the options menu through the action bar's Toolbar, which is where the menu tests
        // find and trigger items.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The home teams of the listed rows, as the rows show them. */
    static List<String> rows(Activity main) {
        // Idles the main looper first so the last filter change is laid out before the rows are
        // read. It then reads each row's home_team text in adapter order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.home_team));
        return rows;
    }
}
