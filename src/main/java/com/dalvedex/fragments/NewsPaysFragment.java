/*
 * Shows a two-column grid of Pays items read from one JSON array at a fixed address. onCreateView
 * builds the grid and the retry button, and it fetches only when the list is empty. loadContent
 * replaces mList with every element of the response that parses, then hides the progress bar. On
 * failure the retry button appears, and the host NewsActivity shows its network error if the
 * fragment is still attached.
 */
package com.dalvedex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.dalvedex.activites.NewsActivity;
import com.dalvedex.adapters.PaysAdapter_;
import com.dalvedex.models.Pays;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPaysFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private PaysAdapter_ mAdapter;
    private ProgressBar mProgressBar;
    private Button mError_refresh;
    private RequestQueue mRequestQueue;
    /**
     * A single fixed page; unlike the news feed, nothing here paginates.
     */
    private String url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-1.json";
    /**
     * The adapter receives this same list, and the list outlives the view, which is why the empty
     * check in onCreateView skips a second fetch.
     */
    private ArrayList<Pays> mList = new ArrayList<>();

    public static NewsPaysFragment create() {
        return new NewsPaysFragment();
    }

    public NewsPaysFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pays_layout, null);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_view_pays);
        // Two columns in every orientation; no configuration change is handled here.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mAdapter = new PaysAdapter_(getActivity(), mList);
        mRecyclerView.setAdapter(mAdapter);

        mError_refresh = (Button) view.findViewById(R.id.error_refresh);
        // Retries the same address. Either callback clears the animation when the request
        // finishes.
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation rotateScaleUpDown = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
                rotateScaleUpDown.setDuration(500);
                mError_refresh.startAnimation(rotateScaleUpDown);
                Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);
            }
        });
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // Fetches only when the adapter has no items, so items kept in mList reappear without a
        // request.
        if (mAdapter.getItemCount() == 0) {
            loadContent(url);
        }

        return view;
    }


    /**
     * Shows the progress bar before queueing the request; both callbacks hide it again.
     */
    private void loadContent(String url) {
        mError_refresh.setVisibility(View.GONE);

        mProgressBar.setVisibility(View.VISIBLE);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Cleared only when a response arrives, so after an error the previous
                        // items stay visible.
                        clear();

                        // Every element from index 0 becomes a row, and elements that fail to
                        // parse are logged and skipped. A 5-element array with one bad entry gives
                        // 4 rows.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                Pays pays = new Pays(jsonObject);

                                mList.add(pays);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The list is left unchanged; only the progress bar, the retry button and
                        // the host's error change.
                        VolleyLog.e("NewsPaysFragment", "Error: " + error);

                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.VISIBLE);
                        showNetworkError();
                    }
                });

        // The app's queue, with its cache cleared, so data is always fetched
        // fresh.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // The queue comes from the application, so clearing its cache also drops cached responses
        // for every other request made through it.
        mRequestQueue.getCache().clear();

        /** Add json object request to queue **/
        mRequestQueue.add(jsonArrayRequest);
    }

    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when the fragment is detached and getActivity() returns null; otherwise the
     * host is cast to NewsActivity.
     */
    public void showNetworkError() {
        NewsActivity parent = ((NewsActivity) getActivity());
        if (parent != null) {
            parent.showNetworkError();
        }
    }

}
