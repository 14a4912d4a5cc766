/*
 * Supplies the two input pages to MainActivity's input pager, with titles from string resources:
 * position 0 is the folder browser and 1 is the recorder.
 */
package app.audio.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.audio.FolderFragment;
import app.audio.RecordFragment;

import com.weldalia.ts.MainActivity;
import com.weldalia.ts.R;

/**
 * Pager adapter of the input tabs: the folder browser and the recorder.
 */
public class InputPagerAdapter extends FragmentPagerAdapter {

    public final MainActivity activity;
    /**
     * Both fragments are made with the adapter and handed out by getItem, so code that reaches
     * folderFragment or recordFragment through the adapter works with the pages it supplied.
     */
    public FolderFragment folderFragment = new FolderFragment();
    public RecordFragment recordFragment = new RecordFragment();

    public InputPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getResources().getString(position == 0 ? R.string.tab_label_files : R.string.tab_label_record);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the recorder; getCount limits positions to 0 and 1.
        return position == 0 ? folderFragment : recordFragment;
    }
}
