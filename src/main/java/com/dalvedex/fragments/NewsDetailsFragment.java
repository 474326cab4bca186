/*
 * Renders one article as a page inside the pager of the NewsContentActivity_new host, and handles
 * paid access to its content. create() packs the article and its zero-based page index into
 * arguments; onCreate reads them back, and onCreateView builds the title, HTML body, metadata,
 * toolbar and the previous/next buttons from that article. onResume then decides whether a paid
 * article's body is fetched with the user's token, or whether the subscribe panel is shown. The
 * body and the fetched body both go through setTextViewHTML, so links in them open in a browser.
 * Taps on the top image or comment buttons check the article's sell flag and the signed-in user
 * before opening photo, video, music or comment screens.
 */
package com.dalvedex.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.dalvedex.activites.SigninActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.models.News;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.NodeUser;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class NewsDetailsFragment extends Fragment {
    /**
     * Set from the arguments in onCreate and replaced by the server copy when a paid fetch
     * succeeds, so later taps use the fetched fields.
     */
    private News mNews;
    private ImageView mIc_media_play;
    private ProgressDialog mDialog;

    private NewsContentActivity_new mParent;
    private RequestQueue mRequestQueue;
    private TextView mTitle;
    private TextView mDescription;
    private ProgressBar mProgressBar;
    private RelativeLayout mLayoutSubscribe;
    private Button mBtConnection;
    private NodeUser mCurrentUser;
    /**
     * Kept across onResume calls, and only ever assigned true for free articles. It starts false,
     * so a paid article shows the subscribe panel.
     */
    private boolean isShowable = false;

    private FloatingActionButton Btfloating1;
    private FloatingActionButton Btfloating2;
    private TextView mPagination;
    /**
     * Zero-based position of this page in the host pager. It drives the previous/next buttons and
     * the "n/total" label.
     */
    private int mPageNumber;

    private Toolbar mToolbar;

    /**
     * Factory that stores the article as a Parcelable and the page index in the arguments bundle,
     * which onCreate reads back.
     */
    public static NewsDetailsFragment create(int pageNumber,News news) {
        NewsDetailsFragment fragment = new NewsDetailsFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("news", news);
        args.putInt("pageNumber", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across host recreation, so fields such as mNews and mPageNumber
        // survive a rotation without re-reading arguments.
        setRetainInstance(true);
        // The cast requires the host to be NewsContentActivity_new, whose pager and adapter the
        // navigation buttons use; any other host throws ClassCastException here.
        mParent =  (NewsContentActivity_new) getActivity();
        mNews = getArguments().getParcelable("news");
        mPageNumber = getArguments().getInt("pageNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained page skips onCreate when its activity is recreated: it takes the new host here.
        mParent =  (NewsContentActivity_new) getActivity();
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_news_content1,container, false);

        // Type 2 is handled as video and 3 as music in startImageTop, so only these get the play
        // overlay.
        mIc_media_play = (ImageView) rootView.findViewById(R.id.ic_media_play);
        int article_type = mNews.getType();
        // Only video and music articles show the play icon
        if (article_type != 2 && article_type != 3) {
            mIc_media_play.setVisibility(View.INVISIBLE);
        } else {
            mIc_media_play.setVisibility(View.VISIBLE);
        }

        final ImageView imageView = (ImageView)  rootView.findViewById(R.id.image);
        // If loading the image throws, the error is only logged. Because the listener is set
        // inside the same try, the image then has no tap handler.
        try {
            Picasso.get().load(mNews.getImage()).fit().centerCrop()
                    .placeholder(R.drawable.myloader)
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickOnImageTop() ;
                }
            });

        }catch (Exception e){
            Log.e("DALVEDEX",e.toString());
        }



        // Sets the process-wide default font configuration each time a page view is built.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/font1.otf").setFontAttrId(R.attr.fontPath).build());
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mDescription = (TextView) rootView.findViewById(R.id.description);
        TextView mDetail1  = rootView.findViewById(R.id.detail1);
        TextView mDetail2 = rootView.findViewById(R.id.detail2);
        TextView mDetail3 = rootView.findViewById(R.id.detail3);
        TextView mDate = rootView.findViewById(R.id.date);
        TextView mInfo_text3 = rootView.findViewById(R.id.info_text3);
        TextView TextSubscribe = rootView.findViewById(R.id.Textsubscribe);
        Typeface faceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font2.ttf");
        Typeface faceSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font1.otf");
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/font3.otf");
        mTitle.setTypeface(faceRegular, Typeface.BOLD);
        mDescription.setTypeface(faceSemiBold, Typeface.NORMAL);
        mDetail1.setTypeface(faceSemiBold, Typeface.NORMAL);
        mDetail2.setTypeface(faceSemiBold, Typeface.BOLD);
        mDetail3.setTypeface(faceSemiBold, Typeface.NORMAL);
        mDate.setTypeface(faceSemiBold, Typeface.NORMAL);
        TextSubscribe.setTypeface(faceSemiBold, Typeface.BOLD);
        mTitle.setText(mNews.getTitle());
        // Html.fromHtml turns the article HTML into spans, fetching embedded images through
        // Picasso into the description view. setTextViewHTML then swaps each link span for one
        // that opens the browser.
        setTextViewHTML(mDescription, Html.fromHtml(mNews.getDescription(), new PicassoImageGetter(Picasso.get(), mDescription,mParent), null));
        mDetail1.setText(mNews.getCategorie());
        mDetail2.setText(mNews.getGenre());

        mInfo_text3.setText(mNews.getPays());
        // For example, 120 views and 4 comments display as "120 Vues & 4 Commentaires".
        mDetail3.setText(String.valueOf(mNews.getVues()) + " Vues & " + String.valueOf(mNews.getComments()) + " Commentaires");
        mTitle.setLineSpacing(-4, 1f);
        mDescription.setLineSpacing(5, 1.1f);
        TextSubscribe.setLineSpacing(5, 1f);



        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar2);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mToolbar.setTitle(" " + mNews.getTitle());
        // Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called for this
        // fragment.
        setHasOptionsMenu(true);


        Btfloating1 = (FloatingActionButton) rootView.findViewById(R.id.Btfloating1);
        Btfloating2 = (FloatingActionButton) rootView.findViewById(R.id.Btfloating2);
        Btfloating1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the host pager to the previous page with animation. The visibility
                // checks below hide this button on the first page, so it is never asked for index
                // -1.
                mParent.getPager().setCurrentItem(mPageNumber - 1, true);
            }
        });
        Btfloating2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.getPager().setCurrentItem(mPageNumber + 1, true);
            }
        });

        // With 5 pages, page 0 hides the previous button, page 4 hides the next button, and the
        // label reads "1/5" through "5/5".
        int length = mParent.getPagerAdapter().getCount();
        if (mPageNumber==0)
            Btfloating1.setVisibility(View.GONE);
        if (mPageNumber==length-1)
            Btfloating2.setVisibility(View.GONE);

        ((TextView)  rootView.findViewById(R.id.keyword)).setText(mNews.getKeywords());
        final ImageView imgAuthor = (ImageView) rootView.findViewById(R.id.image_author);
        Picasso.get().load(mNews.getAuthor_image()).fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .transform(new RoundedTransformation(50, 4))
                .into(imgAuthor);
        ((TextView)  rootView.findViewById(R.id.text_author)).setText(mNews.getAuthor_name());
        ((Button)  rootView.findViewById(R.id.btn_see_comments)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOnCommentaireLaunch();
            }
        });

        mDate.setText(mNews.getReleaseYear());
        mPagination = (TextView) rootView.findViewById(R.id.pagination);
        mPagination.setText(String.valueOf(mPageNumber+1) +"/"+  String.valueOf(length));

        mLayoutSubscribe = (RelativeLayout) rootView.findViewById(R.id.layout_subscribe);
        mBtConnection = (Button) rootView.findViewById(R.id.btConnection);
        mBtConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-in screen; onResume reruns when the user returns, which
                // re-evaluates access with the new current user.
                Intent intent = new Intent(mParent, SigninActivity.class);
                startActivity(intent);
            }
        });

        Button btSubscribe = rootView.findViewById(R.id.btSubscribe);
        btSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the subscription checkout page on the site in an external
                // browser.
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(DalvedexApplication.DALVEDEX_URL+"/abonnement-checkout.html"));
                startActivity(myIntent);
            }
        });

        AdView mAdView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);



        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user is re-read on every resume, so signing in or out elsewhere takes effect when
        // the page comes back.
        mCurrentUser = DalvedexApplication.currentUser();
        // For a paid article with a signed-in user, the full body is requested from the server.
        // isShowable is left as it was, so the block below still shows the subscribe panel with
        // the connection button invisible. The panel is only hidden if the fetched copy reports
        // sell as 0.
        if (mNews.getSell() == 1) {
            if (mCurrentUser != null) {
                loadContent();
                mBtConnection.setVisibility(View.GONE);
            } else {
                isShowable = false;
            }
        }else {
            isShowable = true;
        }
        if (!isShowable) {
            if (mCurrentUser != null) {
                mBtConnection.setVisibility(View.INVISIBLE);
            }else{
                mBtConnection.setVisibility(View.VISIBLE);
            }
            mLayoutSubscribe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Comments on a paid article need only a signed-in user; opening its media also needs a stored
     * subscription record, see handleClickOnImageTop.
     */
    public void handleClickOnCommentaireLaunch(){
        if (mNews.getSell() == 1) {
            if (DalvedexApplication.currentUser() != null) {
                startCommentaireActivity();
            } else {
                Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
            }
        } else {
            startCommentaireActivity();
        }
    }

    /**
     * Passes the article id and title so the comment screen can load and label the thread.
     */
    private void startCommentaireActivity(){
        Intent intent = new Intent(mParent, CommentaireActivity.class);
        intent.putExtra("ID_ITEM", mNews.getId());
        intent.putExtra("TITLE", mNews.getTitle());
        mParent.startActivity(intent);
    }

    private void handleClickOnImageTop(){
        if (mNews.getSell() == 1) {
            NodeUser currentUser = DalvedexApplication.currentUser();
            // Access to paid media needs a signed-in user plus at least one local NodeAbonnement
            // row whose USERID matches that user's id.
            if ( (currentUser != null ) && NodeAbonnement.find(NodeAbonnement.class, "USERID = ?", String.valueOf(currentUser.getId_user())).size() >0) {
                startImageTop();
            }else {
                Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
            }
        } else {
            startImageTop();
        }
    }

    /**
     * Type 1 opens the photo gallery, 2 the video player, 3 the music player. Any other type does
     * nothing.
     */
    private void startImageTop(){
        int type= mNews.getType();
        switch (type) {
            case 1:
                viewPhoto();
                break;
            case 2:
                viewVideo();
                break;
            case 3:
                viewMusic();
                break;
            default:
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void viewPhoto() {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        // Passes the value from getImageall rather than the single header image used on the page.
        intent.putExtra("PHOTOS", mNews.getImageall());
        intent.putExtra("TITLE", mNews.getTitle());
        startActivity(intent);
    }

    public void viewVideo() {
        Intent intent = new Intent(getActivity(), VideoActivity1.class);
        // The whole article is passed as an extra, so the player receives every field of mNews,
        // including a fetched paid copy.
        intent.putExtra("VIDEO", mNews);
        startActivity(intent);
    }

    public void viewMusic() {
        Intent intent = new Intent(getActivity(), MusicActivity1.class);
        intent.putExtra("MUSIC", mNews);
        startActivity(intent);
    }

    /**
     * Updates the index read by the navigation buttons and getPageNumber; the pagination label and
     * button visibility keep the values set when the view was built.
     */
    public void setmPageNumber(int mPageNumber) {
        this.mPageNumber = mPageNumber;
    }

    /**
     * Requires the resource to be a bitmap drawable. Scaling ignores aspect ratio and uses no
     * filtering.
     */
    private Drawable resize(int id, int width, int height) {
        Drawable image = ContextCompat.getDrawable(getActivity(), id);
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width , height , false);
        return new BitmapDrawable(getResources() , bitmapResized);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_news1, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Shares the article's public link through the shared helper in MainActivity.
            case R.id.action_share:
                MainActivity.share(getActivity(),mNews.getLink());
                return true;
            // The settings menu entry opens the comments, with the same access check as the
            // comments button.
            case R.id.action_settings:
                handleClickOnCommentaireLaunch();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sizes 0, 1 and 2 map to small, medium and big dimension pairs, applied in pixels because
     * getDimension already converts to px. Any other value changes nothing and is not saved. Each
     * valid call also persists the choice. It needs the view to exist, since it uses mTitle and
     * mDescription.
     */
    public void setSizeText(int size) {
        switch (size) {
            case 0:
                mTitle.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleTexteSmall));
                mDescription.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CorpsTexteSmall));
                saveTextSize(0);
                break;
            case 1:
                mTitle.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleTexteMedium));
                mDescription.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CorpsTexteMedium));
                saveTextSize(1);
                break;
            case 2:
                mTitle.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleTexteBig));
                mDescription.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CorpsTexteBig));
                saveTextSize(2);
                break;
        }
    }

    /**
     * Without a host the size falls back to 2 (big); otherwise the stored value is used, or 1
     * (medium) if none is stored. setSizeText then writes the value back.
     */
    public void loadTextSize() {
        int size = 2;
        if (mParent != null) {
            SharedPreferences pref = mParent.getPreferences(Context.MODE_PRIVATE);

            size = pref.getInt("setting_textsize", 1);
     }
     setSizeText(size);
    }

    public void saveTextSize(int size) {
        if (mParent != null) {
            // getPreferences is private to the host activity, so the setting is shared by every
            // page in that activity but not with other activities.
            SharedPreferences pref = mParent.getPreferences(Context.MODE_PRIVATE);
       pref.edit().putInt("setting_textsize",size).apply();
        }
    }

    private void loadContent(){
        mDialog = new ProgressDialog(mParent);
        mDialog.setTitle("Dalvedex");
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Chargement du contenu...");
        mDialog.show();

        String url;
        // Archived articles use a separate endpoint; for article id 42 the non-archived URL is
        // MOBILE_API_URL + "/articles/payant/42".
        if (mNews.getOld() == 1) {
            url = DalvedexApplication.MOBILE_API_URL + "/articles/archives/payant/"+  mNews.getId();
        } else {
            url = DalvedexApplication.MOBILE_API_URL + "/articles/payant/"+  mNews.getId();
        }

        JsonArrayRequest jsonRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The body is the first object of the returned JSON array. If parsing fails,
                    // mNews and the shown body stay as they were.
                    mNews = new News(response.getJSONObject(0));
                    setTextViewHTML(mDescription, Html.fromHtml(mNews.getDescription(), new PicassoImageGetter(Picasso.get(), mDescription,mParent), null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mDialog.hide();

                //hide layout_subscribe
                if (mNews.getSell() == 0) {
                    mLayoutSubscribe.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("NewsContentActivity", "Error: " + error);
                // A 401 response is taken to mean the session was opened on another device, so the
                // user is told and logged out.
                if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
                    Toast.makeText(mParent, "Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté." , Toast.LENGTH_LONG).show();
                    DalvedexApplication.logout(mParent);
                }
                mDialog.hide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Authorization", "Bearer " + mCurrentUser.getToken());
                return params;
            }
        };
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // The whole shared cache is cleared before queuing, so this and other requests skip any
        // earlier cached responses.
        mRequestQueue.getCache().clear();
        mRequestQueue.add(jsonRequest);
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags. The
     * new span opens the span's URL with an ACTION_VIEW intent started from this fragment.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                span.getURL();
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(span.getURL()));
                startActivity(myIntent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the original span leaves only the new handler on that text, so a tap triggers
        // one action.
        strBuilder.removeSpan(span);
    }


    /**
     * Works on a mutable copy because the Spanned from Html.fromHtml may not allow spans to be
     * changed in place. The URL spans are collected first, then each one is replaced.
     */
    protected void setTextViewHTML(TextView text, Spanned html)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView does not route taps to the clickable spans, so
        // the links would not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());


    }




}
