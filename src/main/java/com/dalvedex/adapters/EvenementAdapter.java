/*
 * Feeds a RecyclerView of Evenement items with event cards, AdMob banners, image ads and a loading
 * row. getItemViewType classifies each entry: type -1 marks an ad and null marks the loading row.
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it from mDataset. A
 * scroll listener is added at construction only under a StaggeredGridLayoutManager. It fires the
 * OnLoadMoreListener once and sets loading until the caller calls setLoaded. setFilter replaces
 * the data with a copy of a new list.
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
import com.dalvedex.models.Evenement;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A raw RecyclerView.Adapter; onBindViewHolder picks the binding with instanceof checks on the
 * holder.
 */
public class EvenementAdapter extends RecyclerView.Adapter {
    private ArrayList<Evenement> mDataset;
    private  Activity mActivity;
    private ImageView mIc_media_play;

    /**
     * VIEW_ITEM shares value 1 with CONTENT_TYPE. Every non-ad, non-null entry is CONTENT_TYPE
     * here, and unmatched values inflate the progress row.
     */
    private final int VIEW_ITEM  = 1;
    private final int VIEW_PROG = 0;
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_DALVEDEX = 4;
    private static final int AD_TYPE_LARGE = 5;

    //Pour le chargement infini
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView mRecyclerView;
    private boolean loading;
    /**
     * For 10 items with last visible positions {8, 9}, 10 <= 9 + 1 holds, so loading starts once
     * the final item shows.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    private boolean adMobEnable = false;

    // Provide a suitable constructor (depends on the kind of dataset)
    public EvenementAdapter(ArrayList<Evenement> myDataset, Activity activity, RecyclerView recyclerView) {
        mDataset = myDataset;
        mActivity = activity;
        mRecyclerView = recyclerView;
        // Needs mRecyclerView set and its layout manager already attached, or no scroll listener
        // is added.
        initLoadMore();
    }

    /**
     * Only a StaggeredGridLayoutManager gets the listener; each call adds another one.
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
                            totalItemCount = linearLayoutManager.getItemCount();

                            // The last item may sit in any column: the greatest of the spans' last positions counts.
                            lastVisibleItem = -1;
                            for (int last : linearLayoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);
                            // An empty list never triggers. loading stays true, even without a
                            // listener, until setLoaded.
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

        // All content entries share one card layout, whose root must be a LinearLayout.
        if (viewType == CONTENT_TYPE){
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_event_list, parent, false);
            ViewHolder vh = new ViewHolder((LinearLayout) v);
            return vh;
        }else if (viewType == AD_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview, parent, false);
            ViewHolderAdMob viewHolder = new ViewHolderAdMob(v);
            return viewHolder;
        }else if (viewType == AD_TYPE_LARGE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large, parent, false);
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
            TextView textTimeLeft = (TextView) cardView.findViewById(R.id.info_text5);
            Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font1.otf");
            textTitle.setTypeface(font);
            textTitle.setLineSpacing(-4,1);
            // The title goes through MainActivity.ellipsize with a limit of 68 before it is shown.
            textTitle.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 68));
            // String.valueOf turns the getVues value into a String, so setText receives text
            // rather than a value it would read as a resource id.
            textTimeLeft.setText(String.valueOf(mDataset.get(position).getVues()));

            // Written as "".equals(...) so a null image does not throw here; a null takes the
            // visible branch.
            if (!"".equals(mDataset.get(position).getImage())) {
                imageThumbnail.setVisibility(View.VISIBLE);
                try {
                    Picasso.get().load(mDataset.get(position).getImage()).placeholder(R.drawable.myloader).into(imageThumbnail);
                } catch (Exception e) {
                    Log.e("ERREUR", e.toString());
                }
            } else {
                // Visibility is set in both branches because holders are recycled: a card hidden
                // for one event must be shown again for the next.
                imageThumbnail.setVisibility(View.GONE);
            }

            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        }else if (holder instanceof ViewHolderAdMob) {
            // The cast assumes a StaggeredGridLayoutManager; the ad row is made to span all
            // columns.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }else if(holder instanceof ViewHolderAdDalvedex){
            ViewHolderAdDalvedex viewHolderAdDalvedex = (ViewHolderAdDalvedex) holder;
            ImageView imageView = viewHolderAdDalvedex.mAdView;
            // The image field is used directly as the image address here, fitted to the view and
            // center-cropped.
            Picasso.get().load(mDataset.get(position).getImage()).fit().centerCrop().placeholder(R.drawable.myloader).into(imageView);
           StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }else{
            // Only ProgressViewHolder remains, since onCreateViewHolder builds no other holder
            // type.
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
        // For type -1, a non-empty image gives the image ad, else the media name picks the AdMob
        // size. An ad matching neither name falls through to CONTENT_TYPE. A null entry gives
        // VIEW_PROG.
        Evenement o = mDataset.get(position);
        if (o != null && o.getType() == -1) {
            if (!o.getImage().equals(""))
                return AD_DALVEDEX;
            else if (o.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE")){
                return AD_TYPE;
            } else if (o.getMedia().equals("GOOGLE_LARGE_BANNER")){
                return AD_TYPE_LARGE;
            }
        }
        if(mDataset.get(position) != null){
            return CONTENT_TYPE;
        }

        return VIEW_PROG;
    }

    /**
     * Call after appending the new page so the scroll listener can fire again.
     */
    public void setLoaded() {
        loading = false;
    }

    public boolean isLoading(){
        return loading;
    }

    /**
     * The scroll listener reads this field on each scroll, so it may be set after construction.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener=mOnLoadMoreListener;
    }

    //La classe ViewHolder pour les items
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout linearLayout) {
            // Holds only the row root; the card's children are found again on each bind.
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder{
        // each data item is just a AdView in this case
        public AdView mAdView;
        public ViewHolderAdMob(View adView) {
            // The ad is requested once, at holder creation, so recycled holders keep their loaded
            // ad. The layout needs an AdView with id adView.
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
         * The list_item_adkoaci layout must provide an ImageView with id adView.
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
     * Copies the given items into a new list, so the adapter no longer shares the caller's list,
     * then rebinds every row.
     */
    public void setFilter(List<Evenement> evenements){
        mDataset = new ArrayList<>();
        mDataset.addAll(evenements);
        notifyDataSetChanged();
    }

    /**
     * Replaces the URLSpan with a ClickableSpan over the same range and flags. A tap starts an
     * ACTION_VIEW intent for its URL from mActivity.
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
        // The span's range and flags were captured first, because removing the URLSpan drops that
        // information.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Every URLSpan in the copied text becomes clickable. LinkMovementMethod is what delivers taps
     * to those spans.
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
