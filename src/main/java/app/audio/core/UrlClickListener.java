/*
 * View click handler that turns a string resource into an address and starts an ACTION_VIEW intent
 * for it; the resource is read at click time.
 */
package app.audio.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.weldalia.ts.R;

/**
 * Opens the address held in a string resource in a browser, by default the site of the program.
 * Subclasses pass another string id.
 */
public class UrlClickListener implements View.OnClickListener {

    private final Activity activity;
    private final int urlId;

    public UrlClickListener(Activity activity) {
        this(activity, R.string.url_site);
    }

    /**
     * Protected, so only subclasses choose the resource id; the public constructor always uses
     * url_site.
     */
    protected UrlClickListener(Activity activity, int urlId) {
        this.activity = activity;
        this.urlId = urlId;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(urlId))));
    }
}
