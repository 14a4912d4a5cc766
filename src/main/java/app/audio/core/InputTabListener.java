/*
 * Reuses ParametersTabListener's activity field and its empty unselected and reselected handlers,
 * and overrides only the selection handler.
 */
package app.audio.core;

import com.google.android.material.tabs.TabLayout;
import com.weldalia.ts.MainActivity;

/**
 * Shows the page of the selected input tab; the files tab shows the local folder again, which
 * binds the browser once the permissions are granted.
 */
public class InputTabListener extends ParametersTabListener {

    public InputTabListener(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moves the input pager rather than the parameters pager and does not call super. Clicking
        // the already selected files tab reaches the empty onTabReselected, so the folder is
        // reloaded only after switching away and back.
        activity.viewPagerInput.setCurrentItem(tab.getPosition());
        if (tab.getPosition() == 0) {
            activity.inputPagerAdapter.folderFragment.showLocalFolder();
        }
    }
}
