/*
 * Shows a two-column grid of videos fetched from one fixed JSON file, with pull-to-refresh and a
 * retry button. loadContent runs when the view is created with an empty list, on swipe and on
 * retry; a success replaces the list with every parsed element of the response. A failure keeps
 * the old rows, shows the retry button and asks the hosting VideoActivity to show its network
 * error. Taps open VideoActivity1 for video rows, or the link in a type -1 row's image text.
 */
package com.dalvedex.fragments;

import android.content.Intent;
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
import com.dalvedex.activites.VideoActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.adapters.VideoVueAdapter;
import com.dalvedex.models.Video;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoVueFragment extends Fragment {

    private SwipeRefreshLayout mSwipeContainer;
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mStaggeredGridLayoutManager;
    private VideoVueAdapter mAdapter;
    /**
     * Filled only by loadContent with parsed Video objects, so it holds no null rows and taps need
     * no null check.
     */
    private ArrayList<Video> mList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private RequestQueue mRequestQueue;
    private Button mError_refresh;

    /**
     * Never reassigned, so refresh and retry reload this same file.
     */
    private String url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/videos/video_plus_vue-1.json";

    /**
     * Request code passed when a video row opens its detail screen.
     */
    private  static final int REQUEST_CODE_DETAILS = 1;

    public static VideoVueFragment create() {
        return new VideoVueFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params from the container are not applied.
        View v = inflater.inflate(R.layout.video_vue_layout, null);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_video);
        mRecyclerView.setHasFixedSize(true);
        // Two columns in every orientation; this fragment does not override
        // onConfigurationChanged.
        mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);

        mAdapter = new VideoVueAdapter(mList, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // videos keeps mList's order minus rows of type -1 or -2, so it lines up with pos
                // below.
                ArrayList<Video> videos = new ArrayList<>();

                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                        videos.add(mList.get(i));
                    }
                }

                // c counts the rows of type -1 or -2 at or before the tapped position, so pos is
                // the tapped video's index within videos. With rows [-1, video, -2, video],
                // tapping position 3 gives c = 2 and pos = 1.
                int c = 0;
                for (int i = position; i >= 0; i--) {
                    if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        c = c + 1;
                    }
                }
                int pos = position - c;

                // Video rows open VideoActivity1 with the tapped Video as the VIDEO extra; type -2
                // rows do nothing.
                if (mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent intent = new Intent(getActivity(), VideoActivity1.class);
                    intent.putExtra("VIDEO", videos.get(pos));

                    startActivityForResult(intent, REQUEST_CODE_DETAILS);
                } else {
                    if (mList.get(position).getType() == -1) {
                        // The first single-quoted href in the image text is opened. If nothing
                        // matches, nothing is opened.
                        if (mList.get(position).getMedia().equals("")) {
                            String url = "";
                            // Only letters, digits, underscore and / ? % = : . - are accepted
                            // inside the quotes, so an href with & or # does not match. The local
                            // url hides the field of the same name.
                            String regex = "<a href='([\\d\\w\\/?%=:_.-]+)'";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(mList.get(position).getImage());
                            if (matcher.find()) {
                                url = matcher.group(1);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (!url.equals("")) startActivity(intent);
                        }
                    }
                }
            }
        }));

        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // There is no page state here, so a refresh simply reloads the fixed url.
                loadContent(url);
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mError_refresh = (Button) v.findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.rotate_scale_up_down);

                myAnimation.setDuration(500);
                mError_refresh.startAnimation(myAnimation);

                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                // Retries the same fixed url that failed.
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
     * Requests the file and swaps the list contents when it arrives. The parameter url hides the
     * field, though callers pass the field itself.
     */
    private void loadContent(String url) {

        mError_refresh.setVisibility(View.GONE);

        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Clearing waits for a response, so earlier rows stay visible during the request
                // and after a failure.
                clear();

                Video video = null;

                // Every element goes into the list, the first included; with 12 elements and one
                // that fails to parse, 11 rows remain.
                for (int i = 0; i < response.length(); i++) {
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
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("VideoVueFragment", "Error: " + error);

                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.VISIBLE);

                showNetworkError();
            }
        });

        mRequestQueue = DalvedexApplication.getRequestQueue();

        // Empties the shared queue's cache before each load.
        mRequestQueue.getCache().clear();

        mRequestQueue.add(req);
    }

    /**
     * Empties the shared list and redraws; the success handler calls it right before refilling.
     */
    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards to the hosting VideoActivity only while attached; a null activity skips the call.
     */
    public void showNetworkError() {
        VideoActivity activity = (VideoActivity) getActivity();
        if (activity != null) {
            activity.showNetworkError();
        }
    }
}
