/*
 * Feeds a staggered-grid RecyclerView with a mixed list of news cards, advertisement slots and a
 * progress row, and asks for more data when the user scrolls near the end. getItemViewType maps
 * each News entry to a view type, and onCreateViewHolder inflates the matching layout and holder.
 * onBindViewHolder then either fills a news card from the dataset or makes an ad row span all
 * columns. Load-more relies on shared state: the scroll listener sets loading after calling
 * onLoadMore, and the caller must call setLoaded once new items are in, or no further request is
 * made. A null entry in the list stands for the progress row.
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

public class ArchiveAdapter extends RecyclerView.Adapter {
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_TYPE_LARGE = 6;
    private static final int AD_DALVEDEX = 5;
    /**
     * The list the adapter reads; the constructor keeps the caller's list itself, while setFilter
     * swaps in a fresh copy.
     */
    private ArrayList<News> mDataset;
    private Activity mActivity;
    /**
     * Holds the play icon of the most recently bound card; it is reassigned on every news bind.
     */
    private ImageView mIc_media_play;
    private RecyclerView mRecyclerView;
    /**
     * VIEW_ITEM shares the value 1 with CONTENT_TYPE. The view types onCreateViewHolder tells
     * apart (0, 1, 2, 4, 5, 6) must stay distinct, or it picks the wrong layout.
     */
    private static final int VIEW_ITEM = 1;
    private static final int VIEW_ITEM_ENHANCED = 3;
    private static final int VIEW_ITEM_ENHANCED_2 = 4;
    private static final int VIEW_PROG = 0;
    private boolean adMobEnable = false;



    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    /**
     * Refreshed on every scroll event; lastVisibleItem is -1 when no item is visible.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment onLoadMore is requested until setLoaded is called, which blocks
     * repeated requests in between.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    public ArchiveAdapter(ArrayList<News> myDataset, Activity activity, RecyclerView recyclerView) {
        mDataset = myDataset;
        mActivity = activity;
        mRecyclerView = recyclerView;



        // The RecyclerView must already have its StaggeredGridLayoutManager at this point;
        // otherwise no scroll listener is added and load-more never fires.
        initLoadMore();
    }




    /**
     * Adds a scroll listener that requests more items once the last visible position comes within
     * visibleThreshold of the end. Example: with 20 items, last visible position 19 and threshold
     * 1, the test 20 <= 19 + 1 holds, so onLoadMore runs once and loading stays true until
     * setLoaded.
     */
    public void initLoadMore(){

        if (mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {


            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();

                    // The last item may sit in any column: the greatest of the spans' last positions counts.
                    lastVisibleItem = -1;
                    for (int last : linearLayoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);
                    // The totalItemCount > 0 test keeps an empty list from triggering a load;
                    // loading is set even when no listener is registered, so setLoaded is still
                    // needed.
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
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

    /**
     * Each branch inflates one layout for one view type; any type not matched, including
     * VIEW_PROG, gets the progress bar row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == VIEW_ITEM) {
            // create a new view
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info2, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            return viewHolder;
        } else if (viewType == VIEW_ITEM_ENHANCED_2){
            // create a new view
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            return viewHolder;
        } else if (viewType == AD_TYPE) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_adview, parent, false);
                    vh = new ViewHolderAdMob(v);
        } else if (viewType == AD_TYPE_LARGE){
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_adview_large, parent, false);
                    vh = new ViewHolderAdMob(v);
        } else if (viewType == AD_DALVEDEX) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_adkoaci, parent, false);
                    vh = new ViewHolderAdDalvedex(v);
        }else {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.progressbar_item, parent, false);

                    vh = new ProgressViewHolder(v);
        }

        return vh;
    }





    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){

        if (holder instanceof ViewHolder) {
            LinearLayout ln =((ViewHolder) holder).mLinearLayout;
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
            CardView cardView = (CardView) ln.findViewById(R.id.card_view);

        final ImageView imageView = (ImageView) cardView.findViewById(R.id.thumbnail);
        TextView textView = (TextView) cardView.findViewById(R.id.info_text);
        TextView textView1 = (TextView) cardView.findViewById(R.id.info_text1);
        TextView textView2 = (TextView) cardView.findViewById(R.id.info_text2);
        TextView textView3 = (TextView) cardView.findViewById(R.id.info_text3);
        TextView textView5 = (TextView) cardView.findViewById(R.id.info_text5);

        // The font is loaded from assets again on every bind of a news card.
        Typeface myFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font4.ttf");
        textView.setTypeface(myFont);
        textView.setLineSpacing(-4, 1);
        textView.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(),68));

        // The description has its HTML removed before it is shortened to 105 characters, while the
        // title above is cut to 68.
        textView1.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()), 105));
        textView2.setText(mDataset.get(position).getGenre());
        textView3.setText(mDataset.get(position).getPays());
        textView5.setText(String.valueOf(mDataset.get(position).getVues())+" Vues");

            // Picasso shows the loader drawable until the thumbnail arrives.
            Picasso.get().load(mDataset.get(position).getImage()).placeholder(R.drawable.myloader).into(imageView);

            mIc_media_play = (ImageView) cardView.findViewById(R.id.ic_media_play);

            // Types 2 and 3 are playable media
            switch (mDataset.get(position).getType()) {
                case 2:
                case 3:
                    mIc_media_play.setVisibility(View.VISIBLE);
                    break;
                default:
                    mIc_media_play.setVisibility(View.INVISIBLE);
                    break;
            }

            // Every bind replays the wave animation on the card, shortened to 300 ms.
            Animation animation =
                    AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        } else if (holder instanceof ViewHolderAdMob){
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            // Ad rows take the full width of the grid instead of one column; the cast assumes the
            // StaggeredGridLayoutManager set up for load-more.
            layoutParams.setFullSpan(true);

        }else if (holder instanceof  ViewHolderAdDalvedex) {
            ImageView imageView = ((ViewHolderAdDalvedex) holder).mAdView;
            // Pulls the image address out of a single-quoted img tag stored in the entry's image
            // field. For example, <img src='ads/a_1.png' width='100%'> yields ads/a_1.png.
            String pattern = "<img src='([\\d\\w\\/:_.-]+)' width='100%'>";
            String adImage = null;
            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(mDataset.get(position).getImage());
            if (m.find( )) {
                // When nothing matches, adImage stays null and Picasso shows the placeholder.
                adImage = m.group(1);
            }
            Picasso.get().load(adImage).fit().placeholder(R.drawable.myloader).into(imageView);

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }


    }



    @Override
    public int getItemCount() {
        // Ad and progress entries count too, since they live in the same list as the news items.
        return mDataset.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public AdView mAdView;
        /**
         * Each ad holder starts its own ad request as soon as it is created, not when it is bound.
         */
        public ViewHolderAdMob(View itemView) {

            super(itemView);
            mAdView = (AdView) itemView.findViewById(R.id.adView);
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }
    }

    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        public ImageView mAdView;
        public ViewHolderAdDalvedex(View itemView) {
            super(itemView);
            mAdView = (ImageView) itemView.findViewById(R.id.adView);

        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    @Override
    public int getItemViewType(int position) {

        News news = mDataset.get(position);
        // Type -1 marks an advertisement entry
        if (news!=null && news.getType() == -1){
            // For ad entries getImage and getMedia must be non-null, since equals is called on
            // them.
            if (!news.getImage().equals("")) {
                return AD_DALVEDEX;
            }else if (news.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE")) {
                return AD_TYPE;
            }else if (news.getMedia().equals("GOOGLE_LARGE_BANNER")) {
                return AD_TYPE_LARGE;
            }
        } else if (mDataset.get(position) == null) {
            return VIEW_PROG;
        }
        return VIEW_ITEM;
    }

    /**
     * Call this after new items are added, so the next scroll near the end can trigger onLoadMore
     * again.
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
     * Replaces the dataset with a copy of newsList and redraws all rows; later changes to newsList
     * itself are not seen by the adapter.
     */
    public void setFilter(List<News> newsList){
        mDataset= new ArrayList<>();
        mDataset.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range and with the same flags, so a tap
     * opens the link through an ACTION_VIEW intent.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {
                // Open the link in a browser
                final String url = span.getURL();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(browserIntent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Copies the HTML text into an editable builder and converts each URL span. It then sets
     * LinkMovementMethod, without which the spans would not receive taps.
     */
    protected void setTextViewHTML(TextView text, Spanned htmlText)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlText);
        URLSpan[] urls = strBuilder.getSpans(0, htmlText.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
