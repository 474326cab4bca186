/*
 * Lets the user search articles of one kind (info, video or music), lists the results and opens
 * the matching detail screen when one is tapped. The spinner sets SPINNER_TYPE and the search view
 * sets query. genSearchUrl combines the two into url, and loadContent sends url to the app's
 * Volley queue and fills mList from the JSON array it gets back. SPINNER_TYPE is read again when
 * the reply is parsed and when an item is tapped, so the kind in force at those moments decides
 * which fields are kept and which screen opens. The retry button reloads whatever url was last
 * built.
 */
package com.dalvedex.activites;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.adapters.SearchAdapter;
import com.dalvedex.models.DalvedexObject;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private LinearLayout mParentLayout;

    private ProgressBar mProgressBar;
    private Button mError_refresh;
    private TextView mTextEmpty, mTextWaitInput;

    // Search results
    private List<DalvedexObject> mList = new ArrayList<>();
    private SearchAdapter adapter;
    private ListView listView;

    private Spinner spinner;
    /**
     * Search kind: 1 info, 2 video, 3 music. It is the spinner position plus one and is sent as
     * type_item in the url.
     */
    private int SPINNER_TYPE = 1;

    /**
     * Latest text from the search view, updated on every keystroke. While it is empty, a spinner
     * change does not start a search.
     */
    private String query = "";
    /**
     * Starts as the bare endpoint with no parameters. Every path that reaches loadContent first
     * passes through genSearchUrl, except the retry button, which only shows after a request has
     * failed.
     */
    private String url = DalvedexApplication.MOBILE_API_URL + "/articles/recherche";
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);

        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Init spinner
        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,R.array.search_array, android.R.layout.simple_spinner_item );
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Maps the label of the chosen entry, not its position, to the kind. A label other
                // than these three leaves SPINNER_TYPE unchanged.
                switch (spinner.getSelectedItem().toString()) {
                    case "Info": {
                        SPINNER_TYPE = 1;
                        break;
                    }
                    case "Video": {
                        SPINNER_TYPE = 2;
                        break;
                    }
                    case "Musique": {
                        SPINNER_TYPE = 3;
                        break;
                    }
                }
                // Changing the kind reruns the current query at once. While query is empty only
                // SPINNER_TYPE changes, so no request goes out before the user has typed
                // something.
                if (!query.equals("")) {
                    genSearchUrl();
                    loadContent(url);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Get search type from intent
        Intent intent = getIntent();
        // A caller can preselect the kind, for example TYPE 2 selects spinner position 1. Without
        // the extra, the kind stays 1.
        if (intent.hasExtra("TYPE")) {
            SPINNER_TYPE = intent.getIntExtra("TYPE",1);
            spinner.setSelection(SPINNER_TYPE-1);
        }
        adapter = new SearchAdapter(this, mList);
        listView = (ListView) findViewById(R.id.listview);
        listView.setTextFilterEnabled(true);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                List<News> newsArrayList = new ArrayList<News>();
                switch (SPINNER_TYPE) {
                    case 1: {
                        // The article screen takes a list, so the tapped item is wrapped as a
                        // one-element News list.
                        newsArrayList.add(new News(mList.get(position)));
                        // Items of type -1 or -2 never reach the article screen. Only -1 with an
                        // empty media field leads anywhere, and -2 does nothing on a tap.
                        if (mList.get(position).getType() == -1 || mList.get(position).getType() == -2) {
                            if (mList.get(position).getType() == -1) {
                                if (mList.get(position).getMedia().equals("")){
                                    String url = "";
                                    Pattern pattern;
                                    Matcher matcher;
                                    // Takes the first single-quoted href out of the HTML held in
                                    // the image field. A target made only of letters, digits and
                                    // the characters /?%=:_.- is captured, while one holding any
                                    // other character, such as & or #, does not match. With no
                                    // match, url stays empty.
                                    pattern = Pattern.compile("<a href='([\\d\\w\\/?%=:_.-]+)'");
                                    matcher = pattern.matcher(mList.get(position).getImage());
                                    if (matcher.find()) {
                                        url = matcher.group(1);
                                    }
                                    Intent intenturl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intenturl);
                                }

                            }
                        } else {
                            // POSITION 0 together with the one-item list makes the article screen
                            // show just this item.
                            Intent intent = new Intent(SearchActivity.this, NewsContentActivity_new.class);
                            intent.putExtra("POSITION", 0);
                            intent.putParcelableArrayListExtra("NEWS", (ArrayList) newsArrayList);
                            startActivity(intent);

                        }
                        break;
                    }
                    case 2: {
                        // Video and music items are handed over whole as the extra, under keys
                        // that differ per screen.
                        Intent intent = new Intent(SearchActivity.this, VideoActivity1.class);
                        intent.putExtra("VIDEO", mList.get(position));
                        startActivity(intent);
                    }
                    break;
                    case 3: {

                        Intent intent = new Intent(SearchActivity.this, MusicActivity1.class);
                        intent.putExtra("MUSIC", mList.get(position));
                        startActivity(intent);
                        break;
                    }
                }
            }
        });


        listView.setAdapter(adapter);

        // Error refresh
        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation only gives feedback on the tap. The reload below runs at the same
                // time.
                Animation a = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                a.setDuration(500);
                mError_refresh.startAnimation(a);

                // Display loading message
                Toast.makeText(SearchActivity.this, getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                // Refetches the last built url, with the kind and query it was built from.
                loadContent(url);
            }
        });

        // Hide error refresh
        mError_refresh.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mParentLayout = (LinearLayout) findViewById(R.id.parent_layout);

        mTextEmpty = (TextView) findViewById(R.id.text_empty);
        mTextWaitInput = (TextView) findViewById(R.id.text_wait_input);
        // Until the first search only the waiting text is shown.
        mTextWaitInput.setVisibility(View.VISIBLE);
        clear();
    }

    /**
     * Empties mList in place rather than replacing it, since it is the list handed to the adapter,
     * then redraws the ListView.
     */
    private void clear() {
        mList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts the screen into a loading state and fetches url as a JSON array, turning each element
     * into one DalvedexObject in mList. Results are cleared before the request, so a failed search
     * leaves an empty list. Both the success handler and the error handler hide the progress bar
     * and set whether the retry button is visible.
     */
    private void loadContent(String url) {
        clear();
        // Hide error image
        mError_refresh.setVisibility(View.GONE);
        mTextWaitInput.setVisibility(View.GONE);

        // Show circle progress
        mProgressBar.setVisibility(View.VISIBLE);

        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An element with a missing or mistyped field throws JSONException. It is
                        // logged and skipped, and the remaining elements are still added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                DalvedexObject obj = new DalvedexObject();

                                obj.setId(jsonObject.getInt("id"));
                                obj.setTitle(MainActivity.toUtf8(jsonObject.getString("title")));
                                obj.setDescription(MainActivity.toUtf8(jsonObject.getString("description")));
                                obj.setReleaseYear(MainActivity.toUtf8(jsonObject.getString("releaseYear")));
                                // Category, genre and country are not taken from the search reply
                                // and are set to empty.
                                obj.setCategorie("");
                                obj.setGenre("");
                                obj.setPays("");
                                obj.setKeywords(MainActivity.toUtf8(jsonObject.getString("keywords")));
                                obj.setAuthor_name(MainActivity.toUtf8(jsonObject.getString("author_name")));
                                obj.setAuthor_image(jsonObject.getString("author_image"));
                                obj.setRating(jsonObject.getInt("rating"));
                                obj.setType(jsonObject.getInt("type"));
                                obj.setVues(jsonObject.getInt("vues"));
                                obj.setComments(jsonObject.getInt("comments"));
                                obj.setSell(jsonObject.getInt("sell"));
                                obj.setOld(jsonObject.getInt("old"));

                                // imageall gets the image field as its only entry.
                                ArrayList<String> temp_img = new ArrayList<String>();
                                temp_img.add(MainActivity.toUtf8(jsonObject.getString("image")));
                                obj.setImageall(temp_img);

                                // SPINNER_TYPE is read when the reply arrives, not when the
                                // request was sent. The cancelAll below drops an earlier request
                                // when the kind changes.
                                if (SPINNER_TYPE == 1) {
                                    obj.setImage(MainActivity.toUtf8(jsonObject.getString("image")));
                                    obj.setImage1(MainActivity.toUtf8(jsonObject.getString("image1")));
                                    obj.setMedia(MainActivity.toUtf8(jsonObject.getString("media")));
                                    // Info results replace the reply's type with 1, so the -1 and
                                    // -2 tap branch is not taken for them.
                                    obj.setType(1);
                                    obj.setLink(jsonObject.getString("link"));
                                }


                                if (SPINNER_TYPE == 2) {
                                    obj.setImage(MainActivity.toUtf8(jsonObject.getString("image")));
                                    obj.setImage1(MainActivity.toUtf8(jsonObject.getString("image1")));
                                    // Video and music keep the media field as sent, without
                                    // toUtf8.
                                    obj.setMedia(jsonObject.getString("media"));
                                    obj.setLink(jsonObject.getString("link"));
                                }

                                // Set element to music 1 class
                                if (SPINNER_TYPE == 3) {
                                    obj.setImage(MainActivity.toUtf8(jsonObject.getString("image")));
                                    obj.setImage1(MainActivity.toUtf8(jsonObject.getString("image1")));
                                    obj.setMedia(jsonObject.getString("media"));
                                    obj.setLink(jsonObject.getString("link"));
                                }

                                mList.add(obj);

                            } catch (JSONException e) {
                                Log.e("JSON Parse", e.toString());
                            }
                        }

                        // The empty text shows only when the server returns zero elements.
                        if (response.length() == 0) {
                            mTextEmpty.setVisibility(View.VISIBLE);
                        } else {
                            mTextEmpty.setVisibility(View.GONE);
                        }

                        // The adapter is told once after the whole loop, not once per item.
                        adapter.notifyDataSetChanged();
                        // Hide circle progress
                        mProgressBar.setVisibility(View.GONE);

                        // Stop anim
                        mError_refresh.clearAnimation();

                        // Hide error image
                        mError_refresh.setVisibility(View.GONE);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Hide circle progress
                        mProgressBar.setVisibility(View.GONE);
                        // Start anim
                        mError_refresh.clearAnimation();
                        // A different animation from the retry tap marks the failure as the button
                        // reappears.
                        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_scale_down);
                        a.setDuration(500);
                        mError_refresh.startAnimation(a);

                        // Show error image
                        mError_refresh.setVisibility(View.VISIBLE);

                        // The message is anchored to the parent layout and lasts
                        // Snackbar.LENGTH_LONG.
                        Snackbar.make(mParentLayout, getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG)
                                .show();

                    }
                });

        // The app's queue. Clearing its cache keeps a repeated search from being answered
        // from the disk cache.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        // A search still pending is cancelled, so its response, parsed under the kind chosen now,
        // is not added to this one's.
        mRequestQueue.cancelAll(this);
        request.setTag(this);
        mRequestQueue.add(request);
    }

    /**
     * Puts the kind and the encoded query into the url. For example, kind 2 and query "star wars"
     * give /articles/recherche?type_item=2&query=star%20wars, because Uri.encode turns the space
     * into %20.
     */
    public void genSearchUrl() {
        // Build search request url
        url = DalvedexApplication.MOBILE_API_URL + "/articles/recherche?type_item=" + String.valueOf(SPINNER_TYPE) + "&query=" + Uri.encode(query);
    }

    /**
     * Scales a drawable resource's bitmap to exactly width by height, without filtering. The cast
     * needs the resource to be a BitmapDrawable, and any other drawable throws ClassCastException.
     */
    private Drawable resize(int resource_id, int width, int height) {

        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, resource_id);
        Bitmap resized = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), width, height, false);
        return new BitmapDrawable(getResources(), resized);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_search, menu);
        final SearchView searchView;
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Only submitting searches. Typing just records the text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                SearchActivity.this.query = query;
                genSearchUrl();
                loadContent(url);
                // Returning true tells the SearchView the submit was handled, so it does not fire
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The recorded text is used if the kind is changed before the user submits.
                SearchActivity.this.query = newText;
                return true;
            }
        });




        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        return super.onOptionsItemSelected(item);
    }

}
