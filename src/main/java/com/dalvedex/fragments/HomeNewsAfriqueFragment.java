/*
 * Shows a paged feed of news entries in a RecyclerView whose column count follows orientation and
 * screen size, fetched as JSON arrays from numbered page URLs. onCreateView builds the views and
 * starts the first load. loadContent replaces the list with the page that url names, and each time
 * the adapter asks for more, a null loading row is appended and loadMore fetches the next page two
 * seconds later. Both loaders move mPagination and the shared url field forward through paginate,
 * while refresh resets them through resetPagination. mList is shared with the adapter, so changes
 * to it are followed by a notify call. A tap opens NewsContentActivity_new with the article list,
 * opens an outside link or does nothing, depending on the entry type.
 */
package com.dalvedex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.facebook.FacebookSdk;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.NetworkUtil;
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.adapters.NewsAdapter;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNewsAfriqueFragment extends Fragment {

    /**
     * Request code passed when the item click handler starts NewsContentActivity_new.
     */
    private static final int REQUEST_CODE_DETAILS = 1;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Backing list shared with the adapter; besides News entries it can hold a null entry, the
     * loading row added by onLoadMore and removed by loadMore or loadContent.
     */
    private ArrayList<News> mList = new ArrayList<>();

    private NewsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private Button mError_refresh;
    protected Handler handler;
    private ProgressBar mProgressBar;
    /**
     * URL of the next page to fetch; set by loadSettings, resetPagination and paginate, and read
     * by the delayed load-more runnable and the error button.
     */
    private String url = "";
    private RecyclerView mRecyclerView;
    private String mPreferedTheme;

    private TextView mTextEmpty;

    /**
     * Number of the page that url points to; it becomes 2 after the first successful load and
     * grows by one per load-more.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this, so with 5 the pages fetched are 1 by
     * loadContent and 2, 3 and 4 by loadMore; after page 4, mPagination is 5 and no loading row is
     * added.
     */
    private int mLastPage = 5;

    private View mRootView;
    private RequestQueue mRequestQueue;


    public HomeNewsAfriqueFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container no views are built.
        if(container == null) return null;
        View fragmentView = inflater.inflate(R.layout.news_layout, null);
        mRootView = fragmentView;
        // Sets url from the current mPagination, so it must run before the first load below.
        loadSettings();


        mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // Single-column manager kept in a field so portrait mode can reuse it in
        // handleConfigutation; it must exist before that call.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        handleConfigutation(getActivity().getResources().getConfiguration());

        mAdapter = new NewsAdapter(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(final View view, final int position) {


                        // Article-only copy handed to the detail screen, with null loading rows
                        // and type -1 and -2 entries left out.
                        final ArrayList<News> newsList = new ArrayList<>();

                        for (int i = 0; i < mList.size(); i++) {
                            if (mList.get(i) != null && mList.get(i).getType() != -1 && mList.get(i).getType() != -2)
                                newsList.add(mList.get(i));
                        }

                        // A tap on the null loading row opens nothing
                        if (mList.get(position) == null) return;
                        // Number of non-article entries up to the clicked position
                        int offset = 0;
                        // Counting from the clicked index down to 0 gives how many skipped entries
                        // precede it, so newsPosition is the clicked entry's index in newsList.
                        // Example: for [A, x(-1), B, C], a tap on C at 3 gives offset 1 and
                        // newsPosition 2, which is C in [A, B, C].
                        for(int i = position; i>= 0; i--){
                            if(mList.get(i).getType() == -1 || mList.get(i).getType() == -2){
                                offset +=1;
                            }
                        }

                        int newsPosition = position - offset;


                        // A type -1 entry with empty media opens the first single-quoted href
                        // found in its image markup in the browser, if there is one. An entry with
                        // non-empty media does nothing on click.
                        if (mList.get(position).getType() == -1) {
                            if (mList.get(position).getMedia().equals("")) {
                                String url = "";
                                // Only hrefs in single quotes made of letters, digits and the
                                // characters / ? % = : _ . - match; group 1 is the URL itself.
                                Pattern p = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                                Matcher m = p.matcher(mList.get(position).getImage());
                                if (m.find()) {
                                    url = m.group(1);
                                }

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // With no match, url stays empty and no activity starts.
                                if (!url.equals("")) startActivity(browserIntent);
                            }
                        }
                        else if (mList.get(position).getType() == -2) {
                        }
                        else {
                            Intent i = new Intent(getActivity(), NewsContentActivity_new.class);
                            i.putExtra("POSITION", newsPosition);
                            i.putParcelableArrayListExtra("NEWS", newsList);
                            startActivityForResult(i, REQUEST_CODE_DETAILS);
                        }
                    }
                })
        );


        mSwipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeContainer);

        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // Created here on the UI thread, so the delayed load-more runs there too; it must exist
        // before loadContent below, which clears its callbacks.
        handler = new Handler();

        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(mPagination < mLastPage) {
                    // The null entry shows as the loading row at the end; loadMore's callbacks
                    // remove it by taking the last item.
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);
                    // url is read when the runnable runs, two seconds later, not when it is
                    // posted; loadContent removes this runnable if it starts first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        mError_refresh = (Button) fragmentView.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                rotateAnimation.setDuration(500);
                mError_refresh.startAnimation(rotateAnimation);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();

                // Reloads whatever page url points to; a failed loadContent has not called
                // paginate, so this is the same page.
                loadContent(url);
            }
        });
        // Hidden until a load fails; loadContent's error callback shows it.
        mError_refresh.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mTextEmpty = (TextView) fragmentView.findViewById(R.id.text_empty);


        // The adapter can already report items when the view is rebuilt, and then no request is
        // made. The views looked up above must exist by this point, as loadContent uses them.
        if (mAdapter.getItemCount() == 0) {
            if (NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED)
                loadContent(url);
            else
                showNetworkError();
        }

        return fragmentView;
    }

    public void loadSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // getString throws ClassCastException when the stored value is not a String; the catch
        // overwrites it with "1", while mPreferedTheme keeps its previous value, null on first
        // use.
        try {
            mPreferedTheme = sharedPreferences.getString("setting_theme", "1");
        } catch (ClassCastException e) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("setting_theme", "1");
            editor.commit();
        }

        // Same URL pattern as resetPagination and paginate, built from the current page number.
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-afrique-" + mPagination + ".json";
    }

    public String getmPreferedTheme() {
        return mPreferedTheme;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        handleConfigutation(newConfig);
        // Load-more listens on the layout manager the adapter was given: hand it the new one
        mAdapter.initLoadMore();
    }

    public void handleConfigutation(Configuration newConfig) {

        // Large screens in landscape get three staggered columns and other screens get two.
        // Portrait goes back to the single-column manager. Any other orientation leaves the
        // current layout manager in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Reuses the manager made in onCreateView, so portrait keeps one column.
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
    }

    /**
     * Goes back to page 1, so the list is replaced by the first page and not by the next one.
     */
    public void refresh() {
        resetPagination();
        loadContent(url);
    }

    private void loadMore(String url) {

        // Volley delivers both callbacks on the main thread, so the list and adapter changes here
        // run on the UI thread.
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Drops the null loading row added by onLoadMore, which is the last entry;
                        // after removal its old index equals the new size.
                        mList.remove(mList.size() - 1);
                        mAdapter.notifyItemRemoved(mList.size());

                        for (int i = 0; i < response.length(); i++) {
                            try {

                                // An entry that fails to parse is skipped and the rest still load.
                                JSONObject obj = response.getJSONObject(i);

                                News news = new News(obj);
                                mList.add(news);
                                mAdapter.notifyItemInserted(mList.size() - 1);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Lets the adapter ask for the next page and moves url on to it.
                        mAdapter.setLoaded();
                        paginate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    VolleyLog.e("HomeNewsFragment", "Error: " + error);
                    // The loading row is removed and load-more enabled again without paginate, so
                    // the next scroll retries the same page.
                    mList.remove(mList.size() - 1);
                    mAdapter.notifyItemRemoved(mList.size());
                    mAdapter.setLoaded();

                    showNetworkError();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        RequestQueue requestQueue = DalvedexApplication.getRequestQueue();
        // The tag lets loadContent cancel this request with cancelAll(this).
        req.setTag(this);
        requestQueue.add(req);
    }

    private void preloadContent() {
        // Reads a stored copy of page 1; a null result leaves the list as it is.
        String content = MainActivity.readFromFile("articles-une-afrique-1.json", getContext());


        if(content != null) {
            try {
                // The whole string is parsed before clear(), so content that is not a JSON array
                // leaves the current list untouched.
                JSONArray response = new JSONArray(content);
                clear();
                for (int i = 0; i < response.length(); i++) {
                    try {

                        JSONObject obj = response.getJSONObject(i);

                        News news = new News(obj);
                        mList.add(news);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty array shows the empty-state text and the list stays empty.
                if (response.length() == 0)
                    mTextEmpty.setVisibility(View.VISIBLE);

                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadContent(String url) {
        // The error button and empty text are hidden while the progress bar shows; the callbacks
        // below set them again.
        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.INVISIBLE);



        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The fetched page replaces every entry, including those added by
                        // load-more.
                        clear();

                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);

                                News news = new News(obj);
                                mList.add(news);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (response.length() == 0)
                            mTextEmpty.setVisibility(View.VISIBLE);

                        mAdapter.notifyDataSetChanged();
                        mSwipeContainer.setRefreshing(false);
                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);
                        // Load-more may start again (one pending when this load began was dropped).
                        mAdapter.setLoaded();
                        // After page 1 this sets url to page 2 for the first load-more.
                        paginate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    VolleyLog.e("HomeNewsFragment", "Error: " + error);
                    mSwipeContainer.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    mError_refresh.clearAnimation();
                    Animation rotateAnimation = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
                    rotateAnimation.setDuration(500);
                    mError_refresh.startAnimation(rotateAnimation);
                    mError_refresh.setVisibility(View.VISIBLE);
                    showNetworkError();

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Get a RequestQueue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        //clear the cache
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        // loadMore requests carry this fragment as their tag, so any still in flight are cancelled
        // and cannot append to the replaced list. The queue is the application-wide one, so the
        // cache clear above drops every cached response and this request goes to the network.
        mRequestQueue.cancelAll(this);
        // onLoadMore appends the null row last, so after it is removed the new size is its old
        // index.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(req);
    }

    public void clear() {
        // Both loaders call this before refilling; a full data-set notify is used because every
        // row goes.
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }


    public void showNetworkError() {
        // The host activity is a MainActivity (opened from the reminder) or a TestActivity. When
        // the fragment is detached, getActivity() returns null and the call is skipped.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            return;
        }
        TestActivity activity = (TestActivity) getActivity();
        if (activity != null) {
            activity.showNetworkError();
        }
    }

    public void resetPagination() {
        // Example: page 1 gives a URL ending in articles-une-afrique-1.json.
        mPagination = 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-afrique-" + mPagination + ".json";
    }

    public void paginate() {
        // Each successful load calls this, so once page 3 has loaded, url names
        // articles-une-afrique-4.json.
        mPagination += 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-afrique-" + mPagination + ".json";
    }
}
