/*
 * Shows the sub-items of one event, passed in the intent as "evenement". They are fetched as a
 * JSON array from the mobile API and shown in a RecyclerView whose column count follows
 * orientation and screen size. loadContent fills two lists that share the same News objects: mList
 * keeps every item in server order, and mFilteredList, which the adapter displays, holds those
 * whose title matches the current search. Items of type -2 act as section headers and type -1 as
 * ads. Tapping an article opens NewsContentActivity_new with its header, its index among articles
 * only and the article list; tapping an ad opens the link found in its image HTML, and a drawer
 * pick ends the activity with the chosen menu id as its result.
 */
package com.dalvedex.activites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.adapters.SousEvenementAdapter;
import com.dalvedex.models.Evenement;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SousEvenementActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{
    /**
     * Request code passed with every article opened from the list.
     */
    private static final int REQUEST_CODE_DETAILS=1;

    /**
     * Every item of the last successful response, in server order, headers and ads included;
     * getSousEvenement indexes into it, so it must keep the headers that filtering may drop.
     */
    private ArrayList<News> mList = new ArrayList<>();
    /**
     * The list handed to the adapter at construction; it is only cleared and refilled in place,
     * never reassigned, so the adapter's instance stays the one being edited.
     */
    private ArrayList<News> mFilteredList = new ArrayList<>();
    private int mPagination = 1;
    private int mLastPage = 5;
    private Button mError_refresh;

    private RequestQueue mRequestQueue;
    private SousEvenementAdapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;

    private ProgressBar mProgressBar;
    private TextView mTextEmpty;
    private Toolbar mToolbar;
    private ImageView mImageTop;
    private String mAllLibelFilter;

    /**
     * Search text used by filter(); the empty default matches every title, since any string
     * contains "".
     */
    private String mCurrentSearch = "";
    private String mCurrentCategory = "";

    private DrawerLayout mDrawerLayout;
    private NavigationView mLeftNavigation;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeContainer;
    private static String url;
    public String TYPE;
    public String VALUE_TYPE;
    public int ID_TYPE;

    private Evenement evenement;

    private Spinner spinner;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_sub);

        Intent data = getIntent();

        // The event extra is a precondition: its id builds the request address and its title
        // becomes the screen title, so a missing extra fails at the next line.
        evenement = data.getParcelableExtra("evenement");

        url = DalvedexApplication.MOBILE_API_URL+"/evenements/"+evenement.getId();

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.logo_app3);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(evenement.getTitle());


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(menuItem.getItemId());

                // Returning false leaves the tapped drawer item unmarked as selected, which
                // matters little because the activity finishes anyway.
                return false;
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);

        // Single-column manager kept in a field so portrait mode can switch back to it without
        // building a new one.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mAdapter = new SousEvenementAdapter(mFilteredList, this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // types -1 (ads) and -2 (category headers) are not articles
                ArrayList<News> list = new ArrayList<News>();
                // Collects only the articles, in display order; this is the list the detail screen
                // pages through.
                for (int i = 0; i < mFilteredList.size(); i++) {
                    if (mFilteredList.get(i).getType() != -1 && mFilteredList.get(i).getType() != -2) {
                        list.add(mFilteredList.get(i));
                    }
                }

                // Counts headers and ads at or before the tapped position so it can be turned into
                // an index into the articles-only list.
                int offset = 0;
                for(int k = position; k >=0; k-- ){
                    if (mFilteredList.get(k).getType()==-1 || mFilteredList.get(k).getType()==-2){
                        offset++;
                    }
                }

                // Example: displayed [header, A, B, ad, C] and a tap at 4 on C counts the ad and
                // the header, offset 2, so positionFix is 2 and list [A, B, C] gives C.
                final int positionFix = position - offset;
                if (mFilteredList.get(position).getType() != -1 && mFilteredList.get(position).getType() != -2) {
                    Intent intent = new Intent(SousEvenementActivity.this,NewsContentActivity_new.class);
                    // The header is looked up in mList, not mFilteredList, because a search can
                    // keep an article while dropping its header from the displayed list.
                    intent.putExtra("SOUS_EVENEMENT", getSousEvenement(mList.indexOf(mFilteredList.get(position))));
                    intent.putExtra("POSITION", positionFix);
                    intent.putExtra("DALVEDEX_TYPE", NewsContentActivity_new.EVENEMENT_DALVEDEX);
                    intent.putParcelableArrayListExtra("NEWS",list);
                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                }

                else if(mFilteredList.get(position).getType() == -1){
                    String href = "";
                    // Only ads with an empty media field open a link; a tap on any other ad does
                    // nothing.
                    if(mFilteredList.get(position).getMedia().equals("")) {
                        String yourString = mFilteredList.get(position).getImage();
                        // The URL must be quoted with single quotes and use only letters, digits
                        // and / ? % = : _ . -. A URL with any other character, such as &, does not
                        // match, href stays "" and nothing opens.
                        Pattern pattern = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                        Matcher matcher = pattern.matcher(yourString);
                        if (matcher.find()) {
                            href = matcher.group(1); // this variable should contain the link URL

                        }
                        // The intent is built even when no link was found, but it is started only
                        // for a non-empty href.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                        if (!href.equals("")) startActivity(i);
                    }
                }
            }
        }));



        // Picks the layout manager for the current orientation before any data arrives;
        // onConfigurationChanged repeats this for later changes.
        handleConfigutation(getResources().getConfiguration());

        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh refetches the whole array; the success handler clears both lists
                // first, so items are not doubled.
                loadContent(url);

            }
        });

        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);



        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Spins the retry button for 500 ms as feedback while the request runs.
                Animation rotation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                rotation.setDuration(500);

                mError_refresh.startAnimation(rotation);
                Toast.makeText(SousEvenementActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);

            }
        });
        // Stays hidden until a request fails.
        mError_refresh.setVisibility(View.GONE);


        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTextEmpty = (TextView)findViewById(R.id.text_empty);


        // Fetches only when nothing is shown yet; this must come after the progress bar and empty
        // text are looked up, since loadContent touches mTextEmpty straight away.
        if(mAdapter.getItemCount()==0){
            loadContent(url);
        }

        // Sets the default font that Calligraphy applies to text views inflated through the
        // context wrapped in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );








    }

    /**
     * Walks mList backwards from i to the nearest type -2 item, the header the item at i sits
     * under. Example: [H1, A, H2, B, C] with i = 4 checks C, B, then returns H2. It returns null
     * when no header precedes i, or when i is -1 (an indexOf miss), as the loop then never runs.
     */
    private News getSousEvenement(int i){

        for (; i >= 0; i--) {

            News news = mList.get(i);
            if(news.getType() == -2){

                return news;
            }
        }

        return null;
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

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        handleConfigutation(conf);
    }

    /**
     * Landscape gets 3 columns on large screens and 2 otherwise, and portrait returns to the
     * single-column mLayoutManager. Any other orientation value keeps the current manager. The
     * size check reads the resources' configuration rather than conf.
     */
    public void handleConfigutation(Configuration conf) {

        //Checks the orientation of the screen
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Large screens (tablets) get three columns
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ){

                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

            }
            else{

                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

            }
        } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {

            mRecyclerView.setLayoutManager(mLayoutManager);

        }

        // Runs after every call, whichever branch set the layout manager.
        mAdapter.initLoadMore();
    }


    /**
     * Fetches the event's whole item array in one request and replaces both lists with it; the
     * list is not paged here.
     */
    private void loadContent(String url) {




        // Hides the empty message and retry button at the start so the previous outcome does not
        // linger during the new load.
        mTextEmpty.setVisibility(View.INVISIBLE);
        mError_refresh.setVisibility(View.GONE);

        // récuperer tous les enregistrements


        // Volley's JsonArrayRequest object
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    //On lance la requette à l'api json

                    @Override
                    public void onResponse(JSONArray response) {
                        // Clearing happens when the response arrives, not when the request is
                        // sent, so old items stay visible while loading and remain if the request
                        // fails.
                        clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // A malformed element throws, is logged and skipped, and the
                                // remaining elements still load.
                                JSONObject jObj = response.getJSONObject(i);
                                News news = new News(jObj);

                                mList.add(news);
                                mFilteredList.add(news);
                                mSwipeContainer.setRefreshing(false);

                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();

                            }
                        }
                        // Only an empty array shows the empty message.
                        if (response.length() == 0) {

                            mTextEmpty.setVisibility(View.VISIBLE);

                        }

                        // One full redraw after the loop rather than one notification per item.
                        mAdapter.notifyDataSetChanged();

                        mSwipeContainer.setRefreshing(false);
                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the lists are left unchanged; the spinner and progress bar stop, and
                // the retry button and a snackbar appear.
                VolleyLog.e("NewsContentActivity", "Error: " + error);

                //hide the swipe to refresh animation
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();

            }
        });

        // The app's queue, with its cache emptied, so the response always comes from the network.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();

        // Volley delivers both listeners on the main thread, which is why they can update views
        // directly.
        mRequestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the configured font as views inflate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Rebuilds mFilteredList from mList, keeping items whose lower-cased title contains the
     * lower-cased search and skipping null entries; "Jazz" matches "jazz night". Headers and ads
     * are matched by their own titles, so a search can keep an article and drop its header.
     */
    private void filter() {
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();

        for (News item : mList) {
            if (item != null) {
                if (sanitize(item.getTitle()).contains(sanitize(mCurrentSearch))) {
                    mFilteredList.add(item);
                    mAdapter.notifyItemInserted(mFilteredList.size() - 1);
                }
            }
        }
    }

    /**
     * Restores every item of mList in order, headers and ads included, with one insert
     * notification each.
     */
    public void resetFilter() {
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();

        for (int i = 0; i < mList.size(); i++) {
            News item = mList.get(i);
            mFilteredList.add(item);
            mAdapter.notifyItemInserted(mFilteredList.size() - 1);
        }
    }

    /**
     * Lower-casing with the default locale is the only normalisation; accents and spaces are
     * compared as they are.
     */
    public String sanitize(String text) {
        return text.toLowerCase();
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
        getMenuInflater().inflate(R.menu.menu_search2, menu);

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);




        // The activity itself handles search text, so only a submit runs the filter.
        searchView.setOnQueryTextListener(this);


        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse the search view's remaining query is read and filtering runs again.
                SearchView searchView = (SearchView) item.getActionView();
                mCurrentSearch = searchView.getQuery().toString();
                filter();
                return true;
            }
        });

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
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties both lists and redraws; every successful response calls this before adding items.
     */
    public void clear() {
        mList.clear();
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        mCurrentSearch = query;
        filter();

        return true;
    }

    public void showNetworkError(){
        String error = getResources().getString(R.string.error_text);
        // The snackbar is anchored to the list.
        Snackbar.make(mRecyclerView, error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never filters; filtering waits for a submit or for the search view to
        // close.
        return true;
    }
}
