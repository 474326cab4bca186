/*
 * Shows a refreshable list of notified articles, fetched as a JSON array, and opens the item the
 * user taps. onCreate sets up the toolbar and the recycler view with a NotificationAdapter built
 * over mList. It then adds the item-touch handler, pull-to-refresh and the error button, and calls
 * loadContent when the adapter has no rows. loadContent queues a Volley request. Its success
 * callback clears and refills mList, then notifies the adapter. Its error callback only resets the
 * progress controls and shows a Snackbar. mList is the list given to the adapter at construction,
 * so it is changed in place and never reassigned.
 */
package com.dalvedex.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import com.dalvedex.DalvedexApplication;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.adapters.NotificationAdapter;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Liste des articles notifiés. Un clic ouvre l'article dans NewsContentActivity_new.
 */
public class NotificationActivity extends AppCompatActivity {

    /**
     * Request code passed when the article detail screen is started from an item tap.
     */
    private static final int REQUEST_CODE_DETAILS = 1;
    /**
     * Feed address built on the application's asset base URL, fetched again by every loadContent
     * call.
     */
    private String url = DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/notifications/articles-notification-1.json";

    /**
     * Backing list shared by the adapter and the tap handler; a tapped position indexes straight
     * into it, counting items of every type.
     */
    private ArrayList<News> mList = new ArrayList<>();

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private NotificationAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private Button mError_refresh;
    private ProgressBar mProgressBar;
    private TextView mTextEmpty;
    /**
     * Application-wide Volley queue, looked up again on each load.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        // Titre posé avant setSupportActionBar pour ne pas être remplacé par celui de l'activité.
        mToolbar.setTitle("Notifications");
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.logo_app3);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_news);
        // Tells the RecyclerView that changes to its content do not change its own size, so it can
        // skip relayout of itself.
        mRecyclerView.setHasFixedSize(true);
        // Le layout manager doit être posé avant l'adapter, qui attache le load-more à sa création.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mAdapter = new NotificationAdapter(mList, this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Seuls les articles (types autres que -1/-2) sont envoyés au détail ; la position
                // est décalée du nombre de pubs qui précèdent.
                ArrayList<News> sublist = new ArrayList<News>();
                // Builds the list sent to the detail screen: every item whose type is neither -1
                // nor -2, kept in the original order.
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getType() != -1 && mList.get(i).getType() != -2) {
                        sublist.add(mList.get(i));
                    }
                }
                // Counts items of type -1 or -2 at or before the tapped position. Example: for
                // [article, type -1, article], a tap on position 2 gives offset 1, so POSITION is
                // 1, which is that same article inside sublist.
                int offset = 0;
                for (int i = position; i >= 0; i--) {
                    if (mList.get(i).getType() == -1 || mList.get(i).getType() == -2) {
                        offset++;
                    }
                }

                // An article opens the detail screen with the whole filtered list and its index
                // within that list.
                if (mList.get(position).getType() != -1 && mList.get(position).getType() != -2) {
                    Intent i = new Intent(NotificationActivity.this, NewsContentActivity_new.class);
                    i.putExtra("POSITION", position - offset);
                    i.putParcelableArrayListExtra("NEWS", sublist);
                    startActivityForResult(i, REQUEST_CODE_DETAILS);
                } else if (mList.get(position).getType() == -1 && mList.get(position).getMedia().equals("")) {
                    String link = "";
                    Matcher m = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'").matcher(mList.get(position).getImage());
                    if (m.find()) {
                        link = m.group(1);
                    }
                    if (!link.equals("")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        }));

        //set up pull to refresh
        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads the whole feed; both request callbacks stop the spinner.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContent();
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //error refresh button
        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button spins while the reload runs, and both callbacks clear that animation.
                Animation mAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                mAnimation.setDuration(500);
                mError_refresh.startAnimation(mAnimation);
                Toast.makeText(NotificationActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent();
            }
        });
        // Hidden until a load fails; the error callback shows it again.
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTextEmpty = (TextView) findViewById(R.id.text_empty);

        // Loads at start only when the adapter reports no rows.
        if (mAdapter.getItemCount() == 0) {
            loadContent();
        }
    }

    /**
     * Remplace la liste par le contenu du flux. En cas d'erreur, la liste affichée est conservée.
     */
    private void loadContent() {
        // Resets the empty and error states first, so an earlier outcome does not stay on screen
        // during the new request.
        mTextEmpty.setVisibility(View.INVISIBLE);
        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mList.clear();
                // Entries that fail to parse are logged and skipped, so mList can end up shorter
                // than the response.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject newsObject = response.getJSONObject(i);
                        mList.add(new News(newsObject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The empty message depends on the response length, not on mList. A response whose
                // entries all fail to parse shows an empty list without the message.
                if (response.length() == 0) {
                    mTextEmpty.setVisibility(View.VISIBLE);
                }

                // Notifies after the list is fully rebuilt, because the adapter reads the same
                // list that was just cleared.
                mAdapter.notifyDataSetChanged();
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The list is left untouched here, so the previously loaded items stay visible
                // under the error button.
                VolleyLog.e("NotificationActivity", "Error: " + error);
                mSwipeContainer.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                mError_refresh.setVisibility(View.VISIBLE);
                Snackbar.make(mRecyclerView, getResources().getString(R.string.error_text), Snackbar.LENGTH_SHORT).show();
            }
        });

        mRequestQueue = DalvedexApplication.getRequestQueue();
        // Clearing the cache before adding the request forces a network fetch. This empties the
        // cache of the shared application queue, not just this feed's entry.
        mRequestQueue.getCache().clear();
        mRequestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
