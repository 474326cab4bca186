/*
 * Shows a list of themes, read from one JSON file on the asset server, in a single vertical
 * column. The list loads when the view is created with an empty adapter and again each time the
 * error button is pressed. A reply replaces the whole list, while a failure shows the retry button
 * and the parent NewsActivity's network error. There is no paging, so url always names the same
 * file.
 */
package com.dalvedex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.dalvedex.adapters.ThemeAdapter;
import com.dalvedex.models.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsThemeFragment extends Fragment {

    private String url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/articles/articles-theme-1.json";

    private ProgressBar mProgressBar;
    private Button mError_refresh;
    private RequestQueue mRequestQueue;
    private ThemeAdapter mAdapter;
    /**
     * Shared with the ThemeAdapter and changed in place, so clear and the loop in loadContent must
     * notify the adapter.
     */
    private ArrayList<Theme> mList = new ArrayList<> ();
    private RecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate the news fragment view from it's layout
        View view = inflater.inflate(R.layout.news_layout, null);
        mRecyclerView = (RecyclerView) view.findViewById (R.id.recycler_view_news);
        mRecyclerView.setHasFixedSize (true);

        mRecyclerView.setLayoutManager (new LinearLayoutManager (getActivity ()));
        mAdapter = new ThemeAdapter (mList, getActivity ());
        mRecyclerView.setAdapter (mAdapter);

        mError_refresh = (Button)view.findViewById (R.id.error_refresh);
        mError_refresh.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                final Animation animation = AnimationUtils.loadAnimation (getContext (), R.anim.rotate_scale_up_down);
                animation.setDuration (500);
                mError_refresh.startAnimation (animation);

                Toast.makeText (getActivity (), getString (R.string.loading_data_text), Toast.LENGTH_SHORT).show ();
                loadContent (url);
            }
        });
        mError_refresh.setVisibility (View.GONE);

        mProgressBar= (ProgressBar) view.findViewById (R.id.progressBar);
        mProgressBar.setVisibility (View.GONE);

        // A view rebuilt over a list that is already filled reuses it without a new request.
        // Unlike the read list, no connectivity check is made first.
        if (mAdapter.getItemCount () == 0) {
            loadContent (url);
        }

        return view;
    }

    /**
     * Shows the progress bar and fetches url. The list is cleared only once a reply arrives, so
     * the old entries stay on screen meanwhile.
     */
    private void loadContent(final String url) {

        mError_refresh.setVisibility (View.GONE);
        mProgressBar.setVisibility (View.VISIBLE);

        // Creating volley request obj
        JsonArrayRequest themeReq = new JsonArrayRequest (url,
                new Response.Listener<JSONArray> () {
                    @Override
                    public void onResponse(JSONArray response) {

                        clear ();

                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                Theme theme = new Theme (obj);
                                mList.add(theme);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mAdapter.notifyDataSetChanged();

                        mProgressBar.setVisibility (View.GONE);
                        // Stops the spin started by the error button and hides the button after a
                        // success.
                        mError_refresh.clearAnimation ();
                        mError_refresh.setVisibility (View.GONE);
                    }
                }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError e) {
                VolleyLog.e ("NewsThemeFragment", "Error: " + e);

                // On failure the current list is kept and the button becomes visible so the user
                // can retry.
                mProgressBar.setVisibility (View.GONE);
                mError_refresh.clearAnimation ();
                mError_refresh.setVisibility (View.VISIBLE);
                showNetworkError ();
            }
        });
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // Clears the shared Volley cache so the file is read from the server again. The request
        // carries no tag, so an earlier one still in flight is not cancelled.
        mRequestQueue.getCache ().clear ();
        mRequestQueue.add (themeReq);

    }

    public void clear() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }


    public void showNetworkError() {
        // getActivity is null once the fragment is detached, for example when a reply arrives
        // late, so the call is skipped then.
        NewsActivity parentActivity = ((NewsActivity) getActivity ());
        if (parentActivity != null)
            parentActivity.showNetworkError ();
    }
}
