/*
 * Maps a tab's position directly to a page index, so the tabs and the parameters pager's pages
 * must be in the same order.
 */
package app.audio.core;

import com.google.android.material.tabs.TabLayout;
import com.weldalia.ts.MainActivity;

/**
 * Shows the page of the selected parameter tab (pitch, tempo, volume).
 */
public class ParametersTabListener implements TabLayout.OnTabSelectedListener {

    public final MainActivity activity;

    public ParametersTabListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.viewPagerParameters.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
