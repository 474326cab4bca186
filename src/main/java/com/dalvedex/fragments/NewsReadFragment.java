/*
 * Shows the most-read news as a paged list built from numbered JSON files on the asset server,
 * picking the "ci" or "afrique" file set from the parent NewsActivity's data type. A full load
 * replaces the list with one page and advances the page counter; it runs on view creation when
 * online, on swipe refresh, or from the error button. When the adapter asks for more, a null
 * loading row is appended and the next page is fetched two seconds later and appended. The url
 * field always names the file for the current counter and is rebuilt by resetPagination and
 * paginate.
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
import com.dalvedex.adapters.NewsAdapter1;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsReadFragment extends Fragment {

    /**
     * Request code used when an article tap starts the detail screen.
     */
    private static final int REQUEST_CODE_DETAILS = 1;

    private RecyclerView mRecyclerView;
    private NewsAdapter1 mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * Backs the adapter and is changed in place. Besides articles it holds ad entries (type -1 and
     * -2) and, while a load-more is pending, one null loading row at its end.
     */
    private ArrayList<News> mList = new ArrayList<> ();
    private TextView mTextEmpty ;

    /**
     * File address of the page numbered mPagination. It stays empty until onCreate fills it, so
     * onCreate must run before any load.
     */
    private String url = "";
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeContainer;
    private Button mError_refresh;
    private RequestQueue mRequestQueue;
    /**
     * Page number in url. It starts at 1 and rises by one after each successful load, so after a
     * load it names the next page to fetch.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this. The first load gets page 1, one
     * load-more then gets page 2, and at 3 nothing more is fetched.
     */
    private int mLastPage = 3;
    private NewsActivity mParent;

    /**
     * Runs the delayed load-more requests; loadContent removes all its pending callbacks.
     */
    protected Handler handler;

    public static NewsReadFragment create() {
        NewsReadFragment fragment = new NewsReadFragment ();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The host must be a NewsActivity, since its data type picks the file set here and in
        // resetPagination and paginate.
        mParent = (NewsActivity) getActivity ();
        if (mParent.getTypeDatas ().equals ("CI")) {
            url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-plus-lus-ci-"+mPagination+".json";
        } else {
            url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-plus-lus-afrique-"+mPagination+".json";
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the news fragment view from it's layout
        View view = inflater.inflate(R.layout.news_layout, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        mAdapter = new NewsAdapter1(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // ads (type -1 / -2) are left out of the list passed to the detail screen
                ArrayList<News> newList = new ArrayList<> ();
                // Builds the list handed to the detail screen: every non-null entry that is not an
                // ad, kept in list order.
                for (int i=0;i < mList.size();i++) {
                    if (mList.get (i) != null && mList.get (i).getType () != -1 && mList.get (i).getType () != -2) {
                        newList.add (mList.get (i));
                    }
                }
                // A tap on the null loading row opens nothing
                if (mList.get (position) == null) return;
                // Counts the ads at or before the tapped row, so the tapped index can be mapped
                // into newList.
                int nbPublicite = 0;
                for (int i = position; i >= 0 ; i--) {
                    if (mList.get (i).getType () == -1 || mList.get (i).getType () == -2 ) {
                        nbPublicite++;
                    }
                }
                // Example: for [article, ad, article, article], a tap on index 3 counts one ad,
                // giving 2. That is the tapped article's index in the three-article newList.
                int newsPosition = position - nbPublicite;
                // Articles open the detail screen. Of the ads, only type -1 entries with an empty
                // media field go on to the link lookup below.
                if(mList.get (position).getType () != -1 && mList.get (position).getType () != -2) {
                    Intent intent = new Intent (getActivity (), NewsContentActivity_new.class);
                    intent.putExtra ("POSITION", newsPosition);
                    intent.putParcelableArrayListExtra ("NEWS", newList);
                    startActivityForResult (intent, REQUEST_CODE_DETAILS);
                } else if(mList.get (position).getType () == -1) {
                    String urlLink = mList.get (position).getMedia ();
                    if (urlLink.equals ("")) {
                        // Takes the first single-quoted href out of the entry's image markup as
                        // the link to open; without one nothing opens (no activity handles an
                        // empty Uri).
                        Pattern pattern = Pattern.compile ("<a href='([\\d\\w\\/?%=:_.-]+)'");
                        // The image field of the ad entry is the text searched for the link.
                        Matcher matcher = pattern.matcher (mList.get (position).getImage ());
                        if (matcher.find ()) {
                            urlLink = matcher.group (1);
                        }
                        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (urlLink));
                        if (!urlLink.equals ("")) startActivity (intent);
                    }
                }
            }
        }));

        // Sets the first layout manager for the current orientation. It needs mRecyclerView and
        // mAdapter, which are both set just above.
        handleConfigutation(getActivity ().getResources ().getConfiguration ());

        mSwipeContainer = (SwipeRefreshLayout) view.findViewById (R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        mSwipeContainer.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener () {
            @Override
            public void onRefresh() {
                // Resetting first makes the refresh fetch page 1 again, so later load-more calls
                // continue from page 2.
                resetPagination ();
                loadContent (url);
            }
        });
        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources (android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        handler = new Handler ();
        mAdapter.setOnLoadMoreListener (new OnLoadMoreListener () {
            @Override
            public void onLoadMore() {
                // Example with mLastPage 3: after the first load mPagination is 2, so one
                // load-more runs. That run moves the counter to 3, and later calls add nothing.
                if (mPagination < mLastPage) {
                    // The null row stands for the loading indicator; loadMore's callbacks remove
                    // it as the list's last item.
                    mList.add (null);
                    mAdapter.notifyItemInserted (mList.size () - 1);

                    handler.postDelayed (new Runnable () {
                        @Override
                        public void run() {
                            // Reads url when the delay ends, so it fetches whatever page the
                            // counter names at that moment.
                            loadMore (url);
                        }
                    }, 2000);
                }
            }
        });

        mError_refresh = (Button)view.findViewById (R.id.error_refresh);
        mError_refresh.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                final Animation animation = AnimationUtils.loadAnimation (getContext (), R.anim.rotate_scale_up_down);
                animation.setDuration (500);
                mError_refresh.startAnimation (animation);

                Toast.makeText (getActivity (), getString (R.string.loading_data_text), Toast.LENGTH_SHORT).show ();
                // Retries with the current url. After a failed first load this is still page 1,
                // because the counter moves only on success.
                loadContent (url);
            }
        });
        mError_refresh.setVisibility (View.GONE);

        mProgressBar= (ProgressBar) view.findViewById (R.id.progressBar);
        mProgressBar.setVisibility (View.GONE);

        mTextEmpty = (TextView)view.findViewById (R.id.text_empty);
        // Loads only when the list is empty and a connection exists, so a view rebuilt over an
        // already filled list keeps it without a fetch.
        if (mAdapter.getItemCount () == 0 && NetworkUtil.getConnectivityStatus (FacebookSdk.getApplicationContext ()) != NetworkUtil.TYPE_NOT_CONNECTED) {
            loadContent (url);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the column count when the configuration changes while this fragment stays
        // alive.
        handleConfigutation (newConfig);
    }

    public void handleConfigutation(Configuration newConfig) {

        // Three columns in landscape on a large screen, two in other landscape cases, one in
        // portrait. Any other orientation value leaves the current layout manager in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Masks the screen size class out of the current resources' layout bits.
            int screenSize = getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize==Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager (new StaggeredGridLayoutManager (3,StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager (new StaggeredGridLayoutManager (2,StaggeredGridLayoutManager.VERTICAL));
            }
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mRecyclerView.setLayoutManager (new StaggeredGridLayoutManager (1,StaggeredGridLayoutManager.VERTICAL));
        }

        mAdapter.initLoadMore ();
    }

    /**
     * Appends the page at url to the list. It expects the null loading row added by onLoadMore to
     * be the last item.
     */
    private void loadMore(String url) {
        // Creating volley request obj
        JsonArrayRequest newsReq = new JsonArrayRequest (url,
                new Response.Listener<JSONArray> () {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Removing the last item first drops the loading row. After removal the
                        // list size equals that row's old index, which is the position
                        // notifyItemRemoved needs.
                        mList.remove (mList.size () - 1);
                        mAdapter.notifyItemRemoved (mList.size ());

                        // Each entry is added with its own insert notice; an entry that fails to
                        // parse is logged and skipped.
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                News news = new News (obj);
                                mList.add(news);
                                mAdapter.notifyItemInserted (mList.size () - 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // paginate runs only on success, so the counter then points at the
                        // following page.
                        mAdapter.setLoaded ();
                        paginate ();
                    }
                }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError e) {
                VolleyLog.e ("HomeNewsFragment", "Error: " + e);
                // On failure the loading row is still removed and the counter is not advanced, so
                // the next load-more asks for the same page.
                mList.remove (mList.size () - 1);
                mAdapter.notifyItemRemoved (mList.size ());
                mAdapter.setLoaded ();
                showNetworkError ();
            }
        });
        // Adding request to request queue
        RequestQueue requestQueue = DalvedexApplication.getRequestQueue();
        // The tag lets loadContent cancel this request through cancelAll(this).
        newsReq.setTag (this);
        requestQueue.add (newsReq);
    }

    private void preloadContent() {
        String fileName = "";
        if (mParent.getTypeDatas ().equals ("CI")) {
            fileName = "articles-plus-lus-ci-1.json";
        } else {
            fileName = "articles-plus-lus-afrique-1.json";
        }
        String jsonStr = MainActivity.readFromFile (fileName,getContext ());
        JSONArray jsonArray = null;
        if (jsonStr != null) {
            try {
                jsonArray = new JSONArray (jsonStr);
                clear ();
                for(int i=0; i<jsonArray.length(); i++){
                    try {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        News news = new News (obj);
                        mList.add(news);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (jsonArray.length () == 0) {
                    mTextEmpty.setVisibility (View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole list with the page at url and shows the progress bar until a reply
     * arrives.
     */
    private void loadContent(String url) {
        mError_refresh.setVisibility (View.GONE);
        mProgressBar.setVisibility (View.VISIBLE);
        mTextEmpty.setVisibility (View.INVISIBLE);

        // Creating volley request obj
        JsonArrayRequest newsReq = new JsonArrayRequest (url,
                new Response.Listener<JSONArray> () {
                    @Override
                    public void onResponse(JSONArray response) {

                        // The list is cleared only once a reply arrives, so the old entries stay
                        // visible while the request runs.
                        clear ();

                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                News news = new News (obj);
                                mList.add(news);
                                mSwipeContainer.setRefreshing (false);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only an empty array shows the empty-text view; a reply whose entries all
                        // fail to parse leaves it hidden.
                        if (response.length () == 0) {
                            mTextEmpty.setVisibility (View.VISIBLE);
                        }

                        mAdapter.notifyDataSetChanged();
                        mSwipeContainer.setRefreshing (false);

                        mProgressBar.setVisibility (View.GONE);
                        mError_refresh.clearAnimation ();
                        mError_refresh.setVisibility (View.GONE);

                        // Load-more may start again (one pending when this load began was dropped).
                        mAdapter.setLoaded ();
                        // Advances the counter so the next load-more fetches the page after this
                        // one.
                        paginate ();
                    }
                }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError e) {
                VolleyLog.e ("HomeNewsFragment", "Error: " + e);
                // On failure the current list is kept, the error button is shown for a retry, and
                // the counter stays as it was.
                mSwipeContainer.setRefreshing (false);

                mProgressBar.setVisibility (View.GONE);
                mError_refresh.clearAnimation ();
                mError_refresh.setVisibility (View.VISIBLE);
                showNetworkError ();
            }
        });
        // Adding request to request queue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // Clearing the queue's cache makes Volley fetch the file from the server instead of
        // reusing a cached copy.
        mRequestQueue.getCache ().clear ();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages (null);
        // Only loadMore requests carry this tag, so this keeps a load-more reply from appending to
        // the new list.
        mRequestQueue.cancelAll (this);
        // remove(null) drops the first null, which is the loading row at the end, so its old index
        // equals the new size.
        if (mList.remove (null)) mAdapter.notifyItemRemoved (mList.size ());
        mRequestQueue.add (newsReq);
    }

    public void clear() {
        // Cleared in place because the adapter holds this same list object.
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void resetPagination() {
        // Back to page 1; callers such as the swipe refresh then load url.
        this.mPagination = 1;
        if (mParent.getTypeDatas ().equals ("CI")) {
            url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-plus-lus-ci-"+mPagination+".json";
        } else {
            url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-plus-lus-afrique-"+mPagination+".json";
        }
    }

    public void paginate() {
        // Moves to the next page and rebuilds url. It is called after each successful load in
        // loadContent and loadMore.
        this.mPagination+=1;
        if (mParent.getTypeDatas ().equals ("CI")) {
            url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-plus-lus-ci-"+mPagination+".json";
        } else {
            url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-plus-lus-afrique-"+mPagination+".json";
        }
    }

    public void showNetworkError() {
        // getActivity is null once the fragment is detached, which can happen before a Volley
        // reply arrives; the call is skipped in that case.
        NewsActivity parentActivity = ((NewsActivity) getActivity ());
        if (parentActivity != null)
            parentActivity.showNetworkError ();
    }
}
