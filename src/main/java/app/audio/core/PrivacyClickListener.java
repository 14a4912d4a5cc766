/*
 * Click listener that opens the privacy policy address, held in string resources, through
 * UrlClickListener.
 */
package app.audio.core;

import android.app.Activity;

import com.weldalia.ts.R;

/**
 * Opens the privacy policy in a browser.
 */
public class PrivacyClickListener extends UrlClickListener {

    public PrivacyClickListener(Activity activity) {
        super(activity, R.string.url_privacy_policy);
    }
}
