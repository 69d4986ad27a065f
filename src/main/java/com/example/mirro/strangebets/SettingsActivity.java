/*
 * Hosts the settings screen: onCreate installs the toolbar, puts a SettingsFragment in the content
 * container and caches the license TextView, and onResume shows the license value that
 * StrangeFetcher stores under PREF_LICENSE.
 */
package com.example.mirro.strangebets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import ru.sport_cloud.strangebets.R;

public class SettingsActivity extends AppCompatActivity {
    public static final String PREF_LICENSE = "pref_license";
    TextView mLicenseTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.prefs_toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();

        mLicenseTv = findViewById(R.id.license);

    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every resume rather than once in onCreate, so a value saved while the screen was
        // away appears; an empty or unset value leaves the layout's own text in place.
        String dateLicense = sp.getString(PREF_LICENSE, "");

        if (!dateLicense.equals("")) {
            mLicenseTv.setText(getString(R.string.license_text) + " " + dateLicense);
        }
    }

}
