/*
 * Supplies three tab fragments, for pitch, time stretch and volume, to a pager, together with
 * their localized titles. The fragments are created once in the constructor, and getItem returns
 * those same instances on every call, so each tab keeps its fragment object for the adapter's
 * lifetime.
 */
package app.audio;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.weldalia.ts.R;

/**
 * Адаптер постраничного просмотра для настройки вкладок.
 */

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Количество вкладок.
     */
    public int tabCount = 3;

    /**
     * Контекст активити
     */
    public Context context;

    /**
     * Фрагмент функции Pitch Scaling (PS).
     */
    public PitchFragment psFragment;

    /**
     * Фрагмент функции Time Scaling (TS).
     */
    public TimeStretchFragment tsFragment;

    /**
     * Фрагмент Volume.
     */
    public VolumeFragment volumeFragment;


    /**
     * Создать новый {@link TabPagerAdapter} для данного контекста и менеджера фрагментов.
     *
     * @param context контекст активити
     * @param fm      менеджер фрагментов компонента
     */
    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;

        // Создать новые фрагменты, которые будут отображаться для каждой вкладки
        psFragment = new PitchFragment();
        // Created eagerly and held in public fields, so getItem never builds a new instance and
        // other code can reach each fragment directly.
        tsFragment = new TimeStretchFragment();
        volumeFragment = new VolumeFragment();
    }

    /**
     * Возвращает общее количество вкладок.
     *
     * @return количество вкладок (3)
     */
    @Override
    public int getCount() {
        // Returns the field rather than a constant; any position past 2 falls back to the pitch
        // tab in both getItem and getPageTitle.
        return this.tabCount;
    }

    /**
     * Возвращает заголовок каждой вкладки (Pitch Scaling, Time Scaling, Volume).
     *
     * @param position текущая отображаемая вкладка
     * @return название текущей отображаемой вкладки
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Starts with the pitch label so that any position outside 0–2 gets that title through the
        // default case.
        String tabTitle = context.getResources().getString(R.string.tab_label_ps);

        switch (position) {
            case 0:
                tabTitle = context.getResources().getString(R.string.tab_label_ps);
                break;

            case 1:
                tabTitle = context.getResources().getString(R.string.tab_label_ts);
                break;

            case 2:
                tabTitle = context.getResources().getString(R.string.tab_label_volume);
                break;

            default:
                break;
        }

        return tabTitle;
    }

    /**
     * Возвращает {@link Fragment} на позиции, указанной для каждой вкладки.
     *
     * @param position текущая отображаемая вкладка
     * @return фрагмент для текущей отображаемой вкладки
     */
    @Override
    public Fragment getItem(int position) {
        // Вернуть фрагмент в зависимости от номера вкладки
        switch (position) {
            case 0:
                return psFragment;

            case 1:
                return tsFragment;

            case 2:
                return volumeFragment;

            default:
                // Unknown positions, e.g. 3 if tabCount were raised, get the pitch fragment again.
                return psFragment;
        }
    }

}
