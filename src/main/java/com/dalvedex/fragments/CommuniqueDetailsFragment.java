/*
 * Shows one news item as a page inside the pager of NewsContentActivity_new. onCreate reads the
 * item and its zero-based page index from the arguments written by create. For a paid item (sell
 * == 1) it checks the local subscription table for the current user and, if one matches, fetches
 * the full article. onCreateView fills the title, the HTML body with clickable links and inline
 * images, the tags, author, counters, page indicator and previous/next buttons that drive the
 * host's pager. Taps on the top image and the comments button repeat the subscription check before
 * opening another screen, and text-size choices are kept in the host's private preferences.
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

/**
 * One instance per pager page; because the instance is retained, fields such as mNews and
 * mPageNumber outlive the views, which are rebuilt for each new host.
 */
public class CommuniqueDetailsFragment extends Fragment {

    private Toolbar mToolbar;
    /**
     * The cast ties this page to NewsContentActivity_new: its pager, pager adapter and support
     * action bar are used directly.
     */
    private NewsContentActivity_new mParent;
    /**
     * Starts as the parceled item and is replaced by the full article when loadContent succeeds.
     */
    private News mNews;
    /**
     * Zero-based position in the host pager; shown to the user as position + 1.
     */
    private int mPageNumber;
    private FloatingActionButton Btfloating1;
    private FloatingActionButton Btfloating2;
    private boolean isShowable = false;
    /**
     * Set only for paid items in onCreate; getHeaders in loadContent reads its token.
     */
    private NodeUser mCurrentUser;
    private TextView mDescription;
    private TextView mTitle;
    private TextView mPagination;
    private RequestQueue mRequestQueue;
    private ImageView mIc_media_play;
    private RelativeLayout mLayoutSubscribe;
    private ProgressBar mProgressBar;

