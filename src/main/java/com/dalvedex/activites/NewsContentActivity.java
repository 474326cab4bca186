/*
 * Shows a paged list of news articles for one theme or one country, picked by intent extras, and
 * fetches each page as a JSON array with Volley from a numbered page file. Two lists are kept:
 * mList holds every loaded entry, and mFilteredList, the list the adapter renders, is rebuilt by
 * filter() from the spinner category and the search query. loadContent replaces both lists with
 * the page at url, and loadMore appends the next page when the adapter asks for more. After each
 * successful load, paginate moves url to the next page, and resetPagination moves it back to page
 * 1. Tapping an entry opens a detail screen over the articles only, or opens a link in the
 * browser.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.dalvedex.MainActivity;
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.adapters.NewsAdapter3;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("deprecation")
public class NewsContentActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    /**
     * Either "theme" or "pays". It chooses the URL pattern, the spinner contents and the News
     * field that the category filter compares.
     */
    public String  TYPE ;
    /**
     * Screen title, taken from the intent.
     */
    public String  VALUE_TYPE ;
    /**
     * Numeric id put into each page file name. It defaults to 0 when the extra is absent.
     */
    public int ID_TYPE;
    // News json url
    private static String url;

    /**
     * Search text matched against titles. Empty matches every title.
     */
    private String mCurrentSearch = "";
    /**
     * Spinner label currently selected. It stays empty until the first selection callback.
     */
    private String mCurrentCategory = "";
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mLeftNavigation;

    private ImageView mImageTop;
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private NewsAdapter3 mAdapter;
    /**
     * Every entry loaded so far, in fetch order, with a trailing null while a next page is
     * loading.
     */
    private ArrayList<News> mList = new ArrayList<News>();
    /**
     * The list handed to the adapter. It is changed in place, and each change is followed by a
     * notify call so the view stays in step.
     */
    private ArrayList<News> mFilteredList = new ArrayList<News>();
    /**
     * Spinner label that means "no category restriction", compared by equality in filter and
     * loadContent.
     */
    private String mAllLibelFilter;
    private ProgressBar mProgressBar;
    private RequestQueue mRequestQueue;
    private Button mError_refresh;
    private Spinner spinner;
    private TextView mTextEmpty;
    private SwipeRefreshLayout mSwipeContainer;
    protected Handler handler;
    // fragment manager
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    // Pagination
    private int mPagination = 1;
    /**
     * Page count limit. mPagination starts at 1 and paginate runs after the first load, so
     * load-more fetches pages 2, 3 and 4; once page 4 arrives mPagination is 5 and no further page
     * is requested.
     */
    private int mLastPage = 5;

    private static final int REQUEST_CODE_DETAILS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_content);
        Intent caller = getIntent();
        TYPE = caller.getStringExtra("TYPE");

        ID_TYPE = caller.getIntExtra("ID_TYPE", 0);

        VALUE_TYPE = caller.getStringExtra("VALUE_TYPE");

        // TYPE must be non-null, since a switch on a null String throws. Any value other than the
        // two cases assigns neither url nor mAllLibelFilter.
        switch (TYPE){
            case "theme":
                // With ID_TYPE 7 on page 1 this ends in articles-theme7-1.json under the assets
                // base URL.
                url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-theme"+ID_TYPE+"-"+mPagination+".json";
                // A theme screen filters by country, so its all-label comes from the country
                // array. The limit -1 keeps empty trailing fields, and index 1 is the second
                // ';'-separated field, so an entry "a;b" gives "b".
                mAllLibelFilter = Arrays.asList(getResources().getStringArray(R.array.pays_arrays)).get(0).split(";",-1)[1];
                break;
            case "pays":
                url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-pays"+ID_TYPE+"-"+mPagination+".json";
                mAllLibelFilter = Arrays.asList(getResources().getStringArray(R.array.theme_array)).get(0).split(";",-1)[1];
                break;
        }

        // Initialize toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Title comes from VALUE_TYPE. A missing extra leaves it null.
        setTitle(VALUE_TYPE);

        // Initialize left navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);

        // Choosing a drawer item does not navigate here. It hands the item id back to the calling
        // activity and finishes.
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(menuItem.getItemId());

                // Returning false leaves the tapped item unmarked as selected in the drawer.
                return false;
            }
        });

        // Initialize RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // One-column manager kept in a field so handleConfigutation can put it back for portrait.
        mLayoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        // The adapter receives mFilteredList itself, so filtering changes what is shown.
        mAdapter = new NewsAdapter3(mFilteredList,this,mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        // Implement on item click listener
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener(){
                    @Override
                    public void onItemClick(View view, int position){

                        // Collects only real articles of the shown (filtered) list, leaving out
                        // entries of type -1 and -2 and the null loading row, because the detail
                        // screen pages through articles only.
                        ArrayList<News> sublist = new ArrayList<>();
                        int offset;
                        for(int i = 0; i < mFilteredList.size(); i++){
                            if(mFilteredList.get(i) != null && mFilteredList.get(i).getType() != -1 && mFilteredList.get(i).getType() != -2){
                                sublist.add(mFilteredList.get(i));
                            }
                        }

                        // A tap on the loading row opens nothing.
                        if (mFilteredList.get(position) == null)
                            return;

                        // Count the non-article entries (types -1 and -2) up to the clicked position
                        offset=0;
                        // Walks back from the tap to index 0. For [A, X(-1), B, C], tapping C at 3
                        // gives offset 1 and adjustedPosition 2, which is C's index in the sublist
                        // [A, B, C].
                        int j=position;
                        while(j >= 0) {
                            if(mFilteredList.get(j).getType() == -1 || mFilteredList.get(j).getType() == -2){
                                offset++;
                            }
                            j--;
                        }

                        int adjustedPosition = position-offset;

                        // Type -2 entries, and type -1 entries that have media, open nothing.
                        if(mFilteredList.get(position).getType() == -1 || mFilteredList.get(position).getType() == -2) {
                            if(mFilteredList.get(position).getType() == -1){
                                // A type -1 entry with no media opens its link in the browser. The
                                // link is the first single-quoted href found in its image markup;
                                // with none, nothing opens.
                                String sUrl="";
                                if(mFilteredList.get(position).getMedia().equals("")) {
                                    // The href must be wrapped in single quotes and use only
                                    // letters, digits, underscore and the characters / ? % = : .
                                    // -.
                                    Pattern pattern = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                                    Matcher matcher = pattern.matcher(mFilteredList.get(position).getImage());
                                    if (matcher.find()) {
                                        sUrl = matcher.group(1);
                                    }
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(sUrl));
                                    if (!sUrl.equals("")) startActivity(intent);
                                }
                            }
                        }
                        else{
                            // adjustedPosition indexes into sublist, the article-only list sent as
                            // NEWS.
                            Intent intent = new Intent(NewsContentActivity.this, NewsContentActivity_new.class);
                            intent.putExtra("POSITION", adjustedPosition);
                            intent.putParcelableArrayListExtra("NEWS", sublist);
                            startActivityForResult(intent, REQUEST_CODE_DETAILS);
                        }
                    }
                })
        );

        // Applies the column layout for the starting orientation. It must come after mAdapter
        // exists, because it calls into the adapter.
        handleConfigutation(getResources().getConfiguration());

        // SwipeContainer
        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Setup refresh listener which triggers new data loading
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rewinds url to page 1 before the reload. loadContent then replaces both lists
                // with that page.
                resetPagination();
                loadContent(url);
            }
        });

        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        //endless scroll

        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No load-more happens while the current page counter has reached mLastPage, so
                // scrolling past the last page adds no loading row.
                if (mPagination < mLastPage) {
                    // The null entry at the end of both lists is the loading row. Both loadMore
                    // callbacks remove it, unless a filter or refresh has already dropped it.
                    mList.add(null);
                    mFilteredList.add(null);
                    mAdapter.notifyItemInserted(mFilteredList.size() - 1);
                    // loadMore runs 2000 ms later and reads url at that time, which is the page
                    // paginate last set.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        // Spinner

        spinner = (Spinner)findViewById(R.id.spinner);
        List<String> list = new ArrayList<String>();
        // The spinner lists the opposite dimension: countries on a theme screen, themes on a
        // country screen. Any other TYPE leaves it empty.
        if(TYPE.equals("theme")){
            list = MainActivity.build_pays(this);
        }
        if(TYPE.equals("pays")){
            list = MainActivity.build_theme(this);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);


        // Every selection change re-runs the category filter on the entries already loaded, with
        // no new fetch.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = spinner.getSelectedItem().toString(); // when ever user selection change the value of selectedItem will change.
                filterByCategory(selectedItem);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        //error callback

        mError_refresh = (Button) findViewById(R.id.error_refresh);
        // Retry reloads whatever page url names. loadContent's error path does not advance it, so
        // this repeats the failed request.
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation rotation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                rotation.setDuration(500);
                mError_refresh.startAnimation(rotation);

                Toast.makeText(NewsContentActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);
            }
        });

        // Hidden until loadContent reports an error.
        mError_refresh.setVisibility(View.GONE);




        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTextEmpty = (TextView) findViewById(R.id.text_empty);

        // The first fetch starts only when the adapter reports no items.
        if(mAdapter.getItemCount() == 0)
            loadContent(url);


        // Sets Calligraphy's default font. attachBaseContext wraps the context so the font
        // applies.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }

    //NavigationView selected item to new activity
    private void handleNavigationItemSelected(int menuItemSelected) {
        // The caller receives RESULT_OK with the chosen item id in MENU_ITEM, and this screen
        // closes.
        Intent intent = new Intent();
        intent.putExtra("MENU_ITEM", menuItemSelected);
        setResult(RESULT_OK, intent);
        finish();
    }

    //Manage config change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the column layout for the new configuration.
        handleConfigutation(newConfig);
    }

    /**
     * Landscape uses 3 columns on large screens and 2 otherwise. Portrait uses the stored
     * one-column manager. Any other orientation keeps the current manager.
     */
    public void handleConfigutation(Configuration config) {
        // For mRecyclerView

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE){
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            }
            else{
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        mAdapter.initLoadMore();

    }


    /**
     * Appends one page to mList. On success it re-filters, tells the adapter loading ended and
     * advances the page. On error it only drops the loading row and shows a message, so url stays
     * and the next scroll asks for the same page.
     */
    private void loadMore(String url) {

        // Creating volley request obj
        JsonArrayRequest JRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        String selectedItem = spinner.getSelectedItem().toString();
                        // Drops the null loading row added in onLoadMore before the new page is
                        // appended, unless a filter or refresh has already dropped it. The
                        // removal notice uses the index the row had.
                        mList.remove(null);
                        if (mFilteredList.remove(null))
                            mAdapter.notifyItemRemoved(mFilteredList.size());

                        // Each element is parsed on its own, so a malformed entry is skipped and
                        // the rest of the page is kept.
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                News news = new News(obj);

                                mList.add(news);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // Rebuilding from mList makes the new entries obey the current category
                        // and search.
                        filter();
                        mAdapter.setLoaded();
                        // Advances url so the next load-more asks for the following page.
                        paginate();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("NewsContentActivity", "Error: " + error);
                mList.remove(null);
                if (mFilteredList.remove(null))
                    mAdapter.notifyItemRemoved(mFilteredList.size());
                mAdapter.setLoaded();
                Snackbar.make(mSwipeContainer, getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG).show();

            }
        });

        // The app's queue, with its cache cleared
        RequestQueue queue = DalvedexApplication.getRequestQueue();
        queue.getCache().clear();
        //Request execution
        queue.add(JRequest);

    }


    /**
     * Fetches the page at url and replaces both lists with it. The old entries stay on screen
     * until the response arrives, because clear runs inside the success callback.
     */
    private void loadContent(String url) {

        mTextEmpty.setVisibility(View.INVISIBLE);
        Log.e("URL",url);

        // Hide refresh
        mError_refresh.setVisibility(View.GONE);

        // Creating volley request obj
        JsonArrayRequest jsonRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        String selectedItem = spinner.getSelectedItem().toString();

                        // Drops any loading row and earlier pages, so a refresh starts the list
                        // over.
                        clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                News news = new News(obj);
                                mList.add(news);

                                // Only under the all-label are entries copied straight into the
                                // shown list. Other labels are filtered once after the loop.
                                if(selectedItem.equals(mAllLibelFilter))
                                    mFilteredList.add(news);

                                // Stop refresh animation
                                mSwipeContainer.setRefreshing(false);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        // An empty page shows the empty-state text.
                        if(response.length() == 0)
                            mTextEmpty.setVisibility(View.VISIBLE);
                        // Builds the shown list for a specific category from the fresh mList.
                        if(!selectedItem.equals(mAllLibelFilter))
                            filterByCategory(selectedItem);
                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        mAdapter.notifyDataSetChanged();

                        // Stop refresh animation
                        mSwipeContainer.setRefreshing(false);


                        // A finished load hides both the progress bar and the retry button.
                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);


                        // After page 1 loads, url points at page 2 for the first load-more.
                        paginate();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("NewsContentActivity", "Error: " + error);

                // Stop refresh animation
                mSwipeContainer.setRefreshing(false);


                // On failure the retry button is shown and url keeps the page that failed.
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.VISIBLE);
                Snackbar.make(mSwipeContainer, getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG).show();

            }

        });

        // The app's queue, with its cache cleared
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        //List url execution
        mRequestQueue.add(jsonRequest);

    }

    // Font support
    @Override
    protected void attachBaseContext(Context newBase) {
        // Needed for the Calligraphy font set in onCreate to reach this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Spinner callback
    public void filterByCategory(String category){
        // Stores the category and re-filters. The empty text shows only when entries are loaded
        // but none match; with nothing loaded it is hidden.
        mCurrentCategory = category;
        filter();
        if(mList.size()>0 && mFilteredList.size()==0){
            mTextEmpty.setVisibility(View.VISIBLE);
        }
        else{
            mTextEmpty.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds mFilteredList from mList with one insert notice per match. Null loading rows are
     * skipped, so filtering also drops a pending loading row.
     */
    private void filter(){
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();

        for(News news: mList){
            if(news != null){
                String info = "";
                // Compares the country on theme screens and the genre on country screens. Any
                // other TYPE compares "".
                if(TYPE.equals("theme"))
                    info = news.getPays();
                if(TYPE.equals("pays"))
                    info =  news.getGenre();

                // The all-entries label matches every category. The search is a case-insensitive
                // substring of the title, so an empty search matches all.
                if ((sanitize(info).equals(sanitize(mCurrentCategory)) || mCurrentCategory.equals(mAllLibelFilter)) && sanitize(news.getTitle()).contains(sanitize(mCurrentSearch))){
                    // Example: on a "pays" screen with category "Sport" and search "cup", an entry
                    // of genre "SPORT" titled "World Cup final" matches, because both sides are
                    // lower-cased.
                    mFilteredList.add(news);
                    mAdapter.notifyItemInserted(mFilteredList.size() - 1);
                }

            }
        }
    }

    /**
     * Copies every mList entry into the shown list, null loading rows included, with no category
     * or search test.
     */
    public void resetFilter(){
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
        for (int i = 0; i < mList.size(); i++) {
            final News news = mList.get(i);
            mFilteredList.add(news);
            mAdapter.notifyItemInserted(mFilteredList.size() - 1);
        }
    }

    /**
     * Lower-cases with the default locale, so comparisons ignore case. The argument must be
     * non-null.
     */
    public String sanitize(String chaine){
        return chaine.toLowerCase();
    }

    /**
     * Scales a drawable resource into a new BitmapDrawable. The cast requires the resource to be a
     * bitmap drawable.
     */
    private Drawable resize(int id, int height, int width){
        BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(this,id);
        Bitmap b = bd.getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, height , width , false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The activity handles query submit and change.
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Re-filter with the query left in the SearchView
                SearchView sv = ((SearchView)item.getActionView());
                mCurrentSearch = sv.getQuery().toString();
                filter();
                return true;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if(id == R.id.action_settings){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties both lists and redraws. Callers must follow it with a reload or a filter to show
     * anything again.
     */
    public void clear() {
        mList.clear();
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only resets the page and url. The lists are left alone until the next load replaces them.
     */
    public void resetPagination(){
        mPagination = 1;
        switch (TYPE){
            case "theme":
                url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-theme"+ID_TYPE+"-"+mPagination+".json";
                break;
            case "pays":
                url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-pays"+ID_TYPE+"-"+mPagination+".json";
                break;
        }
    }

    /**
     * Increments first, then rebuilds url. With ID_TYPE 3 moving from page 2, a pays screen gets
     * articles-pays3-3.json.
     */
    public void paginate(){
        mPagination++;
        switch (TYPE){
            case "theme":
                url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-theme"+ID_TYPE+"-"+mPagination+".json";
                break;
            case "pays":
                url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-pays"+ID_TYPE+"-"+mPagination+".json";
                break;
        }
    }

    /**
     * Search is applied on submit. Returning true marks the query as handled.
     */
    public boolean onQueryTextSubmit(String query) {
        mCurrentSearch = query;
        filter();
        return true;
    }

    /**
     * Same error message, anchored on the list instead of the swipe container.
     */
    public void showNetworkError(){
        Snackbar.make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Typing alone does not filter. Only submit or collapsing the search view applies the query.
     */
    public boolean onQueryTextChange(String query) {
        return true;
    }

}
