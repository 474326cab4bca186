/*
 * Feeds a RecyclerView with a mixed list of News items. Each item's type, image and media fields
 * decide how it shows: as an event card, a section header, a loading spinner, a Google ad or an
 * image ad. getItemViewType maps each position to a view-type code, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder fills that holder from the same list entry.
 * A null entry in the list stands for the spinner row. Load-more works through the loading flag:
 * once initLoadMore has been called, scrolling near the end fires the OnLoadMoreListener and sets
 * loading, and setLoaded must be called before another request can fire.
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

public class SousEvenementAdapter extends RecyclerView.Adapter {
    private Activity mActivity;
    /**
     * Read by getItemViewType and by every bind. setFilter replaces it wholesale, so positions
     * always refer to the current list.
     */
    private ArrayList<News> mDataset;
    private RecyclerView mRecyclerView;

    /**
     * The view-type codes must differ except where two names mean the same card. CONTENT_TYPE and
     * VIEW_ITEM are both 1, and onCreateViewHolder turns any code it does not list into a card.
     */
    private static final int VIEW_PROG = 0;
    private static final int CONTENT_TYPE=1;
    private final static int VIEW_ITEM = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_TYPE_LARGE = 6;
    private static final int AD_DALVEDEX = 5;
    private static final int VIEW_HEADER = 3;
    private static final int VIEW_ITEM_ENHANCED_2 = 4;

    /**
     * True from the moment a load-more request fires until setLoaded is called; while it is true,
     * scrolling triggers nothing more.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * How close to the end, in positions, the furthest visible item must come before more data is
     * requested; initLoadMore uses it.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    /**
     * Reassigned on every card bind, so it holds the play icon of the card bound most recently.
     */
    private ImageView mIc_media_play;
    private boolean adMobEnable = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;

        public ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    /**
     * Row shown for a null list entry.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The ad request is built and sent once, when the holder is created, so rebinding a recycled
     * ad holder sends no new request.
     */
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public ViewHolderAdMob(View v) {
            super(v);
            mAdView = v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Image ad row; its image URL is pulled out of the item's image field during binding.
     */
    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        public ImageView mAdView;

        public ViewHolderAdDalvedex(View v) {
            super(v);
            mAdView = v.findViewById(R.id.adView);
        }
    }

    /**
     * Section header row, used for items whose type is -2.
     */
    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView mHeader;
        public TextView mPeriode;

        public ViewHolderHeader(View v) {
            super(v);
            mHeader=v.findViewById(R.id.header_event);
            mPeriode=v.findViewById(R.id.periode_event);
        }
    }

    public SousEvenementAdapter(ArrayList<News> dataset, Activity activity, RecyclerView recyclerView) {
        mDataset = dataset;
        mActivity = activity;
        mRecyclerView = recyclerView;

    }

    /**
     * Must be called by the owner after the RecyclerView has its layout manager. If that manager
     * is not a StaggeredGridLayoutManager, no listener is added and load-more never fires. Each
     * call adds one more scroll listener.
     */
    public void initLoadMore() {
        if(mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager){
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    // The last item may sit in any column: the greatest of the spans' last positions counts.
                    lastVisibleItem = -1;
                    for (int last : linearLayoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);

                    // With visibleThreshold 1 and 20 items, the request fires once the furthest
                    // visible position reaches 19, since 20 <= 19 + 1. An empty list, with a count
                    // of 0, never fires.
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so further scrolling stays idle
                        // until setLoaded is called.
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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == AD_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview, parent, false);

            vh = new ViewHolderAdMob(v);
        }else if (viewType == AD_TYPE_LARGE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large, parent, false);

            vh = new ViewHolderAdMob(v);
        }else if (viewType == AD_DALVEDEX) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adkoaci, parent, false);

            vh = new ViewHolderAdDalvedex(v);
        } else if (viewType == VIEW_PROG) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);

            vh = new ProgressViewHolder(v);
        } else if (viewType == VIEW_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_subevent, parent, false);

            vh = new ViewHolderHeader(v);
        }else {
            // The cast requires the root of cardview_event to be a LinearLayout, which ViewHolder
            // needs.
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_event, parent, false);
            vh = new ViewHolder(v);
        }


        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {

            LinearLayout linearLayout = ((SousEvenementAdapter.ViewHolder) holder).mLinearLayout;
            CardView cardView = linearLayout.findViewById(R.id.card_view);

            ImageView thumbnail = cardView.findViewById(R.id.thumbnail);
            TextView infoText = cardView.findViewById(R.id.info_text);
            TextView infoText1 = cardView.findViewById(R.id.info_text1);
            TextView infoText2 = cardView.findViewById(R.id.info_text2);
            TextView infoText3 = cardView.findViewById(R.id.info_text3);
            TextView infoText4 = cardView.findViewById(R.id.info_text4);

            // The font is loaded from assets again on every bind of a card.
            Typeface typeFace = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font1.otf");
            infoText.setTypeface(typeFace, Typeface.BOLD);
            infoText.setLineSpacing(-4, 1);
            // The title goes through MainActivity.ellipsize with a limit of 68. The description on
            // the next line is first stripped of HTML and then limited to 80.
            infoText.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 68));
            infoText1.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()), 80));
            infoText2.setText(mDataset.get(position).getGenre());
            infoText3.setText(mDataset.get(position).getPays());
            infoText4.setText(mDataset.get(position).getDate_evenement());

            // The placeholder shows until Picasso has loaded the item's image URL into the
            // thumbnail.
            Picasso.get().load(mDataset.get(position).getImage()).placeholder(R.drawable.myloader).into(thumbnail);
            mIc_media_play = cardView.findViewById(R.id.ic_media_play);
            // Types 2 and 3 carry playable media
            if (mDataset.get(position).getType() == 2 || mDataset.get(position).getType() == 3){
                mIc_media_play.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the icon's space in the layout, so cards with
                // and without media keep the same layout.
                mIc_media_play.setVisibility(View.INVISIBLE);
            }
            // The wave animation's own duration is replaced by 300 ms. It replays every time a
            // card is bound, including when the list scrolls back to it.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);
        } else if (holder instanceof ViewHolderHeader){

            ViewHolderHeader header=((ViewHolderHeader) holder);
            TextView mHeader=header.mHeader;
            TextView mPeriode=header.mPeriode;


            // Headers show the item's title and release year instead of the card fields.
            mHeader.setText(mDataset.get(position).getTitle());
            mPeriode.setText(mDataset.get(position).getReleaseYear());

        } else if (holder instanceof ViewHolderAdMob) {
            // The cast needs a StaggeredGridLayoutManager. Full span stretches the ad row across
            // all columns.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof ViewHolderAdDalvedex) {
            ImageView mAdView = ((ViewHolderAdDalvedex) holder).mAdView;
            // The markup must match exactly: an img tag with single-quoted src and width='100%'.
            // If it does not, url stays null and Picasso shows the placeholder.
            Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");
            Matcher m = p.matcher(mDataset.get(position).getImage());
            String url = null;
            if (m.find())
                url = m.group(1);
            // fit() scales the downloaded image to the measured size of the ImageView.
            Picasso.get().load(url).fit().placeholder(R.drawable.myloader).into(mAdView);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemCount() {
        // Null spinner entries count as items too.
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters. Type -1 means an ad, and a non-empty image field wins over the media
        // name. A null entry gives the spinner and type -2 gives a header. A type -1 item with an
        // empty image and an unknown media name falls through to VIEW_ITEM and is shown as a card.
        // For example, type -1 with an empty image and media GOOGLE_LARGE_BANNER gives 6.
        News news = mDataset.get(position);
        if (news != null && news.getType() == -1 ) {
            if (!news.getImage().equals("")) {
                return AD_DALVEDEX;
            } else if (news.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE")) {
                return AD_TYPE;
            } else if (news.getMedia().equals("GOOGLE_LARGE_BANNER")) {
                return AD_TYPE_LARGE;
            }
        } else if(news==null){
            return VIEW_PROG;
        }else if (news.getType() == -2){
            return VIEW_HEADER;
        }

        return VIEW_ITEM;
    }

    /**
     * The owner calls this once the requested items are in the list; until then no new load-more
     * request can fire.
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
     * Copies the given models into a fresh list, so later changes to the caller's list are not
     * seen, and the list passed to the constructor is dropped. Every row is then redrawn.
     */
    public void setFilter(List<News> models){
        mDataset=new ArrayList<>();
        mDataset.addAll(models);
        notifyDataSetChanged();
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags. A
     * click on it opens the link's URL through an ACTION_VIEW intent started from mActivity.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(span.getURL()));
                mActivity.startActivity(browseIntent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Wraps the Spanned text in a SpannableStringBuilder so its link spans can be swapped, then
     * converts each one. LinkMovementMethod is set last; without it the TextView would not pass
     * taps on to the clickable spans.
     */
    protected void setTextViewHTML(TextView text, Spanned html)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        // getSpans returns a new array, so removing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
