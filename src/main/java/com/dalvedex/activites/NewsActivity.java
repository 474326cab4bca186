/*
 * Shows the news section for one region chosen by the "TYPE" extra. It has four tabs in a
 * ViewPager (front page, most read, themes, countries), an app bar header and a navigation drawer.
 * getTypeDatas exposes the region code, and setTopNews fills and expands the header with the
 * featured article. Drawer picks are returned to the caller as "MENU_ITEM", and showNetworkError
 * reports failures in a Snackbar on the pager.
 */
package com.dalvedex.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.fragments.NewsNewsFragment;
import com.dalvedex.fragments.NewsPaysFragment;
import com.dalvedex.fragments.NewsReadFragment;
import com.dalvedex.fragments.NewsThemeFragment;
import com.dalvedex.models.News;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Rubrique actualités : "TYPE" "CI" (Côte d'ivoire, par défaut) ou "AF" (Afrique). Onglets à la une,
 * les plus lus, thèmes et pays, sous l'article à la une (setTopNews).
 */
public class NewsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mLeftNavigation;
    private News mTopNews;
    private String mTypeDatas;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AppBarLayout mAppBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // MainActivity n'envoie pas de TYPE : Côte d'ivoire
        mTypeDatas = getIntent().getStringExtra("TYPE");
        // A caller that omits TYPE gets "CI", so mTypeDatas is never null after this point.
        if (mTypeDatas == null)
            mTypeDatas = "CI";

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
        // Any code other than "CI", not only "AF", is given the title Afrique.
        setTitle(mTypeDatas.equals("CI") ? "Côte d'ivoire" : "Afrique");

        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // Replié jusqu'à setTopNews
        mAppBarLayout.setExpanded(false);

        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        // Reuses VideoActivity's pager adapter; the tabs appear in the order of the addFrag calls,
        // each with the title given.
        VideoActivity.ViewPagerAdapter adapter = new VideoActivity.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(NewsNewsFragment.create(), "À la une");
        adapter.addFrag(NewsReadFragment.create(), "Les plus lus");
        adapter.addFrag(new NewsThemeFragment(), "Thèmes");
        adapter.addFrag(NewsPaysFragment.create(), "Pays");
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // setupWithViewPager builds one tab per pager page and labels it with the adapter's page
        // title.
        tabLayout.setupWithViewPager(viewPager);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(menuItem.getItemId());
                // Returning false leaves the item unchecked, and the activity is finishing anyway.
                return false;
            }
        });
    }

    /**
     * Renvoie l'item du menu choisi ("MENU_ITEM") à l'appelant, comme VideoActivity.
     */
    private void handleNavigationItemSelected(int itemId) {
        // The id travels back in the result Intent, and what to open is left to the activity that
        // started this one.
        Intent data = new Intent();
        data.putExtra("MENU_ITEM", itemId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * "CI" ou "AF", jamais null : les onglets choisissent leurs fichiers avec.
     */
    public String getTypeDatas() {
        return mTypeDatas;
    }

    /**
     * Remplit l'en-tête avec l'article à la une ; un clic l'ouvre dans NewsContentActivity_new.
     */
    public void setTopNews(News topNews) {
        // Stored so the header click opens the latest article passed in.
        this.mTopNews = topNews;

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_news_layout);
        ImageView image = (ImageView) findViewById(R.id.image);
        TextView title = (TextView) findViewById(R.id.title);
        Picasso.get().load(mTopNews.getImage()).fit().centerCrop().placeholder(R.drawable.myloader).into(image);
        // The title is shortened with MainActivity.ellipsize to 88.
        title.setText(MainActivity.ellipsize(mTopNews.getTitle(), 88));
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font1.otf");
        title.setTypeface(font, Typeface.BOLD);

        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NewsContentActivity_new pages over a list, so the single article is wrapped in a
                // one-element list opened at position 0.
                ArrayList<News> list = new ArrayList<>();
                list.add(mTopNews);
                Intent intent = new Intent(NewsActivity.this, NewsContentActivity_new.class);
                intent.putExtra("POSITION", 0);
                intent.putParcelableArrayListExtra("NEWS", list);
                startActivityForResult(intent, 1);
            }
        });

        // The header is expanded only once it holds an article.
        mAppBarLayout.setExpanded(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showNetworkError() {
        String error = getResources().getString(R.string.error_text);
        // The Snackbar is anchored on the pager that was set up in onCreate.
        Snackbar.make(viewPager, error, Snackbar.LENGTH_LONG).show();
    }
}
