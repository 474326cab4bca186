/*
 * Feeds a RecyclerView of News items that mixes content cards, AdMob banners, image ads and a
 * loading row in one list. getItemViewType classifies each entry: type -1 marks an ad and a null
 * entry marks the loading row. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it from the same mDataset entry. When the layout manager is staggered, a
 * scroll listener added at construction calls the OnLoadMoreListener once and sets loading. The
 * caller must call setLoaded after appending items before another page can be requested. setFilter
 * swaps in a copy of a new list and redraws every row.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvedex.MainActivity;
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.models.News;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A raw RecyclerView.Adapter, so onBindViewHolder tells holders apart with instanceof checks
 * rather than through a generic parameter.
 */
public class CommuniqueAdapter extends RecyclerView.Adapter {
    private ArrayList<News> mDataset;
    private  Activity mActivity;
    /**
     * Holds the play icon of whichever card was bound last; it is reassigned on every content
     * bind, so it does not refer to any particular row.
     */
    private ImageView mIc_media_play;

    /**
     * VIEW_ITEM has the same value, 1, as CONTENT_TYPE. getItemViewType returns only CONTENT_TYPE,
     * VIEW_ITEM_ENHANCED, the three ad types or VIEW_PROG (0).
     */
    private final int VIEW_ITEM  = 1;
    private final int VIEW_PROG = 0;
    private final int VIEW_ITEM_ENHANCED = 3;
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_DALVEDEX = 4;
    private static final int AD_TYPE_LARGE = 5;

