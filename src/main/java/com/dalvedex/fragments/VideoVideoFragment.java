/*
 * Shows a paged feed of videos with pull-to-refresh, a retry button and load-more on scroll.
 * loadContent fetches the page named by url, gives its first element to the hosting VideoActivity
 * as the top video and fills mList with the rest. loadMore appends a later page behind a temporary
 * null row. The url field, rebuilt by resetPagination and paginate from mPagination, names the
 * page to fetch next, and each successful load advances it. Taps open a detail screen for video
 * rows or an external link for some type -1 rows.
 */
package com.dalvedex.fragments;

import android.content.Context;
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
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.activites.VideoActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.adapters.VideoAdapter;
import com.dalvedex.models.Video;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoVideoFragment extends Fragment {

    /**
     * Hosting activity, cast in onCreate; it receives the top video and supplies the configuration
     * read while building the view.
     */
    private VideoActivity mParent;

    private SwipeRefreshLayout mSwipeContainer;
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private VideoAdapter mAdapter;
    /**
     * Backing list handed to the adapter; each change here is followed by a notify call. Besides
     * Video rows it may hold null placeholder rows while a page loads.
     */
    private ArrayList<Video> mList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private RequestQueue mRequestQueue;
    private Button mError_refresh;

    /**
     * Page number that url names: 1 at start and after resetPagination, plus one after each
     * successful load.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this. Page 1 leaves mPagination at 2, page 2
     * leaves it at 3, and 3 < 3 is false, so pages 1 and 2 are fetched.
     */
    private int mLastPage = 3;
    /**
     * Built at field initialisation with page 1; only resetPagination and paginate rebuild it,
     * keeping it in step with mPagination.
     */
    private String url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_all-" + mPagination + ".json";
    /**
     * Delays load-more requests; loadContent removes whatever is still posted on it.
     */
    protected Handler handler;

    /**
     * Request code passed when a video row opens its detail screen.
     */
    private  static final int REQUEST_CODE_DETAILS = 1;

    public static VideoVideoFragment create() {
        return new VideoVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here so it is ready before onCreateView reads its configuration and loadContent
        // hands it the top video.
        mParent = (VideoActivity) getActivity();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied.
        final View v = inflater.inflate(R.layout.video_video_layout, null);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);
        // One-column manager kept for portrait; handleConfigutation decides which manager is
        // actually set.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mAdapter = new VideoAdapter(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // videos keeps mList's order minus null rows and rows of type -1 or -2, so it can
                // be indexed by pos below.
                ArrayList<Video> videos = new ArrayList<>();

                for (int i = 0; i < mList.size(); i++) {
                    if(mList.get(i) != null && mList.get(i).getType() != -1 && mList.get(i).getType() != -2){
                        videos.add(mList.get(i));
                    }
                }
                // A tap on the null loading row opens nothing
                if (mList.get(position) == null) return;

                int c = 0;
                // c counts the rows of type -1 or -2 at or before the tapped position, so pos is
                // the tapped video's index within videos. With rows [-1, video, video, -2,
                // video], tapping position 4 gives c = 2 and pos = 2, the third video.
                for (int i = position; i>=0;i--) {
                    if(mList.get(i).getType() == -1 || mList.get(i).getType() == -2){
                        c = c + 1;
                    }
                }
                int pos = position - c;

                // Video rows open VideoActivity1 with the tapped Video as the VIDEO extra; type -2
                // rows match neither branch and do nothing.
                if(mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent intent = new Intent(getActivity(), VideoActivity1.class);
                    intent.putExtra("VIDEO", videos.get(pos));

                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                }
                else{
                    if(mList.get(position).getType() == -1) {
                        // A row of type -1 with empty media opens the first single-quoted href
                        // found in its image text. If nothing matches, Url stays empty and nothing
                        // is opened.
                        if (mList.get(position).getMedia().equals("")) {
                            String Url = "";
                            // Inside the quotes only letters, digits, underscore and / ? % = : . -
                            // are accepted, so an href containing & or # does not match.
                            String regex = "<a href='([\\d\\w\\/?%=:_.-]+)'";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(mList.get(position).getImage());
                            if (matcher.find()) {
                                Url = matcher.group(1);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
                            if (!Url.equals("")) startActivity(intent);
                        }
                    }
                }
            }
        }));

        // The RecyclerView has no layout manager until this runs.
        handleConfigutation(mParent.getResources().getConfiguration());

        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh restarts from page 1; the success handler then moves url on to page 2.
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

                // Each accepted call appends a null placeholder and fetches 2000 ms later.
                // loadMore reads the url field when the Runnable runs, not when it is posted.
                if(mPagination < mLastPage) {
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size()-1);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            loadMore(url);
                        }
                    } , 2000);
                }
            }
        });

        mError_refresh = (Button) v.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.rotate_scale_up_down);

                myAnimation.setDuration(500);
                mError_refresh.startAnimation(myAnimation);

                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                // Retries with the current url; error handlers never advance the page, so it is
                // the page that failed.
                loadContent(url);
            }
        });
        mError_refresh.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        //si les données n'ont pas encore ete recuperés
        if (mAdapter.getItemCount() == 0)
            loadContent(url);

        return v;
    }

    /**
     * Fetches one page and appends it after the placeholder added by onLoadMore. The request is
     * tagged with this fragment so loadContent can cancel it.
     */
    private void loadMore(String url) {

        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                //ajout de la video au RecyclerView

                mList.remove(mList.size()-1);
                // After the last row is removed, mList.size() equals its former index, which is
                // the index reported. The last row is taken to be onLoadMore's placeholder.
                mAdapter.notifyItemRemoved(mList.size());

                // Entries that fail to parse are skipped, so a page of 10 with one bad entry adds
                // 9 rows, each reported at the new last index.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Video video = new Video(jsonObject);

                        mList.add(video);
                        mAdapter.notifyItemInserted(mList.size() - 1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Lets load-more fire again, then moves url to the next page. The error path below
                // does not paginate, so the next load-more fetches the same page.
                mAdapter.setLoaded();

                paginate();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);

                mList.remove(mList.size()-1);
                mAdapter.notifyItemRemoved(mList.size());

                mAdapter.setLoaded();

                showNetworkError();
            }
        });

        req.setTag(this);
        Context context = mParent.getApplicationContext();
        // The request is queued only while the application context is non-null.
        if(context != null) {
            RequestQueue rQueue = DalvedexApplication.getRequestQueue();
            rQueue.add(req);
        }
    }

    /**
     * Replaces the whole feed with the page named by url. On failure mList keeps its rows and the
     * retry button appears.
     */
    private void loadContent(final String url) {

        mError_refresh.setVisibility(View.GONE);

        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                clear();

                Video video = null;
                try {
                    // An empty response throws here and is caught, so no top video is set and the
                    // loop below adds nothing.
                    JSONObject jsonObject = response.getJSONObject(0);
                    video = new Video(jsonObject);

                    mParent.setTopVideo(video);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Starts at 1 because element 0 became the top video; a response of 5 elements
                // yields 4 rows.
                for (int i = 1; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        video = new Video(jsonObject);

                        mList.add(video);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
                VolleyLog.e("VideoVideoFragment", "Error: " + error);

                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                // Unlike loadMore's error path, this one shows the retry button.
                mError_refresh.setVisibility(View.VISIBLE);

                showNetworkError();
            }
        });

        mRequestQueue = DalvedexApplication.getRequestQueue();

        // Empties the shared queue's cache before every full load.
        mRequestQueue.getCache().clear();

        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        // Cancels only requests tagged with this fragment, which are loadMore's; loadContent's own
        // requests carry no tag.
        mRequestQueue.cancelAll(this);
        // Removes the first null row, if any, reporting the index it had when it was last, as
        // onLoadMore places it.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(req);
    }

    /**
     * Empties the shared list and redraws; loadContent's success handler calls it just before
     * refilling.
     */
    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * After this url ends in video_all-1.json.
     */
    public void resetPagination() {
        mPagination = 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_all-" + mPagination + ".json";
    }

    /**
     * From mPagination 2 this gives 3 and a url ending in video_all-3.json.
     */
    public void paginate() {
        mPagination = mPagination + 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_all-" + mPagination + ".json";
    }

    /**
     * Forwards to the hosting VideoActivity only while attached; when getActivity returns null the
     * call is skipped.
     */
    public void showNetworkError() {
        VideoActivity activity = (VideoActivity) getActivity();
        if (activity != null) {
            activity.showNetworkError();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        handleConfigutation(newConfig);
    }

    /**
     * Landscape uses 3 columns on large screens and 2 otherwise; portrait reuses mLayoutManager,
     * and any other orientation keeps the current manager. The size check reads the fragment's
     * resources, not config.
     */
    public void handleConfigutation(Configuration config) {

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        // Runs after every manager choice, including the first one from onCreateView.
        mAdapter.initLoadMore();
    }

}
