/*
 * Shows the music section: a toolbar whose back arrow closes the screen, a MusicFragment in the
 * container, a navigation drawer, and an app bar header that stays collapsed until setTopMusic
 * fills it with the featured track. Picking a drawer item returns its id as the activity result
 * and closes the screen. A click on the header opens MusicActivity1 with the track, and the search
 * action opens SearchActivity with TYPE 3. showNetworkError shows a long Snackbar on the
 * container.
 */
package com.dalvedex.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.fragments.MusicFragment;
import com.dalvedex.models.Music;
import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Rubrique musique, comme VideoActivity : onglets toutes les musiques et les plus téléchargées,
 * sous la musique à la une (setTopMusic).
 */
public class MusicActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mLeftNavigation;
    private Music mTopMusic;

    private View mContainer;
    private AppBarLayout mAppBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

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

        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // Replié jusqu'à setTopMusic
        mAppBarLayout.setExpanded(false);

        // Onglets "Musiques" et "Les plus Telechargees"
        mContainer = findViewById(R.id.containerView);
        // This runs only on first creation. After a recreation the fragment manager restores the
        // MusicFragment itself, and replacing it again would throw away that restored fragment and
        // its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.containerView, new MusicFragment()).commit();
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(menuItem.getItemId());
                // Returning false leaves the item unchecked in the drawer.
                return false;
            }
        });
    }

    /**
     * Renvoie l'item du menu choisi ("MENU_ITEM") à l'appelant, comme VideoActivity.
     */
    private void handleNavigationItemSelected(int itemId) {
        // The id travels back in the result Intent, and acting on it is left to the activity that
        // started this one.
        Intent data = new Intent();
        data.putExtra("MENU_ITEM", itemId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Remplit l'en-tête avec la musique à la une ; un clic l'ouvre dans MusicActivity1.
     */
    public void setTopMusic(Music topMusic) {
        // Kept in a field so the click listener below opens the latest track passed in.
        this.mTopMusic = topMusic;

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_music_layout);
        ImageView image = (ImageView) findViewById(R.id.image);
        TextView title = (TextView) findViewById(R.id.title);
        TextView genre = (TextView) findViewById(R.id.info_text3);
        Picasso.get().load(mTopMusic.getImage()).fit().centerCrop().placeholder(R.drawable.myloader).into(image);
        // The title is shortened with MainActivity.ellipsize to 88 before it is shown.
        title.setText(MainActivity.ellipsize(mTopMusic.getTitle(), 88));
        // The font file is loaded from assets on every call.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font1.otf");
        title.setTypeface(font, Typeface.BOLD);
        genre.setText(mTopMusic.getGenre());

        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MusicActivity.this, MusicActivity1.class);
                // Sent as a Parcelable; MusicActivity1 reads it back with getParcelableExtra under
                // the same "MUSIC" key.
                intent.putExtra("MUSIC", mTopMusic);
                startActivityForResult(intent, 1);
            }
        });

        // The header is expanded only now that it has content.
        mAppBarLayout.setExpanded(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_music, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            // type de recherche 3 : Musique
            intent.putExtra("TYPE", 3);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showNetworkError() {
        String error = getResources().getString(R.string.error_text);
        // The Snackbar is anchored on the fragment container that was looked up in onCreate.
        Snackbar.make(mContainer, error, Snackbar.LENGTH_LONG).show();
    }
}
