/*
 * Shows a paged list of News articles for the theme stored in the default shared preferences.
 * Pages are fetched as JSON arrays with Volley from a URL of the form
 * BASE_ASSETS_URL/.../articles-theme<theme>-<page>.json. onCreateView wires the RecyclerView,
 * swipe-to-refresh, load-more and the error button, then calls loadContent for the first page if
 * the list is empty and the device is connected. loadContent replaces the list and loadMore
 * appends to it; each successful load ends with paginate, so the url field then names the
 * following page. mList is the list the adapter was built with, and a null entry in it is the
 * temporary loading row added by load-more.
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
import com.dalvedex.adapters.NewsAdapter1;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeThemeFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult when an article is opened from the list.
     */
    private static final int REQUEST_CODE_DETAILS = 1;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private View mRootView;
    private NewsAdapter1 mAdapter;
    private Button mError_refresh;
    private ProgressBar mProgressBar;
    /**
     * List handed to NewsAdapter1, so each add, remove or clear here is followed by a notify call
     * on mAdapter. Besides null loading rows it can hold entries of type -1 or -2, which the click
     * handler treats apart from ordinary articles.
     */
    private ArrayList<News> mList = new ArrayList<>();
    private String mPreferedTheme;
    /**
     * URL of the page the next loadContent or loadMore fetches; loadSettings, resetPagination and
     * paginate rebuild it from mPreferedTheme and mPagination.
     */
    private String url ="";
    /**
     * Page number in url, starting at 1. Load-more only fires while it is below mLastPage, so with
     * mLastPage 5 the first load fetches page 1 and load-more fetches pages 2, 3 and 4.
     */
    private int mPagination =1;
    private int mLastPage =5;
    private TextView mTextEmpty;
    private RequestQueue mRequestQueue;
    /**
     * Delays each load-more fetch; loadContent removes its pending callbacks.
     */
    protected Handler handler;
    private SwipeRefreshLayout mSwipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and all of the setup below is skipped.
        if (container == null) {
            return null;
        }

        mRootView = (inflater.inflate(R.layout.news_layout,null));
        // Must run before the first loadContent below, because it builds url.
        loadSettings();
        // Creating The RecyclerView
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // Kept in a field so portrait orientation can reuse it; handleConfigutation then installs
        // the manager for the current orientation.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        handleConfigutation(getActivity().getResources().getConfiguration());
        mAdapter = new NewsAdapter1(mList,getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        // Implement RecyclerItemClickListener
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Builds the list passed to the detail screen: only real articles,
                        // skipping null loading rows and -1/-2 entries.
                        ArrayList<News> newsList = new ArrayList<News>();
                        for(int i=0;i<mList.size();i++) if(mList.get(i) != null && mList.get(i).getType() != -1 && mList.get(i).getType() != -2) newsList.add(mList.get(i));
                        // A tap on the null loading row opens nothing
                        if (mList.get(position) == null) return;
                        int count=0;
                        // count is the number of -1/-2 entries at or before the clicked position.
                        // Example: with such entries at 1 and 3, clicking position 5 gives count = 2
                        // and newsPosition = 3.
                        for(int j=position;j>=0;j--) if((mList.get(j).getType() == -1) || (mList.get(j).getType() == -2)) count++;
                        // newsPosition is the clicked item's index inside newsList, which skips the
                        // -1/-2 entries, so the detail screen opens on the same article.
                        int newsPosition=position-count;
                        // Entries of type -1 or -2 never open the detail screen; only a -1 entry
                        // with an empty media string can open a link, and a -2 entry does nothing.
                        if((mList.get(position).getType() == -1) || (mList.get(position).getType() == -2)) {
                            if(mList.get(position).getType()==-1) {
                                String media= mList.get(position).getMedia();
                                if(media.equals("")) {
                                    // Takes the first single-quoted href from the image field and
                                    // opens it with ACTION_VIEW. With no match nothing opens.
                                    Pattern pattern = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                                    Matcher matcher = pattern.matcher(mList.get(position).getImage());
                                    String url = "";
                                    if (matcher.find()) url = matcher.group(1);
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    if(!url.equals("")) startActivity(i);
                                }
                            }
                        }
                                else
                        {
                        // Ordinary articles open the detail activity at newsPosition within the
                        // filtered newsList.
                        Intent intent = new Intent(getActivity(), NewsContentActivity_new.class);
                        intent.putExtra("POSITION", newsPosition);
                        intent.putParcelableArrayListExtra("NEWS", newsList);
                        startActivityForResult(intent, REQUEST_CODE_DETAILS);
                            }
                    }
                })
        );

        mSwipeContainer = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeContainer);
        // Pull-to-refresh goes back to page 1 and replaces the list.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No more pages are requested once mPagination reaches mLastPage.
                if(mPagination < mLastPage) {
                    // The null loading row; loadMore removes the last item on success and on
                    // failure, so this row must stay at the end of the list.
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);

                    //Load more data for reyclerview
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });
        // set Button
        mError_refresh = (Button)  mRootView.findViewById(R.id.error_refresh);
        // Retries with the current url rather than page 1.
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                animation.setDuration(500);
                mError_refresh.startAnimation(animation);
                Toast.makeText(getActivity(),getString(R.string.loading_data_text),Toast.LENGTH_SHORT).show();
                loadContent(url);

            }
        });
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar)  mRootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mTextEmpty = (TextView)  mRootView.findViewById(R.id.text_empty);
        // Loads the first page only when nothing is shown yet and some network is available;
        // otherwise the list stays empty until a refresh or retry.
        if(mAdapter.getItemCount() == 0 && NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) loadContent(url);
        return mRootView;
    }

    /**
     * Reads the theme preference and builds url for the current mPagination; both loads fetch the
     * url built here.
     */
    public void loadSettings() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // A non-string value stored under this key is replaced by the default string.
        try{
            mPreferedTheme = sp.getString("setting_theme", "1");
        }catch(ClassCastException e){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("setting_theme", "1");
            editor.commit();
        }
        // Example: theme "1" and page 1 give BASE_ASSETS_URL +
        // "/mobile_app_v4/_json/articles/articles-theme1-1.json".
        url=DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-theme"+mPreferedTheme+"-"+mPagination+".json";
    }

    public String getmPreferedTheme()
    {
        return mPreferedTheme;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Rebuilds the column layout for the new orientation.
        handleConfigutation(config);
        // Load-more listens on the layout manager the adapter was given: hand it the new one
        mAdapter.initLoadMore();
    }

    /**
     * Picks the layout manager from the orientation, creating a new StaggeredGridLayoutManager on
     * each landscape call. The screen size is read from the current resources rather than from
     * config.
     */
    public  void handleConfigutation(Configuration config) {

        int orientation = config.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int large = Configuration.SCREENLAYOUT_SIZE_LARGE;
            int currentSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Large screens in landscape get 3 staggered columns and others get 2.
            if (currentSize == large)
                mRecyclerView.setLayoutManager( new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            else
                mRecyclerView.setLayoutManager( new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait reuses the single-column manager. Other orientation values keep the current
            // manager.
            mRecyclerView.setLayoutManager(mLayoutManager);
        }


    }
/**
 * Sets url back to page 1, then reloads, replacing the whole list.
 */
public void refresh()
{
    resetPagination();
    loadContent(url);
}
    /**
     * Appends the page at url below the current items. Each response item becomes a News and is
     * inserted one at a time; items that throw JSONException are skipped and the rest still load.
     */
    private void loadMore(String url) {
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                    // Removes the null loading row added in onLoadMore, which must be the last
                    // entry; notifyItemRemoved gets the new size, which is the old index of that
                    // row.
                    mList.remove(mList.size() - 1);
                    mAdapter.notifyItemRemoved(mList.size());
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject data = response.getJSONObject(i);
                        News news = new News(data);
                        mList.add(news);
                        mAdapter.notifyItemInserted(mList.size() - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // setLoaded lets the adapter fire load-more again, and paginate moves url to the
                // next page.
                mAdapter.setLoaded();
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);
                // On failure the loading row is also removed and load-more is re-enabled, but url
                // is not advanced, so the next load-more fetches the same page again.
                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());
                mAdapter.setLoaded();
                showNetworkError();
            }
        });
        RequestQueue queue = DalvedexApplication.getRequestQueue();
        // Clearing the Volley cache sends the request to the network instead of returning a stored
        // copy of the page.
        queue.getCache().clear();
        // The tag lets loadContent cancel this request with cancelAll(this).
        request.setTag(this);
        queue.add(request);
    }
    private void preloadContent()
    {
        String articles = MainActivity.readFromFile("articles-theme-1.json",getContext());
        if(articles!=null) {
            try {
                JSONArray array = new JSONArray(articles);
                this.clear();
                for(int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject data = array.getJSONObject(i);
                        News news = new News(data);
                        this.mList.add(news);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(array.length() == 0){
                    mTextEmpty.setVisibility(View.VISIBLE);
                }

                mAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Fetches the page at url and replaces the whole list with it, showing the progress bar while
     * waiting and the error button on failure.
     */
    private void loadContent(String url) {
        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.INVISIBLE);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                    // clear() runs only on success, so a failed reload keeps the items already
                    // shown.
                    clear();
                for(int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject data = response.getJSONObject(i);
                        News news = new News(data);
                        mList.add(news);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The empty text depends on the array length, not on how many items parsed into
                // News.
                if(response.length() == 0){
                    mTextEmpty.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);
                // Load-more may start again (one pending when this load began was dropped).
                mAdapter.setLoaded();
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeThemeFragment", "Error: " + error);
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                // On error the button appears with a scale-down animation; the retry click plays
                // the scale-up one.
                final Animation animation = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
                animation.setDuration(500);
                mError_refresh.startAnimation(animation);
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();
            }
        });
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        mRequestQueue.cancelAll(this);
        // Removes the first null entry, the loading row, and notifies at its former index, which
        // equals the new size when the row was last.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(request);

    }
    /**
     * Empties the list and redraws the adapter.
     */
    public  void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void showNetworkError(){
        // getActivity() is null once the fragment is detached, and then the call is skipped. The
        // host is a MainActivity or a TestActivity.
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            return;
        }
        TestActivity activity = (TestActivity) getActivity();
        if(activity != null) activity.showNetworkError();
    }
    /**
     * Points url back at page 1 of the current theme.
     */
    public void  resetPagination()
    {mPagination = 1;
        url=DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-theme"+mPreferedTheme+"-"+mPagination+".json";
    }
    /**
     * Advances url by one page, e.g. from articles-theme1-1.json to articles-theme1-2.json; called
     * after each successful load.
     */
    public  void paginate()
    {
        mPagination = mPagination + 1;
        url=DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-theme"+mPreferedTheme+"-"+mPagination+".json";
    }
}
