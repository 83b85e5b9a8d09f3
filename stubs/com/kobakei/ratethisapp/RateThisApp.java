// Replacement for the RateThisApp library, which no registry here serves: it counts launches,
// keeps the first launch time and asks once for a rating when enough days and launches have passed.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {

    static final int DAYS = 7;
    static final int LAUNCHES = 10;
    private static final String PREFS = "RateThisApp";

    public static void onCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("first_launch")) {
            editor.putLong("first_launch", System.currentTimeMillis());
        }
        editor.putInt("launches", prefs.getInt("launches", 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long since = System.currentTimeMillis() - prefs.getLong("first_launch", System.currentTimeMillis());
        if (prefs.getBoolean("shown", false) || prefs.getInt("launches", 0) < LAUNCHES
                || since < TimeUnit.DAYS.toMillis(DAYS)) {
            return;
        }
        // The dialog is marked shown before any answer, so it is offered only once. RateThisApp
        // also offers a later button that asks again, which this stub lacks.
        prefs.edit().putBoolean("shown", true).apply();
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
