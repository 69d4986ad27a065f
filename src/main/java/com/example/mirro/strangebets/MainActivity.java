/*
 * Opens the bets list screen and passes along the login and password it was started with.
 */
package com.example.mirro.strangebets;

import android.app.Fragment;

/**
 * Главный экран со списком ставок
 */
public class MainActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // getStringExtra gives null when the intent lacks the extra, and MainFragment.newInstance
        // receives that null unchanged.
        String login = getIntent().getStringExtra(MainFragment.EXTRA_LOGIN);
        String password = getIntent().getStringExtra(MainFragment.EXTRA_PASSWORD);
        return MainFragment.newInstance(login, password);
    }
}
