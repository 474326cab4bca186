/*
 * Shows a paged list of communiqué news entries fetched as JSON arrays, lets the user narrow it by
 * country with a spinner and by title with a search box, and on tap opens either a detail screen
 * or a web link. Page 1 is requested through loadContent, which replaces both lists on success;
 * later pages come through loadMore when the adapter reports the end of the list, after a null
 * placeholder row is appended. Both loaders add parsed News objects to mList, and filter rebuilds
 * mFilteredList, the list shown by the adapter, from mList using mCurrentCategory and
 * mCurrentSearch. The static url names the page to fetch next: paginate advances it after each
 * successful response, and resetPagination puts it back to page 1 before a pull-to-refresh.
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
import com.dalvedex.adapters.CommuniqueAdapter;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Gestion des entrées de l'écran Communiqués
 */
public class CommuniqueContentActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public int ID_TYPE;
    public String TYPE;
    public String VALUE_TYPE;
    /**
     * Request code used when the detail screen is started for a result.
     */
    private static final int REQUEST_CODE_DETAILS = 1;

    private RecyclerView mRecyclerView;
    private CommuniqueAdapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * Every entry loaded so far across pages, plus a null placeholder while a further page is
     * pending.
     */
    private ArrayList<News> mList = new ArrayList<>();
    /**
     * The entries that pass the current country and search filters, in mList order. It is the list
     * handed to the adapter, so each change to it here is followed by a notify call.
     */
    private ArrayList<News> mFilteredList = new ArrayList<>();
    /**
     * Number of the page that url points at. It starts at 1 and is raised by paginate after each
     * successful response.
     */
    private int mPagination = 1;
    /**
     * Upper bound checked in onLoadMore. With pagination starting at 1, pages 1 to 4 can be
     * loaded: once page 4 succeeds, mPagination becomes 5 and 5 < 5 stops further requests.
     */
    private int mLastPage = 5;
    /**
     * Static, so one value is shared by every instance of this activity in the process; it is
     * rebuilt from mPagination by resetPagination and paginate.
     */
    private static String url;
    /**
     * Title search text. Empty matches every title in filter.
     */
    private String mCurrentSearch = "";
    /**
     * Selected country name. It is compared to each entry's country in filter.
     */
    private String mCurrentCategory = "";
    private ImageView mImageTop;

    private SwipeRefreshLayout mSwipeContainer;



    private RequestQueue mRequestQueue;
    private Spinner spinner;
    protected Handler handler;
    private Button mError_refresh;
    private ProgressBar mProgressBar;
    private TextView mTextEmpty;

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private FragmentTransaction mFragmentTransaction;
    private NavigationView mLeftNavigation;
    private FragmentManager mFragmentManager;
    /**
     * Spinner label meaning every country. loadContent compares the selected item to it to decide
     * whether entries go straight into mFilteredList.
     */
    private String mAllLibelFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, and the adapter must exist
        // before handleConfigutation, which sets the layout manager and calls initLoadMore on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content_communique);
        Intent i = getIntent();
        // Starts at page 1, because mPagination is still 1 here.
        url = DalvedexApplication.BASE_ASSETS_URL
                +"/mobile_app_v4/_json/articles/articles-communique-"+mPagination+".json";
        // Takes the second ';'-separated field of the first pays_arrays entry. The limit -1 keeps
        // trailing empty fields, so an entry ending in ';' yields an empty label rather than too
        // few fields; the entry must contain at least one ';' for index 1 to exist.
        mAllLibelFilter = Arrays.asList(getResources().getStringArray(R.array.pays_arrays)).get(0).split(";",-1)[1];
        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.logo_app3);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        // The back arrow closes this screen without setting a result.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setTitle("Communiqués");
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Returning false means the tapped item is not shown as checked. The choice is
                // handed back to the caller through handleNavigationItemSelected.
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(item.getItemId());
                return false;
            }

        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // Single-column vertical layout, kept so that portrait mode can reuse it in
        // handleConfigutation.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mAdapter = new CommuniqueAdapter(mFilteredList, this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // The detail screen receives only the shown entries whose type is neither
                        // -1 nor -2 (nor the null loading row), in mFilteredList order.
                        ArrayList<News> sublist = new ArrayList<>();
                        for (int i=0; i < mFilteredList.size(); i++) {
                            if (mFilteredList.get(i) != null && mFilteredList.get(i).getType() != -1 && mFilteredList.get(i).getType() != -2) {
                                sublist.add(mFilteredList.get(i));
                            }
                        }
                        // A tap on the loading row opens nothing.
                        if (mFilteredList.get(position) == null)
                            return;

                        // Position among entries that are neither type -1 nor -2
                        int adjustedPosition = position;
                        // Positions are looked up in mFilteredList. Each entry of type -1 or -2
                        // at or before the clicked position lowers the index by one, so the index
                        // matches sublist. For example, a click at 4 with markers at 1 and 3 sends
                        // POSITION 2.
                        for (int i=position; i>=0; i--) {
                            if (mFilteredList.get(i).getType() == -1 || mFilteredList.get(i).getType() == -2) {
                                adjustedPosition = adjustedPosition - 1;
                            }
                        }

                        if (mFilteredList.get(position).getType() == -1 || mFilteredList.get(position).getType() == -2) {
                            if (mFilteredList.get(position).getType() == -1) {

                                String urlLink = mFilteredList.get(position).getMedia();

                                // A link opens only when the media field is empty. The address is
                                // then taken from the first single-quoted href found in the image
                                // field; with none, nothing opens. Entries of type -2 open nothing.
                                if (urlLink.equals("")) {
                                    Pattern p = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                                    Matcher m = p.matcher(mFilteredList.get(position).getImage());
                                    if (m.find()) {
                                        urlLink = m.group(1);

                                    }
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(urlLink));
                                    if (!urlLink.equals("")) startActivity(webIntent);

                                }

                            }
                        } else {

                            Intent intent = new Intent(CommuniqueContentActivity.this, NewsContentActivity_new.class);
                            intent.putExtra("POSITION", adjustedPosition);
                            intent.putExtra("DALVEDEX_TYPE", NewsContentActivity_new.COMMUNIQUE_DALVEDEX);

                            intent.putParcelableArrayListExtra("NEWS", sublist);

                            startActivityForResult(intent, REQUEST_CODE_DETAILS);

                        }
                    }
                })
        );

        // Chooses the column count for the current orientation before the first load.
        handleConfigutation(this.getResources().getConfiguration());




        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes back to page 1, and loadContent then replaces both lists
                // with that page once it arrives.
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
                // With mPagination already past the last page allowed, the end-of-list signal is
                // ignored.
                if (mPagination < mLastPage) {
                    // The null placeholder goes into both lists, so later removal stays in step;
                    // the notify tells the adapter about the new last row of mFilteredList.
                    mList.add(null);
                    mFilteredList.add(null);


                    mAdapter.notifyItemInserted(mFilteredList.size() - 1);

                    // The Handler was made on the main thread, so the delayed run happens there.
                    // url is read when the Runnable runs, two seconds later, not when it is
                    // posted.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        spinner = (Spinner) findViewById (R.id.spinner);
        ArrayList sub_strings = new ArrayList();

        // Builds the spinner's country list, the same data MainActivity uses.
        ArrayList elements_pays = MainActivity.build_pays(this);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,elements_pays);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any spinner change refilters the loaded entries locally; nothing is fetched
                // again.
                String category = spinner.getSelectedItem().toString();
                filterByCategory(category);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                animation.setDuration(500);
                mError_refresh.startAnimation(animation);
                Toast.makeText(CommuniqueContentActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                // url still names the page that failed, because paginate runs only after a
                // successful response.
                loadContent(url);
            }
        });
        // Hidden until a first-page load fails.
        mError_refresh.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTextEmpty = (TextView) findViewById(R.id.text_empty);

        // On a fresh create the adapter holds no rows, so page 1 is requested at once.
        if(mAdapter.getItemCount() == 0) {
            loadContent(url);
        }

        // Sets Calligraphy's process-wide default font, used by the wrapper installed in
        // attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Hands the chosen drawer item's id back to the calling activity as MENU_ITEM with RESULT_OK
     * and closes this screen; the caller decides what to open.
     */
    private void handleNavigationItemSelected(int menuItemId) {
        Intent intent = new Intent();
        intent.putExtra("MENU_ITEM", menuItemId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigutation(newConfig);
    }

    /**
     * Landscape gives three columns on large screens and two elsewhere; portrait goes back to the
     * single-column manager. Other orientation values keep the current manager. initLoadMore runs
     * in every case, after the manager is set.
     */
    public void handleConfigutation(Configuration newConfig) {
        int mOrientation = newConfig.orientation;

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        mAdapter.initLoadMore();
    }

    /**
     * Fetches the page that url names and appends it to mList, then rebuilds mFilteredList through
     * filter so new entries obey the current country and search. Volley calls both listeners on
     * the main thread, so the lists are not touched from other threads.
     */
    private void loadMore(String url) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        String category = spinner.getSelectedItem().toString();
                        // Removes the trailing placeholder before the new page is appended, unless
                        // a filter or refresh has already dropped it. After removal, size() equals
                        // the placeholder's former index, which is the value passed to
                        // notifyItemRemoved.
                        mList.remove(null);
                        if (mFilteredList.remove(null))
                            mAdapter.notifyItemRemoved(mFilteredList.size());
                        // Entries that fail to parse are skipped; the rest of the page is still
                        // added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                News news = new News(jsonObject);
                                mList.add(news);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        filter();
                        // setLoaded lets the adapter raise another load-more, and paginate moves
                        // url on to the following page.
                        mAdapter.setLoaded();
                        paginate();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("NewsContentActivity", "Error: " + error);
                        // On failure the placeholder is removed and setLoaded is called, but
                        // pagination is not advanced, so the next load-more asks for the same page
                        // again.
                        mList.remove(null);
                        if (mFilteredList.remove(null))
                            mAdapter.notifyItemRemoved(mFilteredList.size());
                        mAdapter.setLoaded();

                        Snackbar.make(mSwipeContainer,getResources().getString(R.string.error_text),
                                Snackbar.LENGTH_LONG).show();
                    }
                });

        // The app's queue, with its cache cleared so the request is not answered from a stored
        // response.
        RequestQueue queue = DalvedexApplication.getRequestQueue();
        queue.getCache().clear();
        queue.add(jsonArrayRequest);
    }

    /**
     * Requests the page that url names and, on success, replaces everything shown with its
     * entries. The old lists stay visible until the response arrives, since clear runs only inside
     * the success listener.
     */
    private void loadContent(String url) {

        mTextEmpty.setVisibility(View.INVISIBLE);
        Log.e("URL", url);

        mError_refresh.setVisibility(View.GONE);
        // Creating volley request obj
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        String category = spinner.getSelectedItem().toString();
                        clear();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                News news = new News(jsonObject);
                                mList.add(news);
                                // When every country is selected, entries go straight into
                                // mFilteredList with no search check; otherwise filterByCategory
                                // below rebuilds it from mList.
                                if (category.equals(mAllLibelFilter)) {
                                    mFilteredList.add(news);
                                }
                                mSwipeContainer.setRefreshing(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // An empty page 1 shows the empty-list text; the lists were already
                        // cleared above.
                        if(response.length() == 0) {
                            mTextEmpty.setVisibility(View.VISIBLE);
                        }

                        if(!category.equals(mAllLibelFilter)) {
                            filterByCategory(category);
                        }

                        mAdapter.notifyDataSetChanged();
                        mSwipeContainer.setRefreshing(false);
                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);
                        // Advances url to page 2, so the next load-more fetches the following
                        // page.
                        paginate();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("NewsContentActivity", "Error: " + error);
                        mSwipeContainer.setRefreshing(false);

                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.VISIBLE);
                        Snackbar.make(mSwipeContainer,getResources().getString(R.string.error_text),
                                Snackbar.LENGTH_LONG).show();
                    }
                });

        // Same as in loadMore: the app's queue with an emptied cache for each first-page load.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        mRequestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Stores the category and rebuilds mFilteredList. The empty text appears only when entries are
     * loaded but none pass; with nothing loaded at all it stays hidden.
     */
    public void filterByCategory(String category) {
        mCurrentCategory = category;
        filter();
        if (mList.size() > 0 && mFilteredList.size() == 0) {
            mTextEmpty.setVisibility(View.VISIBLE);

        } else {
            mTextEmpty.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds mFilteredList from scratch: clear and notify first, then one insert notification
     * per entry that passes, so the adapter never holds positions past the list's end.
     */
    private void filter() {
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
        Iterator<News> newsIterator = mList.iterator();
        while (newsIterator.hasNext()) {
            News news = newsIterator.next();
            if (news != null) {
                // Null placeholders are skipped. Every country passes when the category is the
                // literal "Tous les pays". The title must contain the search text, ignoring case,
                // and an empty search matches every title.
                if ((sanitize(news.getPays()).equals(sanitize(mCurrentCategory)) || mCurrentCategory.equals("Tous les pays")) && sanitize(news.getTitle().toLowerCase()).contains(sanitize(mCurrentSearch).toLowerCase())) {

                    mFilteredList.add(news);
                    mAdapter.notifyItemInserted(mFilteredList.size() - 1);
                }
            }
        }
    }

    /**
     * Copies every mList entry into mFilteredList, null placeholders included, without applying
     * the category or the search text.
     */
    public void resetFilter() {
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
        for(int i = 0; i < mList.size(); i++) {
            News news = mList.get(i);
            mFilteredList.add(news);
            mAdapter.notifyItemInserted(mFilteredList.size() - 1);
        }
    }

    /**
     * Only lowercases, so a null country or title throws inside filter.
     */
    public String sanitize(String text) {
        return text.toLowerCase();
    }

    /**
     * Loads a drawable resource and scales its bitmap to the given size without filtering. The
     * resource must be a bitmap drawable, or the cast throws.
     */
    private Drawable resize(int id, int width, int height) {
        Drawable image = ContextCompat.getDrawable(this, id);
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search2, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mCurrentSearch = ((SearchView) item.getActionView()).getQuery().toString();
                filter();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        return true;


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; other items fall through to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties both lists and tells the adapter the whole data set changed.
     */
    public void clear() {
        mList.clear();
        mFilteredList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Back to page 1: url becomes the articles-communique-1.json address.
     */
    public void resetPagination() {
        mPagination = 1;
        url = DalvedexApplication.BASE_ASSETS_URL
                +"/mobile_app_v4/_json/articles/articles-communique-"+mPagination+".json";
    }

    /**
     * Moves to the next page. For example, with mPagination at 1 this makes it 2 and url ends in
     * articles-communique-2.json.
     */
    public void paginate() {
        mPagination++;
        url = DalvedexApplication.BASE_ASSETS_URL
                +"/mobile_app_v4/_json/articles/articles-communique-"+mPagination+".json";
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The submitted text becomes the title filter, and filter rebuilds the shown list straight
        // away.
        mCurrentSearch = s;
        filter();
        return true;
    }

    /**
     * Shows the generic error message in a snackbar anchored to the list.
     */
    public void showNetworkError() {
        Snackbar.make(mRecyclerView,getResources().getString(R.string.error_text),
                Snackbar.LENGTH_LONG).show();
    }


    @Override
    public boolean onQueryTextChange(String s) {
        return true;
    }
}
