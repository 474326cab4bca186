/*
 * Shows a list of archived news items fetched as a JSON array with Volley, either from a fixed
 * archive file or, once a search is set, from a search endpoint. loadContent is the single load
 * path: it clears mList, shows the progress bar, and its callbacks fill the list or show the retry
 * button. Pull-to-refresh, the retry button, search submit and collapsing the search view all set
 * or reuse mCurrentSearch and call loadContent. Tapping a row either opens the detail screen with
 * the openable rows or opens a link from a -1 row. Choosing a drawer item returns its id to the
 * caller and closes this screen.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.adapters.ArchiveAdapter;
import com.dalvedex.models.News;
import com.dalvedex.models.NodeUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ArchiveActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Request code for the detail screen launched from a row click.
     */
    private static final int REQUEST_CODE_DETAILS = 1;

    private Toolbar mToolbar;
    /**
     * Read by the request headers and by the 401 handling. It is assigned at the end of onCreate,
     * after the first load has been queued.
     */
    private NodeUser mCurrentUser;
    private DrawerLayout mDrawerLayout;
    private NavigationView mLeftNavigation;
    private RecyclerView mRecyclerView;
    private ArchiveAdapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    private RequestQueue mRequestQueue;
    private SwipeRefreshLayout mSwipeContainer;
    private Button mError_refresh;
    private ProgressBar mProgressBar;
    private TextView mTextEmpty;
    protected Handler handler;
    /**
     * An empty value selects the fixed archive file, and any other value selects the search
     * endpoint. It is set by search submit and by collapsing the search view.
     */
    private String mCurrentSearch = "";

    /**
     * Holds the rows the adapter shows, and it is passed to the adapter at construction. Each
     * change here is followed by notifyDataSetChanged.
     */
    private ArrayList<News> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        getIntent();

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
        setTitle("Archives");

        //drawer for the left menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mLeftNavigation = (NavigationView) findViewById(R.id.left_drawer);
        // Closes the drawer before handing over the id. Returning false leaves the tapped item
        // unmarked as selected.
        mLeftNavigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                mDrawerLayout.closeDrawers();
                handleNavigationItemSelected(item.getItemId());
                return false;
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true); //set layout size to be fixed

        // Single-column manager kept in a field so that portrait reuses this same instance.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mAdapter = new ArchiveAdapter(mList, this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        //detect item click
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Types -1 and -2 mark rows that are not opened in the detail screen. sublist
                // keeps only the other rows, in list order, and is what the detail screen
                // receives.
                ArrayList sublist = new ArrayList();
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                        sublist.add(mList.get(i));
                    }
                }

                int clickedPosition = position;
                int offset = 0;

                // Counts the -1/-2 rows at or before the click so the position can be mapped into
                // sublist. Example: list [A, -1, B, C], click at 3 (C): offset 1, so POSITION 2,
                // and sublist [A, B, C] has C at index 2.
                for (int i = position; i >= 0; i--) {
                    if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        offset++;
                    }
                }

                clickedPosition = clickedPosition - offset;
                // Only a regular row opens the detail screen, with the mapped index as POSITION
                // and the filtered list as NEWS.
                if (mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent i = new Intent(ArchiveActivity.this, NewsContentActivity_new.class);
                    i.putExtra("POSITION", clickedPosition);
                    i.putParcelableArrayListExtra("NEWS", sublist);
                    startActivityForResult(i, REQUEST_CODE_DETAILS);
                } else {
                    // Only -1 rows with an empty media field open a link. The link is the first
                    // href in the row's image markup; with no match the url stays empty and
                    // nothing opens.
                    if (mList.get(position).getType() == -1) {
                        String media = mList.get(position).getMedia();
                        String url = "";
                        if (media.equals("")) {
                            // Captures the single-quoted href value made only of digits, word
                            // characters and / ? % = : _ . -. For example, "<a href='page_1.html'"
                            // yields page_1.html.
                            Pattern p = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                            Matcher m = p.matcher(mList.get(position).getImage());
                           
                            if(m.find()) {
                                url = m.group(1);
                            }

                            // The intent is built even for an empty url, but it is started only
                            // when a url was found.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if(!url.equals("")) startActivity(browserIntent);
                        }
                    }
                }
            }
        }));

        // Sets the first layout manager, since none is set before this. It must come after the
        // adapter is created because handleConfigutation calls mAdapter.initLoadMore.
        handleConfigutation(getResources().getConfiguration());

        //set up pull to refresh
        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContent();
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //error refresh button
        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Plays the button animation and shows a loading toast before reloading.
                Animation mAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                mAnimation.setDuration(500);
                mError_refresh.startAnimation(mAnimation);
                Toast.makeText(ArchiveActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();

                loadContent();

            }
        });
        // Stays hidden until a load fails.
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mTextEmpty = (TextView) findViewById(R.id.text_empty);

        // Placed after the retry button, progress bar and empty text are looked up, because
        // loadContent uses all three. It loads only when the adapter reports no items.
        if (mAdapter.getItemCount() == 0) {
            loadContent();
        }

        //def font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        mCurrentUser = DalvedexApplication.currentUser();
    }

    /**
     * Returns RESULT_OK with the chosen menu id under MENU_ITEM and closes this screen, leaving
     * navigation to the caller.
     */
    private void handleNavigationItemSelected(int menuItemId) {
        Intent intent = new Intent();
        intent.putExtra("MENU_ITEM", menuItemId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        handleConfigutation(newConfig);
    }

    /**
     * In landscape, a large screen gets 3 columns and other screen sizes get 2. Portrait reuses
     * the single-column mLayoutManager, and any other orientation value leaves the current manager
     * in place. The screen size comes from the current resources configuration, not from
     * newConfig. initLoadMore runs after every layout decision.
     */
    public void handleConfigutation(Configuration newConfig){
        int currentOrientation = newConfig.orientation;

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        mAdapter.initLoadMore();
    }

    /**
     * Each load first empties the list, so results replace the previous ones instead of appending.
     * It then picks the url, shows the progress bar, builds the request and queues it after
     * cancelling this activity's pending loads.
     */
    private void loadContent() {
        clear();
        String url = "";
        if(!mCurrentSearch.isEmpty()) {
            // The query is percent-encoded, so a search for "a b" becomes query=a%20b.
            url = DalvedexApplication.MOBILE_API_URL + "/articles/archives?query=" + Uri.encode(mCurrentSearch);
        }else {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-archive-1.json";
        }

        // Hides the retry button and the empty text, and shows the progress bar until one of the
        // two callbacks hides it again.
        mError_refresh.setVisibility(View.GONE);
        mTextEmpty.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Make new request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // An entry that fails to parse is logged and skipped, and the remaining entries
                // are still added.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Parsing each json object of the response
                        JSONObject newsObject = response.getJSONObject(i);
                        News news = new News(newsObject);

                        mList.add(news);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // The empty text depends on the array length, not on how many entries parsed.
                if (response.length() == 0) {
                    mTextEmpty.setVisibility(View.VISIBLE);
                }

                // Refreshes the grid and then clears all loading indicators. The retry button is
                // reset in case a previous failure showed it.
                mAdapter.notifyDataSetChanged();
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops both loading indicators, then animates the retry button in and shows it.
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_scale_down);
                mAnimation.setDuration(500);
                mError_refresh.startAnimation(mAnimation);
                mError_refresh.setVisibility(View.VISIBLE);
                // A 401 with a logged-in user shows a long toast and logs out. A 401 without a
                // user, or any other failure, shows the generic snackbar. That includes failures
                // with no networkResponse at all.
                if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    if(mCurrentUser != null) {
                        //suscription used elsewhere, do logout
                        Toast.makeText(ArchiveActivity.this, "Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté.", Toast.LENGTH_LONG).show();
                        DalvedexApplication.logout(ArchiveActivity.this);
                    }else {
                        Snackbar
                                .make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }else {
                    Snackbar
                            .make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();

                if (mCurrentUser != null) {
                    params.put("X-Authorization", "Bearer " + mCurrentUser.getToken());
                }

                return params;
            }
        };

        // The app's one queue. A load still pending is cancelled, so its response is not added to
        // this one's.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.cancelAll(this);
        // The tag is what cancelAll(this) matches on the next load.
        jsonArrayRequest.setTag(this);

        mRequestQueue.add(jsonArrayRequest);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy applies the configured font to views inflated
        // here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Casts the drawable to BitmapDrawable, so the resource must be a bitmap, or the cast throws.
     * The bitmap is scaled to the exact size given, without filtering.
     */
    private Drawable resize(int drawableResId, int width, int height) {
        Drawable d = ContextCompat.getDrawable(this, drawableResId);
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search2, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView sv = (SearchView) MenuItemCompat.getActionView(item);

        // Collapsing takes whatever text is still in the search view as the new search and
        // reloads. An empty field returns the list to the fixed archive file.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                SearchView sv = (SearchView)item.getActionView();
                mCurrentSearch = sv.getQuery().toString();
                loadContent();
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });

        // Submits go to this activity's onQueryTextSubmit.
        sv.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action, and other items go to the default
        // handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Also public, and it is the first step of every load.
     */
    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mCurrentSearch = query;
        loadContent();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }


    /**
     * Shows the same generic snackbar that the request error path uses.
     */
    public void showNetworkError() {

        Snackbar
                .make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_SHORT)
                .show();
    }
}
