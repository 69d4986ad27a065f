/*
 * Starts the app at its sign-in screen by putting a new AuthFragment into the shared
 * single-fragment layout.
 */
package com.example.mirro.strangebets;

import android.app.Fragment;

/**
 * Стартовый экран авторизации
 */
public class AuthActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new AuthFragment();
    }
}
