/*
 * Supplies a ViewPager with a fixed list of quiz fragments, using the list's size and its index
 * order.
 */
package com.velbetec.speechtrainer.testprep.media;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class QuizPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public QuizPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The caller's list is kept by reference, so later changes to it change the count and
        // items; the pager learns of them only through notifyDataSetChanged.
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions come from the pager and must lie between 0 and getCount() - 1.
        return fragments.get(position);
    }
}
