/*
 * Dialog button that opens the program's store page, found by package name.
 */
package app.audio.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the program for rating, in the market app or, without one, in a browser.
 */
public class RateClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final String packageName;

    public RateClickListener(Activity activity, String packageName) {
        this.activity = activity;
        // Appended after "id=" in both the market and the web address.
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The market scheme needs an installed app that handles it. When none does, startActivity
        // throws ActivityNotFoundException and the store's web page is opened in a browser
        // instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
