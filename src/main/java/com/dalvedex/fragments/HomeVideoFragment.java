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
import com.dalvedex.activites.TestActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.adapters.VideoAdapter;
import com.dalvedex.models.Video;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the paged video list. Pages are fetched as video_all-N.json from the assets server, and
 * the list may hold ad entries of type -1 or -2 mixed in with videos.
 */
public class HomeVideoFragment extends Fragment {

    private static final int REQUEST_CODE_DETAILS = 1;

    private View mRootView = null;
    private ArrayList<Video> mList = new ArrayList<Video>();
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private VideoAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private String url = "";
    private TextView mTextEmpty;
    private ProgressBar mProgressBar;
    private RequestQueue mRequestQueue;
    private Button mError_refresh;
    /**
     * Number of the page that url currently names; resetPagination and paginate keep the two in
     * step.
     */
    private int mPagination = 1;
    /**
     * onLoadMore only fetches while mPagination is below this value, so pages 1 and 2 are shown.
     */
    private int mLastPage = 3;
    protected Handler handler;
    private String mPreferedTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a parent container the fragment has no place in the layout, so no view is built.
        if (container == null) {
            return null;
        }
        mRootView = inflater.inflate(R.layout.news_layout, null);
        // Page 1 gives ".../videos/video_all-1.json".
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_all-" + mPagination +".json";

        // Create the layout manager for coolection display
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // One vertical span. Portrait reuses this instance.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        // Adjust the number of articles in one row depending on screen orientation
        handleConfigutation(getActivity().getResources().getConfiguration());

