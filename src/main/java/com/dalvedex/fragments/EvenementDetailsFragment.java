/*
 * Renders one item as a page of the NewsContentActivity_new pager. The page shows a header image,
 * a title, an HTML description with clickable links, details, the author, a page counter,
 * previous/next buttons and an ad. create() stores the item and its position as arguments;
 * onCreate reads them back, and onCreateView builds the views from them. An item with getSell()==1
 * is gated: the full article is fetched, and the media and comments are opened, only for a
 * logged-in user who has a local NodeAbonnement row. Once the fetch succeeds, mNews is replaced
 * and the gates open. Text size is kept in the host activity's preferences.
 */
package com.dalvedex.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.PicassoImageGetter;
import com.dalvedex.R;
import com.dalvedex.RoundedTransformation;
import com.dalvedex.activites.CommentaireActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.PhotoActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.models.News;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.NodeUser;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class EvenementDetailsFragment extends Fragment {
    private NewsContentActivity_new mParent;
    private TextView mDescription;
    private TextView mTitle;
    /**
     * Zero-based position of this page in the host pager. It drives the "n/total" counter, the
     * previous/next targets and which buttons are hidden.
     */
    private int mPageNumber;
    private News mNews;
    private String date_evenement;
    private Toolbar mToolbar;
    private ImageView mIc_media_play;
    private ProgressBar mProgressBar;
    /**
     * Set true when the item is not for sale, or when a logged-in user has at least one
     * subscription row.
     */
    private boolean isShowable=false;
    private RelativeLayout mLayoutSubscribe;
    /**
     * Assigned only in onCreate, and only for items for sale. loadContent reads its token in
     * getHeaders, and it is called only after this was checked non-null.
     */
    private NodeUser mCurrentUser;
    private RequestQueue mRequestQueue;
    private TextView mPagination;
    private FloatingActionButton Btfloating1,Btfloating2;

    /**
     * Packs the item and its position into the arguments bundle so the framework can rebuild the
     * fragment from them. onCreate reads them back under the same "news" and "pageNumber" keys.
     */
    public static EvenementDetailsFragment create(int pageNumber, News news) {
        EvenementDetailsFragment fragment = new EvenementDetailsFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("news", news);
        args.putInt("pageNumber", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate, and with it the
        // paid-content fetch, is not rerun; only onCreateView runs again for the new activity.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        this.mParent = (NewsContentActivity_new)this.getActivity();
        this.mNews = getArguments().getParcelable("news");
        this.mPageNumber = getArguments().getInt("pageNumber");
        // The gate needs a current user and any NodeAbonnement row whose USERID matches. The rows
        // are not filtered by item, so one row opens every paid item. If either check fails, the
        // teaser description from the arguments stays.
        if(this.mNews.getSell()==1){
            this.mCurrentUser = DalvedexApplication.currentUser();
            if (this.mCurrentUser !=null) {
                List<NodeAbonnement> listAbonnement = NodeAbonnement.find(NodeAbonnement.class,
                        "USERID = ?", String.valueOf(this.mCurrentUser.getId_user()));
                if (listAbonnement.size() > 0) {
                    isShowable=true;
                    loadContent();
                }
            }
        }else{
            isShowable=true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        // A retained page skips onCreate when its activity is recreated: it takes the new host here.
        this.mParent = (NewsContentActivity_new)this.getActivity();
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.activity_news_content3, container, false);
        this.mIc_media_play = (ImageView) rootView.findViewById(R.id.ic_media_play);

        // Types 2 and 3 get the play overlay, matching startImageTop, where 2 opens video and 3
        // opens music. Type 1 (photo) and any other value hide it, keeping its layout space.
        switch(this.mNews.getType()) {
            case 2:
                this.mIc_media_play.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.mIc_media_play.setVisibility(View.VISIBLE);
                break;
            default:
                this.mIc_media_play.setVisibility(View.INVISIBLE);
        }

        ImageView imageTop = (ImageView) rootView.findViewById(R.id.image);

        // fit() sizes the download to the ImageView's measured bounds, and centerCrop fills them;
        // the loader drawable shows until the image arrives.
        Picasso.get()
                .load(mNews.getImage())
                .fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(imageTop);

        // A tap goes through the same subscription gate as the comments button before any viewer
        // opens.
        imageTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOnImageTop();
            }
        });

        // This replaces the process-wide default font configuration each time a page's view is
        // built.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        this.mTitle = (TextView) rootView.findViewById(R.id.title);
        this.mDescription = (TextView) rootView.findViewById(R.id.description);
        final TextView detail1 = (TextView) rootView.findViewById(R.id.detail1);
        final TextView detail2 = (TextView) rootView.findViewById(R.id.detail2);
        final TextView detail3 = (TextView) rootView.findViewById(R.id.detail3);
        final TextView date_evenement = (TextView) rootView.findViewById(R.id.date);
        final TextView info_text3 = (TextView) rootView.findViewById(R.id.info_text3);

        Typeface faceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font2.ttf");
        Typeface faceSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font1.otf");
        Typeface faceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font3.otf");

        this.mTitle.setTypeface(faceSemiBold,Typeface.BOLD);
        this.mDescription.setTypeface(faceSemiBold, Typeface.NORMAL);
        detail1.setTypeface(faceSemiBold, Typeface.NORMAL);
        detail2.setTypeface(faceSemiBold, Typeface.BOLD);
        detail3.setTypeface(faceSemiBold, Typeface.NORMAL);
        date_evenement.setTypeface(faceSemiBold, Typeface.NORMAL);

        this.mTitle.setText(this.mNews.getTitle());

        // PicassoImageGetter supplies the drawables for img tags in the description;
        // setTextViewHTML then swaps the URL spans for clickable ones.
        Spanned htmlTextdes = Html.fromHtml(this.mNews.getDescription(),
                new PicassoImageGetter(Picasso.get(), this.mDescription, this.mParent),
                null);
        setTextViewHTML(this.mDescription, htmlTextdes);

        detail1.setText(this.mNews.getReleaseYear());
        detail2.setText(this.mNews.getGenre());
        info_text3.setText(this.mNews.getPays());
        date_evenement.setText(this.mNews.getDate_evenement());

        // For example, 120 views and 4 comments shows "120 Vues & 4 Commentaires".
        detail3.setText(String.valueOf(this.mNews.getVues())+" Vues & "+String.valueOf(this.mNews.getComments())+" Commentaires");

        this.mTitle.setLineSpacing(-4.0f, 1.0f);
        this.mDescription.setLineSpacing(5.0f, 1.1f);

        this.mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar1);
        // Each page installs its own toolbar as the activity's support action bar, so the toolbar
        // of the page whose view was built last is the one attached.
        this.mParent.setSupportActionBar(this.mToolbar);
        this.mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        this.mToolbar.setLogo(R.drawable.logo_app3);
        this.mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EvenementDetailsFragment.this.getActivity().finish();
            }
        });
        // The toolbar title comes from the host's getSousEvenement(), not from this item.
        this.mToolbar.setTitle(" "+this.mParent.getSousEvenement().getTitle());

        this.setHasOptionsMenu(true);
        this.setHasOptionsMenu(true);

        Btfloating1 = (FloatingActionButton) rootView.findViewById(R.id.Btfloating1);
        Btfloating2 = (FloatingActionButton) rootView.findViewById(R.id.Btfloating2);

        // Moves the pager to the previous position with smooth scrolling. No bound check is done
        // here; the button is hidden on the first page below.
        Btfloating1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.getPager().setCurrentItem(mPageNumber-1, true);
            }
        });

        Btfloating2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.getPager().setCurrentItem(mPageNumber+1, true);
            }
        });

        //Ajustement des boutons

        int nombre_element = this.mParent.getPagerAdapter().getCount();

        // With 5 pages, page 0 hides "previous" and page 4 hides "next". A single page hides both,
        // since 0 equals 1-1.
        if(mPageNumber==0){
            Btfloating1.setVisibility(View.GONE);
        }

        if(mPageNumber==nombre_element-1){
            Btfloating2.setVisibility(View.GONE);
        }


        TextView tv_keyword = (TextView) rootView.findViewById(R.id.keyword);
        tv_keyword.setText(mNews.getKeywords());

        ImageView iv_imageauthor = (ImageView) rootView.findViewById(R.id.image_author);
        Picasso.get().load(mNews.getAuthor_image())
                .fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .transform(new RoundedTransformation(50, 4))
                .into(iv_imageauthor);

        TextView tv_textauthor = (TextView) rootView.findViewById(R.id.text_author);
        tv_textauthor.setText(mNews.getAuthor_name());

        Button btn = (Button) rootView.findViewById(R.id.btn_see_comments);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOnCommentaireLaunch();
            }
        });

        mPagination = (TextView) rootView.findViewById(R.id.pagination);
        // Shown one-based: position 2 of 5 reads "3/5". The total is read once here, so it does
        // not follow later adapter changes.
        mPagination.setText(String.valueOf(this.mPageNumber+1)+"/"+String.valueOf(nombre_element));

        mLayoutSubscribe = (RelativeLayout) rootView.findViewById(R.id.layout_subscribe);

        this.mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        AdView adView = (AdView) rootView.findViewById(R.id.adView);
        // Each page view issues its own ad request.
        adView.loadAd(new AdRequest.Builder().build());


        return rootView;
    }


    /**
     * Public, so the options menu can reuse it. A missing user and a user without a subscription
     * row show the same toast. After a successful loadContent, sell is 0 and this opens the
     * comments directly.
     */
    public void handleClickOnCommentaireLaunch() {
        if(this.mNews.getSell()==1){
            NodeUser mUser = DalvedexApplication.currentUser();
            if (mUser!=null) {
                List<NodeAbonnement> listAbonnement = NodeAbonnement.find(NodeAbonnement.class,
                        "USERID = ?", String.valueOf(mUser.getId_user()));
                if (listAbonnement.size() > 0) {
                    startCommentaireActivity();
                }else{
                    Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
            }
        }else {
            startCommentaireActivity();
        }
    }

    /**
     * The comments screen receives only the item's id and title, under the "ID_ITEM" and "TITLE"
     * extras.
     */
    private void startCommentaireActivity(){
        Intent intent = new Intent(this.mParent, CommentaireActivity.class);
        intent.putExtra("ID_ITEM", this.mNews.getId());
        intent.putExtra("TITLE", this.mNews.getTitle());
        this.mParent.startActivity(intent);
    }

    /**
     * Same gate as handleClickOnCommentaireLaunch; it differs only in opening the media viewer on
     * success.
     */
    private void handleClickOnImageTop(){
        if(this.mNews.getSell()==1){
            NodeUser mUser = DalvedexApplication.currentUser();
            if (mUser!=null) {
                List<NodeAbonnement> listAbonnement = NodeAbonnement.find(NodeAbonnement.class,
                        "USERID = ?", String.valueOf(mUser.getId_user()));
                if (listAbonnement.size() > 0) {
                    startImageTop();
                }else{
                    Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
            }
        }else{
            startImageTop();
        }
    }

    /**
     * Types outside 1 to 3 match no case, so a tap on them does nothing.
     */
    private void startImageTop() {
        switch (this.mNews.getType()) {
            case 1:
                this.viewPhoto();
                break;
            case 2:
                this.viewVideo();
                break;
            case 3:
                this.viewMusic();
                break;
        }
    }

    public int getPageNumber() {
        return this.mPageNumber;
    }

    /**
     * Passes the item's full image set and its title to the photo viewer.
     */
    public void viewPhoto(){
        Intent intent = new Intent(this.getActivity(), PhotoActivity.class);
        intent.putExtra("PHOTOS", this.mNews.getImageall());
        intent.putExtra("TITLE", this.mNews.getTitle());
        startActivity(intent);
    }

    public void viewVideo(){
        Intent intent = new Intent(this.getActivity(), VideoActivity1.class);
        // The video and music viewers receive the whole News object, not single fields.
        intent.putExtra("VIDEO", this.mNews);
        startActivity(intent);
    }

    public void viewMusic(){
        Intent intent = new Intent(this.getActivity(), MusicActivity1.class);
        intent.putExtra("MUSIC", this.mNews);
        startActivity(intent);
    }

    /**
     * Updates only the field. The counter text and button visibility were set in onCreateView, and
     * the click handlers read the field each time, so they can disagree until the view is rebuilt.
     */
    public void setmPageNumber(int position){
        this.mPageNumber = position;
    }

    /**
     * Scales a drawable resource to w by h pixels without filtering. The cast needs the resource
     * to be a BitmapDrawable, or it throws ClassCastException.
     */
    private Drawable resize(int r_id, int w, int h) {
        Bitmap BitmapOrg = ((BitmapDrawable)ContextCompat.getDrawable(this.getActivity(), r_id)).getBitmap();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(BitmapOrg, w, h, false);
        return new BitmapDrawable(this.getResources(), resizedBitmap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share sends the item's link; the settings entry opens the comments through the same gate
        // as the button.
        if(id==R.id.action_share){
            MainActivity.share(this.getActivity(), this.mNews.getLink());
            return true;
        }
        if(id==R.id.action_settings){
            handleClickOnCommentaireLaunch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 0 is small, 1 medium and 2 big, for both title and body; any other value changes nothing and
     * saves nothing. It needs onCreateView to have run, because it writes to mTitle and
     * mDescription. Each valid call persists its choice.
     */
    public void setSizeText(int size){
        switch(size){
            case 0:
                this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX
                        ,this.getResources().getDimension(R.dimen.TitleTexteSmall));
                this.mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX
                        ,this.getResources().getDimension(R.dimen.CorpsTexteSmall));
                this.saveTextSize(0);
                break;
            case 1:
                this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX
                        ,this.getResources().getDimension(R.dimen.TitleTexteMedium));
                this.mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX
                        ,this.getResources().getDimension(R.dimen.CorpsTexteMedium));
                this.saveTextSize(1);
                break;
            case 2:
                this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX
                        ,this.getResources().getDimension(R.dimen.TitleTexteBig));
                this.mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX
                        ,this.getResources().getDimension(R.dimen.CorpsTexteBig));
                this.saveTextSize(2);
                break;
        }
    }

    /**
     * The defaults differ by case: with no host, size 2 is used; with a host but no saved value,
     * size 1 is used. Going through setSizeText writes the loaded value back.
     */
    public void loadTextSize(){
        int sizeText = 2;
        if(this.mParent!=null){
            // getPreferences is scoped to the host activity's class, so the setting is shared by
            // every page that activity hosts.
            SharedPreferences prefs = this.mParent.getPreferences(Context.MODE_PRIVATE);
            sizeText = prefs.getInt("setting_textsize", 1);
        }
        this.setSizeText(sizeText);
    }

    public void saveTextSize(int sizeText){
        if(this.mParent!=null){
            SharedPreferences prefs = this.mParent.getPreferences(Context.MODE_PRIVATE);
            prefs.edit().putInt("setting_textsize", sizeText ).apply();
        }
    }


    private void loadContent(){
        // For item id 42, this is MOBILE_API_URL + "/articles/payant/42", or
        // "/articles/archives/payant/42" when getOld() is 1.
        String news = DalvedexApplication.MOBILE_API_URL + "/articles/payant/"+this.mNews.getId();
        if(this.mNews.getOld()==1){
            news = DalvedexApplication.MOBILE_API_URL + "/articles/archives/payant/"+this.mNews.getId();
        }
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                news , new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Only the first array element is used. An empty array throws a JSONException
                    // that is printed here, leaving the teaser in place.
                    mNews = new News(response.getJSONObject(0));
                    setTextViewHTML(mDescription, Html.fromHtml(mNews.getDescription(),
                            new PicassoImageGetter(Picasso.get(), mDescription, mParent), null));
                    // Clearing sell makes the image and comment gates pass without querying
                    // subscriptions again.
                    mNews.setSell(0);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the teaser stays and the user sees no message.
                VolleyLog.e("NewsContentActivity", "Error: " + error);
            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The server authenticates the paid request with the current user's token, sent as
                // a bearer value in X-Authorization.
                headers.put("X-Authorization", "Bearer " + mCurrentUser.getToken());
                return headers;
            }
        };
        // Each call empties the app's queue's cache, so the paid article is requested
        // from the server rather than served from a cached response.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.getCache().clear();
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and flags. A tap then sends an
     * ACTION_VIEW intent for the span's URL, so another app handles the link.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String chaine = span.getURL();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                startActivity(i);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * The spanned text is copied into a mutable builder so its spans can be swapped. Without
     * LinkMovementMethod, the clickable spans would never receive taps.
     */
    protected void setTextViewHTML(TextView text, Spanned html)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the field, which only setDate_evenement assigns. onCreateView fills the date
     * TextView straight from mNews through a local variable of the same name.
     */
    public String getDate_evenement() {
        return date_evenement;
    }

    public void setDate_evenement(String date_evenement) {
        this.date_evenement = date_evenement;
    }
}
