/*
 * Builds a four-tab pager. The outer class only encloses TabFragment, which inflates a tab strip
 * and a ViewPager, gives the pager an adapter on the child fragment manager, and links the tabs
 * after a post. The adapter maps positions 0 to 2 to the theme, video and music fragments, and
 * every other position to the communiqué fragment, with matching titles. getCount fixes the count
 * at four, so the fall-through after each switch serves position 3.
 */
package com.dalvedex.fragments;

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

/**
 * Onglets MEDIA : thème préféré, vidéos, musiques et communiqués.
 */
public class ThemeFragment {

    public static class TabFragment extends Fragment {

        private TabLayout tabLayout;
        private ViewPager viewPager;

        public TabFragment() {

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View x = inflater.inflate(R.layout.tab_layout, null);
            tabLayout = (TabLayout) x.findViewById(R.id.tabs);
            viewPager = (ViewPager) x.findViewById(R.id.viewpager);
            // The child fragment manager makes the pages belong to this fragment rather than to
            // the activity.
            viewPager.setAdapter(new ThemeFragmentAdapter(getChildFragmentManager()));

            // Les onglets sont créés une fois tabLayout attaché, puis reçoivent la police.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    // setupWithViewPager creates one tab per page using getPageTitle, so the loop
                    // below sees the four tabs.
                    tabLayout.setupWithViewPager(viewPager);

                    // Walks the tab strip: the TabLayout's first child holds one view group per
                    // tab, and each TextView inside gets the bold font.
                    ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                    for (int j = 0; j < vg.getChildCount(); j++) {
                        ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                        for (int i = 0; i < vgTab.getChildCount(); i++) {
                            View tabViewChild = vgTab.getChildAt(i);
                            // The post can run after the fragment is detached; getActivity is then
                            // null, so the font is skipped.
                            if (tabViewChild instanceof TextView && TabFragment.this.getActivity() != null) {
                                Typeface font = Typeface.createFromAsset(TabFragment.this.getActivity().getAssets(), "fonts/font1.otf");
                                ((TextView) tabViewChild).setTypeface(font, Typeface.BOLD);
                            }
                        }
                    }
                }
            });

            return x;
        }

        class ThemeFragmentAdapter extends FragmentPagerAdapter {

            public ThemeFragmentAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                // Each call returns a new fragment; FragmentPagerAdapter calls this only when it
                // has no fragment yet for that position.
                switch (position) {
                    case 0:
                        return new HomeThemeFragment();
                    case 1:
                        return new HomeVideoFragment();
                    case 2:
                        return new HomeMusicFragment();
                }
                // Position 3, and any other value, gets the communiqué fragment.
                return new HomeCommuniqueFragment();
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the same position order as getItem.
                switch (position) {
                    case 0:
                        return "Mon Thème";
                    case 1:
                        return "Vidéos";
                    case 2:
                        return "Musiques";
                }
                return "Communiqués";
            }
        }
    }
}
