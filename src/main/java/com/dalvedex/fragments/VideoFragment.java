/*
 * Hosts a two-tab pager whose pages come from VideoVideoFragment.create and
 * VideoVueFragment.create, titled "Videos" and "Les plus vues". The pages are managed by this
 * fragment's child fragment manager. The tab strip is tied to the pager in a posted task that runs
 * after the view is returned. The tab layout and pager sit in static fields, so they hold the
 * views of the most recently created instance.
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

public class VideoFragment extends Fragment {

    /**
     * Page count returned by getCount. getItem and getPageTitle handle only positions 0 and 1 and
     * return null for any other position.
     */
    public static int int_items = 2;
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_layout1, null);
        // Initializing the TabLayout
        tabLayout = (TabLayout)view.findViewById(R.id.tabs);
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the pages owned by this fragment rather than by the
        // activity.
        viewPager.setAdapter (new VideoAdapter (getChildFragmentManager()));

        // Posting defers the link to a later turn of the UI thread, after this method has returned
        // the view.
        tabLayout.post (new Runnable () {
            @Override
            public void run() {
                tabLayout.setupWithViewPager (viewPager);
            }
        });
        return view;
    }

    class VideoAdapter extends FragmentPagerAdapter {

        public VideoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0 :
                    return VideoVideoFragment.create ();
                case 1 :
                    return VideoVueFragment.create ();
            }
            return null;
        }

        @Override
        public int getCount() {
            return int_items;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0 :
                    return "Videos";
                case 1 :
                    return "Les plus vues";

            }
            return null;
        }
    }
}
