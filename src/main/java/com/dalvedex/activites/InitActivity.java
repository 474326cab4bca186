/*
 * Runs a three-page first-launch wizard in a ViewPager: a welcome page, a configuration page and a
 * commit page. The adapter creates the pages, and in instantiateItem it keeps a reference to
 * whichever configuration page the pager actually shows, whether new or restored. commit() reads
 * that page's choices and turns the country and theme labels into ids. It then saves everything to
 * the default SharedPreferences and replaces the wizard with TestActivity.
 */
package com.dalvedex.activites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.fragments.InitCommitFragment;
import com.dalvedex.fragments.InitConfigFragment;
import com.dalvedex.fragments.InitWelcomeFragment;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Assistant du premier lancement : bienvenue, choix des préférences, validation.
 */
public class InitActivity extends AppCompatActivity {

    private ViewPager viewPager;

    /**
     * La page de configuration réellement affichée par le pager (nouvelle ou restaurée).
     */
    private InitConfigFragment mConfigFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new InitAdapter(getSupportFragmentManager()));
    }

    /**
     * Enregistre les choix de la page de configuration (identifiants des libellés choisis, comme
     * SettingActivity) puis ouvre l'accueil.
     */
    public void commit() {
        // The configuration page is position 1, so with the pager's default offscreen limit of one
        // it is instantiated as soon as page 0 or page 2 is displayed, and mConfigFragment is set
        // from then on.
        HashMap<String, Object> configs = mConfigFragment.getConfigs();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // The map must hold a Boolean under this key, because the cast unboxes it.
        editor.putBoolean("setting_notification", (Boolean) configs.get("setting_notification"));
        // Labels are turned into ids and stored as strings, so an id of 3 is saved as "3".
        editor.putString("setting_pays", String.valueOf(MainActivity.findIdByPays((String) configs.get("setting_pays"), this)));
        editor.putString("setting_theme", String.valueOf(MainActivity.findIdByTheme((String) configs.get("setting_theme"), this)));
        // commit() writes synchronously, so the values are on disk before the next activity
        // starts.
        editor.commit();

        startActivity(new Intent(this, TestActivity.class));
        // Finishing removes the wizard from the back stack.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    class InitAdapter extends FragmentPagerAdapter {

        public InitAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0 :
                    return new InitWelcomeFragment();
                case 1 :
                    return new InitConfigFragment();
            }
            // Every position other than 0 and 1 gets the commit page, and with getCount at 3 that
            // is only position 2.
            return InitCommitFragment.create();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Après une recréation, le pager reprend les fragments restaurés sans appeler getItem :
            // la référence est donc prise ici.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof InitConfigFragment) {
                mConfigFragment = (InitConfigFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
