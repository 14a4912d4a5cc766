/*
 * Click listener that opens the user agreement address, held in string resources, through
 * UrlClickListener.
 */
package app.audio.core;

import android.app.Activity;

import com.weldalia.ts.R;

/**
 * Opens the user agreement in a browser.
 */
public class AgreementClickListener extends UrlClickListener {

    public AgreementClickListener(Activity activity) {
        super(activity, R.string.url_user_agreement);
    }
}