        // The adapter shares mList, so every change to mList must be followed by a notify call.
        mAdapter = new VideoAdapter(mList, getActivity(), mRecyclerView);
        // Create and link to recycler views the adapter handling articles
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // Create list of collection for intent passing (ad items of type -1 and -2 are skipped)
                ArrayList<Video> offset_video_list = new ArrayList<Video>();
                // Only plain videos are handed on; an index into this list is the adapter position
                // minus the ads at or before it.
                for(int i=0; i<mList.size(); i++) {
                    if(mList.get(i) == null || mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        continue;
                    }
                    offset_video_list.add(mList.get(i));
                }
                // A tap on the null loading row opens nothing
                if (mList.get(position) == null) return;
                // Calculate offset for ads items
                int offset = 0;
                // Counts ads from the tapped row down to row 0, both included. For [video, ad,
                // video, video], a tap on row 3 gives offset 1 and index 2 in the filtered list,
                // which is the last video.
                for(int i=position; i>=0; i--) {
                    if(mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        offset++;
                    }
                }
                position -= offset;
                // position + offset is again the tapped adapter row.
                if(mList.get(position + offset).getType() == -1 || mList.get(position + offset).getType() == -2) {
                    if(mList.get(position + offset).getType() == -1) {
                        String url = mList.get(position + offset).getMedia();
                        // A type -1 ad opens a browser only when its media field is empty and its
                        // image text holds a link. Type -2 taps do nothing.
                        if(url.equals("")) {
                            // If url is empty extract ad url from image text
                            Pattern pattern = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                            Matcher matcher = pattern.matcher(mList.get(position + offset).getImage());
                            if(matcher.find()){
                                url = matcher.group(1);
                            }
                            else {
                                url ="";
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if(!url.equals("")) startActivity(intent);
                        }
                    }
                } else {
                    // Create intent to display collection detail information
                    Intent intent = new Intent(getActivity(), VideoActivity1.class);
                    Video video = offset_video_list.get(position);
                    intent.putExtra("VIDEO", video);
                    // Perform the call to detail view
                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                }
            }
        }));

        // Initialize swipe view
        mSwipeContainer = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts again from page 1; the response replaces the whole list.
                refresh();
            }
        });
        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Created on the UI thread, so the delayed load and its adapter updates run there.
        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null , so the adapter will check view_type and show progress bar at bottom
                if(mPagination<mLastPage) {
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);

                    // url is read when the runnable runs, 2000 ms later. After the last successful
                    // load it names the next page.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        // Create button for refreshing in case of network error
        mError_refresh = (Button) mRootView.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                anim.setDuration(500);
                mError_refresh.startAnimation(anim);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);
            }
        });
        // Hide network error button
        mError_refresh.setVisibility(View.GONE);

        // Create progress bar
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // Create empty message (displayed if no result is returned)
        mTextEmpty = (TextView) mRootView.findViewById(R.id.text_empty);

        // Fetch only when nothing is held yet. mList outlives the view, so a recreated view keeps
        // its rows.
        if(mAdapter.getItemCount() == 0) {
            // Check network connectivity
            if(NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                loadContent(url);
            } else {
                showNetworkError();
            }
        }

        return mRootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigutation(newConfig);
    }

    /**
     * Landscape gets 3 columns on large screens and 2 otherwise. Portrait gets one column. Any
     * other orientation keeps the current manager. Screen size is read from the current resources,
     * not from newConfiguration.
     */
    public void handleConfigutation(Configuration newConfiguration) {
        // Adjust the number of articles in one row depending on screen orientation
        if(newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if(newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
    }

    public void refresh() {
        resetPagination();
        loadContent(url);
    }

    /**
     * Appends the page named by url. Success and failure both drop the last list entry, which is
     * the null progress row added by onLoadMore; success advances the page, failure reports the
     * error.
     */
    private void loadMore(String url) {

        JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        Video video = new Video(object);
                        mList.add(video);
                        mAdapter.notifyItemInserted(mList.size() - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Lets the adapter fire onLoadMore again.
                mAdapter.setLoaded();
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeVideoFragment", "Error: " + error);
                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());
                mAdapter.setLoaded();
                showNetworkError();
            }
        });
        // The app's queue with an emptied cache, so the page comes from the server and not from
        // Volley's disk cache.
        RequestQueue requestQueue = DalvedexApplication.getRequestQueue();
        requestQueue.getCache().clear();
        jsonReq.setTag(this);
        requestQueue.add(jsonReq);
    }

    private void preloadContent() {
        // Loading cache file
        String cached_data = MainActivity.readFromFile("video_all-1.json", getContext());
        if(cached_data != null) {
            JSONArray cached_array = null;
            try {
                cached_array = new JSONArray(cached_data);
                // Delete everything before loading
                clear();
                for (int i = 1; i < cached_array.length(); i++) {
                    try {
                        JSONObject object = cached_array.getJSONObject(i);
                        Video video = new Video(object);
                        // Adding collection to the list
                        mList.add(video);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(cached_array.length() == 0) {
                    // Make empty result text visible
                    mTextEmpty.setVisibility(View.VISIBLE);
                }
                // Notifying adapter about data changes, so it will render the list with new data
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start loading of content from server. In addition, hide button for refresh, display progress bar
     * and hide empty message.
     */
    private void loadContent(String url) {

        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.INVISIBLE);

        // Volley's json array request object
        JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Delete everything before loading
                clear();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);
                        Video video = new Video(object);
                        // Adding collection to the list
                        mList.add(video);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The empty message appears only for an empty array. If every entry fails to
                // parse, the list is empty but the message stays hidden.
                if(response.length() == 0) {
                    // Make empty result text visible
                    mTextEmpty.setVisibility(View.VISIBLE);
                }
                // Notifying adapter about data changes, so it will render the list with new data
                mAdapter.notifyDataSetChanged();
                // Everything now loaded, we can remove refreshing and hide progress bar
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);
                // Load-more may start again (one pending when this load began was dropped).
                mAdapter.setLoaded();
                // url now names the following page, which onLoadMore fetches.
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeVideoFragment", "Error: " + error);
                // Loading failed, we can remove refreshing and hide progress bar
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                Animation anim = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
                anim.setDuration(500);
                mError_refresh.startAnimation(anim);
                mError_refresh.setVisibility(View.VISIBLE);
                // The parent activity shows its own error as well as the retry button.
                showNetworkError();
            }
        });
        // The app's one queue, shared by every load.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        mRequestQueue.cancelAll(this);
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(jsonReq);
    }

    /**
     * Delete all actually displayed post.
     */
    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This method communicate with parent activity and advice it to display network error message
     */
    public void showNetworkError() {
        // The host is a MainActivity (its Média item) or a TestActivity. Once detached, getActivity
        // is null and the error is dropped, for example when a response arrives late.
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            return;
        }
        TestActivity activity = (TestActivity) getActivity();
        if(activity != null) {
            activity.showNetworkError();
        }
    }

    public void resetPagination() {
        mPagination = 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_all-" + mPagination +".json";
    }

    /**
     * From page 1, this gives mPagination 2 and a url ending "video_all-2.json".
     */
    public void paginate() {
        mPagination++;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_all-" + mPagination +".json";
    }
}
