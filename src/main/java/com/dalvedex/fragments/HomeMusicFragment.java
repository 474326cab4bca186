/*
 * Shows a paged list of music entries, fetched as JSON arrays from numbered files on the asset
 * server, in a RecyclerView whose column count follows orientation and screen size. loadContent
 * replaces the list with one page, and scrolling triggers onLoadMore, which appends a null loading
 * row and after a delay has loadMore append the next page. Swipe-to-refresh restarts from page 1,
 * while the error button reloads whatever url is current. mList, mPagination and url are the state
 * these paths share: the page only advances after a successful response, and loadContent first
 * drops any pending load-more and its loading row. Taps open a detail screen for playable rows, or
 * for type -1 marker rows with empty media, a link taken from their image markup.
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
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.adapters.MusicAdapter;
import com.dalvedex.models.Music;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list, adapter and page counter are fields of the fragment, and the click, load-more and
 * refresh callbacks read them at the moment they run, not when they were registered.
 */
public class HomeMusicFragment extends Fragment {
    /**
     * Request code passed when the detail screen is started for a result.
     */
    private static final int REQUEST_CODE_DETAILS = 1;

    private View mRootView;
    private Button mError_refresh;
    private MusicAdapter mAdapter;
    private ArrayList<Music> mList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RequestQueue mRequestQueue;
    private SwipeRefreshLayout mSwipeContainer;
    private ProgressBar mProgressBar;
    private TextView mTextEmpty;
    private StaggeredGridLayoutManager mLayoutManager;
    private String mPreferedTheme;


    private String url = "";

    /**
     * Number of the page file that the next fetch uses; it starts at 1 and is advanced by paginate
     * only after a successful response.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this bound.
     */
    private int mLastPage = 3;

