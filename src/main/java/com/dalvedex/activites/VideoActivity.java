/*
 * Presents videos in two tabs, a general list and a most-viewed list, each a fragment held by the
 * nested ViewPagerAdapter and linked to a TabLayout. The app bar starts collapsed; setTopVideo
 * fills its header with one video's image, title and genre, expands it, and makes the header open
 * VideoActivity1 for that video. The search menu item opens SearchActivity for videos, and a
 * drawer pick ends the activity with the chosen menu id as its result. Tab labels get the custom
 * font in a posted runnable, once the tab views exist.
 */
package com.dalvedex.activites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.fragments.VideoVideoFragment;
import com.dalvedex.fragments.VideoVueFragment;
import com.dalvedex.models.Video;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VideoActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mLeftNavigation;
    private ImageView mImageTop;
    /**
     * The video shown in the header; the header's click handler reads this field when tapped, so a
     * later setTopVideo changes what opens.
     */
    private Video mTopVideo;

    /**
     * Reference to this activity used inside the posted runnable to load the font from assets.
     */
    private Activity self;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AppBarLayout mAppBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        self = this;

        mToolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // Starts collapsed so the empty header stays hidden until setTopVideo expands it.
        mAppBarLayout.setExpanded(false);

        final TextView toptitle = (TextView) findViewById(R.id.title);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font1.otf");
        toptitle.setTypeface(font, Typeface.BOLD);
        // A negative extra spacing of 2 pixels pulls the title's lines closer; setTopVideo applies
        // the same styling again.
        toptitle.setLineSpacing(-2.0f, 1.0f);

        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Both fragments are added before setAdapter, because the adapter is never told of changes
        // afterwards.
        adapter.addFrag(VideoVideoFragment.create(), "Vidéos");
        adapter.addFrag(VideoVueFragment.create(), "Les plus vues");
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Builds one tab per page, each labelled with getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Selecting a tab moves the pager to the same index; the other two callbacks do nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // apply the custom font to the tab titles
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs again once the layout pass has happened, so the tab views walked below are
                // the ones this call creates.
                tabLayout.setupWithViewPager(viewPager);

                // Child 0 of the TabLayout is the strip that holds one view per tab; every
                // TextView inside each tab view gets the font.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                int tabsCount = vg.getChildCount();
                for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView && self != null) {
                    // setTextSize(float) is in sp, but the tab view sets its own text size
                    // (14 sp) back each time it measures the label, so 150 sp is never drawn.
                    Typeface font = Typeface.createFromAsset(self.getAssets(), "fonts/font1.otf");
                    ((TextView) tabViewChild).setTypeface(font, Typeface.NORMAL);
                    ((TextView) tabViewChild).setTextSize(150);
                }
                }
                }
                }
            });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(menuItem.getItemId());
                return false;
            }
        });
    }

    /**
     * Hands the chosen drawer item id back with RESULT_OK and closes, leaving the calling activity
     * to act on it.
     */
    private void handleNavigationItemSelected(int itemId) {
        Intent data = new Intent();
        data.putExtra("MENU_ITEM", itemId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Must be called after onCreate, since it expands mAppBarLayout; the title goes through
     * MainActivity.ellipsize with 88, and Picasso fits and centre-crops the image, showing the
     * loader drawable until it arrives.
     */
    public void setTopVideo(Video topVideo)    {
        this.mTopVideo = topVideo;

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_video_layout);
        ImageView image = (ImageView) findViewById(R.id.image);
        TextView title = (TextView) findViewById(R.id.title);
        TextView genre = (TextView) findViewById(R.id.info_text3);
        Picasso.get().load(mTopVideo.getImage()).fit().centerCrop().placeholder(R.drawable.myloader).into(image);
        title.setText(MainActivity.ellipsize(mTopVideo.getTitle(), 88));
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font1.otf");
        title.setTypeface(font, Typeface.BOLD);
        title.setLineSpacing(-2.0f, 1.0f);
        genre.setText(mTopVideo.getGenre());

        // Each call replaces the previous click listener, so only the latest one acts.
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoActivity.this,VideoActivity1.class);
                intent.putExtra("VIDEO", mTopVideo);
                // Opens the video's own screen with request code 1.
                startActivityForResult(intent,1);
            }
        });

        mAppBarLayout.setExpanded(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Scales a drawable resource's bitmap to width × height without bilinear filtering; the
     * resource must be a BitmapDrawable, or the cast throws.
     */
    private Drawable resize(int drawableResId, int width, int height) {
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, drawableResId)).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(this,SearchActivity.class);
            // search type 2: videos
            intent.putExtra("TYPE", 2);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFrag fills together, so page i's
     * fragment and title share an index; asking for a position beyond those added throws.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public void showNetworkError(){
        String error = getResources().getString(R.string.error_text);
        // The snackbar is anchored to the pager.
        Snackbar.make(viewPager, error, Snackbar.LENGTH_LONG).show();
    }
}
