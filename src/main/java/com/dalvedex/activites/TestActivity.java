/*
 * Runs the main screen: a toolbar with a left navigation drawer, an account header, a grid of
 * countries, an interstitial ad, an online event banner and a consent dialog, around a container
 * of tab fragments. Drawer items and options menu items go through handleNavigationItemSelected or
 * onOptionsItemSelected, which start other activities. Most of those are started for a result,
 * with one of the request codes below. onActivityResult routes the answers back: it replays a
 * chosen menu item, reloads the tab pages whose saved country or theme changed, and redraws the
 * account header. mCurrentUser is refreshed in onResume and decides where Mon compte leads, and
 * mEventLayout, set once the event banner arrives, is what orientation changes show or hide.
 */
package com.dalvedex.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.RoundedTransformation;
import com.dalvedex.adapters.MenuPaysAdapter;
import com.dalvedex.fragments.HomeFragment;
import com.dalvedex.fragments.HomeNewsFragment;
import com.dalvedex.fragments.HomePaysFragment;
import com.dalvedex.fragments.HomeThemeFragment;
import com.dalvedex.fragments.ThemeFragment;
import com.dalvedex.models.Evenement;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.NodeUser;
import com.dalvedex.models.Pays;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TestActivity extends AppCompatActivity{

    /**
     * Request code for the settings screen. The codes 1 to 5 used by this activity are all
     * distinct, so onActivityResult can route each result by its request code alone.
     */
    private int REQUEST_CODE_SETTINGS = 3;

    private Toolbar mToolbar;

    private DrawerLayout mDrawerLayout;

    private NavigationView mLeftNavigation;

    private NavigationView mRightNavigation;

    private View mMenuHeader;

    private View mHeaderAccount;

    private View mHeaderAuth;

    private Button mBtnSignin;

    private Button mBtnSignup;

    private Button mBtnLogout;

    private Button mBtnProfile;

    private Button mBtnSubscribe;

    /**
     * Progress dialog created anew by each logout() call and hidden once the logout returns.
     */
    private ProgressDialog mDialog;

    private FrameLayout mContainerView;

    /**
     * User shown in the account header as of the last onResume or logout; null means signed out,
     * and the Mon compte entry then opens SigninActivity instead of AccountActivity.
     */
    private NodeUser mCurrentUser;

    private InterstitialAd mInterstitialAd;

    /**
     * Set in onCreate only on a fresh start (savedInstanceState null); the Média drawer entry uses
     * it to swap the container content.
     */
    private FragmentManager mFragmentManager;

    private final int REQUEST_CODE_NAVIGATION_MENU = 1;

    private final int REQUEST_CODE_LOGIN_MENU = 2;

    private final int REQUEST_CODE_REGISTER_MENU = 5;

    private final int REQUEST_CODE_PROFILE_MENU = 4;

    /**
     * False until the first interstitial has been closed; while false, each loaded ad is shown at
     * once.
     */
    private Boolean mAdShowed = false;

    // Obtenir la réference pour la bannière online
    private Evenement online_event;

    /**
     * Null until showEvent has run, which is why handleConfigutation checks it before changing its
     * visibility.
     */
    private RelativeLayout mEventLayout;

    /**
     * Shared queue taken from DalvedexApplication in setupEvent.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContainerView = (FrameLayout) findViewById(R.id.containerView);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setLogo(R.drawable.logo_app);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Both accessibility strings are app_name; syncState makes the toolbar indicator match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(item.getItemId());
                // Returning false means the navigation view does not mark the item as selected, so
                // no drawer entry stays highlighted after a tap.
                return false;
            }
        });

        // Sous Menu pays manuel
        ArrayList<Pays> paysModelArrayList = MainActivity.build_pays2(this);
        // The first entry of the built list is dropped, so the grid shows only the remaining
        // countries.
        paysModelArrayList.remove(0);
        GridView gridView = findViewById(R.id.gridview_sidemenu_pays);
        MenuPaysAdapter adaptater = new MenuPaysAdapter(this, paysModelArrayList);
        gridView.setAdapter(adaptater);

        // Changer de Police d'ecriture
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());


        // Gérer la partie Connexion
        mMenuHeader = mLeftNavigation.getHeaderView(0);
        // The header is the first header view of the left drawer; its buttons are wired here once,
        // and their visibility is switched later by setupAccountHeader and logout.
        mHeaderAccount = mMenuHeader.findViewById(R.id.header_account);
        mHeaderAuth = mMenuHeader.findViewById(R.id.header_auth);
        mBtnLogout = (Button) mMenuHeader.findViewById(R.id.btn_deconnexion);

        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        mBtnSignin = (Button) mMenuHeader.findViewById(R.id.btn_signin);
        mBtnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestActivity.this, SigninActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LOGIN_MENU);
            }
        });
        mBtnSignup = (Button) mMenuHeader.findViewById(R.id.btn_signup);
        mBtnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestActivity.this, SignupActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REGISTER_MENU);
            }
        });
        mBtnProfile = (Button) mMenuHeader.findViewById(R.id.btn_profile);
        mBtnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestActivity.this, AccountActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PROFILE_MENU);
            }
        });

        // Opens the subscription checkout page under DALVEDEX_URL in an external browser instead
        // of in the app.
        mBtnSubscribe = (Button) mMenuHeader.findViewById(R.id.btn_subscribe);
        mBtnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DalvedexApplication.DALVEDEX_URL+"/abonnement-checkout.html"));
                startActivity(browserIntent);
            }
        });

        // Chargement Add Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The ad is shown automatically only once per activity instance: the first load is shown,
        // closing it sets mAdShowed and starts a new load, and that later load is kept but not
        // shown because the flag is now true.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                mAdShowed = true;
            }

            @Override
            public void onAdLoaded() {
                if(!mAdShowed){
                    mInterstitialAd.show();
                }

            }
        });
        // Starts the first load; onAdLoaded above shows it when it arrives.
        requestNewInterstitial();

        // Bannière Online Event
        setupEvent();

        // Chargement des fragments
        if (savedInstanceState == null) {
            // When savedInstanceState is not null, the fragment manager restores the previous
            // container fragment itself, so a new HomeFragment.TabFragment is added only on a
            // fresh start.
            mFragmentManager = getSupportFragmentManager();
            mFragmentManager.beginTransaction().replace(R.id.containerView, new HomeFragment.TabFragment()).commit();
        }

        // Acceptation RGPD
        if(!rgpd_accepted()){
            // The dialog is shown on every creation until the user accepts, because only the
            // accept button stores the flag.
            rgpd();
        }

    }

    // Methode rgpd
    public void rgpd(){
        // Shows the privacy consent text from resources in a cancelable dialog. Cancelling or
        // dismissing it stores nothing, so rgpd_accepted stays false and the dialog returns on the
        // next onCreate.
        String rgpd = getResources().getString(R.string.rgpd);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Accord de confidentialité");
        builder.setMessage(rgpd);
        builder.setCancelable(true);
        builder.setPositiveButton("J'accepte", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TestActivity.this);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("DALVEDEX_RGPD",true);
                // commit() writes the flag synchronously, so it is already stored when the dialog
                // closes.
                edit.commit();
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * True only after the accept button stored DALVEDEX_RGPD; a missing key reads as false.
     */
    private boolean rgpd_accepted(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return  preferences.getBoolean("DALVEDEX_RGPD",false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is re-read on every resume so the header follows sign-in or sign-out done in
        // other activities. Only logout() changes mCurrentUser besides this.
        mCurrentUser = DalvedexApplication.currentUser();
        setupAccountHeader(mCurrentUser);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The platform calls this only for configuration changes the activity declares it handles;
        // otherwise the activity is recreated and onCreate runs again.
        handleConfigutation(newConfig);
    }

    /**
     * Shows the event banner in portrait and hides it in any other orientation. Before the banner
     * has loaded mEventLayout is null and nothing changes; showEvent sets it visible in any
     * orientation, so the hiding applies only from the next change on.
     */
    public void handleConfigutation(Configuration newConfig){
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(mEventLayout != null){
                mEventLayout.setVisibility(View.VISIBLE);
            }

        } else {
            if(mEventLayout != null){
                mEventLayout.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Child screens started with this code may return the id of a drawer item under MENU_ITEM,
        // which is then handled as if tapped here; a missing extra gives -1, which matches no case
        // and does nothing.
        if(requestCode == REQUEST_CODE_NAVIGATION_MENU && resultCode == RESULT_OK){
            int menuItemId = data.getIntExtra("MENU_ITEM", -1);
            handleNavigationItemSelected(menuItemId);
        }

        // This block does not check resultCode, so it runs however the settings screen was left.
        // The container holds either the home tabs (HomeFragment.TabFragment), whose Mon Pays page
        // is at position 2, or the Média tabs (ThemeFragment.TabFragment) with the Mon Thème page.
        if(REQUEST_CODE_SETTINGS == requestCode){

            // Each tab page keeps its own copy of its setting; a page reloads and refreshes only
            // when the stored preference now differs from that copy, so leaving settings unchanged
            // triggers no refresh.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The fragment currently in the container, looked up each time because the Média entry
            // can replace the home tabs.
            Fragment tabs = getSupportFragmentManager().findFragmentById(R.id.containerView);

            // Page Pays
            Fragment paysFragment = tabs instanceof HomeFragment.TabFragment ? ((HomeFragment.TabFragment) tabs).getmAdapter().getFragment(2) : null;
            if(paysFragment != null && paysFragment instanceof HomePaysFragment){
                HomePaysFragment homePaysFragment = (HomePaysFragment) paysFragment;

                // "0" is the value assumed when no country has been saved yet; it is compared with
                // what the page last loaded.
                if(!prefs.getString("setting_pays","0").equals(homePaysFragment.getmPreferedPays())){
                    homePaysFragment.loadSettings();
                    homePaysFragment.refresh();
                }

            }

            // Page Themes
            for (Fragment themeFragment : tabs.getChildFragmentManager().getFragments()) {
                // Every child fragment of the container is scanned and null entries are skipped;
                // only HomeThemeFragment pages are checked.
                if(themeFragment != null && themeFragment instanceof HomeThemeFragment){
                    HomeThemeFragment homeThemeFragment = (HomeThemeFragment)themeFragment;

                    // "1" is the value assumed when no theme has been saved yet.
                    if(!prefs.getString("setting_theme","1").equals(homeThemeFragment.getmPreferedTheme())){
                        homeThemeFragment.loadSettings();
                        homeThemeFragment.refresh();
                    }

                }
            }


        }

        // The login result only redraws the header from the returned user; mCurrentUser is
        // reloaded in onResume, which runs after onActivityResult.
        if(requestCode == REQUEST_CODE_LOGIN_MENU && resultCode == RESULT_OK){
            NodeUser user = data.getParcelableExtra("user");
            setupAccountHeader(user);
        }

        if(requestCode == REQUEST_CODE_REGISTER_MENU && resultCode == RESULT_OK){
            NodeUser user = data.getParcelableExtra("user");
            setupAccountHeader(user);
            // After a successful sign-up the new user's header is shown, and a long toast says a
            // confirmation email was sent.
            Toast.makeText(TestActivity.this,"Inscription réussie. Un email de confirmation vous a été envoyé.",Toast.LENGTH_LONG).show();
        }

        if(requestCode == REQUEST_CODE_PROFILE_MENU && resultCode == RESULT_OK){
            NodeUser user = data.getParcelableExtra("user");
            setupAccountHeader(user);
        }
    }

    /**
     * Fills the drawer header from user. With a user, it loads the thumbnail, name and pseudo,
     * then looks up the local subscription rows for the user id and uses the first one, if any, to
     * show the remaining days and hide the subscribe button. With null, it hides the account block
     * and shows sign-in, sign-up and subscribe.
     */
    private void setupAccountHeader(NodeUser user){

        if(user != null){

            ImageView imageView = mHeaderAccount.findViewById(R.id.userThumbnail);
            TextView name = mHeaderAccount.findViewById(R.id.userName);
            TextView pseudo = mHeaderAccount.findViewById(R.id.userPseudo);
            TextView abonne = mHeaderAccount.findViewById(R.id.userSubscribe);
            TextView dayfree = mHeaderAccount.findViewById(R.id.userSubscribeDay);

            // The thumbnail path is BASE_ASSETS_URL plus /user/thumbnails/300/ plus the user's
            // image name; the loader drawable shows until it arrives.
            String url = DalvedexApplication.BASE_ASSETS_URL+"/user/thumbnails/300/"+user.getImage_user();
            Picasso.get().load(url).placeholder(R.drawable.myloader).transform(new RoundedTransformation(150,0)).fit().centerCrop().into(imageView);
            name.setText(user.getNom_user()+" "+user.getPrenom_user());
            pseudo.setText(user.getPseudo_user());

            // Verification abonnement
            List<NodeAbonnement> nodeAbonnements = NodeAbonnement.find(NodeAbonnement.class, "USERID = ?", String.valueOf(user.getId_user()));
            // With several matching rows only the first returned is used; with none, the subscribe
            // button is shown instead of the counter.
            if(nodeAbonnements.size() > 0){
                NodeAbonnement abonnement = nodeAbonnements.get(0);
                // Nombre de jour restant abonnement
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateFin = sdf.parse(abonnement.getDate_fin());
                    Date dateAcutel = new Date();

                    // The millisecond difference is divided as a long by 86400000, so partial days
                    // are cut toward zero before any float is involved. For example 2.5 days left
                    // is 216000000 ms, which gives 2 and the text "2 Jours"; 1.5 days past the end
                    // gives -1.
                    float day= (float)((dateFin.getTime()-dateAcutel.getTime())/(1000*60*60*24));
                    int jour = (int)day;
                    dayfree.setText("" +jour+" Jours");
                }catch (Exception e){
                    // If date_fin does not match yyyy-MM-dd HH:mm:ss the error is logged and the
                    // counter keeps its previous text, but it is still made visible below.
                    Log.e("Erreur Dalvedex","Conversion Date MySQL to JAVA TimeStamp");
                }
                abonne.setVisibility(View.VISIBLE);
                dayfree.setVisibility(View.VISIBLE);
                mBtnSubscribe.setVisibility(View.GONE);
            }else{
                abonne.setVisibility(View.GONE);
                dayfree.setVisibility(View.GONE);
                mBtnSubscribe.setVisibility(View.VISIBLE);
            }

            mHeaderAccount.setVisibility(View.VISIBLE);
            mBtnSignin.setVisibility(View.GONE);
            mBtnSignup.setVisibility(View.GONE);
        }else{
            // Signed out: the subscribe button stays visible so the checkout page is reachable
            // without an account.
            mHeaderAccount.setVisibility(View.GONE);
            mBtnSignin.setVisibility(View.VISIBLE);
            mBtnSignup.setVisibility(View.VISIBLE);
            mBtnSubscribe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Signs the user out through DalvedexApplication behind a progress dialog, then clears
     * mCurrentUser and resets the header by hand instead of calling setupAccountHeader(null).
     */
    private void logout(){

        // DalvedexApplication.logout runs on this thread, so the dialog is hidden straight after it
        // returns.
        mDialog = new ProgressDialog(TestActivity.this);
        mDialog.setTitle("Dalvedex");
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Déconnexion en cours...");
        mDialog.show();

        DalvedexApplication.logout(TestActivity.this);

        mDialog.hide();
        mCurrentUser = null;
        // These are the same visibility changes as the null branch of setupAccountHeader.
        mHeaderAccount.setVisibility(View.GONE);
        mBtnSignin.setVisibility(View.VISIBLE);
        mBtnSignup.setVisibility(View.VISIBLE);
        mBtnSubscribe.setVisibility(View.VISIBLE);
    }

    /**
     * Starts an asynchronous load with a default request; the listener set in onCreate reacts when
     * it completes or the ad is closed.
     */
    private void requestNewInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Maps a drawer item id to an action, mostly starting another activity. Most screens are
     * started with REQUEST_CODE_NAVIGATION_MENU so they can send back a MENU_ITEM to replay here.
     * Ids that match no case, such as -1, do nothing.
     */
    private void handleNavigationItemSelected(int menuItemId){

        try{

            switch (menuItemId) {
                // A propos
                case R.id.action_about:

                    Intent action_about_intent = new Intent(this, AboutActivity.class);
                    startActivity(action_about_intent);

                    break;

                // Mon compte
                case R.id.action_moncompte:
                    // Signed in, the account screen is started for a result so profile changes
                    // reach the header; signed out, SigninActivity is started without a result,
                    // and the header then catches up in onResume.
                    if(mCurrentUser != null){
                        Intent intent = new Intent(this, AccountActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_PROFILE_MENU);
                    }else{
                        Intent intent = new Intent(this, SigninActivity.class);
                        startActivity(intent);
                    }

                    break;

                // Paramètres
                case R.id.action_parametres:

                    // Same request code as the options menu entry, so both paths go through the
                    // settings block of onActivityResult.
                    Intent action_parametres_intent = new Intent(this, SettingActivity.class);
                    startActivityForResult(action_parametres_intent, REQUEST_CODE_SETTINGS);

                    break;

                // Video
                case R.id.nav_left_videos:
                    // Video and music screens are started for a result so they can send back a
                    // drawer item to open.
                    Intent intent_video = new Intent(this, VideoActivity.class);
                    startActivityForResult(intent_video,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_musics:
                    Intent intent_music = new Intent(this, MusicActivity.class);
                    startActivityForResult(intent_music,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_cote_divoire:

                    // The news list is the same activity for both regions; only the TYPE extra, CI
                    // or AF, differs.
                    Intent intent_cote_divoire = new Intent(this, NewsActivity.class);
                    intent_cote_divoire.putExtra("TYPE","CI");
                    startActivityForResult(intent_cote_divoire,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_afrique:

                    Intent intent_afrique = new Intent(this, NewsActivity.class);
                    intent_afrique.putExtra("TYPE","AF");
                    startActivityForResult(intent_afrique,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_pays:

                    // Ouverture drawer droite
                    this.mDrawerLayout.openDrawer(Gravity.RIGHT);

                    break;

                // commitAllowingStateLoss lets this replacement run from onActivityResult, which
                // comes before onResume, without the IllegalStateException a plain commit can
                // throw once the state has been saved.
                case R.id.nav_left_top:
                    // Média: as in MainActivity, also replayed from onActivityResult.
                    mFragmentManager.beginTransaction().replace(R.id.containerView, new ThemeFragment.TabFragment()).commitAllowingStateLoss();
                    break;

                case R.id.nav_left_event:
                    Intent intent_event = new Intent(this, EvenementActivity.class);
                    startActivityForResult(intent_event,REQUEST_CODE_NAVIGATION_MENU);
                    break;

                case R.id.nav_left_communique:

                    Intent intent_communique = new Intent(this,CommuniqueContentActivity.class);
                    // Same extras as the politique entry, but sent to CommuniqueContentActivity.
                    intent_communique.putExtra("TYPE","theme");
                    intent_communique.putExtra("ID_TYPE",1);
                    intent_communique.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_politique));
                    startActivityForResult(intent_communique,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_archives:


                    Intent intent_archive = new Intent(this, ArchiveActivity.class);
                    startActivityForResult(intent_archive,REQUEST_CODE_NAVIGATION_MENU);


                    break;


                case R.id.nav_left_politique:

                    // Each theme entry opens NewsContentActivity with TYPE "theme"; the entries
                    // differ only in the numeric ID_TYPE and the matching VALUE_TYPE string
                    // resource.
                    Intent intent_politique = new Intent(this,NewsContentActivity.class);
                    intent_politique.putExtra("TYPE","theme");
                    intent_politique.putExtra("ID_TYPE",1);
                    intent_politique.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_politique));
                    startActivityForResult(intent_politique,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_economie:

                    Intent intent_economie = new Intent(this,NewsContentActivity.class);
                    intent_economie.putExtra("TYPE","theme");
                    intent_economie.putExtra("ID_TYPE",3);
                    intent_economie.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_economie));
                    startActivityForResult(intent_economie,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_sport:

                    Intent intent_sport = new Intent(this,NewsContentActivity.class);
                    intent_sport.putExtra("TYPE","theme");
                    intent_sport.putExtra("ID_TYPE",5);
                    intent_sport.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_sport));
                    startActivityForResult(intent_sport,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_culture:

                    Intent intent_culture = new Intent(this,NewsContentActivity.class);
                    intent_culture.putExtra("TYPE","theme");
                    intent_culture.putExtra("ID_TYPE",4);
                    intent_culture.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_culture));
                    startActivityForResult(intent_culture,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_tribune:

                    Intent intent_tribune = new Intent(this,NewsContentActivity.class);
                    intent_tribune.putExtra("TYPE","theme");
                    intent_tribune.putExtra("ID_TYPE",6);
                    intent_tribune.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_tribune));
                    startActivityForResult(intent_tribune,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_societe:

                    Intent intent_societe = new Intent(this,NewsContentActivity.class);
                    intent_societe.putExtra("TYPE","theme");
                    intent_societe.putExtra("ID_TYPE",7);
                    intent_societe.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_societe));
                    startActivityForResult(intent_societe,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_evenementiel:

                    Intent intent_evenementiel = new Intent(this,NewsContentActivity.class);
                    intent_evenementiel.putExtra("TYPE","theme");
                    intent_evenementiel.putExtra("ID_TYPE",8);
                    intent_evenementiel.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_evenementiel));
                    startActivityForResult(intent_evenementiel,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_sante:

                    Intent intent_sante = new Intent(this,NewsContentActivity.class);
                    intent_sante.putExtra("TYPE","theme");
                    intent_sante.putExtra("ID_TYPE",9);
                    intent_sante.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_sante));
                    startActivityForResult(intent_sante,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_mode:

                    Intent intent_mode = new Intent(this,NewsContentActivity.class);
                    intent_mode.putExtra("TYPE","theme");
                    intent_mode.putExtra("ID_TYPE",10);
                    intent_mode.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_mode));
                    startActivityForResult(intent_mode,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_environement:

                    Intent intent_environnement = new Intent(this,NewsContentActivity.class);
                    intent_environnement.putExtra("TYPE","theme");
                    intent_environnement.putExtra("ID_TYPE",11);
                    intent_environnement.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_environement));
                    startActivityForResult(intent_environnement,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_justice:

                    Intent intent_justice = new Intent(this,NewsContentActivity.class);
                    intent_justice.putExtra("TYPE","theme");
                    intent_justice.putExtra("ID_TYPE",12);
                    intent_justice.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_justice));
                    startActivityForResult(intent_justice,REQUEST_CODE_NAVIGATION_MENU);

                    break;

                case R.id.nav_left_technologie:

                    Intent intent_technologie = new Intent(this,NewsContentActivity.class);
                    intent_technologie.putExtra("TYPE","theme");
                    intent_technologie.putExtra("ID_TYPE",13);
                    intent_technologie.putExtra("VALUE_TYPE",getResources().getString(R.string.theme_technologie));
                    startActivityForResult(intent_technologie,REQUEST_CODE_NAVIGATION_MENU);

                    break;


                // Unknown ids, including -1 from a result without MENU_ITEM, fall through and do
                // nothing.
                default:
                    break;
            }


        }catch (NullPointerException e){
            // A NullPointerException from any case is printed and otherwise ignored, so that
            // selection simply has no effect.
            e.printStackTrace();
        }


    }

    // Affiche l'erreur réseau
    public void showNetworkError(){

        // The snackbar is anchored on the fragment container so it appears over the current page.
        Snackbar.make(mContainerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG).show();
        return;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate to
        // views inflated through this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; any other id goes to the
        // superclass.
        int id = item.getItemId();

        if(id == R.id.action_pays){
            this.mDrawerLayout.openDrawer(Gravity.RIGHT);
            return true;
        }

        if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);

            return true;
        }

        if (id == R.id.action_settings) {
            // The action_settings item opens NotificationActivity, while the settings screen is
            // opened by action_parametres below.
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);

            return true;
        }

        if (id == R.id.action_parametres){

            Intent intent = new Intent(this, SettingActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);

            return true;
        }

        if(id == R.id.action_about){

            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshCurrentFragment(){

        // Casts the container fragment to the home tabs, asks it for the page now on screen, and
        // calls refresh on it only when it is a news, country or theme page; any other page is
        // left alone.
        HomeFragment.TabFragment homeFramgent = (HomeFragment.TabFragment) getSupportFragmentManager().findFragmentById(R.id.containerView);
        Fragment currentFragment= homeFramgent.currentVisibleFragment();

        // REFRESH HomeNew Fragment
        if(currentFragment instanceof HomeNewsFragment){
            HomeNewsFragment homeNewsFragment = ((HomeNewsFragment)currentFragment);
            homeNewsFragment.refresh();
        }

        // REFRESH Home Pays Fragment
        if(currentFragment instanceof  HomePaysFragment){
            HomePaysFragment homePaysFragment = ((HomePaysFragment)currentFragment);
            homePaysFragment.refresh();

        }

        // REFRESH HomeThemeFragment
        if(currentFragment instanceof HomeThemeFragment){
            HomeThemeFragment homeThemeFragment = ((HomeThemeFragment)currentFragment);
            homeThemeFragment.refresh();
        }


    }

    private void setupEvent(){
        // Start Evenement Part
        String url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/evenements/evenements-online-1.json";

        // Fetches the online event list as a JSON array. Volley delivers the callbacks on the main
        // thread, so showEvent can touch views directly.
        JsonArrayRequest jsonReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // An empty array leaves the banner untouched; otherwise only the first
                        // element is turned into the event and shown, and a malformed element is
                        // printed and ignored.
                        if (response.length() != 0) {
                            JSONObject event;
                            try {
                                event = response.getJSONObject(0);
                                online_event = new Evenement(event);
                                showEvent();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Request For Online Event", "Error: " + error);
            }
        });


        mRequestQueue = DalvedexApplication.getRequestQueue();
        // Clearing empties the whole cache of the shared queue, not only this URL's entry, so this
        // request is sent to the network instead of being served from cache.
        mRequestQueue.getCache().clear();

        mRequestQueue.add(jsonReq);
    }

    private void showEvent(){

        // Called only after online_event has been set by the response handler; it also stores
        // mEventLayout for later orientation changes.
        mEventLayout = (RelativeLayout) findViewById(R.id.event_online);
        ImageView mImage = mEventLayout.findViewById(R.id.EventImage);
        TextView mTitre = mEventLayout.findViewById(R.id.EventTitle);
        Button mBtnEvent = mEventLayout.findViewById(R.id.btn_event);

        Picasso.get().load(online_event.getImage()).placeholder(R.drawable.myloader).into(mImage);
        // The title is shortened by MainActivity.ellipsize with a limit of 67.
        mTitre.setText(MainActivity.ellipsize(online_event.getTitle(),67));

        mBtnEvent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event object itself is passed under "evenement" to the detail
                        // screen.
                        Intent intent = new Intent(TestActivity.this, SousEvenementActivity.class);
                        intent.putExtra("evenement", online_event);
                        startActivity(intent);
                    }
                }
        );


        // The banner is made visible here regardless of the current orientation.
        mEventLayout.setVisibility(View.VISIBLE);
    }


}
