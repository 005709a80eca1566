/*
 * Builds, but does not show, an AlertDialog holding only a ProgressBar; color 0 is fully
 * transparent ARGB, so the bar has no background fill.
 */
package com.example.tyler.HomeLink.ajax;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public final class ProgressDialogs {
    public static AlertDialog create(Context context) {
        ProgressBar progressBar;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        progressBar = new ProgressBar(context);
        progressBar.setBackgroundColor(0);
        builder.setView(progressBar);
        return builder.create();
    }
}
