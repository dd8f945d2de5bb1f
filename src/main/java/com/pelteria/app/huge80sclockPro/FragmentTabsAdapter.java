/*
 * Backs a tab pager with two parallel lists, one of fragments and one of titles, kept at matching
 * indexes because addFragment appends to both; getCount, getPageTitle and getItem all read these
 * lists by position.
 */
package com.pelteria.app.huge80sclockPro;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    private final List<String> titles = new ArrayList<>();

    FragmentTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // The modulo wraps a position past the end back to the start, so position 5 with 4
        // fragments returns the second fragment.
        return fragments.get(position % fragments.size());
    }

    void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
