package com.aldero.tellofpv.settings;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;

import com.aldero.tellofpv.util.Countable;

/**
 * Pages of one settings set in the main screen's pager. The same adapter serves every set, so a
 * page is kept under an id of its own fragment, not under its position.
 */
public class SettingsPagerAdapter extends FragmentPagerAdapter {
    private final TabLayout tabs;
    /**
     * Empty until setPages is called, so the pager first sees zero pages.
     */
    private Fragment[] pages = new Fragment[0];

    public SettingsPagerAdapter(FragmentManager fm, TabLayout tabs) {
        super(fm);
        this.tabs = tabs;
    }

    /**
     * Shows a new set: one tab per page, titled by the string its Countable gives; the first tab
     * turns the pager to page 0.
     */
    public void setPages(Fragment[] pages) {
        this.pages = pages;
        // All tabs are removed first, which keeps tabs and pages one to one.
        tabs.removeAllTabs();
        for (Fragment page : pages)
            tabs.addTab(tabs.getContext().getString(((Countable) page).getLabelRes()));
        // Called after pages is replaced, so getCount and getItem see the new set.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags a fragment by this id. An id based on position would hand a
        // page of a new set the fragment left from the old set at that position.
        return System.identityHashCode(pages[position]);
    }
}
