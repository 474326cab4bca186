/*
 * Shows a one-column list of music entries fetched as a JSON array from one fixed asset URL, with
 * swipe-to-refresh and an error button both re-running the same load. loadContent replaces the
 * contents of mList and then notifies mAdapter, which was built over that same list. On failure it
 * shows the retry button and asks the host MusicActivity for its network banner. Taps open a
 * detail screen for ordinary entries, or an external link for type -1 entries. handleConfigutation
 * picks the column count from the orientation, and it needs mRecyclerView and mLayoutManager set
 * before it runs.
 */
package com.dalvedex.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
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
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.activites.MusicActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.adapters.MusicAdapter1;
import com.dalvedex.models.Music;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicDownloadFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeContainer;
    private RequestQueue mRequestQueue;
    private ProgressBar mProgressBar;
    private Button mError_refresh;
    private static final int REQUEST_CODE_DETAILS = 1;
    /**
     * Backing list handed to the adapter; it is changed in place (cleared and refilled), and each
     * change is followed by a notify call.
     */
    private ArrayList<Music> mList = new ArrayList<Music>();
    /**
     * Always the first and only download page; unlike the music list, nothing here advances a page
     * number.
     */
    private String url  = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/musics/music_download-1.json";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_video_layout, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_news);

        mRecyclerView.setHasFixedSize(true);
        // One column, vertical. It is kept in a field so that portrait mode can restore it.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MusicAdapter1(mList, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only ordinary entries (type neither -1 nor -2) go into this list, so the detail
                // screen is indexed by playable position rather than by row.
                ArrayList<Music> musics = new ArrayList<Music>();
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                        musics.add(mList.get(i));
                    }
                }
                // pad counts marker rows (type -1 or -2) at or before the tapped row. For rows [A,
                // marker, B, C] and a tap on position 3, pad is 1 and music_position is 2, which
                // is C in musics [A, B, C].
                int pad = 0;
                for (int i = position; i >= 0; i--) {
                    if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        pad++;
                    }
                }
                int music_position = position - pad;
                // The pad loop also counts the tapped row when it is a marker, but then this
                // branch is skipped, so music_position is used only for ordinary entries.
                if(mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent intent = new Intent(getActivity(), MusicActivity1.class);
                    intent.putExtra("MUSIC", musics.get(music_position));
                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                }else{
                    // A type -2 row, or a type -1 row with a non-empty media value, opens nothing.
                    if(mList.get(position).getType() == -1){
                        // The target is the first single-quoted href in the image field. Only
                        // digits, word characters and / ? % = : _ . - are matched. With no match,
                        // url stays empty and nothing is opened.
                        if(mList.get(position).getMedia().equals("")) {
                            String regex = "<a href='([\\d\\w\\/?%=:_.-]+)'";
                            Matcher m = Pattern.compile(regex).matcher(mList.get(position).getImage());
                            String url = "";
                            if (m.find()) {url = m.group(1);}
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (!url.equals("")) startActivity(intent);
                        }
                    }
                }
            }
        }));

        // Applies the current orientation once at creation, so a view built in landscape starts
        // with the wider grid rather than the portrait manager set above.
        handleConfigutation(getActivity().getResources().getConfiguration());
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContent(url);
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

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

        // Hidden until a load fails; the error listener makes it visible again.
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) view. findViewById(R.id.progressBar);
        // Loads only when the list is empty, so a view rebuilt on the same fragment instance
        // reuses the entries already held in mList.
        if (mAdapter.getItemCount()==0) loadContent(url);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        handleConfigutation(newConfig);
    }

    /**
     * Must run after onCreateView has set mRecyclerView and mLayoutManager. Each landscape call
     * builds a new manager, while portrait reuses the stored one.
     */
    public void handleConfigutation(Configuration newConfig) {
        int orientation = newConfig.orientation;
        // Landscape gets 3 columns on large screens and 2 otherwise, portrait the single column.
        // Any other value keeps the current manager.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            } else {
                mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRecyclerView.setLayoutManager(mLayoutManager);
            }
        }
    }

    /**
     * The parameter shadows the url field; callers pass that field, so every call fetches the same
     * file.
     */
    private void loadContent(String url) {
        mError_refresh.setVisibility(View.GONE);
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Clearing first makes a refresh replace the list instead of appending a second
                // copy.
                clear();
                for (int i = 0; i < response.length(); i++) {
                    // A malformed element is logged and skipped; the rest of the array is still
                    // added.
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Music music = new Music(jsonObject);
                        mList.add(music);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // One full notify after the loop covers the clear and every addition; the
                // following lines reset the refresh spinner, progress bar and retry button.
                mAdapter.notifyDataSetChanged();
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("HomeNewsFragment", "Error: " + error);
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                // The retry button is shown only on failure and calls loadContent with the same
                // url.
                mError_refresh.setVisibility(View.VISIBLE);
                showNetworkError();

            }
        });
        // The app's queue, with its cache cleared so the file is fetched again
        // rather than served from Volley's cache.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        mRequestQueue.add(req);
    }

    public void clear() {
        // Any later read of mList sees it empty until the next response refills it.
        mList.clear();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * The cast requires a MusicActivity host. getActivity() is null once the fragment is detached,
     * so a late response skips the banner.
     */
    public  void showNetworkError(){
        //Afficher la banniere de l'erreur reseau
        MusicActivity activity = (MusicActivity) getActivity();
        if (activity != null)
            activity.showNetworkError();
    }
}
