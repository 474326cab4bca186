/*
 * Shows a paginated feed of communiqué items read from numbered JSON files on the app's asset
 * server, in a RecyclerView whose column count follows the screen orientation. onCreateView wires
 * the views and listeners, then loadContent fetches the file the url field points at and replaces
 * mList with it, and paginate moves url on to the next file. When the adapter reports the end of
 * the list, onLoadMore appends a null loading row and two seconds later loadMore puts the next
 * file's items in its place. mList, url and mPagination are shared by all these paths, and
 * loadContent drops any pending load-more so the two never mix. Tapping a news item opens the
 * detail screen; tapping one kind of ad may open a link found in its HTML.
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
import com.dalvedex.adapters.CommuniqueAdapter;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCommuniqueFragment extends Fragment {

    /**
     * Items in display order: news, ads typed -1 or -2 and, while a page is loading, one trailing
     * null row. It is the list given to the adapter, so each change to it is followed by a notify
     * call.
     */
    private ArrayList<News> mList = new ArrayList<>();
    private View mRootView;
    private SwipeRefreshLayout mSwipeContainer;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CommuniqueAdapter mAdapter;
    private RequestQueue mRequestQueue;
    /**
     * Rebuilt from mPagination by loadSettings, resetPagination and paginate; every load reads it.
     */
    private String url = "";
    /**
     * Number of the file url points at next: 1 at start, and 2 after the first successful load,
     * since each success calls paginate.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this. With 5, files 2, 3 and 4 are fetched by
     * scrolling; once file 4 has loaded, mPagination is 5 and onLoadMore adds nothing.
     */
    private int mLastPage = 5;
    private TextView mTextEmpty;
    private String mPreferedTheme;
    private static final int REQUEST_CODE_DETAILS = 1;

    private Button mError_refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no parent, so no view is built and none of the fields below
        // are set.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.news_layout, null);
        this.mRootView = rootView;

        loadSettings();
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // This single-column portrait manager is made once and reused by handleConfigutation on
        // every return to portrait.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        // Runs before the adapter is built, so the RecyclerView handed to CommuniqueAdapter
        // already has its layout manager.
        handleConfigutation(this.getActivity().getResources().getConfiguration());
        mAdapter = new CommuniqueAdapter(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                /**
                 * On est obligé de compter le nombre de preview ad pour retrouver
                 * la bonne position
                 */

                // On récupére l'ensemble des news sans image publicitaire
                ArrayList<News> toSendList = new ArrayList<News>();
                for (int i = 0; i < mList.size(); i++) {

                    // On récupére uniquement que les vrai news.
                    if (mList.get(i) != null && mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                        toSendList.add(mList.get(i));
                    }
                }

                // A tap on the null loading row opens nothing
                if (mList.get(position) == null) return;
                // On calcul le nombre d'ad pour déduire la bonne position
                int count = 0;
                // Counts the ads at index position and below; the tapped item is itself checked,
                // so for a news item count is the number of ads before it.
                for (int i = position; i >= 0; i--) {
                    if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        count++;
                    }
                }

                // Example: in [news, ad, news, ad, news] a tap at 4 gives count 2 and realPosition
                // 2, which is that item's index in toSendList.
                int realPosition = position - count;

                // Only news items open the detail screen, which gets the ad-free list and the
                // index within it. A type -2 tap does nothing, and so does a type -1 tap whose
                // media value is not empty.
                if (mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent intent = new Intent(getActivity(), NewsContentActivity_new.class);
                    intent.putExtra("POSITION", realPosition);
                    intent.putExtra("DALVEDEX_TYPE", NewsContentActivity_new.COMMUNIQUE_DALVEDEX);
                    intent.putParcelableArrayListExtra("NEWS", toSendList);
                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                } else if (mList.get(position).getType() == -1) {
                    String url = mList.get(position).getMedia();

                    // A link is opened only when the media value is empty. It is then taken from
                    // the first <a href='...'> in the image HTML. The pattern allows only letters,
                    // digits and / ? % = : _ . -, and no match leaves an empty URL, which opens
                    // nothing.
                    if (url.equals("")) {
                        Pattern pattern = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                        Matcher matcher = pattern.matcher(mList.get(position).getImage());

                        if (matcher.find()) {
                            url = matcher.group(1);
                        } else {
                            url = "";
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (!url.equals("")) startActivity(intent);
                    }
                }
            }
        }));
        // A pull goes back to file 1 and reloads, replacing the whole list.
        mSwipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The handler must exist before the first loadContent below, which clears its pending
        // callbacks.
        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The null row is the loading indicator, and loadMore later removes the last item
                // as that row. The delay is posted on handler so that loadContent can cancel it.
                if (mPagination < mLastPage) {
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        // The button is shown only after a failed loadContent. A click reloads the file url names
        // at that moment, without resetting pagination.
        mError_refresh = (Button) rootView.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                rotate.setDuration(500);
                mError_refresh.startAnimation(rotate);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();

                loadContent(url);
            }
        });

        mError_refresh.setVisibility(View.GONE);

        // These views are bound before the first load because loadContent changes their visibility
        // straight away.
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mTextEmpty = (TextView) rootView.findViewById(R.id.text_empty);

        // mList belongs to the fragment, so a recreated view that still has items skips the fetch.
        // With no network, the host's error is shown, no request is made, and the retry button
        // stays hidden.
        if (mAdapter.getItemCount() == 0) {
            if (NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                loadContent(url);
            } else {
                showNetworkError();
            }
        }
        return rootView;
    }

    /**
     * Reads the theme setting as a string, defaulting to "1". If the key holds another type,
     * getString throws, the stored value is replaced by "1" with a synchronous commit, and
     * mPreferedTheme keeps its previous value. Also points url at the current page number.
     */
    public void loadSettings() {
        // Récupérer le thème actuel de l'application
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        try {
            this.mPreferedTheme = prefs.getString("setting_theme", "1");
        } catch (ClassCastException cce) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("setting_theme", "1");
            // Commit the edits!
            editor.commit();
        }

        this.url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-communique-" + mPagination + ".json";
    }

    public String getmPreferedTheme() {
        return mPreferedTheme;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigutation(newConfig);
        // Load-more listens on the layout manager the adapter was given: hand it the new one
        mAdapter.initLoadMore();
    }

    /**
     * In landscape, exactly-large screens get 3 staggered columns and other sizes get 2. Portrait
     * reuses the one single-column manager. Any other orientation keeps the current manager.
     */
    public void handleConfigutation(Configuration configuration) {
        int orientation = configuration.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The size class is read from the fragment's current resources, not from the
            // configuration passed in.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
    }

    /**
     * Always restarts from file 1; when loadContent succeeds, it then moves url to file 2 for the
     * next load-more.
     */
    public void refresh() {
        resetPagination();
        loadContent(url);
    }

    protected Handler handler;

    /**
     * Appends one file of items in place of the trailing null row. On success pagination moves on;
     * on error it does not, so the next load-more asks for the same file.
     */
    private void loadMore(String endpoint) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(endpoint, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // remove loading view
                mList.remove(mList.size() - 1);
                // After the removal, the list size equals the loading row's old index, which is
                // the index notified.
                mAdapter.notifyItemRemoved(mList.size());
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        News news = new News(object);
                        mList.add(news);
                        mAdapter.notifyItemInserted(mList.size() - 1);
                    } catch (JSONException e) {
                        // A malformed entry is skipped, and the rest of the file is still added.
                        e.printStackTrace();
                    }
                }
                // Lets the adapter fire onLoadMore again.
                mAdapter.setLoaded();

                // update pagination
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);

                // remove loading view
                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());
                mAdapter.setLoaded();

                showNetworkError();
            }
        });

        // The app's queue, with its cache cleared, so the file is fetched fresh rather than
        // served from cache.
        RequestQueue requestQueue = DalvedexApplication.getRequestQueue();
        requestQueue.getCache().clear();
        // Tagged with the fragment so that cancelAll(this) in loadContent can drop it.
        jsonArrayRequest.setTag(this);
        requestQueue.add(jsonArrayRequest);
    }

    private void preloadContent() {
        String content = MainActivity.readFromFile("articles-communique-1.json", getContext());

        if (content != null) {
            try {
                JSONArray response = new JSONArray(content);
                clear();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        News news = new News(object);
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
     * Replaces the list with the file at endpoint. The spinner, empty text and retry button are
     * reset first. On success the list is refilled and url moves on by one file; on error the
     * retry button is animated into view and the host shows its network error.
     */
    private void loadContent(String endpoint) {
        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.INVISIBLE);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(endpoint, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The old items are cleared only when the response arrives, so they stay visible
                // while the request runs.
                clear();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        News news = new News(object);
                        mList.add(news);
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
                // update pagination
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);
                // On failure the list is left as it was and pagination does not advance.
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                Animation rotate = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
                rotate.setDuration(500);
                mError_refresh.startAnimation(rotate);
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();
            }
        });

        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        // Only load-more requests carry this tag; loadContent's own request is untagged, so a
        // later loadContent does not cancel it.
        mRequestQueue.cancelAll(this);
        // remove(null) drops the first null, which is the trailing loading row, and its old index
        // equals the new size.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Empties the shared list and redraws at once, so no view holds removed items.
     */
    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void showNetworkError() {
        // The host is a MainActivity (opened from the reminder) or a TestActivity. A detached
        // fragment has no activity and shows nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            return;
        }
        TestActivity activity = (TestActivity) getActivity();
        if (activity != null) {
            activity.showNetworkError();
        }
    }

    /**
     * Keeps url in step with mPagination, so the next load starts from file 1.
     */
    public void resetPagination() {
        this.mPagination = 1;
        this.url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-communique-" + mPagination + ".json";
    }

    /**
     * Example: from 1, this gives mPagination 2 and a url ending in articles-communique-2.json.
     */
    public void paginate() {
        this.mPagination++;
        this.url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-communique-" + mPagination + ".json";
    }

}
