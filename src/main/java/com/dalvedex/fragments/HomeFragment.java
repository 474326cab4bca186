/*
 * Holds a plain fragment that inflates the news layout and a nested tab screen that pairs a
 * TabLayout with a ViewPager over three child fragments. TabFragment builds the pager with its own
 * adapter. Once the tab bar is laid out, it links the two and sets a bold custom font on each tab
 * label. The adapter creates page fragments by position and records each one in a map, which
 * currentVisibleFragment reads to return the page now shown and which destroyItem cleans up.
 */
package com.dalvedex.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvedex.R;

import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.news_layout, null);
        return layout;
    }

    public static class TabFragment extends Fragment {
        /**
         * Page count returned by getCount; getItem and getPageTitle cover only positions 0 to 2.
         */
        public static int int_items = 3;
        private HomeFragmentAdapter mAdapter;

        /**
         * TabLayout implemenatation
         */
        public static TabLayout tabLayout;
        /**
         * Both fields are static, so the last TabFragment to build its view owns these references.
         */
        public static ViewPager viewPager;

        public TabFragment() {

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            /**
             * Inflate tab_layout and setup Views.
             */
            View x = inflater.inflate(R.layout.tab_layout, null);
            tabLayout = (TabLayout) x.findViewById(R.id.tabs);

            /**
             *Set an Apater for the View Pager
             */
            viewPager = (ViewPager) x.findViewById(R.id.viewpager);
            mAdapter = new HomeFragmentAdapter(getChildFragmentManager(), getContext());
            viewPager.setAdapter(mAdapter);

            // Posted so it runs once the tab bar is attached. setupWithViewPager makes one tab per
            // page using the adapter's titles, and the loops then reach each tab through the strip
            // at child 0.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);

                    // Apply the custom font to every tab label
                    ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                    int tabsCount = vg.getChildCount();
                    for (int j = 0; j < tabsCount; j++) {
                        ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                        int tabChildsCount = vgTab.getChildCount();
                        for (int i = 0; i < tabChildsCount; i++) {
                            View tabViewChild = vgTab.getChildAt(i);
                            if (tabViewChild instanceof TextView) {
                                // Skipped if the fragment has lost its activity by the time the
                                // post runs, since the font is loaded from its assets.
                                if (TabFragment.this.getActivity() != null) {
                                    Typeface font = Typeface.createFromAsset(TabFragment.this.getActivity().getAssets(), "fonts/font1.otf");
                                    ((TextView) tabViewChild).setTypeface(font, Typeface.BOLD);
                                }
                            }
                        }
                    }
                }
            });


            return x;
        }

        /**
         * Returns null when the map holds no fragment for the current position, for a page whose
         * fragment was not made by this adapter's getItem.
         */
        public Fragment currentVisibleFragment() {
            int position = viewPager.getCurrentItem();
            HomeFragmentAdapter adapter = (HomeFragmentAdapter) viewPager.getAdapter();
            return adapter.getFragment(position);
        }

        public HomeFragmentAdapter getmAdapter() {
            return mAdapter;
        }

        // create an adapter class for the views
        public class HomeFragmentAdapter extends FragmentPagerAdapter {
            private Context mContext;
            /**
             * Maps each position to the fragment made for it; entries are added in getItem and
             * removed in destroyItem.
             */
            private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

            public HomeFragmentAdapter(FragmentManager fm, Context cx) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;

                switch (position) {
                    case 0:
                        fragment = new HomeNewsFragment();
                        break;
                    case 1:
                        fragment = new HomeNewsAfriqueFragment();
                        break;
                    case 2:
                        fragment = new HomePaysFragment();
                        break;
                }

                // A position outside 0 to 2 stores null and returns it.
                mPageReferenceMap.put(position, fragment);
                return fragment;
            }

            public Fragment getFragment(int key) {
                return mPageReferenceMap.get(key);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                super.destroyItem(container, position, object);
                mPageReferenceMap.remove(position);
            }

            @Override
            public int getCount() {
                return int_items;

            }

            @Override
            public CharSequence getPageTitle(int position) {
                String titleTab = null;
                switch (position) {
                    case 0:
                        titleTab = "Côte d'ivoire";
                        break;
                    case 1:
                        titleTab = "Afrique";
                        break;
                    case 2:
                        titleTab = "Mon Pays";
                        break;
                }
                return titleTab;
            }
        }
    }
}