    /**
     * The keys "news" and "pageNumber" must match the ones onCreate reads back.
     */
    public static CommuniqueDetailsFragment create(int pageNumber, News n) {
        CommuniqueDetailsFragment fragment = new CommuniqueDetailsFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("news", n);
        args.putInt("pageNumber", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not destroyed when its activity is recreated, so onCreate runs
        // once per page while onCreateView runs again for every new host.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mParent = (NewsContentActivity_new) getActivity();
        mNews = getArguments().getParcelable("news");
        mPageNumber = getArguments().getInt("pageNumber");

        // Si l'article est en mode abonnement alors on verifie que l'utilisateur est abonnes
        if (mNews.getSell() == 1) {
            // Free items never look up the user, so mCurrentUser stays null for them and no fetch
            // starts.
            mCurrentUser = DalvedexApplication.currentUser();

            if (mCurrentUser != null) {
                // Any stored NodeAbonnement row whose USERID equals the user's id counts as a
                // subscription; with no user or no row, the page keeps the description carried in
                // the parcel.
                List<NodeAbonnement> abonnements = NodeAbonnement.find(NodeAbonnement.class, "USERID = ?", String.valueOf(mCurrentUser.getId_user()));
                if (abonnements.size() > 0) {
                    isShowable = true;
                    // Subscribers get the full text from the paid endpoint; the response handler
                    // writes it into mDescription.
                    loadContent();
                    return;
                }
            }
        } else {
            isShowable = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // A retained page skips onCreate when its activity is recreated: it takes the new host here.
        mParent = (NewsContentActivity_new) getActivity();

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.activity_news_content2, container, false);

        mIc_media_play = (ImageView) rootView.findViewById(R.id.ic_media_play);

        // Définir la visibilité de l'icône de lecture
        switch (mNews.getType()) {
            // Types 2 and 3 open the video and music screens in startImageTop, so only they get
            // the play icon; INVISIBLE still keeps the icon's space in the layout.
            case 2:
            case 3:
                mIc_media_play.setVisibility(View.VISIBLE);
                break;
            default:
                mIc_media_play.setVisibility(View.INVISIBLE);
                break;
        }

        // On formate l'image en haut
        ImageView image = (ImageView) rootView.findViewById(R.id.image);

        // fit() waits until the ImageView has a size, and the placeholder shows until the image is
        // loaded.
        Picasso.get()
                .load(mNews.getImage())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.myloader)
                .into(image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap goes through the same subscription check as the comments button.
                handleClickOnImageTop();
            }
        });

        // On définit la police par défaut pour l'application
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font1.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // On ajoute les contenus textuels
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mDescription = (TextView) rootView.findViewById(R.id.description);
        TextView detail1 = (TextView) rootView.findViewById(R.id.detail1);
        TextView detail2 = (TextView) rootView.findViewById(R.id.detail2);
        TextView detail3 = (TextView) rootView.findViewById(R.id.detail3);
        TextView date = (TextView) rootView.findViewById(R.id.date);
        TextView info_text3 = (TextView) rootView.findViewById(R.id.info_text3);
        Typeface faceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font2.ttf");
        Typeface faceSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font1.otf");
        Typeface faceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font3.otf");

        mTitle.setTypeface(faceSemiBold, Typeface.BOLD);
        mDescription.setTypeface(faceSemiBold, Typeface.NORMAL);
        detail1.setTypeface(faceSemiBold, Typeface.NORMAL);
        detail2.setTypeface(faceSemiBold, Typeface.BOLD);
        detail3.setTypeface(faceSemiBold, Typeface.NORMAL);
        date.setTypeface(faceSemiBold, Typeface.NORMAL);

        mTitle.setText(mNews.getTitle());

        // Inline images in the HTML are fetched into mDescription through PicassoImageGetter, then
        // setTextViewHTML turns the links into tappable spans.
        setTextViewHTML(mDescription, Html.fromHtml(mNews.getDescription(),
                new PicassoImageGetter(Picasso.get(), mDescription, mParent), null));

        // Tags
        String[] keywords = mNews.getKeywords().split(",");
        if (keywords.length > 0) {
            // For keywords "rock,jazz" detail1 shows "rock"; the whole comma-separated string goes
            // to the keyword view further down.
            detail1.setText(keywords[0]);
        }
        // On ajoute la categorie
        String genre = mNews.getGenre();
        detail2.setText(genre);

        // On ajoute le Pays
        info_text3.setText(mNews.getPays());

        // On informe le nombre de vues et de commentaires du post
        String viewsAndComments = String.valueOf(mNews.getVues())
                + " Vues & " + String.valueOf(mNews.getComments())
                + " Commentaires";

        // For 120 views and 3 comments this reads "120 Vues & 3 Commentaires".
        detail3.setText(viewsAndComments);

        // On définit l'interligne du titre et du contenu
        mTitle.setLineSpacing(-4f, 1f);
        // The first argument adds pixels and the second multiplies the line height; the negative
        // value tightens the title.
        mDescription.setLineSpacing(5f, 1.1f);

        // ToolBar
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar1);
        // Every page that builds its view rebinds the host's action bar to its own toolbar, so the
        // menu from onCreateOptionsMenu appears on the page being created.
        mParent.setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setLogo(R.drawable.logo_app);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes the whole host activity, not just this page.
                getActivity().finish();
            }
        });

        // A single-space title keeps text from appearing beside the logo.
        mToolbar.setTitle(" ");
        setHasOptionsMenu(true);

        // Boutons Page Precedent et Suivant
        Btfloating1 = (FloatingActionButton) rootView.findViewById(R.id.Btfloating1);
        Btfloating2 = (FloatingActionButton) rootView.findViewById(R.id.Btfloating2);

        Btfloating1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the host pager one page back with animation; page 0 hides this button, so
                // the index never goes below 0.
                mParent.getPager().setCurrentItem(mPageNumber - 1, true);
            }
        });

        Btfloating2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one page forward; the last page (count - 1) hides this button, so the
                // index never reaches the adapter count.
                mParent.getPager().setCurrentItem(mPageNumber + 1, true);
            }
        });

        // On Cache les Boutons Page Precedent et Suivant
        int sizeCatalog = mParent.getPagerAdapter().getCount();
        // si l'element courant est le premier

        if (this.mPageNumber == 0) Btfloating1.setVisibility(View.GONE);

        // si l'element courant est le dernier
        if (this.mPageNumber == sizeCatalog - 1) Btfloating2.setVisibility(View.GONE);

        // On affiche les mots-clés
        TextView keyword = (TextView) rootView.findViewById(R.id.keyword);
        keyword.setText(mNews.getKeywords());

        // On ajoute l'image de l'auteur
        ImageView image_author = (ImageView) rootView.findViewById(R.id.image_author);
        // The author photo is cropped to the view and then rounded by RoundedTransformation.
        Picasso.get()
                .load(mNews.getAuthor_image())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.myloader)
                .transform(new RoundedTransformation(50, 4))
                .into(image_author);

        // On ajoute le nom de l'auteur
        TextView text_author = (TextView) rootView.findViewById(R.id.text_author);
        text_author.setText(mNews.getAuthor_name());

        Button btn_see_comments = (Button) rootView.findViewById(R.id.btn_see_comments);

        btn_see_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOnCommentaireLaunch();
            }
        });

        date.setText(mNews.getReleaseYear());

        mPagination = (TextView) rootView.findViewById(R.id.pagination);
        // Index 0 of a 10-item adapter shows "1/10"; the count is read once here and not refreshed
        // if the adapter changes.
        mPagination.setText(String.valueOf(mPageNumber + 1) + "/" + String.valueOf(sizeCatalog));

        mLayoutSubscribe = (RelativeLayout) rootView.findViewById(R.id.layout_subscribe);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each time the view is created, a new ad banner is requested.
        mAdView.loadAd(adRequest);
        return rootView;
    }

    /**
     * Reads the current user on every tap instead of using mCurrentUser, so a login or
     * subscription made after the page was created is taken into account. Once loadContent has
     * succeeded, sell is 0 and the check is skipped.
     */
    public void handleClickOnCommentaireLaunch() {
        // Si l'article est en mode abonnement alors on verifie que l'utilisateur est abonnes
        if (mNews.getSell() == 1) {
            NodeUser mUser = DalvedexApplication.currentUser();

            if (mUser != null) {
                List<NodeAbonnement> abonnements = NodeAbonnement.find(NodeAbonnement.class, "USERID = ?", String.valueOf(mUser.getId_user()));
                if (abonnements.size() > 0) {
                    startCommentaireActivity();
                    return;
                }
            }

            // Logged-out users and users without a subscription row only see this toast.
            Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
        } else {
            startCommentaireActivity();
        }

    }

    private void startCommentaireActivity() {
        // The comment screen receives the item id and title under the keys ID_ITEM and TITLE.
        Intent dialogIntent = new Intent(mParent, CommentaireActivity.class);
        dialogIntent.putExtra("ID_ITEM", mNews.getId());
        dialogIntent.putExtra("TITLE", mNews.getTitle());
        mParent.startActivity(dialogIntent);
    }

    /**
     * Same gate as handleClickOnCommentaireLaunch, with the same toast for non-subscribers.
     */
    private void handleClickOnImageTop() {
        // Si l'article est en mode abonnement alors on verifie que l'utilisateur est abonnes
        if (mNews.getSell() == 1) {
            NodeUser mUser = DalvedexApplication.currentUser();

            if (mUser != null) {
                List<NodeAbonnement> abonnements = NodeAbonnement.find(NodeAbonnement.class, "USERID = ?", String.valueOf(mUser.getId_user()));
                if (abonnements.size() > 0) {
                    startImageTop();
                    return;
                }
            }

            Toast.makeText(mParent, R.string.content_reserved_subscribers, Toast.LENGTH_SHORT).show();
        } else {
            startImageTop();
        }
    }

    /**
     * Type 1 opens photos, 2 video and 3 music; any other type makes the tap do nothing.
     */
    private void startImageTop() {
        // On gere le clic sur la vignette
        switch (mNews.getType()) {
            case 1:
                viewPhoto();
                break;
            case 2:
                viewVideo();
                break;
            case 3:
                viewMusic();
                break;
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }


    public void viewPhoto() {

        Intent uneIntent = new Intent(getActivity(), PhotoActivity.class);
        // The photo screen gets only the image list and the title, while the video and music
        // screens get the whole News parcel.
        uneIntent.putExtra("PHOTOS", mNews.getImageall());
        uneIntent.putExtra("TITLE", mNews.getTitle());
        startActivity(uneIntent);
    }

    public void viewVideo() {
        Intent uneIntent = new Intent(getActivity(), VideoActivity1.class);
        uneIntent.putExtra("VIDEO", mNews);
        startActivity(uneIntent);
    }

    public void viewMusic() {

        Intent uneIntent = new Intent(getActivity(), MusicActivity1.class);
        uneIntent.putExtra("MUSIC", mNews);
        startActivity(uneIntent);
    }

    /**
     * Changes only the stored index; the pagination label, button visibility and button targets
     * read it as set in onCreateView.
     */
    public void setmPageNumber(int pageNumber) {
        this.mPageNumber = pageNumber;
    }

    private Drawable resize(int id, int mWidth, int mHeight) {
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), id)).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, mWidth, mHeight, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called because setHasOptionsMenu(true) was set; the items are added to the host's menu.
        inflater.inflate(R.menu.menu_communique, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share:
                // Shares the item's link through MainActivity.share.
                MainActivity.share(getActivity(), mNews.getLink());
                return true;

            case R.id.action_settings:
                // This menu item opens comments through the same subscription gate as the comments
                // button.
                handleClickOnCommentaireLaunch();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 0 is small, 1 medium and 2 big. getDimension returns pixels, which is why the unit is
     * COMPLEX_UNIT_PX. Any other value changes and saves nothing. mTitle and mDescription must
     * exist, so this needs onCreateView to have run.
     */
    public void setSizeText(int size) {

        switch (size) {
            case 2:
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleTexteBig));
                mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CorpsTexteBig));
                saveTextSize(2);
                break;
            case 1:
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleTexteMedium));
                mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CorpsTexteMedium));
                saveTextSize(1);
                break;
            case 0:
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleTexteSmall));
                mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.CorpsTexteSmall));
                saveTextSize(0);
                break;
        }
    }

    public void loadTextSize() {
        // With nothing saved yet the medium size (1) is used. Without a host, size 2 is applied
        // and saveTextSize then stores nothing.
        if (mParent != null)
            setSizeText(mParent.getPreferences(Context.MODE_PRIVATE).getInt("setting_textsize", 1));
        else
            setSizeText(2);
    }

    public void saveTextSize(int size) {
        SharedPreferences settings1;
        if (mParent != null) {
            // getPreferences is a file private to the host activity class, so the saved size is
            // shared by all pages of that activity. apply() writes in the background.
            settings1 = mParent.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings1.edit();
            editor.putInt("setting_textsize", size);
            editor.apply();
        }
    }

    private void loadContent() {
        String url = "";
        // getOld() == 1 picks the archive endpoint: for id 42 the URL ends in
        // "/articles/archives/payant/42", otherwise "/articles/payant/42".
        if (mNews.getOld() == 1)
            url = DalvedexApplication.MOBILE_API_URL + "/articles/archives/payant/" + mNews.getId();
        else
            url = DalvedexApplication.MOBILE_API_URL + "/articles/payant/" + mNews.getId();
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Only the first element of the array is used. An empty or malformed
                            // array throws JSONException, which leaves the current item and its
                            // text unchanged.
                            mNews = new News(response.getJSONObject(0));
                            setTextViewHTML(mDescription, Html.fromHtml(mNews.getDescription(),
                                    new PicassoImageGetter(Picasso.get(), mDescription, mParent), null));
                            // With sell at 0, later image and comment taps skip the subscription
                            // lookup for this page.
                            mNews.setSell(0);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors are only logged, and the page keeps the parceled
                // description.
                VolleyLog.e("NewsContentActivity", "Error: " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Built when the request is sent; mCurrentUser is non-null here because
                // loadContent runs only after the user check in onCreate.
                headers.put("X-Authorization", "Bearer " + mCurrentUser.getToken());
                return headers;
            }
        };

        // The app's one queue.
        mRequestQueue = DalvedexApplication.getRequestQueue();

        // Clearing the shared queue's cache empties it for every request on that queue, not only
        // this one, so this response comes from the network.
        mRequestQueue.getCache().clear();
        mRequestQueue.add(jsObjRequest);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder,
                                     final URLSpan span) {
        // The new ClickableSpan takes the same range and flags as the URLSpan, and the original is
        // removed so only the new span handles taps.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                span.getURL();

                // The URL is opened by whatever app handles ACTION_VIEW. The fragment's
                // startActivity needs it to be attached to an activity when the tap happens.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                startActivity(i);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, Spanned html) {
        // A Spanned cannot have its spans replaced, so the HTML is copied into a mutable builder
        // first.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // LinkMovementMethod is what passes touches to the ClickableSpans; without it the links
        // would display but not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
