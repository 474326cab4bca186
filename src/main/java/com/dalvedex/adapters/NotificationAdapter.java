/*
 * Shows a list of News entries in a RecyclerView with three kinds of rows: content cards,
 * banner-ad rows and a progress spinner. getItemViewType picks the row kind for each position from
 * the entry's type code, or from a null entry. The constructor adds a scroll listener to a
 * staggered-grid layout. The listener calls the registered OnLoadMoreListener when the last
 * visible position comes within visibleThreshold of the end, then sets the shared loading flag so
 * it does not fire again. The caller must call setLoaded after adding the next page to re-arm it,
 * and setFilter replaces the backing list with a copy and redraws.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

public class NotificationAdapter extends RecyclerView.Adapter {
    /**
     * Backing list: a null element marks the spinner row, and an element whose type is -1 becomes
     * an ad row.
     */
    private ArrayList<News> mDataset;
    private Activity mActivity;
    private ImageView mIc_media_play;

    private final int VIEW_ITEM = 1;
    /**
     * Returned by getItemViewType for a null entry; onCreateViewHolder sends it, like any code it
     * does not match, to the progress-bar layout.
     */
    private final int VIEW_PROG = 0;
    /**
     * Handled in onCreateViewHolder with the cardview_info2 layout and bound exactly like a
     * content card, since it uses the same ViewHolder.
     */
    private final int VIEW_ITEM_ENHANCED =3;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    /**
     * Both are refreshed on every scroll event, and only the scroll listener reads them.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a load-more request fires and cleared only by setLoaded; while it is true the
     * scroll listener will not fire again.
     */
    private boolean loading;

    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView mRecyclerView;

    /**
     * Shares the value 1 with VIEW_ITEM; every non-null entry whose type is not -1 gets this view
     * type.
     */
    private static final int CONTENT_TYPE = 1;
    /**
     * Used for entries whose type code is -1.
     */
    private static final int AD_TYPE = 2;

    private boolean adMobEnable = false;

    /**
     * The RecyclerView must already have its layout manager set, because initLoadMore checks it
     * right away; if it is not set, no scroll listener is added.
     */
    public NotificationAdapter(ArrayList<News> myDataset, Activity a, RecyclerView recyclerView) {
        mDataset = myDataset;
        mActivity = a;
        mRecyclerView = recyclerView;
        initLoadMore();
    }

    /**
     * Only a StaggeredGridLayoutManager gets the listener, so with any other layout manager
     * load-more never fires. Each call adds one more listener.
     */
    public void initLoadMore() {

        if (mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    try{
                        // findLastVisibleItemPositions returns one position per span. Index 1 is
                        // the second span's last visible item; with a single span the array has
                        // length 1, so the index throws and the catch uses span 0.
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPositions(null)[1];
                    }catch (Exception ex){
                        // Fall back to the first span when there is no second one
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPositions(null)[0];
                    }

                    // Example: with 20 items and threshold 1, loading starts once the last visible
                    // position reaches 19, since 20 <= 19 + 1. The totalItemCount > 0 test keeps
                    // an empty list from triggering it.
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so setLoaded is still needed
                        // before it can trigger again.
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
     * Maps the view type to a layout: 1 to the notification card, 3 to the alternative info card
     * (both use ViewHolder), 2 to an ad row, and anything else, VIEW_PROG included, to the
     * progress-bar row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == CONTENT_TYPE) {
            // Create a new view.
            LinearLayout mLinearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_notification, parent, false);
            vh = new NotificationAdapter.ViewHolder(mLinearLayout);
        }
        else if(viewType == VIEW_ITEM_ENHANCED){
            // Create a new view.
            LinearLayout mLinearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info2, parent, false);
            vh = new NotificationAdapter.ViewHolder(mLinearLayout);
        }
        else if(viewType == AD_TYPE){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_adview, parent, false);
            vh = new NotificationAdapter.ViewHolderAdMob(v);
        }
        else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            vh = new NotificationAdapter.ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Both card layouts use ViewHolder, so this branch binds either one; its child views are
        // looked up again on each bind rather than kept in the holder.
        if (holder instanceof ViewHolder) {
            CardView c = (CardView) ((ViewHolder)holder).mLinearLayout.findViewById(R.id.card_view);
            ImageView thumbnail   = (ImageView) c.findViewById(R.id.thumbnail);
            TextView info_text    = (TextView) c.findViewById(R.id.info_text);
            TextView info_text1   = (TextView) c.findViewById(R.id.info_text1);
            TextView info_text2   = (TextView) c.findViewById(R.id.info_text2);
            TextView info_text3   = (TextView) c.findViewById(R.id.info_text3);
            TextView info_text4   = (TextView) c.findViewById(R.id.info_text4);
            // The font is loaded from assets on every bind.
            Typeface tf = Typeface.createFromAsset(mActivity.getAssets(),"fonts/font4.ttf");
            info_text.setTypeface(tf);
            info_text.setLineSpacing(-4, 1);
            // MainActivity.ellipsize cuts the title to 68 characters and the HTML-stripped
            // description to 105.
            info_text.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 68));
            info_text1.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()), 105));
            info_text2.setText(mDataset.get(position).getGenre());
            info_text3.setText(mDataset.get(position).getPays());
            info_text4.setText(mDataset.get(position).getReleaseYear());
            // Any exception while starting the image load is logged, and the rest of the card is
            // still bound.
            try {
                Picasso.get().load(mDataset.get(position).getImage()).placeholder(R.drawable.myloader).into(thumbnail);
            } catch (Exception ex) {
                Log.e("ERREUR", ex.toString());
            }

            // The field is overwritten on every bind, so it refers only to the most recently bound
            // card.
            mIc_media_play = (ImageView) c.findViewById(R.id.ic_media_play);
            // Type codes 2 and 3 show the play icon. INVISIBLE rather than GONE keeps the card the
            // same size either way.
            if(mDataset.get(position).getType() == 2 || mDataset.get(position).getType() == 3) {
                mIc_media_play.setVisibility(View.VISIBLE);
            }else{
                mIc_media_play.setVisibility(View.INVISIBLE);
            }

            // Animate card
            Animation hyperspaceJump = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            // The wave animation is shortened to 300 ms and replays each time a card is bound,
            // recycled cards included.
            hyperspaceJump.setDuration(300);
            c.startAnimation(hyperspaceJump);
        }
        else if (holder instanceof ViewHolderAdMob) {

        }
        else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Type -1 gives an ad row, a null entry gives the progress row, and every other entry gives a
     * content card.
     */
    @Override
    public int getItemViewType(int position) {

        News news = mDataset.get(position);
        if (news != null){
            if(news.getType() == -1) {
                return AD_TYPE;
            }
        }
        
        // At this point a non-null entry has a type other than -1.
        return  mDataset.get(position) != null ? CONTENT_TYPE : VIEW_PROG;
    }

    /**
     * Call this after new items are added so the scroll listener can request the next page.
     */
    public void setLoaded() {
        loading = false;
    }

    public boolean isLoading(){
        return loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Copies newsList into a fresh list, so later changes to the caller's list do not show up
     * here. notifyDataSetChanged then rebinds every row.
     */
    public void setFilter(List<News> newsList) {
        mDataset = new ArrayList<>();
        mDataset.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Each ad holder requests its ad once, when it is created. onBindViewHolder does nothing for
     * this holder, so a recycled ad row keeps the ad it already loaded.
     */
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public ViewHolderAdMob(View view) {
            super(view);
            mAdView = (AdView) view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Holds only the root layout; the card and its children are found at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }

    /**
     * Found by the id progressBar1 and set to indeterminate on each bind.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }
}
