/*
 * Turns a list of News entries into RecyclerView rows: content cards, two sizes of Google ad rows,
 * image ad rows read from an HTML snippet, and a spinner row for null entries. getItemViewType
 * picks a code for each position from the entry's type, image, media and index. onCreateViewHolder
 * maps that code to a layout and holder class, and onBindViewHolder fills the holder by testing
 * its class. A scroll listener on a staggered grid raises a loading flag and calls the load-more
 * listener as the end nears; the caller lowers the flag with setLoaded. The list is shared with
 * the caller until setFilter swaps in a copy.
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

public class NewsAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns these codes and onCreateViewHolder reads them. VIEW_PROG (0) has no
     * branch of its own there and reaches the spinner row through the final else.
     */
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_DALVEDEX = 4;
    private static final int AD_TYPE_LARGE = 5;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private final int VIEW_ITEM_ENHANCED =3;
    /**
     * initLoadMore reads this list's layout manager once, so the manager must be set before the
     * constructor runs.
     */
    private RecyclerView mRecyclerView;
    /**
     * The scroll listener raises this flag when it requests a load, and only setLoaded lowers it.
     * While it is raised, scrolling requests nothing further.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * This is how many positions before the end a load fires. With 1, it fires once the last
     * visible position plus 1 reaches the item count.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    private ArrayList<News> mDataset;
    private Activity mActivity;
    /**
     * Each content bind overwrites this field, so it refers only to the play icon of the card
     * bound most recently.
     */
    private ImageView mIc_media_play;
    private boolean adMobEnable = false;

    /**
     * The given list is kept rather than copied, so entries the caller adds to it appear after a
     * notify call. The scroll listener is attached at once.
     */
    public NewsAdapter(ArrayList<News> newsDataSet, Activity pActivity, RecyclerView recyclerView) {
        mDataset = newsDataSet;
        mActivity=pActivity;
        mRecyclerView=recyclerView;

        initLoadMore();
    }

    /**
     * A listener is added only for a StaggeredGridLayoutManager. With any other layout manager, or
     * none, onLoadMore is never called. Each call adds one more listener.
     */
    public void initLoadMore() {

        if (mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {

            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Example: with 30 items and last visible positions {27, 29} across the spans,
                    // the max is 29, and 29 + 1 = 30 ≥ 30, so a load fires. With {25, 28}, 28 + 1
                    // = 29 < 30, so nothing happens.
                    totalItemCount = layoutManager.getItemCount();

                    // The last item may sit in any column: the greatest of the spans' last positions counts.
                    lastVisibleItem = -1;
                    for (int last : layoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);

                    // The zero check stops an empty list from requesting a load on its first
                    // scroll.
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // The flag is set after the callback, so a setLoaded made inside
                        // onLoadMore itself is overwritten here. The flag is raised even when no
                        // listener is registered.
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        RecyclerView.ViewHolder vh;
        // Each branch pairs a layout with the holder class that onBindViewHolder later tests. The
        // cast needs the content layouts to have a LinearLayout root.
        if (viewType == CONTENT_TYPE) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info, parent, false);

            vh = new ViewHolder(linearLayout);

        } else if (viewType == VIEW_ITEM_ENHANCED){
            // cardview_info2 uses the same ViewHolder class, so it goes through the same binding
            // code as CONTENT_TYPE.
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info2, parent, false);
            vh = new ViewHolder(linearLayout);

        } else if (viewType == AD_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_adview, parent, false);
            vh = new ViewHolderAdMob(v);
        } else if (viewType == AD_TYPE_LARGE){
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_adview_large, parent, false);
            vh = new ViewHolderAdMob(v);

        } else if (viewType == AD_DALVEDEX) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_adkoaci, parent, false);
            vh = new ViewHolderAdDalvedex(v);
        } else {
            // Any code not listed above ends here, in practice VIEW_PROG for a null entry.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    // Replace the contents of a vh (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {

        // Binding branches on the holder's class, not on the view type, so both content layouts
        // share one path.
        if (vh instanceof ViewHolder) {
            LinearLayout linearLayout = ((ViewHolder) vh).mLinearLayout;
            CardView cardView = linearLayout.findViewById(R.id.card_view);


            ImageView imageView = cardView.findViewById(R.id.thumbnail);
            TextView titleTextTextView = cardView.findViewById(R.id.info_text);
            TextView detailTextTextView = cardView.findViewById(R.id.info_text1);
            TextView genreTextView = cardView.findViewById(R.id.info_text2);
            TextView paysTextView = cardView.findViewById(R.id.info_text3);
            TextView annee=cardView.findViewById(R.id.info_text4);
            TextView vue=cardView.findViewById(R.id.info_text5);


            // The asset font is loaded again on each bind.
            Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font4.ttf");
            titleTextTextView.setTypeface(font);
            titleTextTextView.setLineSpacing(-4,1);

            // The limits 68 and 80 are passed to MainActivity.ellipsize, for the title and for the
            // HTML-stripped description.
            titleTextTextView.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 68));

            detailTextTextView.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()),80));

            genreTextView.setText(mDataset.get(position).getGenre());

            paysTextView.setText(mDataset.get(position).getPays());

            annee.setText(mDataset.get(position).getReleaseYear());

            // findViewById returns null when the inflated layout has no info_text5. The view count
            // is then left out.
            if (vue!=null)
                vue.setText(mDataset.get(position).getVues()+ " Vues");


            // A failure to start the image load is logged under ERREUR, and the rest of the card
            // is still bound.
            try {
                Picasso.get().load(mDataset.get(position).getImage())
                        .placeholder(R.drawable.myloader)
                        .into(imageView);

            } catch (Exception e) {
                Log.e("ERREUR", e.toString());
            }

            mIc_media_play = cardView.findViewById(R.id.ic_media_play);

            //Set icon media_play (types 2 and 3 are playable media)
            int type = mDataset.get(position).getType();

            // Both branches set visibility because holders are reused; a recycled card would
            // otherwise keep the icon state of its earlier entry. INVISIBLE keeps the icon's space
            // in the layout.
            if (type==2 || type==3) {
                mIc_media_play.setVisibility(View.VISIBLE);
            } else mIc_media_play.setVisibility(View.INVISIBLE);


            // The 300 ms set here replaces the duration from the wave resource. The animation
            // replays every time a card is bound, including when it scrolls back into view.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        } else if (vh instanceof ViewHolderAdMob) {

            // Full span makes the ad cover every column of the staggered grid. The ad request was
            // already made when the holder was created, so binding does not reload it.
            if (vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {

                try {
                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams();
                    layoutParams.setFullSpan(true);
                } catch (Exception e) {
                    //Crash
                }

            }
        } else if (vh instanceof ViewHolderAdDalvedex) {

                ImageView imageAd = ((ViewHolderAdDalvedex) vh).mAdView;

                String urlImage = "";

                // The entry's image field holds an HTML image tag, and group 1 is its src. For
                // "<img src='img/ad_1.png' width='100%'>" the result is "img/ad_1.png". Double
                // quotes or another width do not match.
                Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");

                Matcher m = p.matcher(mDataset.get(position).getImage());

                if (m.find()) {
                    urlImage = m.group(1);
                }

                // With no match, urlImage stays empty. Any exception from the load is swallowed,
                // and because the full-span step sits in the same try it is skipped then too.
                try

                {
                    Picasso.get().load(urlImage)
                            .fit()
                            .placeholder(R.drawable.myloader)
                            .into(imageAd);

                    if (vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                        StaggeredGridLayoutManager.LayoutParams layoutParams
                                = (StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams();
                        layoutParams.setFullSpan(true);
                    }

                } catch (Exception e) {
                    //Crash
                }
            }else {
            ((ProgressViewHolder) vh).progressBar.setIndeterminate(true);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count includes null spinner entries and ad entries, so adapter positions index
        // mDataset directly.
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The checks run in this order: ad entries (type -1), then non-null entries at positions 0
        // to 19, then null entries, then everything else. Example: a non-ad entry at position 25
        // gets VIEW_ITEM_ENHANCED. An ad with an empty image and media "GOOGLE_LARGE_BANNER" gets
        // AD_TYPE_LARGE.
        News news = mDataset.get(position);

        //Les PUB GOOGLE
        if (news != null && news.getType() == -1) {
            // A non-empty image marks an ad drawn from HTML. An ad whose media matches neither
            // Google name skips both returns and ends at VIEW_ITEM_ENHANCED, so it is bound as a
            // content card.
            if (!news.getImage().equals(""))
                return AD_DALVEDEX;
            else
            if (news.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE"))
                return AD_TYPE;
            else if (news.getMedia().equals("GOOGLE_LARGE_BANNER"))
                return AD_TYPE_LARGE;

            //Contenu du Site
        } else if (news != null && position < 20) {
            return CONTENT_TYPE;
        } else
        if (mDataset.get(position) == null) {
            return VIEW_PROG;
        }

        return VIEW_ITEM_ENHANCED;
    }

    /**
     * Call this after the new entries are in the list, so the next scroll near the end can request
     * another page.
     */
    public void setLoaded() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Wraps the content card's root; the CardView and text fields inside are looked up by ID on
     * each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mLinearLayout;

        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }

    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {

        public ImageView mAdView;

        public ViewHolderAdDalvedex(View v) {
            super(v);
            mAdView = (ImageView) v.findViewById(R.id.adView);
        }
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {

        public AdView mAdView;

        /**
         * One ad request is made per created holder, so a recycled ad row keeps the ad it first
         * loaded.
         */
        public ViewHolderAdMob(View v) {
            super(v);
            mAdView = (AdView) v.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
        }

    }

    /**
     * Puts a fresh copy of newsList in place and redraws every row. From here on, changes to the
     * list given to the constructor no longer reach the adapter.
     */
    public void setFilter(List<News> newsList) {
        mDataset = new ArrayList<>();
        mDataset.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and with the same flags. A tap
     * then starts an ACTION_VIEW intent for the span's URL from mActivity.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                final String url = span.getURL();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                mActivity.startActivity(browserIntent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Spans can only be swapped on a mutable copy, hence the builder. Each URL span is made
     * clickable, and LinkMovementMethod is what routes taps on the TextView to those spans.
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
}