    /**
     * Runs the delayed load-more; loadContent clears its queue so a pending load-more never lands
     * on a reloaded list.
     */
    protected Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container to attach to, no view is built and none of the view fields below are
        // set.
        if (container == null) {
            return null;
        }

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.news_layout, null);

        // Url for json parsing
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_all-" + mPagination + ".json";

        // Initialize news_list RecyclerView
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize(true);

        //layout
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // Must come after mRecyclerView is found, since it sets the layout manager on it.
        handleConfigutation(getActivity().getResources().getConfiguration());

        //attach adapter
        mAdapter = new MusicAdapter(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        // RecyclerView OnClickItem Listener
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // musics keeps only the playable entries, in list order, because the detail screen
                // receives an index into this filtered list rather than into mList.
                ArrayList<Music> musics = new ArrayList<Music>();
                for (int i = 0; i< mList.size(); i++) {
                    if (mList.get(i) != null && (mList.get(i).getType() != -1) && (mList.get(i).getType() != -2)) {
                        musics.add(mList.get(i));
                    }
                }
                // A tap on the null loading row opens nothing
                if (mList.get(position) == null) return;

                // Counts the -1 and -2 marker rows at or before the tapped position, so position
                // minus that count is the tap's index in musics. For example, with rows [marker,
                // B, marker, D] and position 3, two markers are counted, musicPosition is 1, and
                // musics[1] is D.
                int count = 0;
                for (int i = position; i>=0; i--) {
                    if ((mList.get(i).getType() == -1) || (mList.get(i).getType() == -2)) {
                        count++;
                    }
                }
                int musicPosition = position - count;

                // Start Music Detail Activity
                if ((mList.get(position).getType() != -1) && (mList.get(position).getType() != -2)) {
                    Intent intent = new Intent(getActivity(), MusicActivity1.class);
                    intent.putExtra("MUSIC", musics.get(musicPosition));
                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                } else if (mList.get(position).getType() == -1) {
                    // Only type -1 rows with empty media react to a tap; type -2 rows and type -1
                    // rows with media do nothing.
                    if (mList.get(position).getMedia().equals("")){
                        // Captures the single-quoted href of an anchor tag in the image field, for
                        // example page_2 from <a href='page_2'>; with no match result stays empty
                        // and no browser is opened.
                        Pattern p = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                        Matcher m = p.matcher(mList.get(position).getImage());
                        String result = "";
                        if (m.find()) {
                            result = m.group(1);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                        if (!result.equals("")) startActivity(intent);
                    }
                }
            }
        }));

        // Initialize Swipe Refresh List
        mSwipeContainer = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Load more elements
        handler = new Handler();
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After the first page loads mPagination is 2, so a scroll to the end fetches
                // music_all-2.json; on success it becomes 3, equal to mLastPage, and later scrolls
                // add nothing.
                if (mPagination < mLastPage) {
                    // The null entry is the loading row; it must be the last element because
                    // loadMore removes whatever row is last.
                    mList.add(null);
                    mAdapter.notifyItemInserted(mList.size() - 1);

                /*Load Data from service*/
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMore(url);
                        }
                    }, 2000);
                }
            }
        });

        // Error refresh button
        mError_refresh = (Button) mRootView.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation mErrorRefreshAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                mErrorRefreshAnimation.setDuration(500);
                mError_refresh.startAnimation(mErrorRefreshAnimation);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);
            }

        });
        mError_refresh.setVisibility(View.GONE);

        // Initialize ProgressBar
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // Initialize Empty TextView
        mTextEmpty = (TextView) mRootView.findViewById(R.id.text_empty);

        // Load content
        if(mAdapter.getItemCount() == 0) {
            // When offline, only the host's network error is shown; the error button stays hidden
            // until a request fails.
            if (NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                loadContent(url);
            } else {
                showNetworkError();
            }
        }

        return mRootView;
    }



    public String getmPreferedTheme() {
        return mPreferedTheme;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        handleConfigutation(newConfig);
    }

    /**
     * Landscape on a screen in the LARGE size bucket gets three columns, and landscape on any
     * other size, xlarge included, gets two. Portrait goes back to the single-column manager from
     * onCreateView. Any other orientation value leaves the current manager in place. Screen size
     * is read from the fragment's own resources, not from newConfig.
     */
    public void handleConfigutation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            }else{
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }

        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
    }

    /**
     * Goes back to page 1 and replaces the whole list; loadContent also drops any load-more in
     * progress.
     */
    public void refresh() {
        resetPagination();
        loadContent(url);
    }

    /**
     * Appends one page to the end of mList. Both callbacks first remove the last row, which is the
     * loading row added by onLoadMore, and notify at its old index, which equals the new size. On
     * failure the page is not advanced, so the next load-more asks for the same file again.
     */
    private void loadMore(String url) {
        JsonArrayRequest musicRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);

                        // An array element that fails to parse is skipped and the rest of the page
                        // is still added.
                        Music music = new Music(jsonObject);

                        //Add music object in list
                        mList.add(music);
                        mAdapter.notifyItemInserted(mList.size() - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mAdapter.setLoaded();
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeMusicFragment", "Error: " + error);

                mList.remove(mList.size() - 1);
                mAdapter.notifyItemRemoved(mList.size());
                mAdapter.setLoaded();

                showNetworkError();
            }
        });

        // Each request goes to the app's queue with its cache cleared, so a page is always fetched from
        // the server rather than served from Volley's disk cache.
        RequestQueue requestQueue = DalvedexApplication.getRequestQueue();
        requestQueue.getCache().clear();
        // The tag lets loadContent cancel this request with cancelAll(this).
        musicRequest.setTag(this);
        requestQueue.add(musicRequest);
    }

    /**
     * Fills mList from the locally stored copy of the first page file; when readFromFile gives
     * null, nothing changes. It does not touch the progress bar, error button or page counter.
     */
    private void preloadContent(){

        String jsonString = MainActivity.readFromFile("music_all-1.json", getContext());
        if (jsonString != null)
        try {
            JSONArray response = new JSONArray(jsonString);
            clear();
            // Depending on result insert data in recycler view
            for (int i = 1; i < response.length(); i++) {
                try {

                    JSONObject jsonObject = response.getJSONObject(i);

                    Music music = new Music(jsonObject);
                    //Add music object in list
                    mList.add(music);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.length() == 0) {
                mTextEmpty.setVisibility(View.VISIBLE);
            }
            // Notify adapter to refresh
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the progress bar and hides the error button and empty text, then requests one page
     * whose response replaces everything in mList.
     */
    private void loadContent(String url) {
        // Hide error message
        mError_refresh.setVisibility(View.GONE);
        // Show ProgressBar
        mProgressBar.setVisibility(View.VISIBLE);
        // Hide Empty TextView
        mTextEmpty.setVisibility(View.INVISIBLE);
        //Request JSON array
        JsonArrayRequest musicRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Clearing in the response rather than before the request keeps the old rows
                // visible until new data arrives.
                clear();
                // Depending on result insert data in recycler view
                //Parse json response
                for (int i = 0; i < response.length(); i++) {
                    try {

                        JSONObject jsonObject = response.getJSONObject(i);

                        Music music = new Music(jsonObject);
                        //Add music object in list
                        mList.add(music);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (response.length() == 0) {
                    mTextEmpty.setVisibility(View.VISIBLE);
                }

                // Notify adapter to refresh
                mAdapter.notifyDataSetChanged();
                // Hide Refresh Bar
                mSwipeContainer.setRefreshing(false);
                // Hide ProgressBar
                mProgressBar.setVisibility(View.GONE);
                // Hide Reload Button
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);

                // Load-more may start again (one pending when this load began was dropped).
                mAdapter.setLoaded();
                // Points url at the next page, so that after page 1 loads, load-more fetches
                // music_all-2.json.
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeMusicFragment", "Error: " + error);
                // Hide Refresh Bar
                mSwipeContainer.setRefreshing(false);
                //Hide progressbar
                mProgressBar.setVisibility(View.GONE);
                //Show error refresh
                mError_refresh.clearAnimation();
                // On failure the page is not advanced, so the error button retries the same url
                // that just failed.
                Animation rotate = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
                rotate.setDuration(500);
                mError_refresh.startAnimation(rotate);
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();
            }
        });

        //The app's request queue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        // Cancelling comes before removing the loading row, so the callbacks of a cancelled
        // loadMore, which remove the last row, do not act on the reloaded list.
        mRequestQueue.cancelAll(this);
        // remove(null) drops the first null, which is the trailing loading row; with ten items and
        // the loading row at index 10, the size becomes 10 and row 10 is reported removed.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        //Add musicRequest to the RequestQueue
        mRequestQueue.add(musicRequest);
    }

    /**
     * Empties the list and redraws everything; the successful response of loadContent calls it
     * before adding a page.
     */
    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void showNetworkError() {
        // The host is a MainActivity (its Média item) or a TestActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            return;
        }
        TestActivity activity = (TestActivity) getActivity();
        // When the fragment is detached, getActivity() is null, so the instanceof test fails and
        // this check ends the call without action.
        if (activity != null) {
            activity.showNetworkError();
        }
    }

    /**
     * Used by refresh so the next loadContent fetches music_all-1.json.
     */
    public void resetPagination() {
        mPagination = 1;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_all-" + mPagination + ".json";
    }
    /**
     * No upper bound here; for example mPagination 1 becomes 2 and url ends in music_all-2.json.
     * Only onLoadMore checks mLastPage.
     */
    public void paginate() {
        ++mPagination;
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_all-" + mPagination + ".json";
    }

}
