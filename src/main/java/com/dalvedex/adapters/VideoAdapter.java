/*
 * Feeds a RecyclerView with DalvedexObject items shown as video cards with title, description,
 * view count and genre. Google ad rows, image ad rows and a spinner row for null entries are mixed
 * in. getItemViewType picks a view-type code for each position, onCreateViewHolder builds the
 * matching holder, and onBindViewHolder fills it from the same entry. The constructor registers
 * the load-more scroll listener itself, so the RecyclerView must already have its layout manager
 * when the adapter is built. After a load-more request fires, setLoaded must be called before
 * another can fire.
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
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.models.DalvedexObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoAdapter extends RecyclerView.Adapter {

    /**
     * Kept only so that initLoadMore can read the layout manager and attach the scroll listener.
     */
    private final RecyclerView mRecyclerView;
    private Activity mActivity;
    /**
     * The wildcard lets callers pass a list of any DalvedexObject subclass. Through this field,
     * items can be read but not added, except null.
     */
    private ArrayList<? extends DalvedexObject> mDataset;
    private static final int VIEW_PROG = 0;
    private final static int VIEW_ITEM = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_TYPE_LARGE =6;
    private static final int AD_DALVEDEX = 5;
    /**
     * True from the moment a request fires until setLoaded is called.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * A request fires once the furthest visible item is within 5 positions of the end.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;

        public ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public ViewHolderAdMob(View v) {
            super(v);
            mAdView = (AdView) v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Image ad row; its URL comes from the item's image markup at bind time.
     */
    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        public ImageView mAdView;

        public ViewHolderAdDalvedex(View v) {
            super(v);
            mAdView = v.findViewById(R.id.adView);
        }
    }

    public VideoAdapter(ArrayList<? extends DalvedexObject> dataset, Activity activity, RecyclerView recyclerView) {
        mDataset = dataset;
        mActivity = activity;
        mRecyclerView = recyclerView;
        // Runs at once. If the RecyclerView has no StaggeredGridLayoutManager yet, no listener is
        // added, and setting one later does not change that.
        initLoadMore();

    }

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
                    // With 30 items and threshold 5, it fires when the furthest visible position
                    // reaches 25, since 30 <= 25 + 5; at 24 it waits.
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even with no listener, which blocks later requests until setLoaded
                        // is called.
                        loading = true;
                    }
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;

        // Any code not matched here falls through to the spinner layout, not to a card.
        if (viewType == VIEW_ITEM) {
            LinearLayout v1 = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_video, parent, false);
            vh = new ViewHolder(v1);
        }else if (viewType == AD_TYPE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview, parent, false);
            vh = new ViewHolderAdMob(v);
        }else if (viewType == AD_TYPE_LARGE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large, parent, false);

            vh = new ViewHolderAdMob(v);
        }else if (viewType == AD_DALVEDEX) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adkoaci, parent, false);

            vh = new ViewHolderAdDalvedex(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);

            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            LinearLayout linearLayout = ((ViewHolder) holder).mLinearLayout;
            CardView cardView = (CardView)linearLayout.findViewById(R.id.card_view);

            ImageView thumbnail = (ImageView) cardView.findViewById(R.id.thumbnail);
            TextView infoText = (TextView) cardView.findViewById(R.id.info_text);
            TextView infoText1 = (TextView) cardView.findViewById(R.id.info_text1);
            TextView infoText2 = (TextView) cardView.findViewById(R.id.info_text2);
            TextView infoText3 = (TextView) cardView.findViewById(R.id.info_text3);

            Typeface typeFace = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font1.otf");
            infoText.setTypeface(typeFace);
            infoText.setLineSpacing(-4 , 1 );
            // Title and description are set in full here, with no shortening.
            infoText.setText(mDataset.get(position).getTitle());
            infoText1.setText(mDataset.get(position).getDescription());
            // The view count is shown with a suffix, for example 12 Vue(s).
            infoText2.setText("" +mDataset.get(position).getVues()+ " Vue(s)");
            infoText3.setText(mDataset.get(position).getGenre());

            // No placeholder is set here, unlike in the ad row.
            Picasso.get().load(mDataset.get(position).getImage()).fit().centerCrop().into(thumbnail);
            PicassoTools.clearCache(Picasso.get());
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof ViewHolderAdMob) {
            // The cast needs a StaggeredGridLayoutManager; full span stretches the ad across all
            // columns.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof ViewHolderAdDalvedex) {
            ImageView mAdView = ((ViewHolderAdDalvedex) holder).mAdView;
            // The markup must be an img tag with a single-quoted src and width='100%'. A failed
            // match leaves url as an empty string here, not null.
            Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");
            Matcher m = p.matcher(mDataset.get(position).getImage());
            String url = "";
            if (m.find())
                url = m.group(1);
            // Any exception thrown while starting the load is logged under the PICASSO tag, and
            // binding goes on to set the full span.
            try {
                Picasso.get().load(url).fit().placeholder(R.drawable.myloader).into(mAdView);
            } catch (Exception e) {
                Log.d("PICASSO", e.toString());
            }
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is no header code here. Type -1 items become ads, with a non-empty image field
        // checked before the media name, and a null entry becomes the spinner. Everything else is
        // a video card, including a type -1 item with an empty image and an unmatched media name.
        DalvedexObject item = mDataset.get(position);
        if (item != null  && item.getType()==-1){
            if (!item.getImage().equals("")) {
                return AD_DALVEDEX;
            }else if(item.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE")){
                return AD_TYPE;
            } else if(item.getMedia().equals("GOOGLE_LARGE_BANNER")){
                return AD_TYPE_LARGE;
            }
        }else if (item == null)
            return VIEW_PROG;
        return VIEW_ITEM;
    }

    /**
     * The owner calls this once the requested items are in the list, which lets the next request
     * fire.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same range and with the same flags. A tap on
     * it opens the URL through an ACTION_VIEW intent started from mActivity.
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
     * Copies the Spanned text into a builder so its spans can be changed, converts each link, then
     * sets LinkMovementMethod so that taps reach the clickable spans.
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
