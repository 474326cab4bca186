/*
 * Shows music in a two-column grid paged over numbered files music_all-N.json. loadContent fetches
 * the page the url field names, sends its first element to the host's setTopMusic and lists the
 * rest; loadMore appends the next page behind a null loading row. mPagination and url are shared
 * state: paginate advances both after each successful load, and resetPagination rewinds both on
 * swipe refresh. Load-more is scheduled through handler and tagged with this fragment, so
 * loadContent can drop a pending one (its delayed post, its queued request and its loading row)
 * before it replaces the list.
 */
package com.dalvedex.fragments;

import android.content.Intent;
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
import com.dalvedex.activites.MusicActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.adapters.MusicAdapter;
import com.dalvedex.models.Music;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicMusicFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private MusicAdapter mAdapter;

    private SwipeRefreshLayout mSwipeContainer;
    private RequestQueue mRequestQueue;
    private ProgressBar mProgressBar;
    private Button mError_refresh;
    private MusicActivity mParent;
    private static final int REQUEST_CODE_DETAILS = 1;
    private ArrayList<Music> mList = new ArrayList<Music>();
    /**
     * Page number the url field points at, starting at 1 and advanced only by paginate.
     */
    private int mPagination = 1;
    /**
     * Load-more runs only while mPagination is below this. After page 1 loads, mPagination is 2,
     * so one more page (2) is fetched, after which mPagination reaches 3 and the check fails.
     */
    private int mLastPage = 3;
    /**
     * Built once from mPagination at construction; changing mPagination alone does not change it,
     * which is why paginate and resetPagination rebuild it.
     */
    private String url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_all-" + mPagination + ".json";
    /**
     * Created in onCreateView before the first loadContent, which calls removeCallbacksAndMessages
     * on it.
     */
    protected Handler handler;


    public static MusicMusicFragment create() {
        MusicMusicFragment f = new MusicMusicFragment();
        // An empty argument bundle; nothing in this class reads the arguments.
        Bundle args = new Bundle(0);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MusicActivity. mParent provides setTopMusic.
        mParent = (MusicActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_layout, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_view_music);
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mAdapter = new MusicAdapter(mList, getActivity(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Null loading rows are left out along with marker types, so musics holds only
                // playable entries.
                ArrayList<Music> musics = new ArrayList<Music>();
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i) != null && mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                        musics.add(mList.get(i));
                    }
                }
                // A tap on the null loading row opens nothing
                if (mList.get(position) == null) return;
                // Same offset as the tapped row's index minus the markers at or before it. A null
                // row is only ever appended at the end, so this downward loop starts at or below
                // any real tapped row.
                int pad = 0;
                for (int i = position; i >= 0; i--) {
                    if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        pad++;
                    }
                }
                int music_position = position - pad;
                if (mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent intent = new Intent(getActivity(), MusicActivity1.class);
                    intent.putExtra("MUSIC", musics.get(music_position));
                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                } else {
                    if (mList.get(position).getType() == -1) {
                        if (mList.get(position).getMedia().equals("")) {
                            String regex = "<a href='([\\d\\w\\/?%=:_.-]+)'";
                            Matcher m = Pattern.compile(regex).matcher(mList.get(position).getImage());
                            String url = "";
                            if (m.find()) {
                                url = m.group(1);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (!url.equals("")) startActivity(intent);
                        }
                    }
                }
            }
        }));

        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rewinding first makes a pull-to-refresh fetch page 1 again instead of the next
                // page.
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

                // Also stops further loading rows once the last page index is reached.
                if (mPagination<mLastPage) {

                    // A null entry marks the loading row; loadMore's listeners and loadContent
                    // remove it.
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
        mError_refresh = (Button) view.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load the animation like this
                Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                rotation.setDuration(500);
                mError_refresh.startAnimation(rotation);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);
            }
        });
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        if (mAdapter.getItemCount() == 0) loadContent(url);
        return view;
    }

    private void loadMore(String url) {
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Removes the last element, the null row added by onLoadMore, before appending the
                // new page.
                mList.remove(mList.size()-1);
                mAdapter.notifyItemRemoved(mList.size());

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Music music = new Music(jsonObject);
                        mList.add(music);
                        // Each entry is announced by its own insert at the end of the list.
                        mAdapter.notifyItemInserted(mList.size() - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Allows the adapter to request more again. paginate runs only on success, so a
                // failed page is retried with the same url.
                mAdapter.setLoaded();
                paginate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);
                // The loading row is removed on failure too, and url is left unchanged.
                mList.remove(mList.size()-1);
                mAdapter.notifyItemRemoved(mList.size());
                mAdapter.setLoaded();
                showNetworkError();
            }
        });
        // The tag lets loadContent's cancelAll(this) drop a load-more still waiting in the queue.
        req.setTag(this);
        DalvedexApplication.getRequestQueue().add(req);

    }

    private void loadContent(String url) {
        mError_refresh.setVisibility(View.GONE);
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    clear();
                    // Element 0 becomes the top music and is not listed; for a 5-element array, 1
                    // goes to setTopMusic and 4 become rows. An empty array throws here and is
                    // caught, and the loop below then adds nothing.
                    JSONObject jsonObject = response.getJSONObject(0);
                    Music music = new Music(jsonObject);
                    mParent.setTopMusic(music);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Starts at 1 because element 0 was already sent to the host.
                for (int i = 1; i < response.length(); i++) {

                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Music music = new Music(jsonObject);
                        mList.add(music);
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
                // Afterwards url names the next page, so load-more continues from there. The retry
                // button, however, reuses the url left by the last success.
                paginate();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();
            }
        });
        // The app's queue, with its cache cleared so refresh and retry hit the
        // network.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // A load-more still pending is dropped with its loading row, as this load replaces the list.
        handler.removeCallbacksAndMessages(null);
        mRequestQueue.cancelAll(this);
        // remove(null) drops the first null. Since the loading row is the last element, the new
        // size equals that row's former index.
        if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
        mRequestQueue.add(req);
    }

    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void resetPagination(){
        mPagination = 1;
        // Rebuilds url so the next fetch targets page 1.
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_all-" + mPagination + ".json";
    }

    public void paginate(){
        mPagination++;
        // Called after each successful load, so url always names the page after the last one
        // fetched.
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_all-" + mPagination + ".json";
    }

    /**
     * Needs a MusicActivity host; when detached, getActivity() is null and no banner is shown.
     */
    public  void showNetworkError(){
        //Afficher la banniere de l'erreur reseau
        MusicActivity activity = (MusicActivity) getActivity();
        if (activity != null)
            activity.showNetworkError();
    }
}
