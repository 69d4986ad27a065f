/*
 * Gives each single-screen activity one layout with a fragment container and fills that container
 * once with the fragment the subclass builds. Subclasses only supply createFragment; this class
 * handles the layout and the fragment transaction.
 */
package com.example.mirro.strangebets;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Активность с одним фрагментом в контейнере
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Called only when the container is still empty, so it may build a fresh fragment every time
     * it runs.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getFragmentManager();
        // After a recreation such as rotation, the FragmentManager restores the earlier fragment
        // by itself, and adding another without this check would stack a second copy.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, createFragment()).commit();
        }
    }
}
