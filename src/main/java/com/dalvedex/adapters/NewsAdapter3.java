/*
 * Feeds a RecyclerView from a list of News items, showing each entry as a content card, a Google
 * ad, an image ad or a loading row. getItemViewType chooses the view type from the item's type,
 * image, media and position, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it from the same entry. A scroll listener added in the constructor asks
 * the OnLoadMoreListener for more once the end of the list is visible, then holds off through the
 * loading flag until setLoaded is called. setFilter replaces the list with a copy of a new one and
 * refreshes all rows.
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

public class NewsAdapter3 extends RecyclerView.Adapter {
    /**
     * Codes handed from getItemViewType to onCreateViewHolder; every code returned must be
     * distinct, because RecyclerView recycles holders per code.
     */
    private static final int VIEW_PROG = 0;
    private static final int VIEW_ITEM_ENHANCED = 3;
    private static final int VIEW_ITEM_ENHANCED_2 = 4;
    private static final int VIEW_ITEM = 1;
    private static final int AD_TYPE = 2;
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE_LARGE = 6;
    private static final int AD_DALVEDEX = 5;

    private boolean adMobEnable = false;
    /**
     * Number of positions from the end at which loading starts; 1 means the last item must be
     * visible.
     */
    private int visibleThreshold = 1;
    /**
     * A null entry shows the loading row and a type -1 entry shows an ad; every other entry is a
     * content card.
     */
    private ArrayList<News> mDataset;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Overwritten on every card bind with that card's icon.
     */
    private ImageView mIc_media_play;
    /**
     * True from the moment a load is requested until setLoaded is called.
     */
    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;

    /**
     * Registers a scroll listener that decides, on each scroll event, whether to ask for the next
     * batch.
     */
    public void initLoadMore() {
        // Only a StaggeredGridLayoutManager is handled; with another layout manager, or none yet,
        // no listener is added and no load is requested.
        if (mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Refreshed on each scroll event; the count > 0 test below stops an empty list
                    // from requesting more.
                    totalItemCount = linearLayoutManager.getItemCount();
                    // The last item may sit in any column: the greatest of the spans' last positions counts.
                    lastVisibleItem = -1;
                    for (int last : linearLayoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);

                    // With visibleThreshold 1, a list of 30 items triggers once position 29 is
                    // visible (30 <= 29 + 1).
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set whether or not a listener exists, blocking further requests until
                        // setLoaded.
                        loading = true;
                    }
                }
            });
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public NewsAdapter3(ArrayList<News> mDataset, Activity activity, RecyclerView recyclerView) {
        this.mDataset = mDataset;
        this.mActivity = activity;
        mRecyclerView = recyclerView;
        // Because the listener is attached here, the layout manager has to be set on the
        // RecyclerView before the adapter is created; calling initLoadMore again adds a second
        // listener.
        initLoadMore();
    }

    public boolean isAdMobEnable() {
        return adMobEnable;
    }

    public void setAdMobEnable(boolean adMobEnable) {
        this.adMobEnable = adMobEnable;
    }


    // Create new views (invoked by the layout manager). Decide which layout to use depending on item's position
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        // Card layouts are cast to LinearLayout for ViewHolder; a layout with another root type
        // would throw ClassCastException.
        if(viewType == VIEW_ITEM){
            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info1, parent, false);
            vh = new ViewHolder(v);

        }else if(viewType == VIEW_ITEM_ENHANCED){
            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info2, parent, false);
            vh = new ViewHolder(v);
        }else if(viewType == VIEW_ITEM_ENHANCED_2){
            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info, parent, false);
            vh = new ViewHolder(v);
        }else if (viewType == AD_TYPE) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview, parent, false);
            // Both Google ad layouts use ViewHolderAdMob, which sends its ad request when
            // constructed, so each holder loads one ad however often it is rebound.
            vh = new ViewHolderAdMob(v);
        }else if (viewType == AD_TYPE_LARGE) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large, parent, false);
            vh = new ViewHolderAdMob(v);
        }else if(viewType == AD_DALVEDEX){
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adkoaci, parent, false);
            vh = new ViewHolderAdDalvedex(v);
        } else{
            // Among the codes getItemViewType can return, only VIEW_PROG lands here.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The holder's class, chosen in onCreateViewHolder from the view type, decides how it is
        // bound.
        if (holder instanceof ViewHolder) {

            LinearLayout linearLayout = ((ViewHolder) holder).mLinearLayout;

            // All card layouts need card_view and the info_text ids; the lookups are repeated on
            // each bind.
            CardView cardView = linearLayout.findViewById(R.id.card_view);
            ImageView thumbnail = cardView.findViewById(R.id.thumbnail);

            TextView title_text = cardView.findViewById(R.id.info_text);
            TextView description_text = cardView.findViewById(R.id.info_text1);
            TextView genre_text = cardView.findViewById(R.id.info_text2);
            TextView pays_text = cardView.findViewById(R.id.info_text3);
            TextView release_year_text = cardView.findViewById(R.id.info_text4);
            TextView vues_text = cardView.findViewById(R.id.info_text5);

            // Creates the typeface from assets again on every card bind.
            title_text.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/font4.ttf"));
            // Reduces the gap between title lines by 4 pixels, keeping the multiplier at 1.
            title_text.setLineSpacing(-4, 1);
            // Title text is passed to MainActivity.ellipsize with 68; the description is passed
            // through MainActivity.stripHtml, then ellipsize with 80.
            title_text.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 68));
            description_text.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()), 80));
            genre_text.setText(mDataset.get(position).getGenre());
            pays_text.setText(mDataset.get(position).getPays());
            release_year_text.setText(mDataset.get(position).getReleaseYear());
            // Unlike the other fields, this one is used without a null check, so the card layouts
            // bound here need an info_text5 view; e.g. 350 views show as "350 Vues".
            vues_text.setText(mDataset.get(position).getVues() + " Vues");

            // The placeholder stays visible while Picasso fetches the image in the background.
            Picasso.get().load(mDataset.get(position).getImage())
                    .placeholder(R.drawable.myloader)
                    .into(thumbnail);

            mIc_media_play = cardView.findViewById(R.id.ic_media_play);

            final int type = mDataset.get(position).getType();

            // Types 2 and 3 get the play icon; INVISIBLE still reserves its space so cards keep
            // the same layout.
            if (type == 2 || type == 3) {
                mIc_media_play.setVisibility(View.VISIBLE);
            } else {
                mIc_media_play.setVisibility(View.INVISIBLE);
            }

            // The card replays the 300 ms wave animation on each bind, including when scrolled
            // back into view.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);
        } else if (holder instanceof ViewHolderAdMob) {
            // Get the staggered grid view layout params
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            // Set if you need it
            lp.setFullSpan(true);
        }else if (holder instanceof ViewHolderAdDalvedex) {
            ImageView imageView = ((ViewHolderAdDalvedex) holder).mAdView;
            // Group 1 is the src of a single-quoted img tag followed by width='100%'; for "<img
            // src='img/ad_1.png' width='100%'>" it is "img/ad_1.png", and only digits, word
            // characters, slashes, colons, underscores, dots and hyphens are accepted.
            String regEx = "<img src='([\\d\\w\\/:_.-]+)' width='100%'>";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(mDataset.get(position).getImage());
            // Remains empty when no matching tag is found in the image field.
            String imageLink = "";
            if (matcher.find()){
                // get 1st matched string in the group
                imageLink = matcher.group(1);
            }
            try {
            // A throw from the load call is logged and skips the full-span step, so the ad then
            // fills only one column.
            Picasso.get().load(imageLink).fit()
                    .placeholder(R.drawable.myloader)
                    .into(imageView);
                // Get the staggered grid view layout params
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                // Set if you need it
                lp.setFullSpan(true);
            }catch (Exception e) {
                Log.d("PICASSO", e.toString());
            }
        }else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Loading rows and ads count as positions along with the cards.
        return mDataset.size();
    }

    // Items of type -1 are ads; other items pick a card layout by position, null items show the progress bar
    @Override
    public int getItemViewType(int position) {
        News item = mDataset.get(position);
        // A non-empty image wins over the media value; an ad with an empty image and neither
        // Google media name reaches the last return and is bound as a VIEW_ITEM_ENHANCED card.
        if (item != null && item.getType() == -1) {
            if(!item.getImage().equals("")){
                return AD_DALVEDEX;
            }
            if (item.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE")) {
                return AD_TYPE;
            }
            if (item.getMedia().equals("GOOGLE_LARGE_BANNER")) {
                return AD_TYPE_LARGE;
            }
        } else if (item != null && position < 16) {
            // Non-ad items at positions 0 to 15 use cardview_info1 and those from 16 on use
            // cardview_info2; e.g. position 10 gives VIEW_ITEM and position 20 gives
            // VIEW_ITEM_ENHANCED.
            return VIEW_ITEM;
        }else {
            // Reached for null items at any position and for items at position 16 or later; only
            // the null ones become the loading row.
            if (mDataset.get(position) == null) {
                return VIEW_PROG;
            }
            return VIEW_ITEM_ENHANCED;
        }

        return VIEW_ITEM_ENHANCED;
    }

    /**
     * Call after the new items are in the list; until then the scroll listener requests nothing
     * more.
     */
    public void setLoaded() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Read by the scroll listener at the moment it fires, so it can be set any time after
     * construction.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setFilter(List<News> filteredModels) {
        // The adapter keeps its own copy, so later changes to filteredModels do not reach it; the
        // loading flag is not reset.
        mDataset = new ArrayList<>();
        mDataset.addAll(filteredModels);
        notifyDataSetChanged();
    }

    /**
     * Replaces a URLSpan with a ClickableSpan that, on click, starts an ACTION_VIEW intent for the
     * span's URL from the activity.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((url)));
                mActivity.startActivity(browserIntent);
            }
        };
        // Same start, end and flags as the URLSpan, which is removed so that only the new span
        // handles the tap.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, Spanned html)
    {
        // A mutable copy is needed because the given Spanned may not allow span changes.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links do
        // nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a LinearLayout (card_view)
        public LinearLayout mLinearLayout;

        /**
         * Holds the inflated LinearLayout; the card's inner views are looked up during binding.
         */
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            // Requires progressBar1 in the progress layout.
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        // each data item is just an AdView
        public AdView mAdView;

        public ViewHolderAdMob(View v) {
            super(v);
            mAdView = (AdView) v.findViewById(R.id.adView);
            // Built with defaults and loaded immediately when the holder is created.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        // each data item is just an ImageView
        public ImageView mAdView;

        public ViewHolderAdDalvedex(View v) {
            super(v);
            // Keeps the ImageView that the image ad is loaded into.
            mAdView = (ImageView) v.findViewById(R.id.adView);
        }
    }
}