    //Pour le chargement infini
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView mRecyclerView;
    /**
     * loading blocks repeated load-more calls between the trigger in the scroll listener and the
     * caller's setLoaded.
     */
    private boolean loading;
    /**
     * With a threshold of 1 the load fires once the final position is visible: for 20 items and
     * last visible positions {18, 19}, 20 <= 19 + 1 holds.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    private boolean adMobEnable = false;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CommuniqueAdapter(ArrayList<News> myDataset, Activity activity, RecyclerView recyclerView) {
        mDataset = myDataset;
        mActivity = activity;
        mRecyclerView = recyclerView;
        // Runs after mRecyclerView is assigned, and the RecyclerView must already have its layout
        // manager, or no scroll listener is registered.
        initLoadMore();
    }

    /**
     * Registers the load-more listener only for a StaggeredGridLayoutManager; under any other
     * layout manager the adapter never asks for more data. Each call adds a further listener.
     */
    public void initLoadMore(){
        if (mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) mRecyclerView
                    .getLayoutManager();

            mRecyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Read again on every scroll callback, so items appended since the
                            // last load are counted.
                            totalItemCount = linearLayoutManager.getItemCount();

                            // The last item may sit in any column: the greatest of the spans' last positions counts.
                            lastVisibleItem = -1;
                            for (int last : linearLayoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);
                            // totalItemCount > 0 keeps an empty list from triggering. loading is
                            // set even when no listener is attached, so after that only setLoaded
                            // re-arms the trigger.
                            if (totalItemCount > 0 && !loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                loading = true;
                            }
                        }
                    });
        }
    }

    public boolean isAdMobEnable() {
        return adMobEnable;
    }

    public void setAdMobEnable(boolean adMobEnable) {
        this.adMobEnable = adMobEnable;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // CONTENT_TYPE and VIEW_ITEM_ENHANCED both build a ViewHolder from different card layouts
        // and are bound the same way. Each inflated root must be a LinearLayout for the cast.
        if (viewType == CONTENT_TYPE){
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_communique, parent, false);
            ViewHolder vh = new ViewHolder((LinearLayout) v);
            return vh;
        }else if(viewType == VIEW_ITEM_ENHANCED){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_communique1, parent, false);
            ViewHolder vh = new ViewHolder((LinearLayout) v);
            return vh;
        }else if (viewType == AD_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_white, parent, false);
            ViewHolderAdMob viewHolder = new ViewHolderAdMob(v);
            return viewHolder;
        }else if (viewType == AD_TYPE_LARGE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large_white, parent, false);
            ViewHolderAdMob viewHolder = new ViewHolderAdMob(v);
            return viewHolder;
        }else if(viewType == AD_DALVEDEX){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adkoaci, parent, false);
            ViewHolderAdDalvedex viewHolder = new ViewHolderAdDalvedex(v);
            return viewHolder;
        }else{
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);
            ProgressViewHolder viewHolder = new ProgressViewHolder(v);
            return viewHolder;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        // Each card layout must hold a CardView with id card_view containing the thumbnail, the
        // text views and the play icon looked up below.
        if (holder instanceof ViewHolder){

            CardView cardView = (CardView) ((ViewHolder) holder).mLinearLayout
                    .findViewById(R.id.card_view);
            ImageView imageThumbnail = (ImageView) cardView
                    .findViewById(R.id.thumbnail);
            TextView textTitle = (TextView) cardView.findViewById(R.id.info_text);
            TextView textDescription = (TextView) cardView.findViewById(R.id.info_text1);
            TextView textGenre = (TextView) cardView.findViewById(R.id.info_text2);
            TextView textPays = (TextView) cardView.findViewById(R.id.info_text3);
            TextView textReleaseYear = (TextView) cardView.findViewById(R.id.info_text4);
            TextView textKeyWord = (TextView) cardView.findViewById(R.id.info_text6);
            // The font asset is loaded again on every bind.
            Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font1.otf");
            textTitle.setTypeface(font, Typeface.BOLD);
            // Adds -4 px of extra line spacing with multiplier 1, which tightens the title's
            // lines.
            textTitle.setLineSpacing(-4,1);
            // The title goes through MainActivity.ellipsize with a limit of 82. The description is
            // first passed through MainActivity.stripHtml, then ellipsize with 80.
            textTitle.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 82));
            textDescription.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()), 80));
            textGenre.setText(mDataset.get(position).getGenre());
            textPays.setText(mDataset.get(position).getPays());
            textReleaseYear.setText(mDataset.get(position).getReleaseYear());


            // The catch covers only what Picasso throws while the request is built here; the
            // failure is logged under ERREUR.
            try {
                Picasso.get().load(mDataset.get(position).getImage()).placeholder(R.drawable.myloader).into(imageThumbnail);
            }catch (Exception e){
                Log.e("ERREUR", e.toString());
            }

            // String.split returns at least one element for any non-null string, so the first
            // keyword is shown: "a,b" shows "a" and an empty string shows empty text.
            String [] keywords = mDataset.get(position).getKeywords().split(",");
            if (keywords.length>0) {
                textKeyWord.setText(keywords[0]);
            }

            mIc_media_play = (ImageView) cardView.findViewById(R.id.ic_media_play);
            // Types 2 and 3 are videos: show the play icon
            int videoType = mDataset.get(position).getType();
            if (videoType==2 || videoType==3){
                mIc_media_play.setVisibility(View.VISIBLE);
            } else {
                mIc_media_play.setVisibility(View.INVISIBLE);
            }

            // The wave animation, forced to 300 ms, replays every time a card is bound, including
            // when a recycled card scrolls back in.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        }else if (holder instanceof ViewHolderAdMob) {
            // Ad rows span every column of the staggered grid; the instanceof check leaves the
            // params untouched under other layout managers.
            if (holder.itemView.getLayoutParams()instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }else if(holder instanceof ViewHolderAdDalvedex){
            ViewHolderAdDalvedex viewHolderAdDalvedex = (ViewHolderAdDalvedex) holder;
            ImageView imageView = viewHolderAdDalvedex.mAdView;
            // For image ads the image field holds HTML. The regex takes the src of a single-quoted
            // img tag with width='100%', so "<img src='ads/a.png' width='100%'>" yields ads/a.png.
            // Any character other than digits, word characters, slash, colon, underscore, dot or
            // hyphen makes it fail.
            String url=mDataset.get(position).getImage();
            String regEx = "<img src='([\\d\\w\\/:_.-]+)' width='100%'>";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()){
                url = matcher.group(1);
            }else{
                url="";
            }
            try {
                Picasso.get().load(url).fit().placeholder(R.drawable.myloader).into(imageView);
            }catch (Exception e){
                Log.d("PICASSO", e.toString());
            }
            if (holder.itemView.getLayoutParams()instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }else{
            // Only a ProgressViewHolder can reach this branch, since onCreateViewHolder builds no
            // other holder types.
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gives the loading row. For type -1, a non-empty image gives the image ad,
        // otherwise the media name picks the AdMob size. An ad whose media matches neither name
        // falls through to VIEW_ITEM_ENHANCED.
        News o = mDataset.get(position);
        if (o != null && o.getType() == -1) {
            if (!o.getImage().equals(""))
                return AD_DALVEDEX;
            else if (o.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE")){
                return AD_TYPE;
            } else if (o.getMedia().equals("GOOGLE_LARGE_BANNER")){
                return AD_TYPE_LARGE;
            }
        }else if (o != null && position<7){
            return CONTENT_TYPE;
        }
        if(mDataset.get(position) != null){
            return VIEW_ITEM_ENHANCED;
        }

        return VIEW_PROG;
    }

    /**
     * Call after new items are appended so the scroll listener can trigger the next load.
     */
    public void setLoaded() {
        loading = false;
    }


    public boolean isLoading(){
        return loading;
    }

    /**
     * Can be set after construction, because the scroll listener reads the field each time it
     * fires.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener=mOnLoadMoreListener;
    }

    //La classe ViewHolder pour les items
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        /**
         * Keeps only the row root; child views are looked up again on each bind.
         */
        public ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mLinearLayout = linearLayout;

        }
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder{
        // each data item is just a AdView in this case
        public AdView mAdView;
        /**
         * The ad request is sent once, when the holder is created, so a recycled holder keeps the
         * ad it already loaded. The layout needs an AdView with id adView.
         */
        public ViewHolderAdMob(View adView) {
            super(adView);
            mAdView = (AdView) adView.findViewById(R.id.adView);
            // Lancer le chargement d'une nouvelle annonce.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder{
        // each data item is just a AdDalvedex Publicite in this case
        public ImageView mAdView;

        /**
         * The list_item_adkoaci layout must contain an ImageView with id adView.
         */
        public ViewHolderAdDalvedex(View adViewDalvedex) {
            super(adViewDalvedex);
            mAdView = (ImageView) adViewDalvedex.findViewById(R.id.adView);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder{
        // each data item is just a ProgressBar in this case
        public ProgressBar progressBar;

        public ProgressViewHolder(View progressView) {
            super(progressView);
            progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Replaces the data with a fresh copy of the given items, so later changes to the passed list
     * do not reach the adapter, and the list given to the constructor is dropped.
     * notifyDataSetChanged rebinds every row.
     */
    public void setFilter(List<News> communiques){
        mDataset = new ArrayList<>();
        mDataset.addAll(communiques);
        notifyDataSetChanged();
    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same range and with the same flags. A tap
     * then starts an ACTION_VIEW intent for the span's URL from mActivity.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                span.getURL();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                mActivity.startActivity(intent);

            }
        };
        // start, end and flags were read before this, because removing the URLSpan clears its
        // position.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Copies the HTML into a builder and converts every URLSpan in it. Without LinkMovementMethod,
     * taps would not reach the clickable spans.
     */
    protected void setTextViewHTML(TextView text, Spanned html) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
