/*
 * Builds a home screen from one JSON document fetched with Volley: a swipeable slider of top news,
 * two video cards, two music cards, an optional pub image and a banner ad. onCreateView wires the
 * views and starts the request. The success callback empties the lists, then parses the "top",
 * "pub1", "video" and "music" arrays in that order, and each loader appends to its list before
 * binding views. The top news list is shared with the inner pager adapter, which reads it whenever
 * the pager is notified. refresh() repeats the load behind a progress dialog that either callback
 * hides.
 */
package com.dalvedex.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.activites.MusicActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.activites.VideoActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.adapters.MusicAdapter2;
import com.dalvedex.adapters.NewsAdapter2;
import com.dalvedex.adapters.VideoAdapter2;
import com.dalvedex.models.DalvedexObject;
import com.dalvedex.models.Music;
import com.dalvedex.models.News;
import com.dalvedex.models.Video;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNewsFragment_old extends Fragment {

    /**
     * Endpoint for the single request; both onCreateView and refresh() load from it, so every
     * section of the screen comes from this one document.
     */
    private String mUrl = "http://content.example/mobile_2016/_json/home1.json";

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private RecyclerView mRecyclerViewVideo;
    private RecyclerView mRecyclerViewMusic;
    private RecyclerView mRecyclerViewNews;

    private NewsAdapter2 mAdapterNews;
    private VideoAdapter2 mAdapterVideos;
    private MusicAdapter2 mAdapterMusic;
    private RequestQueue mRequestQueue;

    private CirclePageIndicator mIndicator;
    private ProgressDialog mDialog;

    /**
     * Shared with BlockSlideAdapter, which uses its size as the page count and hands it to each
     * page. Any change must be followed by notifyDataSetChanged on mPagerAdapter so the pager
     * rebuilds.
     */
    private ArrayList<News>  mListTopNews = new ArrayList<>();
    private ArrayList<News>  mListNews = new ArrayList<>();
    private ArrayList<Video> mListVideos = new ArrayList<>();
    private ArrayList<Music> mListMusics = new ArrayList<>();
    /**
     * Set only by loadPub, and stays null when the response has no non-empty "pub1" array;
     * handleConfigutation relies on that null to skip reloading the image.
     */
    private DalvedexObject mPub = null;

    private View rootView;
    private ImageButton mPubImage;

    /**
     * Runs each time the view is created, so every new view triggers a fresh request. With no
     * container the fragment has no UI, and nothing is inflated or loaded.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        // Inflated with a null parent, so layout params from a parent are not applied to the root
        // view.
        rootView =  inflater.inflate(R.layout.home_layout, null);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) rootView.findViewById(R.id.blocslider);
        // Uses the child fragment manager because the slider pages are fragments nested inside
        // this one. The adapter must exist before LoadContent runs, since loadTopNews and clear()
        // notify it.
        mPagerAdapter = new BlockSlideAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int i) {

            }
        });

        // These buttons open the full video and music screens. Buttons 2 and 3 start their
        // activities without extras, unlike the cards below, which pass a single item.
        final Button button2 = (Button) rootView.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                startActivity(intent);
            }
        });

        final Button button3 = (Button) rootView.findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicActivity.class);
                startActivity(intent);
            }
        });

        // Starts loading the banner as soon as the view exists, independently of the JSON request.
        AdView adView = (AdView)rootView.findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        TextView titre1 = (TextView)rootView.findViewById(R.id.titre1);
        TextView titre2 = (TextView)rootView.findViewById(R.id.titre2);
        TextView titre3 = (TextView)rootView.findViewById(R.id.titre3);

        // The indicator follows mPager, so its circles track the adapter's count as top news
        // arrive or are cleared.
        mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        mIndicator.setBottom(2);
        mIndicator.setViewPager(mPager);
        // Called last so that rootView, the pager adapter and the indicator all exist before any
        // callback touches them.
        LoadContent(mUrl);

        return rootView;

    }

    /**
     * Queues an asynchronous GET; the request carries no body because the JSON argument is null.
     * Results arrive on the main thread through one of the two listeners, so the views can be
     * updated directly from them.
     */
    private void LoadContent (String url) {

        JsonObjectRequest jsonReq = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Needed only after refresh(), which creates the dialog; on the first load
                        // mDialog is still null.
                        if (mDialog != null && mDialog.isShowing() == true){
                            mDialog.hide();
                        }
                        // Empties the lists before parsing so a repeated load replaces entries
                        // instead of appending to them.
                        clear();
                        try {
                            // The order matters. getJSONArray throws when a key is missing, so a
                            // missing "video" array leaves the top news and pub already shown,
                            // skips the music, and reports a network error. Only "pub1" is checked
                            // for before it is read.
                            loadTopNews(response.getJSONArray("top"));
                            if(response.has("pub1") == true) {
                                loadPub(response.getJSONArray("pub1"));
                            }
                            loadVideos(response.getJSONArray("video"));
                            loadMusics(response.getJSONArray("music"));
                        } catch (JSONException e) {
                            Log.e("JSONException", e.toString());
                            showNetworkError();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport or HTTP failure only logs and hides the dialog. Unlike a parse
                // failure, it does not call showNetworkError, so the screen keeps whatever it
                // showed before.
                Log.e("JSONException", error.toString());
                VolleyLog.e("HomeNewsFragment TopNews", error);
                if (mDialog != null && mDialog.isShowing() == true){
                    mDialog.hide();
                }
            }
        });

        // The queue comes from the application object, so this request shares it with the rest of
        // the app.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.add(jsonReq);
    }

    /**
     * Appends one News per array element; with three elements, getCount becomes 3 and the
     * indicator shows three circles. The lists must be cleared first, which the success callback
     * does.
     */
    public void loadTopNews(JSONArray topList) throws JSONException {

        for (int i = 0; i < topList.length(); i++) {

            JSONObject obj = topList.getJSONObject(i);
            News news = new News(obj);

            mListTopNews.add(news);
        }

        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Parses all entries but binds only the first two to cards info5 and info6. For example, one
     * entry fills info5 and returns at the size check, so info6 keeps whatever it already showed.
     */
    private void loadMusics(JSONArray musicList) throws JSONException {
        for (int i = 0; i < musicList.length(); i++) {

            JSONObject obj = musicList.getJSONObject(i);
            Music music = new Music(obj);

            mListMusics.add(music);
        }
        // The two cards show the first two entries; a card with no entry is left as it is
        if (mListMusics.isEmpty()) return;

        // Card views are looked up from rootView on every load, so a refresh rebinds the same
        // cards with the new first entries.
        CardView information5 = (CardView) rootView.findViewById(R.id.info5);
        ImageView thumbnail5 = (ImageView) information5.findViewById(R.id.thumbnail5);
        TextView titre5 = (TextView) information5.findViewById(R.id.Cardtitre5);
        TextView genre5 = (TextView) information5.findViewById(R.id.Cardgenre5);

        Picasso.get().load(mListMusics.get(0).getImage()).fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail5);
        titre5.setText(MainActivity.ellipsize(mListMusics.get(0).getTitle(), 65));
        genre5.setText(mListMusics.get(0).getGenre());

        // The listener reads mListMusics when clicked, not when bound, so it sends whatever entry
        // is first in the list at that moment.
        information5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicActivity1.class);
                intent.putExtra("MUSIC", mListMusics.get(0));
                startActivity(intent);
            }
        });

        if (mListMusics.size() < 2) return;
        CardView information6 = (CardView) rootView.findViewById(R.id.info6);
        ImageView thumbnail6 = (ImageView) information6.findViewById(R.id.thumbnail6);
        TextView titre6 = (TextView) information6.findViewById(R.id.Cardtitre6);
        TextView genre6 = (TextView) information6.findViewById(R.id.Cardgenre6);
        Picasso.get().load(mListMusics.get(1).getImage()).fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail6);
        titre6.setText(MainActivity.ellipsize(mListMusics.get(1).getTitle(), 65));
        genre6.setText(mListMusics.get(1).getGenre());

        information6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicActivity1.class);
                intent.putExtra("MUSIC", mListMusics.get(1));
                startActivity(intent);
            }
        });
    }

    /**
     * Same pattern as loadMusics, for videos: cards info3 and info4 show entries 0 and 1, and each
     * click passes its entry to VideoActivity1 under the key "VIDEO".
     */
    private void loadVideos(JSONArray videoList) throws JSONException {
        for (int i = 0; i < videoList.length(); i++) {

            JSONObject obj = videoList.getJSONObject(i);
            Video video = new Video(obj);

            mListVideos.add(video);
        }
        // The two cards show the first two entries; a card with no entry is left as it is
        if (mListVideos.isEmpty()) return;

        CardView information3 = (CardView) rootView.findViewById(R.id.info3);
        ImageView thumbnail3 = (ImageView) information3.findViewById(R.id.thumbnail3);
        TextView titre3 = (TextView) information3.findViewById(R.id.Cardtitre3);
        TextView genre3 = (TextView) information3.findViewById(R.id.Cardgenre3);
        Picasso.get().load(mListVideos.get(0).getImage()).fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail3);
        titre3.setText(MainActivity.ellipsize(mListVideos.get(0).getTitle(), 65));
        genre3.setText(mListVideos.get(0).getGenre());

        information3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoActivity1.class);
                intent.putExtra("VIDEO", mListVideos.get(0));
                startActivity(intent);
            }
        });

        // With fewer than two videos, card info4 is not touched and keeps its earlier content and
        // listener.
        if (mListVideos.size() < 2) return;
        CardView information4 = (CardView) rootView.findViewById(R.id.info4);
        ImageView thumbnail4 = (ImageView) information4.findViewById(R.id.thumbnail4);
        TextView titre4 = (TextView) information4.findViewById(R.id.Cardtitre4);
        TextView genre4 = (TextView) information4.findViewById(R.id.Cardgenre4);
        Picasso.get().load(mListVideos.get(1).getImage()).fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail4);
        titre4.setText(MainActivity.ellipsize(mListVideos.get(1).getTitle(), 65));
        genre4.setText(mListVideos.get(1).getGenre());

        information4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoActivity1.class);
                intent.putExtra("VIDEO", mListVideos.get(1));
                startActivity(intent);
            }
        });

    }

    /**
     * Only the first element of "pub1" is used; extra elements are ignored, and an empty array
     * changes nothing, leaving mPub as it was.
     */
    private void loadPub(JSONArray pubList) throws JSONException {

        if (pubList.length() > 0) {
            JSONObject obj = pubList.getJSONObject(0);
            // A Music object is built from the JSON and stored as a DalvedexObject; only its image
            // and title are used here.
            mPub = new Music(obj);

            mPubImage = (ImageButton) rootView.findViewById(R.id.pub);
            Picasso.get().load(mPub.getImage())
                    .fit()
                    .placeholder(R.drawable.myloader)
                    .into(mPubImage);

            // The click opens a browsable VIEW intent on a URI parsed from the title, so whatever
            // app handles that URI receives it.
            mPubImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pub's title holds the link to open
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(mPub.getTitle()));

                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Resets the three content lists but not mPub or the cards. Those stay on screen until the
     * next response rebinds them.
     */
    public void clear(){
        mListTopNews.clear();
        // Notifying right after clearing keeps the pager's count in step with the now-empty list
        // before the new data arrives.
        mPagerAdapter.notifyDataSetChanged();

        mListVideos.clear();
        mListMusics.clear();
    }

    /**
     * Delegates to the hosting activity, which must be a TestActivity, or the cast throws. It does
     * nothing when the fragment is detached and getActivity() returns null.
     */
    public void showNetworkError(){

        TestActivity activity = (TestActivity) getActivity();
        if (activity!= null){
            activity.showNetworkError();
        }
    }

    /**
     * Shows an indeterminate dialog that stays up until one of the request's callbacks hides it,
     * then clears and reloads. Calling it again creates a new dialog and keeps only the latest in
     * mDialog.
     */
    public void refresh(){

        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle("NewsApp");
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Chargement en cours...");
        mDialog.show();

        clear();
        LoadContent(mUrl);
    }

    /**
     * Reloads the pub image to suit the new orientation. Landscape loads it without fit(), so it
     * is not resized to the button's bounds, while portrait fits it as loadPub does. Any other
     * orientation value leaves the image alone.
     */
    public void handleConfigutation(Configuration newConfig){
        int orientation = newConfig.orientation;

        if (mPub != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                Picasso.get().load(mPub.getImage())
                        .placeholder(R.drawable.myloader)
                        .into(mPubImage);
            }
            else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                Picasso.get().load(mPub.getImage())
                        .fit()
                        .placeholder(R.drawable.myloader)
                        .into(mPubImage);
            }
        }
    }


    /**
     * Creates a page fragment for each top news entry. Its count and pages always come from the
     * outer mListTopNews at call time.
     */
    private class BlockSlideAdapter extends FragmentStatePagerAdapter {
        public BlockSlideAdapter( FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its position and the whole shared list, not a single entry.
            return HomeTopFragment.create(position, mListTopNews);
        }

        @Override
        public int getCount() {
            return mListTopNews.size();
        }

        // Forces the pager to rebuild its pages whenever the data changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * Saves nothing of its own; the lists are refilled by the request that onCreateView starts
     * whenever the view is created again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
