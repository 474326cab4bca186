/*
 * Shows news items in a RecyclerView, filling one shared list, mList, from JSON arrays fetched
 * with Volley and telling the adapter of each change. onCreateView builds the views, sets url to
 * page 1 and loads it when the adapter is empty and a network is up. Each successful load then
 * advances mPagination and url, so the adapter's load-more callback, after appending a null
 * loading row, fetches the next page. Swipe-to-refresh and the error button call loadContent,
 * which replaces the whole list and drops any pending load-more. Taps open the news detail screen
 * or, for some ad rows, a link.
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

public class HomeNewsFragment extends Fragment {

    /**
     * Delays load-more requests; loadContent removes all its pending callbacks, so a load-more
     * posted before a full reload never runs.
     */
    protected Handler handler;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private NewsAdapter mAdapter;

    private RequestQueue mRequestQueue;
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Rows in adapter order: News items, including ad rows of type -1 and -2, plus a trailing null
     * that marks the loading row while a load-more is pending.
     */
    private ArrayList<News> mList = new ArrayList<>();
    private View mRootView;

    private String mPreferedTheme;

    /**
     * Address of the page the next load will request; empty until loadSettings builds it, then
     * rewritten by resetPagination and paginate.
     */
    private String url = "";
    /**
     * Number of the page url points at. It starts at 1 and each successful load adds one, so after
     * page 1 loads it is 2.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this: after page 4 loads, mPagination becomes
     * 5 and 5 < 5 fails, so at most pages 1 to 4 are shown.
     */
    private int mLastPage = 5;
    private static final int REQUEST_CODE_DETAILS = 1;
    private Button mError_refresh;
    private ProgressBar mProgressBar;
    private TextView mTextEmpty;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is no view to show, so none is built and nothing loads.
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.news_layout, null);
        mRootView = rootView;
        // Must run before any load, since it fills url; until then url is empty.
        loadSettings();

        // Get a handle to the RecyclerView.
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);

        // Use a single-column staggered grid, the only kind of manager the adapter's load-more listens on
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        // For different Layouts depending on screen/devices size
        // * orientation: portrait, landscape
        // * device size: large, normal
        handleConfigutation(getActivity().getResources().getConfiguration());

        // specify an adapter
        mAdapter = new NewsAdapter(mList, getActivity(), mRecyclerView);
        // Each later change to mList is paired with a notify call on this adapter.
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // get clicked item position in ArrayList mList and send only news to ArrayList
                ArrayList<News> news = new ArrayList<News>();
                // Collects only real news rows in list order, skipping the null loading row and ad
                // rows of type -1 and -2; this is the list the detail screen receives.
                for(int i=0;i< mList.size(); i++){
                    if(mList.get(i) == null || mList.get(i).getType() == -1 || mList.get(i).getType() == -2){
                        continue;
                    } else {
                        news.add(mList.get(i));
                    }
                }

                // A tap on the null loading row opens nothing
                if (mList.get(position) == null) return;
                // correct position index if user click on ad
                int cnt = 0;
                // Counts ad rows at or before the tapped row, so position minus the count is the
                // tapped item's index in the news list. Example: rows news, ad(-1), news, news and
                // a tap on row 3 give cnt 1 and index 2, the third news item.
                for(int i=position;i >= 0; i--){
                    if(mList.get(i).getType() == -1 || mList.get(i).getType() == -2){
                        cnt++;
                    }
                }
                position = position - cnt;

                // position + cnt is again the tapped row in mList. A type -2 row matches neither
                // branch, so tapping it does nothing.
                if (mList.get(position + cnt).getType() != -1 && mList.get(position + cnt).getType() != -2 ) {
                    Intent detailIntent = new Intent(getActivity(), NewsContentActivity_new.class);
                    detailIntent.putExtra("POSITION", position);
                    detailIntent.putParcelableArrayListExtra("NEWS", news);

                    startActivityForResult(detailIntent, REQUEST_CODE_DETAILS);
                } else if (mList.get(position + cnt).getType() == -1) {
                    // an ad without media: open the link found in its image markup
                    String media = mList.get(position + cnt).getMedia();
                    String link = "";
                    // Only an ad with an empty media string opens a link; otherwise the tap does
                    // nothing.
                    if (media.equals("")) {
                        // Takes the first single-quoted href whose characters are digits, word
                        // characters or / ? % = : _ . -. If nothing matches, link stays "" and
                        // nothing opens.
                        Matcher matcher = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'")
                            .matcher(mList.get(position + cnt).getImage());
                        if (matcher.find()) {
                            link = matcher.group(1);
                        }
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        if(!link.equals("")) startActivity(linkIntent);
                    }
                }

            }
        }));

        mSwipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Goes back to page 1 and reloads, replacing the list.
                refresh();
            }
        });
        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light);




        // ########## PAGINATION ############
        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Checked when the adapter asks for more; at the limit no loading row is added and
                // nothing is fetched.
                if(mPagination < mLastPage) {
                    // The null row is the loading item; loadMore and loadContent both remove it
                    // again.
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);

                    // Load more data for recyclerview
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // url is read when the runnable runs, two seconds later, not when it
                            // was posted.
                            loadMore(url);
                        }
                    }, 2000);

                }
            }
        });

        mError_refresh = (Button) rootView.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // load animation
                Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                ani.setDuration(500);
                mError_refresh.startAnimation(ani);

                Toast.makeText(getActivity(), getString(R.string.loading_data_text),
                    Toast.LENGTH_SHORT).show();
                // Reloads the page url currently points at, replacing the whole list.
                loadContent(url);
            }
        });
        mError_refresh.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mTextEmpty = (TextView) rootView.findViewById(R.id.text_empty);
        // Loads only when the list is empty, so a view rebuilt for a fragment that kept mList does
        // not fetch again.
        if (mAdapter.getItemCount() == 0) {
            // With no connection no request is made; the host activity's network error is shown
            // instead and the error button stays hidden.
            if (NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                loadContent(url);
            } else {
                showNetworkError();
            }
        }

        return rootView;
    }




    public void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        try {
            mPreferedTheme = prefs.getString("setting_theme", "1");
        } catch (ClassCastException e) {
            // Stored value is not a String => Reset
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("setting_theme", "1");
            editor.commit();
        }
        // Builds the address from mPagination, which is 1 on a first view, giving a name ending in
        // articles-une-ci-1.json.
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-ci-"+ mPagination +".json";
    }

    public String getmPreferedTheme() {
        // Null until loadSettings has read the preference.
        return mPreferedTheme;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Checks the orientation of the screen
        handleConfigutation(newConfig);
        // Load-more listens on the layout manager the adapter was given: hand it the new one
        mAdapter.initLoadMore();
    }

    /**
     * In landscape this uses a staggered grid, 3 columns on large screens and 2 otherwise.
     * Portrait reuses the one single-column manager. Any other orientation leaves the current
     * manager in place.
     */
    public void handleConfigutation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Screen size comes from the resources' current configuration, not newConfig. Only the
            // exact LARGE bucket gets three columns; every other size, extra-large included, gets
            // two.
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // on a large screen device ...
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }

        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
    }

    public void refresh() {
        // Must come before loadContent, which takes url as it stands at the call.
        resetPagination();
        loadContent(url);
    }

    /**
     * Appends one page to the list. Expects the last row to be the null loading row that
     * onLoadMore inserted.
     */
    private void loadMore(String url) {
        JsonArrayRequest jsonRequest = new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // remove the loading item
                    mList.remove(mList.size() - 1);
                    // After the removal, mList.size() equals the removed row's old index.
                    mAdapter.notifyItemRemoved(mList.size());
                    for (int i = 0; i < response.length(); i ++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            News news = new News(jsonObject);
                            // Rows that fail to parse are skipped; each added row is announced
                            // singly at its new last index.
                            mList.add(news);

                            mAdapter.notifyItemInserted(mList.size() - 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Re-arms load-more, then advances url so the next load-more asks for the
                    // following page.
                    mAdapter.setLoaded();
                    paginate();
                }
            }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);
                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());
                // url is not advanced here, so the next load-more asks for the same page again.
                mAdapter.setLoaded();
                showNetworkError();
            }
        });

        // Adding request to volley request queue
        RequestQueue queue = DalvedexApplication.getRequestQueue();
        // Clear the cache before loading
        queue.getCache().clear();
        // Each call empties the queue's cache, so pages always come from the
        // network.
        jsonRequest.setTag(this);
        // The request carries this fragment as its tag, so loadContent can cancel it with
        // cancelAll(this) before it lands.
        queue.add(jsonRequest);
    }

    /**
     * Fills the list from a locally stored copy of page 1 read through MainActivity.readFromFile,
     * with no network request and no change to pagination. With no stored text nothing changes; if
     * the text is not a JSON array, the exception comes before clear, so the current list stays.
     */
    private void preloadContent() {
        String jsonString = MainActivity.readFromFile("articles-une-ci-1.json", getContext());
        if(jsonString != null) {
            try {
                JSONArray response = new JSONArray(jsonString);
                this.clear();
                for (int i = 0; i < response.length(); i ++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        News news = new News(jsonObject);
                        mList.add(news);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (response.length() == 0){
                    mTextEmpty.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Replaces the whole list with the page at url. It hides the error button and empty text and
     * shows the progress bar until either callback runs.
     */
    private void loadContent(String url) {
        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.INVISIBLE);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // The list is cleared only when a response arrives, so on failure the old rows
                    // stay visible.
                    HomeNewsFragment.this.clear();
                    for (int i = 0; i < response.length(); i ++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            News news = new News(jsonObject);
                            mList.add(news);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Shows the empty text only when the array itself has no elements.
                    if (response.length() == 0){
                        mTextEmpty.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();

                    mSwipeContainer.setRefreshing(false);

                    mProgressBar.setVisibility(View.GONE);
                    mError_refresh.clearAnimation();
                    mError_refresh.setVisibility(View.GONE);
                    // Load-more may start again (one pending when this load began was dropped).
                    mAdapter.setLoaded();
                    // Moves url past the page just loaded, so the next load-more asks for the
                    // following one; after a refresh that is page 2.
                    paginate();
                }
            }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);

                mSwipeContainer.setRefreshing(false);

                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();

                // load animation
                Animation ani = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
                ani.setDuration(500);
                mError_refresh.startAnimation(ani);

                // The error button becomes the way to retry; it reloads the same url, which was
                // not advanced.
                mError_refresh.setVisibility(View.VISIBLE);

                showNetworkError();
            }
        });

        // Adding request to volley request queue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // Clear the cache before loading
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        // Only load-more requests carry this tag, so an earlier loadContent request is not
        // cancelled by this call.
        mRequestQueue.cancelAll(this);
        // remove(null) takes out the first null, the trailing loading row; afterwards mList.size()
        // is that row's old index.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(jsonRequest);
    }

    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void showNetworkError() {
        // The host activity is a MainActivity (opened from the reminder) or a TestActivity. Once
        // the fragment is detached, getActivity is null and nothing is shown.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            return;
        }
        TestActivity activity = (TestActivity)getActivity();
        if (activity != null) {
            activity.showNetworkError();
        }
    }

    public void resetPagination() {
        // Same address format as loadSettings and paginate, fixed at page 1.
        mPagination = 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-ci-"+ mPagination +".json";
    }

    public void paginate() {
        // Example: with mPagination 2 this makes it 3 and url end in articles-une-ci-3.json.
        mPagination++;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-ci-"+ mPagination +".json";
    }
}
