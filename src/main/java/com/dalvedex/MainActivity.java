/*
 * Runs the main screen: a toolbar, a left and a right navigation drawer, and a container whose
 * fragment is swapped by drawer choices. onCreate sets up an interstitial ad that shows once on
 * its first load and is reloaded after each close. It also puts the home tabs in the container on
 * first creation and fills the country grid from resources. Left-drawer items either swap in the
 * Média tabs or start other screens for a result, and any menu id sent back is routed through the
 * same handler, while a settings result refreshes the home country and theme pages. Static helpers
 * serve other screens: text truncation and HTML stripping, lookups in the "id;name" country and
 * theme arrays, relative-time text, a view-count request, sharing, image download and
 * internal-file read and write.
 */
package com.dalvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvedex.activites.AboutActivity;
import com.dalvedex.activites.MusicActivity;
import com.dalvedex.activites.NewsActivity;
import com.dalvedex.activites.NewsContentActivity;
import com.dalvedex.activites.SearchActivity;
import com.dalvedex.activites.SettingActivity;
import com.dalvedex.activites.VideoActivity;
import com.dalvedex.adapters.MenuPaysAdapter;
import com.dalvedex.fragments.HomeFragment;
import com.dalvedex.fragments.HomeNewsFragment;
import com.dalvedex.fragments.HomePaysFragment;
import com.dalvedex.fragments.HomeThemeFragment;
import com.dalvedex.fragments.ThemeFragment;
import com.dalvedex.models.Pays;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {
	private Toolbar 			mToolbar;
	private NavigationView 		mLeftNavigation, mRightNavigation;
	private DrawerLayout 		mDrawerLayout;
	private GridView 			mGridview_sidemenu_pays;
	private FragmentManager 	mFragmentManager;
	private FrameLayout 		mContainerView;
	private InterstitialAd 		mInterstitialAd;
	/**
	 * Request code for the settings screen; onActivityResult matches it to refresh the home pages,
	 * and it differs from the menu code so the two kinds of result never mix.
	 */
	private int 				REQUEST_CODE_SETTINGS		= 3;	
	/**
	 * Request code for every screen opened from the left drawer; a MENU_ITEM extra sent back with
	 * RESULT_OK is handled as if that drawer item had been picked here.
	 */
	private final int 	 		REQUEST_CODE_NAVIGATION_MENU = 1;
	/**
	 * Becomes true when the first interstitial is closed; from then on onAdLoaded stops showing
	 * ads, so later loads are only kept ready.
	 */
	private Boolean 			mAdShowed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Loads the next ad as soon as one is closed; because the flag is set here, that
				// next ad is not shown on its own when it arrives.
				requestNewInterstitial();
				mAdShowed = true;
			}
			
			@Override
			public void onAdLoaded() {
                // Only the ad loaded before any close is shown automatically.
                if (!mAdShowed)
				    mInterstitialAd.show();
			}
		});
		// First load; when it completes, onAdLoaded shows it because mAdShowed is still false.
		requestNewInterstitial();
		mContainerView 			= (FrameLayout) 	findViewById(R.id.containerView);
		mDrawerLayout 			= (DrawerLayout) 	findViewById(R.id.drawerLayout);
		mLeftNavigation 		= (NavigationView) 	findViewById(R.id.left_drawer);
		mRightNavigation 		= (NavigationView) 	findViewById(R.id.right_drawer);
		mToolbar 				= (Toolbar)		   	findViewById(R.id.toolbar);
		mGridview_sidemenu_pays = (GridView) 		findViewById(R.id.gridview_sidemenu_pays);
		mToolbar.setNavigationIcon(R.drawable.logo_app);
		mToolbar.setLogo(R.drawable.logo_app);  // Logo toolbar
		// Sets the default font and the attribute a view can use to pick its own font; fonts are
		// applied through the context wrapper installed in attachBaseContext.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/font1.otf")
				.setFontAttrId(R.attr.fontPath)
				.build());
		setSupportActionBar(mToolbar);
	    // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
	    // two lines must stay in this order.
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
		mFragmentManager = getSupportFragmentManager();
		// Only on first creation; after a recreation the fragment manager restores whatever was in
		// the container, and replacing it here would throw that state away.
		if( savedInstanceState == null) {
			mFragmentManager.beginTransaction().replace(R.id.containerView, new HomeFragment.TabFragment()).commit();
		}
		// Left navigation drawer.
		mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				mDrawerLayout.closeDrawers();
				handleNavigationItemSelected(menuItem.getItemId());
				// Returning false leaves the item not marked as selected in the drawer.
				return false;
			}
		});
		// Right navigation drawer.
		mRightNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				mDrawerLayout.closeDrawers();
				// Only this item acts; any other right-drawer item just closes the drawers.
				if(menuItem.getItemId() == R.id.nav_right_ci) {
					mFragmentManager.beginTransaction().replace(R.id.containerView, new HomePaysFragment()).commit();
					mToolbar.setTitle(menuItem.getTitle());	
				}
				return false;
			}
		});
		// Synchronisation toggle avec drawer layout.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
		// The toggle follows drawer slides through this listener, and syncState then matches its
		// icon to the drawers' current open or closed state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		// Dynamic Menu
		ArrayList<Pays> pays_menu = build_pays2( this );
		// Drops the first parsed entry of the country array, so the grid shows the remaining
		// entries in array order; with N entries the grid gets N-1.
		pays_menu.remove(0);
		MenuPaysAdapter paysMenuAdapter = new MenuPaysAdapter(this, pays_menu);
		mGridview_sidemenu_pays.setAdapter(paysMenuAdapter);
	}
	/**                           ADMOB INTERSTITIAL                      **/
    private void requestNewInterstitial() {
    	// A new request is built for each load.
    	AdRequest adRequest = new AdRequest.Builder().build();
    	mInterstitialAd.loadAd(adRequest);
	}
	/**
	 * Traitement du résultats après un startActivityForResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUETE de Menu.
		if( requestCode == REQUEST_CODE_NAVIGATION_MENU && resultCode == RESULT_OK)
			handleNavigationItemSelected(data.getIntExtra("MENU_ITEM", -1));
		// REQUETE de Paramètres.
		// Only the home tabs hold the pages refreshed here. The Média tabs or the pays list that a
		// drawer put in the container are left as they are.
		if (requestCode == REQUEST_CODE_SETTINGS && getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof HomeFragment.TabFragment){
        	// Retrieve current choices.
    		SharedPreferences mSettingsPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	// Tab fragment & adapter
    		HomeFragment.TabFragment mFragmentsTabs = (HomeFragment.TabFragment)  getSupportFragmentManager().findFragmentById(R.id.containerView);
    		// Page 2 of the tab adapter is checked twice below, and each check acts only when that
    		// page is of its own type.
    		HomeFragment.TabFragment.HomeFragmentAdapter mAdapter = mFragmentsTabs.getmAdapter();

    		// Refresh pays fragment.
    		Fragment paysPage = mAdapter.getFragment(2);
    		// getFragment gives null when that page has not been created yet; nothing is refreshed
    		// then.
    		if(paysPage != null && paysPage instanceof HomePaysFragment) {
    			HomePaysFragment mPaysFragment = (HomePaysFragment)  paysPage;
    			// "1" is used when the setting was never saved.
    			String mCurrentChoice 	= mSettingsPrefs.getString("setting_pays", "1");
    			String mPreviousChoice 	= mPaysFragment.getmPreferedPays();
    			if( mCurrentChoice != mPreviousChoice){
    				// loadSettings runs before refresh so the refreshed list uses the newly stored
    				// country.
    				mPaysFragment.loadSettings(); // Modifier current pays.
    				mPaysFragment.refresh(); 	  // Rafraichir la liste.
    			}
    		}
    		// Refresh theme fragment.
    		Fragment themePage = mAdapter.getFragment(2);
    		if(themePage != null && themePage instanceof HomeThemeFragment) {
    			HomeThemeFragment mThemeFragment = (HomeThemeFragment)  themePage;
    			// Same steps for the theme page: read the stored theme, defaulting to "1", reload
    			// the page's settings, then refresh.
    			String mCurrentChoice 	= mSettingsPrefs.getString("setting_theme", "1");
    			String mPreviousChoice 	= mThemeFragment.getmPreferedTheme();
    			if( mCurrentChoice != mPreviousChoice){			
    				mThemeFragment.loadSettings();
    				mThemeFragment.refresh();
    			}
    		}
		}
	}
	/**
	 * Called from the left drawer and from onActivityResult with an id sent back by a child
	 * screen; an id that matches no case, such as the -1 given when MENU_ITEM is absent, does
	 * nothing.
	 */
	private void handleNavigationItemSelected(int menuItem) {
		Intent intent = null;
		switch (menuItem) {
			case R.id.nav_left_actualite:  // Actualités
				intent = new Intent(this, NewsActivity.class);
				// Started for a result with the menu code so the child can send back another
				// drawer item to open.
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;
			case R.id.nav_left_top: // MEDIA
				// commitAllowingStateLoss does not throw when the activity's state has already
				// been saved, which can be the case when this runs from onActivityResult; the swap
				// is then missing from the saved state.
				mFragmentManager.beginTransaction().replace(R.id.containerView, new ThemeFragment.TabFragment()).commitAllowingStateLoss();
			break;
			case R.id.nav_left_videos: // VIDEOS
				intent = new Intent(this, VideoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;
			case R.id.nav_left_musics: // MUSIQUES
				intent = new Intent(this, MusicActivity.class);
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;
			case R.id.nav_left_politique:  // Politique
				// Each theme item opens the same content screen with TYPE "theme", its numeric
				// theme id in ID_TYPE and its label string in VALUE_TYPE; only the id and label
				// change between these cases.
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 1);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_politique));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;
			case R.id.nav_left_economie:  // Economie
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 3);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_economie));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;
			case R.id.nav_left_culture:  // Culture
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 4);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_culture));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;
			case R.id.nav_left_sport:  // Sport
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 5);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_sport));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_tribune:  // Tribune
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 6);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_tribune));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_societe:  // Société
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 7);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_societe));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_evenementiel:  // Les Evenements
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 8);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_evenementiel));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_sante:  // Santé
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 9);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_sante));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_mode:  // Mode & Coiffure
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 10);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_mode));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_environement:  // Environement
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 11);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_environement));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
			case R.id.nav_left_justice:  // Justice & Droit
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 12);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_justice));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;				
			case R.id.nav_left_technologie:  // Technologies
				intent = new Intent(this, NewsContentActivity.class);
				intent.putExtra("TYPE","theme");
				intent.putExtra("ID_TYPE", 13);
				intent.putExtra("VALUE_TYPE", this.getResources().getString(R.string.theme_technologie));
				startActivityForResult(intent, REQUEST_CODE_NAVIGATION_MENU);
			break;	
		}
	}
	// OVERRIDES
	@Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font library apply the fonts set in onCreate to views
        // inflated with this context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
	/**
	 * Scales a drawable resource to width by height pixels without filtering; the cast means the
	 * resource must be a bitmap drawable, otherwise a ClassCastException is thrown.
	 */
	private Drawable resize(int drawable, int width, int height) {
	    Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, drawable)).getBitmap();
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		Intent myIntent = null;
		int id = item.getItemId();
		// Consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		if (id == R.id.action_pays) {
			// Opens the drawer on the right edge, the one holding the country items.
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			return true;
		}
		if (id == R.id.action_search) {
			myIntent = new Intent(this, SearchActivity.class);
			startActivity(myIntent);
			return true;
		}
		if (id == R.id.action_parametres) {
			myIntent = new Intent(this, SettingActivity.class);
			// Started for a result so onActivityResult can refresh the home pages when the
			// settings screen closes.
			startActivityForResult(myIntent, REQUEST_CODE_SETTINGS);
			return true;
		}
		if (id == R.id.action_about) {
			myIntent = new Intent(this, AboutActivity.class);
			startActivity(myIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public DrawerLayout getmDrawerLayout() {
		return mDrawerLayout;
	}
	public Toolbar getmToolbar() {
		return mToolbar;
	}
	public void showNetworkError(){
		 // Anchored to the content container, with the error text from resources.
		 Snackbar.make(mContainerView, this.getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG).show();
	}
	/**
	 * Cette méthode sert à rafraichir le fragment courant.
	 */
	public void refreshCurrentFragment() {
		Fragment mMainFragment 	= getSupportFragmentManager().findFragmentById(R.id.containerView);
		// Only news, pays and theme fragments are refreshed. Any other visible fragment is
		// ignored. A drawer can put the pays list or the Média tabs in the container instead of
		// the home tabs; that fragment is then the visible one.
		Fragment mCurrentVisibleFragment	 	= mMainFragment instanceof HomeFragment.TabFragment ? ((HomeFragment.TabFragment) mMainFragment).currentVisibleFragment() : mMainFragment; // Le fragment visible.
		// NEWS FRAGMENT
		if( mCurrentVisibleFragment instanceof HomeNewsFragment) {
			HomeNewsFragment mFragment = (HomeNewsFragment) mCurrentVisibleFragment;
			// Each type check is separate, so a fragment of none of these types is left alone.
			mFragment.refresh();
		}
		// PAYS FRAGMENT
		if( mCurrentVisibleFragment instanceof HomePaysFragment) {
			HomePaysFragment mFragment = (HomePaysFragment) mCurrentVisibleFragment;
			mFragment.refresh();
		}
		// THEME FRAGMENT
		if( mCurrentVisibleFragment instanceof HomeThemeFragment) {
			HomeThemeFragment mFragment = (HomeThemeFragment) mCurrentVisibleFragment;
			mFragment.refresh();
		}
	}
	/**
	 * Cette méthode permet d'estimer la largeur d'un texte, les caractères étroits
	 * comptant pour moitié.
	 * @param str
	 * @return
	 */
	private static int textWidth(String str) {
		// The regex removes every character except i, I, l, 1, '.', ',' and the apostrophe, so
		// what remains are the narrow ones; integer division makes them count half, rounded down.
		// Example: "ill," has length 4 and four narrow characters, giving 4 - 2 = 2, while "i"
		// gives 1 - 0 = 1.
		return str.length() - (str.replaceAll("[^iIl1\\.,']","").length() / 2);
	}
	/**
	 * Cette méthode permet de fixer un nombre limite de caractères.
	 * @param str
	 * @param max
	 * @return
	 */
	public static String ellipsize(String str, int max) {
		// Text whose estimated width fits is returned as it is, with newlines kept.
		if (textWidth(str) <= max)
			return str;
		str = str.replace('\n', ' ');
		// Leaves room for the three dots; max must be at least 3 here, or the substring below
		// throws.
		int right = max - 3;
		// Last space at or before index right, so the cut can fall between words.
		int left = str.lastIndexOf(' ', right);
		if (left == -1) {
			// With no such space the text is cut hard after right characters.
			return str.substring(0, right) + "...";
		}
		int width = 0;
		// Moves from one space to the next, measuring the prefix up to the next space plus "...";
		// when that reaches max, right is the previous space and the text is cut there. Example:
		// "aaa bbb ccc ddd" with max 10 starts at right 7; the prefix "aaa bbb ccc..." measures
		// 14, so the result is "aaa bbb...".
		do {
			right = left;
			left = str.indexOf(' ', right + 1);
			if (left == -1) {
				// At the last word the whole string is measured.
				left = str.length();
			}

			String substring = str.substring(0, left);
			width = textWidth(substring + "...");
		} while (width < max);

		return str.substring(0, right) + "...";
	}
	/**
	 * Cette méthode permet de supprimer tous les balises HTML.
	 * @param html
	 * @return
	 */
	public static String stripHtml(String html) {
	    // Also decodes entities, e.g. "&amp;" becomes "&".
	    return Html.fromHtml(html).toString();
	}
	/**
	 * Cette méthode permet de recuperer la liste des pays
	 * @param mContext
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> build_pays(Context mContext){
		// Get & build Array from arrays.xml
		List<String> pays = Arrays.asList(mContext.getResources().getStringArray(R.array.pays_arrays));
		ArrayList<String> item_pays = new ArrayList<String>();
		for(int i = 0; i < pays.size() ; i++){
			// Each entry is "id;name"; the -1 limit keeps empty trailing fields, so "5;" gives
			// ["5", ""], but an entry with no ';' has no parts[1] and throws.
			String[] parts = pays.get(i).split(";", -1);
			item_pays.add(parts[1]);
		}
		return item_pays;	
	}
	/**
	 * Cette méthode permet de recuperer la liste des pays
	 * @param mContext
	 * @return ArrayList<Pays>
	 */
	public static ArrayList<Pays> build_pays2(Context mContext){
		// Get & build Array from arrays.xml
		List<String> pays = Arrays.asList(mContext.getResources().getStringArray(R.array.pays_arrays));
		// Flags are read by the same index, so flag_arrays must have at least as many entries as
		// pays_arrays, in the same order.
		List<String> image_pays = Arrays.asList(mContext.getResources().getStringArray(R.array.flag_arrays));
		ArrayList<Pays> item_pays = new ArrayList<Pays>();
		for(int i = 0; i < pays.size() ; i++){
			Pays mPays = new Pays();
			String[] parts = pays.get(i).split(";", -1);
			// parseInt throws NumberFormatException when the id field is not an integer.
			mPays.setId(Integer.parseInt(parts[0]));
			mPays.setTitle(parts[1]);
			mPays.setImage(image_pays.get(i));
			item_pays.add(mPays);
		}
		return item_pays;	
	}
	/**
	 * Cette méthode permet de recuperer la liste des identifiants des pays
	 * @param mContext
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> build_paysID(Context mContext){
		List<String> pays = Arrays.asList(mContext.getResources().getStringArray(R.array.pays_arrays));
		ArrayList<String> item_pays = new ArrayList<String>();
		for(int i = 0; i < pays.size() ; i++){
			String[] parts = pays.get(i).split(";", -1);
			// Ids stay strings in the same order as build_pays, so index i in both lists refers to
			// the same entry.
			item_pays.add(parts[0]);
		}
		return item_pays;
		
	}
	/**
	 * Cette méthode permet de recuperer l'identifiant d'un pays.
	 * @param pays
	 * @param mContext
	 * @return int
	 */
	public static int findIdByPays(String pays, Context mContext){
		// "Tous les pays" gives 0 before the array is searched; otherwise the first entry whose
		// name matches gives its id, and -1 means no match. A null name throws here.
		if(pays.equals("Tous les pays")) return 0;
		List<String> pays_ci = Arrays.asList(mContext.getResources().getStringArray(R.array.pays_arrays));
		for(int i = 0; i < pays_ci.size() ; i++){
			String[] parts = pays_ci.get(i).split(";", -1);
			if(pays.equals(parts[1]))
				return Integer.parseInt(parts[0]);
		}
		return -1;
	}
	/**
	 * Cette méthode permet de retourner le nom du pays en fonction de son identifiant.
	 * @param identifiant
	 * @param mContext
	 * @return String
	 */
	public static String findPaysById(String identifiant, Context mContext){
		List<String> pays_ci = Arrays.asList(mContext.getResources().getStringArray(R.array.pays_arrays));
		for(int i = 0; i < pays_ci.size() ; i++){
			String[] parts = pays_ci.get(i).split(";", -1);
			// Matches the id text exactly, so "05" does not find "5"; null is returned when no
			// entry matches.
			if(identifiant.equals(parts[0])){
				return parts[1];
			}
		}
		return null;
	}
	/**
	 * Cette méthode permet de recuperer les themes
	 * @param mContext
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> build_theme(Context mContext){
		// Get & build Array from arrays.xml
		List<String> themes = Arrays.asList(mContext.getResources().getStringArray(R.array.theme_array));
		ArrayList<String> item_themes = new ArrayList<String>();
		for(int i = 0; i < themes.size() ; i++){
			String[] parts = themes.get(i).split(";", -1);
			// Theme entries use the same "id;name" form as the countries and are read the same
			// way.
			item_themes.add(parts[1]);
		}
		return item_themes;	
	}
	/**
	 * Cette méthode permet de recuperer la liste des identifiants des themes
	 * @param mContext
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> build_themeID(Context mContext){
		List<String> themes = Arrays.asList(mContext.getResources().getStringArray(R.array.theme_array));
		ArrayList<String> item_themes = new ArrayList<String>();
		for(int i = 0; i < themes.size() ; i++){
			String[] parts = themes.get(i).split(";", -1);
			// Same order as build_theme, so both lists line up by index.
			item_themes.add(parts[0]);
		}
		return item_themes;	
	}
	/**
	 * Cette méthode permet de recuperer l'identifiant d'un theme.
	 * @param theme
	 * @param mContext
	 * @return int
	 */
	public static int findIdByTheme(String theme, Context mContext){
		List<String> item_themes = Arrays.asList(mContext.getResources().getStringArray(R.array.theme_array));
		// Stays -1 when no name matches; the loop does not stop at a match, so with repeated names
		// the last one wins.
		int result = -1;
		for(int i = 0; i < item_themes.size() ; i++){
			String[] parts = item_themes.get(i).split(";", -1);
			if(theme.equals(parts[1])){
				result = Integer.parseInt(parts[0]);
			}
		}
		return result;
	}
	/**
	 * Cette méthode permet de retourner le nom du theme en fonction de son identifiant.
	 * @param identifiant
	 * @param mContext
	 * @return String
	 */
	public static String findThemeById(String identifiant, Context mContext){
		List<String> item_themes = Arrays.asList(mContext.getResources().getStringArray(R.array.theme_array));
		for(int i = 0; i < item_themes.size() ; i++){
			String[] parts = item_themes.get(i).split(";", -1);
			// First exact id match wins; null when none matches.
			if(identifiant.equals(parts[0])){
				return parts[1];
			}
		}
		return null;
	}
	/**
	* A method to share an content.
	* @param message A simple message to share.
	*/
	public static void share(Activity context, String message)
	{
		Intent i = new Intent( );
		i.setAction(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, message);
		// createChooser shows the app picker each time, titled "Share", with the message as plain
		// text.
		context.startActivity(Intent.createChooser(i, "Share"));
	}
	public static String toUtf8(String str) {
		// Returns its argument unchanged.
		return str;
	}
	/**
	 * Sends a GET with both ids as query parameters, e.g. type 2 and id 15 give MOBILE_API_URL +
	 * "/count_view?type_item=2&id_item=15". Nothing waits for it: the reply and any error are only
	 * logged, and the call returns once the request is queued on the application's shared Volley
	 * queue.
	 */
	public static void countView(Context mContext, int type_item, int id_item) throws JSONException {
    	// Response handler
    	RequestQueue mRequestQueue = DalvedexApplication.getRequestQueue();
    	// Request a string response
    	StringRequest stringRequest = new StringRequest(Request.Method.GET, DalvedexApplication.MOBILE_API_URL + "/count_view?type_item="+ String.valueOf(type_item) +"&id_item="+String.valueOf(id_item), new Response.Listener<String>() {
    	    @Override
    	    public void onResponse(String response) {
    	    	Log.e("Reponse",  response.toString());

    	    }
    	}, new Response.ErrorListener() {
    	    @Override
    	    public void onErrorResponse(VolleyError error) {
    	        Log.e("Erreur",  error.toString());
    	    }
    	});
    	// Add the request to the RequestQueue.					
		mRequestQueue.add(stringRequest);	
	}
	/**
	 * Durations in milliseconds; DAY_MILLIS is 86,400,000 and fits in an int.
	 */
	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	public static String getTimeAgo(long time, Context ctx) {
	    // Values below 10^12 are taken as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms.
	    if (time < 1000000000000L) {
	        // if timestamp given in seconds, convert to millis
	        time *= 1000;
	    }
	    long now = System.currentTimeMillis();
	    // A time in the future or not positive gives null, so callers must handle null.
	    if (time > now || time <= 0) {
	        return null;
	    }
	    // TODO: localize
	    final long diff = now - time;
	    // Thresholds are checked in order and counts are truncated: 30 min gives "Il y a 30
	    // minutes", any gap from 50 to 89 min gives "Il y a une heure", 174 min gives "Il y a 2
	    // heures", 30 h gives "hier" and 72 h gives "Il y a 3 jours".
	    if (diff < MINUTE_MILLIS) {
	        return "maintenant";
	    } else if (diff < 2 * MINUTE_MILLIS) {
	        return "il y a une minute";
	    } else if (diff < 50 * MINUTE_MILLIS) {
	        return "Il y a " + diff / MINUTE_MILLIS + " minutes";
	    } else if (diff < 90 * MINUTE_MILLIS) {
	        return "Il y a une heure";
	    } else if (diff < 24 * HOUR_MILLIS) {
	        return "Il y a " + diff / HOUR_MILLIS + " heures";
	    } else if (diff < 48 * HOUR_MILLIS) {
	        return "hier";
	    } else {
	        return "Il y a " + diff / DAY_MILLIS + " jours";
	    }
	}
	/**
	 * Cette méthode permet de télécharger une image depuis une URL.
	 * @param imageUrl
	 * @return
	 */
	public static Bitmap getBitmapFromURL(String imageUrl) {
		// Blocking network read; on the main thread Android throws NetworkOnMainThreadException,
		// so call it from a background thread.
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// decodeStream gives null when the data is not a decodable image.
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			// Any IOException, including a malformed URL, gives null instead of throwing.
			return null;
		}
	}
	/**
	 * Cette méthode permet de stocker simplement des données dans un fichier interne.
	 * @param filename
	 * @param content
	 * @param context
	 */
	public static void writeToFile(String filename, String content, Context context){
		try {
			// MODE_PRIVATE replaces any existing file of that name, and the writer uses the
			// platform default charset.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(content);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			// Write failures are only logged; the caller gets no signal.
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}
	/**
	 * Cette méthode permet de recuperer le contenu d'un fichier.
	 * @param filename
	 * @param context
	 * @return
	 */
	public static String readFromFile(String filename, Context context){
		// Stays null when the file is missing or unreadable.
		String ret = null;
	    try {
	        InputStream inputStream = context.openFileInput(filename);
	 
	        if ( inputStream != null ) {
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	            String receiveString = "";
	            StringBuilder stringBuilder = new StringBuilder();
	            // readLine drops line breaks, so text written as "a\nb" is read back as "ab".
	            while ( (receiveString = bufferedReader.readLine()) != null ) {
	                stringBuilder.append(receiveString);
	            }
	
	            inputStream.close();
	            ret = stringBuilder.toString();
	        }
	    }
	    catch (FileNotFoundException e)
		{
	        Log.e("readfile", "File not found: " + e.toString());
	    } catch (IOException e)
		{
	        Log.e("readfile", "Can not read file: " + e.toString());
	    }
	    return ret;
	}
}
