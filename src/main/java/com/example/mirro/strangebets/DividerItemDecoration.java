/*
 * Draws a divider line between the rows of a list, with the orientation always fixed to VERTICAL.
 */
package com.example.mirro.strangebets;

import android.content.Context;

/**
 * Вертикальные разделители строк списка
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
