/*
 * Shows a paged list of events fetched as JSON arrays from numbered files under the assets base
 * URL, with a title search and a navigation drawer. loadContent fetches the page that url points
 * at and replaces both lists; paginate then moves url to the next page, so scroll-triggered
 * loadMore calls append later pages, while pull-to-refresh goes back to page 1. mList holds every
 * loaded event, and mFilteredList, which the adapter displays, is rebuilt from it by filter using
 * the current search. Tapping an event opens SousEvenementActivity, and picking a drawer item
 * finishes with that item's id as the result.
 */
package com.dalvedex.activites;

import android.app.Activity;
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
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.adapters.EvenementAdapter;
import com.dalvedex.models.Evenement;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EvenementActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{
    /**
     * Page URL for the next fetch, rebuilt from mPagination in onCreate, resetPagination and
     * paginate; being static, it is shared by every instance of this class.
     */
    private static String url;
    private static final int REQUEST_CODE_DETAILS = 1;
    /**
     * Every event loaded so far, in page order; during a load-more it briefly ends with a null
     * loading row.
     */
    private ArrayList<Evenement> mList = new ArrayList<>();
    /**
     * The list the adapter displays, so each change to it must be followed by an adapter notify
     * call.
     */
    private ArrayList<Evenement> mFilteredList = new ArrayList<Evenement>();

    /**
     * Number of the page url points at; after the first successful load it is 2 and url ends in
     * evenements-2.json.
     */
    private int mPagination = 1;
    /**
     * onLoadMore fetches only while mPagination is below this, so pages 1 to 4 are the most ever
     * requested: page 1 by loadContent, then pages 2, 3 and 4 until mPagination reaches 5.
     */
    private int mLastPage = 5;

    public int ID_TYPE;
    public String TYPE;
    public String VALUE_TYPE;

    private Button mError_refresh;
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private EvenementAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    protected Handler handler;
    private ProgressBar mProgressBar;
    private TextView mTextEmpty;

    private RequestQueue mRequestQueue;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private Spinner spinner;
    private ImageView mImageTop;
    private Toolbar mToolbar;

    private NavigationView mLeftNavigation;
    private DrawerLayout mDrawerLayout;

    /**
     * Query that filter matches titles against; an empty query keeps every non-null event.
     */
    private String mCurrentSearch = "";
    private String mCurrentCategory = "";
    private String mAllLibelFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        // Points url at page 1 before the first fetch at the end of onCreate.
        url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/evenements/evenements-"+mPagination+".json";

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
        setTitle("Événements");

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(menuItem.getItemId());
                // Returning false leaves the tapped item unmarked as selected, which does not
                // matter because the activity finishes.
                return false;
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);

        // The single-column portrait manager is kept in this field and reused by
        // handleConfigutation; landscape gets a new manager each time.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mAdapter = new EvenementAdapter(mFilteredList, this, mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // An ad row (type -1) is not an event: as in the other lists, an ad with empty
                // media opens the link of its image snippet, if it has one, and any other ad
                // opens nothing.
                Evenement evenement = mFilteredList.get(position);
                if (evenement != null && evenement.getType() == -1) {
                    if (evenement.getMedia().equals("")) {
                        // Pulls the href of a single-quoted anchor out of the ad's image HTML.
                        Matcher m = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'").matcher(evenement.getImage());
                        if (m.find()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.group(1))));
                    }
                    return;
                }
                // A regular event is passed as an extra to the detail screen, started for a result
                // under REQUEST_CODE_DETAILS.
                Intent mIntent = new Intent(EvenementActivity.this, SousEvenementActivity.class);
                mIntent.putExtra("evenement", mFilteredList.get(position));
                startActivityForResult(mIntent, REQUEST_CODE_DETAILS);
            }
        }));

        // Must run after the adapter exists, since handleConfigutation also calls
        // mAdapter.initLoadMore.
        handleConfigutation(getResources().getConfiguration());

        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh returns to page 1; loadContent clears both lists on success, so
                // afterwards only page 1 is listed.
                resetPagination();
                loadContent(url);
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Stops loading once mPagination reaches mLastPage, so no loading row is added
                // past page 4.
                if(mPagination < mLastPage) {
                    // The null entry is the loading row. loadMore() removes it from both lists on
                    // success and on error, so the null must be appended to both here.
                    mList.add(null);
                    mFilteredList.add(null);
                    mAdapter.notifyItemInserted(mFilteredList.size() - 1);

                    // The fetch starts two seconds after the loading row is inserted.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // url is read when the runnable runs, so it is the page after the last
                            // successful load.
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation rotation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                rotation.setDuration(500);
                mError_refresh.startAnimation(rotation);
                Toast.makeText(EvenementActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                // Retries the same page, because the error path of loadContent does not call
                // paginate.
                loadContent(url);
            }
        });
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mTextEmpty = (TextView) findViewById(R.id.text_empty);

        // The adapter is empty on creation, so this starts the first load of page 1.
        if (mAdapter.getItemCount() == 0) {
            loadContent(url);
        }

        // Sets the default font that the Calligraphy wrapper from attachBaseContext applies to
        // views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/font1.otf").setFontAttrId(R.attr.fontPath).build());
    }

    /**
     * Hands the drawer choice back to the caller as a MENU_ITEM extra with RESULT_OK, then closes
     * this screen.
     */
    private void handleNavigationItemSelected(final int id){
        Intent mIntent = new Intent();
        mIntent.putExtra("MENU_ITEM", id);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigutation(newConfig);
    }

    /**
     * Landscape uses three columns on large screens and two otherwise, portrait uses the
     * single-column manager, any other orientation keeps the current manager, and initLoadMore is
     * called in every case.
     */
    public void handleConfigutation(Configuration newConfig){
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Screen size is read from the current resources, not from newConfig.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            }else{
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        mAdapter.initLoadMore();
    }

    /**
     * Appends the page at url to mList and then calls filter, so the current search also applies
     * to the new events.
     */
    private void loadMore(final String url){
        JsonArrayRequest mJsonArrayRequest = new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Removes the null added in onLoadMore, unless a search or refresh has already
                // dropped it.
                mList.remove(null);
                if (mFilteredList.remove(null))
                    mAdapter.notifyItemRemoved(mFilteredList.size());

                // A malformed entry is logged and skipped; the rest of the page is still added.
                for (int i = 0; i < response.length(); i++) {

                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Evenement mEvenement = new Evenement(jsonObject);
                        mList.add(mEvenement);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // filter rebuilds the displayed list, setLoaded lets the adapter request more
                // again, and paginate advances the page only on success.
                filter();
                mAdapter.setLoaded();
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("NewsContentActivity", "Error: " + error);
                // On error the page number stays the same, so the next load-more retries the same
                // page.
                mList.remove(null);
                if (mFilteredList.remove(null))
                    mAdapter.notifyItemRemoved(mFilteredList.size());

                mAdapter.setLoaded();
                Snackbar.make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_SHORT).show();
            }
        });

        // The app's queue, with its cache cleared so every fetch goes to the network.
        RequestQueue queue = DalvedexApplication.getRequestQueue();
        queue.getCache().clear();
        queue.add(mJsonArrayRequest);
    }

    /**
     * Replaces both lists with the page at url and is used for the first load, pull-to-refresh and
     * the retry button; unlike loadMore it adds every event to both lists without applying
     * mCurrentSearch.
     */
    private void loadContent(String url){
        mTextEmpty.setVisibility(View.INVISIBLE);
        mError_refresh.setVisibility(View.GONE);
        JsonArrayRequest mJsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Clearing happens only once a response arrives, so a failed fetch leaves the
                // previous events on screen.
                clear();
                for (int i = 0; i < response.length(); i++) {

                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Evenement mEvenement = new Evenement(jsonObject);
                        mList.add(mEvenement);
                        mFilteredList.add(mEvenement);
                        mSwipeContainer.setRefreshing(false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The empty message is shown only when the server returns an empty array.
                if(response.length() == 0){
                    mTextEmpty.setVisibility(View.VISIBLE);
                }

                mAdapter.notifyDataSetChanged();
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);
                // Moves url to page 2 so the first load-more fetches the next page.
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("NewsContentActivity", "Error: " + error);
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                // Shows the retry button, which calls loadContent again with the unchanged url.
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();
            }
        });

        // The app's shared queue, with its cache cleared so the page is fetched from the network.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // Add the request to the RequestQueue.
        mRequestQueue.add(mJsonArrayRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Rebuilds mFilteredList from mList, keeping events whose lowercased title contains the
     * lowercased query; for example, the query Gala keeps a title Grand gala. Null loading rows
     * are skipped.
     */
    private void filter() {
        mFilteredList.clear();
        // Notifies right after clearing so the adapter never refers to positions that no longer
        // exist while items are reinserted.
        mAdapter.notifyDataSetChanged();

        for (Evenement evenement : mList) {
            if (evenement == null){
                continue;
            }
            String title = sanitize(evenement.getTitle());
            if (title.contains(sanitize(this.mCurrentSearch))) {
                mFilteredList.add(evenement);
                mAdapter.notifyItemInserted(mFilteredList.size() - 1);
            }
        }
    }

    /**
     * Copies every entry of mList unfiltered, including any null loading row.
     */
    public void resetFilter(){
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
        for (int i = 0; i < mList.size(); i++) {
            Evenement evenement = mList.get(i);
            mFilteredList.add(evenement);
            mAdapter.notifyItemInserted(mFilteredList.size() - 1);
        }
    }

    /**
     * Only lowercases, so matching ignores case but not accents or spacing; a null value throws
     * NullPointerException.
     */
    public String sanitize(String val) {
        return val.toLowerCase();
    }

    /**
     * Scales a bitmap drawable resource to exactly width by height pixels without filtering; the
     * cast requires the resource to be a BitmapDrawable.
     */
    private Drawable resize(int drawable, int width, int height) {
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, drawable)).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search2, menu);

        MenuItem mSearch = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(mSearch);
        // Submitting a query calls onQueryTextSubmit on this activity; typing alone does not
        // filter.
        mSearchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(mSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                View mSearchView = item.getActionView();
                // Apply the current query when the search view is collapsed
                mCurrentSearch = ((SearchView) mSearchView).getQuery().toString();
                filter();
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand action view
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties both lists and refreshes the adapter; loadContent calls this before adding a new
     * first page.
     */
    public void clear() {
        mList.clear();
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets url back to page 1; the caller then starts a load with it.
     */
    public void resetPagination(){
        this.mPagination = 1;
        this.url  = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/evenements/evenements-"+mPagination+".json";
    }

    /**
     * Called after each successful load; for example, page 3 loaded moves url to
     * evenements-4.json.
     */
    public void paginate(){
        this.mPagination ++;
        this.url  = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/evenements/evenements-"+mPagination+".json";
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Stores the submitted query and rebuilds the displayed list with it.
        this.mCurrentSearch = s;
        filter();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Does not filter, so the list changes only on submit or when the search view collapses.
        return true;
    }

    /**
     * Snackbar shown when the first page, a refresh or a retry fails.
     */
    public void showNetworkError(){
        Snackbar.make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_SHORT).show();
    }
}
