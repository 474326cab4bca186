/*
 * Hosts two tabs in a ViewPager: the paged music list first and the most-downloaded list second.
 * The pager is filled from the child fragment manager, and the tab strip is linked to it in a
 * posted Runnable, so the link happens on a later pass of the UI thread after onCreateView
 * returns. tabLayout and viewPager are static, so each new view replaces the references held by
 * every instance.
 */
package com.dalvedex.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvedex.R;

public class MusicFragment extends Fragment {

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count returned by getCount; getItem and getPageTitle only handle positions 0 and 1, so
     * any larger count yields null pages and titles.
     */
    public static int int_items = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_layout1, null);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the two page fragments nested inside this fragment
        // instead of the activity's manager.
        viewPager.setAdapter(new MusicAdapter(getChildFragmentManager()));
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        return view;
    }

    class MusicAdapter extends FragmentPagerAdapter {
        public MusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MusicMusicFragment();
                case 1:
                    return new MusicDownloadFragment();
            }
            // Reached only for positions beyond the two handled above.
            return null;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Musiques";
               case 1:
                    return "Les plus Telechargees";
            }
            return null;
        }
    }

}
