/*
 * Shows the settings screen for notifications, country and theme, using an AppCompatDelegate so
 * that a PreferenceActivity can carry an app-compat toolbar. onCreate fills the two lists from
 * MainActivity's builders, writes each saved choice into its summary, and attaches change
 * listeners. Those listeners write the choice to the default SharedPreferences under the
 * preference's own key. Country and theme are stored as ids looked up from the chosen label, with
 * "0" and "-1" as their unset values. Lifecycle callbacks are passed on to the delegate.
 */
package com.dalvedex.activites;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dalvedex.MainActivity;
import com.dalvedex.R;

import java.util.ArrayList;

public class SettingActivity extends PreferenceActivity {

    private Toolbar mToolbar;
    private CheckBoxPreference setting_notification;
    private ListPreference setting_pays, setting_theme;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The delegate's view factory and onCreate must run before super.onCreate so that inflated
        // widgets get their app-compat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Goes through the overridden setContentView below, so the delegate installs the layout.
        setContentView(R.layout.activity_setting);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        addPreferencesFromResource(R.xml.preferences);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Set icon
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set toolbar title
        mToolbar.setTitle(getString(R.string.sub_parametres));

        //
        // Notifications preferences
        //
        setting_notification = (CheckBoxPreference) findPreference("setting_notification");
        // The stored flag, true when unset, becomes the checkbox default.
        Boolean prefNotif = load_notification();
        setting_notification.setDefaultValue(prefNotif);
        setting_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value arrives as an Object and is parsed back to a boolean from its
                // string form. Returning true accepts the change.
                return save_notification(Boolean.valueOf(o.toString()));
            }
        });

        //
        // Pays preferences
        //
        setting_pays = (ListPreference) findPreference("setting_pays");
        ArrayList pays = MainActivity.build_pays(getBaseContext());
        ArrayList paysID = MainActivity.build_paysID(getBaseContext());
        // ListPreference pairs entries with values by index, so the name list and the id list must
        // be in the same order.
        setting_pays.setEntries((CharSequence[]) pays.toArray(new CharSequence[pays.size()]));
        setting_pays.setEntryValues((CharSequence[]) paysID.toArray(new CharSequence[paysID.size()]));
        load_pays();
        setting_pays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                return save_pays(((String) o));
            }
        });

        //
        // Theme preferences
        //
        setting_theme = (ListPreference) findPreference("setting_theme");
        ArrayList theme = MainActivity.build_theme(getBaseContext());
        // The first element is removed from both theme lists together, which keeps labels and ids
        // aligned by index.
        theme.remove(0);
        ArrayList themeID = MainActivity.build_themeID(getBaseContext());
        themeID.remove(0);
        setting_theme.setEntries((CharSequence[]) theme.toArray(new CharSequence[theme.size()]));
        setting_theme.setEntryValues((CharSequence[]) themeID.toArray(new CharSequence[themeID.size()]));
        load_theme();
        setting_theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                return save_theme(o.toString());
            }
        });
    }




    /**
     * Returns true when the flag is unset, or when reading it throws, for example because the key
     * holds a value that is not a boolean.
     */
    private boolean load_notification() {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return settings.getBoolean("setting_notification", true);
        } catch (Exception e) {
            return true;
        }
    }

    private boolean save_notification(Boolean notification) {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("setting_notification", notification);
        // commit writes synchronously before the listener returns.
        editor.commit();
        return true;
    }

    /**
     * "0" means no country has been chosen, and the summary then stays as the preference layout
     * defines it.
     */
    private void load_pays() {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pays_id = preferences.getString("setting_pays", "0");
        // Check settings
        if (!pays_id.equals("0")) {
            String appData = MainActivity.findPaysById(pays_id, getBaseContext());
            setting_pays.setSummary(appData);
        }
    }

    private boolean save_pays(String pays) {
        // Maps the chosen entry value back to its label, then asks MainActivity for that label's
        // id. A lookup result of -1 is stored as "0", the unset value, and the summary shows the
        // default text.
        String appData = setting_pays.getEntries()[setting_pays.findIndexOfValue(pays)].toString();
        int pays_id = MainActivity.findIdByPays(appData, getBaseContext());
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (pays_id == -1) {
            pays_id = 0;
        }
        editor.putString("setting_pays", String.valueOf(pays_id));
        editor.commit();
        if (pays_id != 0) {
            setting_pays.setSummary(appData);
        } else {
            setting_pays.setSummary(getResources().getString(R.string.Parametres_pays1));
        }
        return true;
    }

    private void load_theme() {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the country, the summary is always set, even for the unset id "-1", from whatever
        // findThemeById returns.
        String theme_id = preferences.getString("setting_theme", "-1");
        String theme = MainActivity.findThemeById(theme_id, getBaseContext());
        setting_theme.setSummary(theme);
    }

    private boolean save_theme(String theme) {
        String appData = setting_theme.getEntries()[setting_theme.findIndexOfValue(theme)].toString();
        // The stored id comes from looking up the label, not from the entry value passed in.
        int theme_id = MainActivity.findIdByTheme(appData, getBaseContext());
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("setting_theme", String.valueOf(theme_id));
        editor.commit();
        // A lookup result of -1 is stored as is and shows the default theme text.
        if (theme_id != -1) {
            setting_theme.setSummary(appData);
        } else {
            setting_theme.setSummary(getResources().getString(R.string.Parametres_theme1));
        }
        return true;
    }

    private Drawable resize(int resource_id, int width, int height) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, resource_id);
        Bitmap resized = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), width, height, false);
        return new BitmapDrawable(getResources(), resized);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Routes the layout through the delegate so the app-compat toolbar in activity_setting
        // works in a PreferenceActivity.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * PreferenceActivity has no setSupportActionBar, so this stand-alone helper passes the toolbar
     * to the delegate.
     */
    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    private AppCompatDelegate mDelegate;

    /**
     * Creates the delegate on first use and reuses it afterwards, so every call works on one
     * instance. It is created with no callback.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
