/*
 * Shows a paged news feed in a RecyclerView. onCreate picks the page address from the host's data
 * type, and onCreateView wires up the list, taps, swipe refresh, load-more and the retry button,
 * then fetches page 1 if the list is empty. loadContent replaces the list from a JSON array and
 * hands element 0 to the host as top news; loadMore appends a further page. Both call paginate on
 * success, so the url field always names the next page to fetch. mList is shared with the adapter,
 * and a null entry in it is the loading row that onLoadMore adds and loadMore or loadContent
 * removes.
 */
package com.dalvedex.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.dalvedex.activites.NewsActivity;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.adapters.NewsAdapter2;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a NewsActivity: onCreate and showNetworkError cast getActivity() to it, and
 * the cast in onCreate is not checked.
 */
public class NewsNewsFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult when an article is opened.
     */
    private static final int REQUEST_CODE_DETAILS = 1;

    private NewsActivity mParent;
    private RecyclerView mRecyclerView;
    private NewsAdapter2 mAdapter;
    private TextView mTextEmpty;
    private ProgressBar mProgressBar;
    private Button mError_refresh;
    private SwipeRefreshLayout mSwipeContainer;
    private RequestQueue mRequestQueue;
    /**
     * The adapter receives this same list, so every change to it is followed by a notify call. The
     * list outlives the view, so a recreated view finds its items and skips the first fetch. Null
     * entries are loading rows.
     */
    private ArrayList<News> mList = new ArrayList<>();
    private StaggeredGridLayoutManager mLayoutManager;

    /**
     * Page number the url field points at. It starts at 1, paginate advances it after each
     * successful load, and resetPagination sets it back to 1.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this value. With 5, pages 1 to 4 are fetched:
     * after page 4 succeeds, paginate sets mPagination to 5, and 5 < 5 fails.
     */
    private int mLastPage = 5;
    /**
     * Vertical scroll offset, saved in onPause and restored in onResume.
     */
    private int mScrollPosition;

    public static NewsNewsFragment create() {
        return new NewsNewsFragment();
    }

    public NewsNewsFragment() {
    }

    /**
     * Address of the page at mPagination, rebuilt by onCreate, resetPagination and paginate. The
     * refresh, retry and load-more callbacks read it when they run, not when they are set up.
     */
    private String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type value "CI" selects the CI file series; any other value selects the afrique
        // series.
        mParent = (NewsActivity) getActivity();
        if (mParent.getTypeDatas().equals("CI")) {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-ci-" + mPagination + ".json";
        } else {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-afrique-" + mPagination + ".json";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_layout, null);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);

        // Kept in a field so that portrait reuses this single-column manager, while landscape
        // builds new managers in handleConfigutation.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mAdapter = new NewsAdapter2(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // While a null loading row is in mList, getType throws NullPointerException in the
                // first loop, and the catch below ignores the tap.
                try {
                    // Types -1 and -2 are non-article entries
                    ArrayList<News> newsList = new ArrayList<>();
                    for (int i = 0; i < mList.size(); i++) {
                        if (mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                            newsList.add(mList.get(i));
                        }
                    }

                    // Counts the non-article entries at or before the tapped position. Example:
                    // article, type -1, article; tapping position 2 gives shift 1, so
                    // newsPosition = 1 in newsList.
                    int shift = 0;
                    for (int i = position; i >= 0; i--) {
                        if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                            shift = shift + 1;
                        }
                    }

                    // Index of the tapped article within newsList, which holds only the article
                    // entries.
                    int newsPosition = position - shift;
                    // Non-article rows open nothing, except a type -1 row with empty media, whose
                    // link comes from the href of an anchor in its image field.
                    if (mList.get(position).getType() == -1 || mList.get(position).getType() == -2) {
                        if (mList.get(position).getType() == -1 && mList.get(position).getMedia().equals("")) {
                            String regexUrl = "<a href='([\\d\\w\\/?%=:_.-]+)'";
                            Pattern pattern = Pattern.compile(regexUrl);
                            Matcher matcher = pattern.matcher(mList.get(position).getImage());
                            // When the pattern does not match, url stays empty and nothing is
                            // opened: no activity handles an empty Uri.
                            String url = "";
                            if (matcher.find()) {
                                url = matcher.group(1);
                            }
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (!url.equals("")) startActivity(browserIntent);
                        }
                    } else {
                        // Passes the whole article list with the index, so the detail screen gets
                        // every article and not just the tapped one.
                        Intent intent = new Intent(getActivity(), NewsContentActivity_new.class);
                        intent.putExtra("POSITION", newsPosition);
                        intent.putParcelableArrayListExtra("NEWS", newsList);
                        startActivityForResult(intent, REQUEST_CODE_DETAILS);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }));
        // Applies the layout for the current orientation before any data arrives.
        handleConfigutation(getActivity().getResources().getConfiguration());

        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1, so loadContent replaces the list with the
                // first page.
                resetPagination();
                loadContent(url);
            }
        });

        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Created here, before any load-more or loadContent call uses it. loadContent drops its
        // pending callbacks.
        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Adds a null loading row and fetches the page at url two seconds later. Either
                // loadMore's callbacks or a later loadContent removes that row.
                if (mPagination < mLastPage) {
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);

                    //Load more data for recyclerview
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        mError_refresh = (Button) view.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation rotateScaleUpDown = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                rotateScaleUpDown.setDuration(500);
                mError_refresh.startAnimation(rotateScaleUpDown);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                // Retries the current url. That is still the failed page, because paginate runs
                // only after a success.
                loadContent(url);
            }
        });
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mTextEmpty = (TextView) view.findViewById(R.id.text_empty);

        // Fetches only when the list is empty, so a recreated view that still has items in mList
        // shows them without a request. When offline, only the host's network error is shown.
        if (mAdapter.getItemCount() == 0) {
            int status = NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext());
            if (status != NetworkUtil.TYPE_NOT_CONNECTED) {
                loadContent(url);
            } else {
                showNetworkError();
            }
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        handleConfigutation(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mRecyclerView.setScrollY(mScrollPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScrollPosition = mRecyclerView.getScrollY();
    }

    /**
     * Called when the view is created and on each configuration change. It swaps the layout
     * manager, then calls the adapter's initLoadMore on every call, whatever the orientation.
     */
    public void handleConfigutation(Configuration configuration) {
        int orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Large landscape screens get 3 columns, other landscape screens get 2, and portrait
            // gets 1. Any other orientation keeps the current manager.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        mAdapter.initLoadMore();
    }

    protected Handler handler;

    /**
     * Appends the page at url to mList. Both callbacks drop the last entry first, so they expect
     * it to be the null loading row from onLoadMore. On success paginate moves to the next page;
     * on error the page number stays, so the next load-more asks for the same page.
     */
    private void loadMore(String url) {
        JsonArrayRequest jsonArrayRequestNext = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //Remove loading item
                        mList.remove(mList.size() - 1);
                        // After the removal, mList.size() equals the removed row's old index.
                        mAdapter.notifyItemRemoved(mList.size());

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                News news = new News(jsonObject);
                                // Items that fail to parse are logged and skipped, and each added
                                // item is notified on its own.
                                mList.add(news);
                                mAdapter.notifyItemInserted(mList.size() - 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        mAdapter.setLoaded();

                        paginate();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("HomeNewsFragment", "Error: " + error);

                        //Remove loading item
                        mList.remove(mList.size() - 1);
                        mAdapter.notifyItemRemoved(mList.size());
                        mAdapter.setLoaded();
                        showNetworkError();
                    }
                });

        // The app's queue, with its cache cleared, so the page is never
        // served from cache.
        RequestQueue requestQueue = DalvedexApplication.getRequestQueue();
        requestQueue.getCache().clear();

        /** Add json object request to queue **/
        jsonArrayRequestNext.setTag(this);
        requestQueue.add(jsonArrayRequestNext);
    }

    /**
     * Fills the list from a locally stored copy of page 1, parsed the same way as in loadContent:
     * element 0 becomes the host's top news and the rest go into mList. It does nothing when
     * readFromFile returns null, and a file that fails to parse is only logged.
     */
    private void preloadContent() {
        String content;
        String filename;
        if (mParent.getTypeDatas().equals("CI")) {
            filename = "articles-une-ci-1.json";
        } else {
            filename = "articles-une-afrique-1.json";
        }
        content = MainActivity.readFromFile(filename, getContext());
        if (content != null) {
            try {
                JSONArray response = new JSONArray(content);

                // The list is cleared only after the file parses as a JSON array, so an unreadable
                // file leaves the current items in place.
                clear();

                try {
                    JSONObject jsonObject = response.getJSONObject(0);
                    News news = new News(jsonObject);
                    mParent.setTopNews(news);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 1; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        News news = new News(jsonObject);

                        mList.add(news);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (response.length() == 0) {
                    mTextEmpty.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Replaces mList with the page at url. Element 0 of the response goes to the host as top news
     * and only the rest become rows, so an 11-element array gives 10 rows. For an empty array,
     * getJSONObject(0) throws; the exception is caught and the empty text is shown.
     */
    private void loadContent(String url) {
        mError_refresh.setVisibility(View.GONE);

        mProgressBar.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.INVISIBLE);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        clear();

                        try {
                            JSONObject jsonObject = response.getJSONObject(0);
                            News news = new News(jsonObject);
                            mParent.setTopNews(news);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for (int i = 1; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                News news = new News(jsonObject);

                                mList.add(news);
                                // Stops the refresh spinner as soon as any row is added; it is
                                // stopped again after the loop in case no row parsed.
                                mSwipeContainer.setRefreshing(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (response.length() == 0) {
                            mTextEmpty.setVisibility(View.VISIBLE);
                        }

                        mAdapter.notifyDataSetChanged();
                        mSwipeContainer.setRefreshing(false);

                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);

                        // Load-more may start again (one pending when this load began was dropped).
                        mAdapter.setLoaded();
                        // Moves url to the next page, so the first load-more after a refresh asks
                        // for page 2.
                        paginate();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("HomeNewsFragment", "Error: " + error);
                        mSwipeContainer.setRefreshing(false);

                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        // Only failures here show the retry button; load-more failures go only to
                        // the host's network error.
                        mError_refresh.setVisibility(View.VISIBLE);
                        showNetworkError();
                    }
                });

        // The app's queue, with its cache cleared, so refreshes always hit the
        // network.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();

        /** Add json object request to queue **/
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        mRequestQueue.cancelAll(this);
        // remove(null) drops the first null entry, which is the loading row at the end, and the
        // notify uses that old last index.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(jsonArrayRequest);
    }

    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * url is rebuilt here because the callbacks read the field, not mPagination.
     */
    public void resetPagination() {
        mPagination = 1;
        if (mParent.getTypeDatas().equals("CI")) {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-ci-" + mPagination + ".json";
        } else {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-afrique-" + mPagination + ".json";
        }
    }

    /**
     * Example: after the first successful load, mPagination goes from 1 to 2 and url ends in
     * -2.json.
     */
    public void paginate() {
        mPagination++;
        if (mParent.getTypeDatas().equals("CI")) {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-ci-" + mPagination + ".json";
        } else {
            url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-une-afrique-" + mPagination + ".json";
        }
    }

    public void showNetworkError() {
        // getActivity() returns null once the fragment is detached, which a late network callback
        // can meet, so the call is skipped then.
        NewsActivity parent = ((NewsActivity) getActivity());
        if (parent != null) {
            parent.showNetworkError();
        }
    }

}
