/*
 * Tests the sign-in screen against the local bets server. They cover each error text, the start of
 * the main screen for a paid user, what happens when the screen is recreated during a request, and
 * which fields the next start fills in. tapAuthorization only fires the request, while signIn also
 * waits until the progress bar stops being VISIBLE.
 */
package com.example.mirro.strangebets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AuthTest extends AppTest {

    /** The app's start: the launcher activity of the manifest. */
    private ActivityController<AuthActivity> launchController() {
        // Asserting on the manifest's launch intent also checks that AuthActivity is the launcher
        // activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());
        return start(AuthActivity.class, launch);
    }

    private AuthActivity launch() {
        return launchController().get();
    }

    /**
     * Returns as soon as the button is clicked, before any answer arrives, so a test can act while
     * the request is still running.
     */
    private void tapAuthorization(AuthActivity auth, String login, String password) {
        ((EditText) auth.findViewById(R.id.login)).setText(login);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.authorization).performClick();
    }

    private void signIn(AuthActivity auth, String login, String password) {
        tapAuthorization(auth, login, password);
        View progress = auth.findViewById(R.id.authProgressBar);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /**
     * Each sign-in shows a different message. A wrong password gives auth_error. The right
     * password for an unpaid user gives license_error plus the licence date, for example "…
     * 2027-06-30". A stopped server gives conn_error.
     */
    @Test
    public void serverAnswersShowTheirErrors() {
        AuthActivity auth = launch();
        assertEquals(View.INVISIBLE, auth.findViewById(R.id.error_auth).getVisibility());

        signIn(auth, LOGIN, "wrong");
        assertEquals(auth.getString(R.string.auth_error), text(auth.getWindow().getDecorView(), R.id.error_auth));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.error_auth).getVisibility());

        signIn(auth, LOGIN, PASSWORD);
        assertEquals(auth.getString(R.string.license_error) + " " + LICENCE,
                text(auth.getWindow().getDecorView(), R.id.error_auth));

        // With nothing listening on port 80, the request fails to connect.
        server.stop();
        signIn(auth, LOGIN, PASSWORD);
        assertEquals(auth.getString(R.string.conn_error), text(auth.getWindow().getDecorView(), R.id.error_auth));
    }

    @Test
    public void answerWithoutTheResponseShapeShowsConnectionError() throws Exception {
        // A plain 200 answer without the response's expected shape is reported the same way as a
        // failed connection.
        serverAnswersOnly("Server busy");
        AuthActivity auth = launch();
        signIn(auth, LOGIN, PASSWORD);
        assertEquals(auth.getString(R.string.conn_error), text(auth.getWindow().getDecorView(), R.id.error_auth));
    }

    /**
     * The user is paid, so a processed answer would start the main screen. The test recreates the
     * activity while the request runs, then checks that the old instance started nothing and that
     * the new one still shows the typed login.
     */
    @Test
    public void answerAfterRotationIsDropped() {
        server.setPaid(LOGIN, true);
        ActivityController<AuthActivity> controller = launchController();
        AuthActivity before = controller.get();
        View progress = before.findViewById(R.id.authProgressBar);
        tapAuthorization(before, LOGIN, PASSWORD);
        controller.recreate();
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertNull(shadowOf(before).getNextStartedActivity());
        assertEquals(LOGIN, text(controller.get().getWindow().getDecorView(), R.id.login));
    }

    /**
     * A paid user's sign-in starts MainActivity with the login and password as extras and finishes
     * the sign-in activity.
     */
    @Test
    public void paidUserOpensTheMainScreen() {
        server.setPaid(LOGIN, true);
        AuthActivity auth = launch();
        signIn(auth, LOGIN, PASSWORD);

        Intent main = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LOGIN, main.getStringExtra(MainFragment.EXTRA_LOGIN));
        assertEquals(PASSWORD, main.getStringExtra(MainFragment.EXTRA_PASSWORD));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void noNetworkShowsNetworkError() {
        // With no active network, the sign-in shows network_error instead of a server message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AuthActivity auth = launch();
        signIn(auth, LOGIN, PASSWORD);
        assertEquals(auth.getString(R.string.network_error), text(auth.getWindow().getDecorView(), R.id.error_auth));
    }

    /**
     * The user is unpaid here, so both sign-ins end at the licence message, yet the next start
     * still fills in the login. Only after the keep-password box is clicked and the user signs in
     * again does the following start have the box checked and both fields filled.
     */
    @Test
    public void keepPasswordDecidesWhatTheNextStartFillsIn() {
        AuthActivity auth = launch();
        signIn(auth, LOGIN, PASSWORD);
        AuthActivity next = launch();
        assertEquals(LOGIN, text(next.getWindow().getDecorView(), R.id.login));
        assertEquals("", text(next.getWindow().getDecorView(), R.id.password));

        next.findViewById(R.id.checkbox_keep_pass).performClick();
        signIn(next, LOGIN, PASSWORD);
        AuthActivity third = launch();
        assertTrue(((CheckBox) third.findViewById(R.id.checkbox_keep_pass)).isChecked());
        assertEquals(LOGIN, text(third.getWindow().getDecorView(), R.id.login));
        assertEquals(PASSWORD, text(third.getWindow().getDecorView(), R.id.password));
    }
}
