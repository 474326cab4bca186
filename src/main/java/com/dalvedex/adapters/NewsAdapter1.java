/*
 * Turns News entries into RecyclerView rows and asks for more entries as a staggered grid nears
 * its end. getItemViewType decides each row's code, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills it by testing the holder's class. The loading flag
 * is shared by the scroll listener, which raises it, and setLoaded, which the caller uses to lower
 * it. Title and description are bound under separate guards, so a failure in either is logged and
 * the card still fills.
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
 * Feeds a RecyclerView of News items mixing content cards, ad rows and a progress row, with a null
 * entry standing for the progress row. Only the first 7 positions use cardview_info1 here.
 */
public class NewsAdapter1 extends RecyclerView.Adapter {

    /**
     * getItemViewType and onCreateViewHolder share these codes. 0 has no branch of its own in
     * onCreateViewHolder and reaches the progress row through the final else.
     */
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_DALVEDEX = 4;
    private static final int AD_TYPE_LARGE = 5;
    private static final int VIEW_ITEM = 1;
    private static final int VIEW_PROG = 0;
    private static final int VIEW_ITEM_ENHANCED =3;
    /**
     * initLoadMore reads this list once, so its layout manager has to be set before this adapter
     * is built.
     */
    private RecyclerView mRecyclerView;
    /**
     * The scroll listener raises this flag when it requests a load, and only setLoaded lowers it.
     * While it is raised, no further request is made.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * This is the number of positions before the end at which a load fires. The test is itemCount
     * <= lastVisible + 1.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    private ArrayList<News> mDataset;
    private Activity mActivity;
    /**
     * Every content bind overwrites this field, so it refers only to the most recent card's play
     * icon.
     */
    private ImageView mIc_media_play;
    private boolean adMobEnable = false;

    /**
     * Keeps the caller's list itself rather than a copy, and attaches the end-of-list listener
     * immediately.
     */
    public NewsAdapter1(ArrayList<News> newsDataSet, Activity pActivity, RecyclerView recyclerView) {
        mDataset = newsDataSet;
        mActivity=pActivity;
        mRecyclerView=recyclerView;

        initLoadMore();
    }

    /**
     * Nothing is attached unless the layout manager is a StaggeredGridLayoutManager, so other
     * layouts never reach onLoadMore. Each call adds another listener.
     */
    public void initLoadMore() {

        if (mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {

            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Example: with 12 items and last visible positions {10, 11} across the spans,
                    // the max is 11, and 11 + 1 = 12 ≥ 12, so a load is requested. {8, 9} gives 9
                    // + 1 = 10 < 12, so there is no request.
                    totalItemCount = layoutManager.getItemCount();

                    // The last item may sit in any column: the greatest of the spans' last positions counts.
                    lastVisibleItem = -1;
                    for (int last : layoutManager.findLastVisibleItemPositions(null)) lastVisibleItem = Math.max(lastVisibleItem, last);

                    // With zero items the check is off, so an empty grid requests nothing.
                    if (totalItemCount > 0 && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // The flag is raised even without a listener, and after the callback, so
                        // calling setLoaded from inside onLoadMore has no lasting effect.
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
     * Create new views (invoked by the layout manager)
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        RecyclerView.ViewHolder vh;
        // The holder class chosen here decides which branch of onBindViewHolder runs. Both content
        // layouts need a LinearLayout root for the cast.
        if (viewType == CONTENT_TYPE) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info1, parent, false);

            vh = new ViewHolder(linearLayout);

        } else if (viewType == VIEW_ITEM_ENHANCED){
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_info2, parent, false);
            vh = new ViewHolder(linearLayout);

        }  else if (viewType == AD_TYPE) {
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
            // VIEW_PROG ends up here, as does any code not listed above.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    /**
     * Replace the contents of a vh (invoked by the layout manager)
     * @param vh
     * @param position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {

        // Both content layouts go through this branch because they share the ViewHolder class.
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


            Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font4.ttf");
            titleTextTextView.setTypeface(font);
            titleTextTextView.setLineSpacing(-4,1);

            // Title and description each get their own try. An exception from either is logged
            // under ERREUR, and binding goes on with the remaining fields.
            try {
                titleTextTextView.setText(MainActivity.ellipsize(mDataset.get(position).getTitle(), 68));

            } catch (Exception e) {
                Log.e("ERREUR", e.toString());

            }

            try {
                detailTextTextView.setText(MainActivity.ellipsize(MainActivity.stripHtml(mDataset.get(position).getDescription()), 80));

            } catch (Exception e) {
                Log.e("ERREUR", e.toString());

            }

            // These setters and the view count run outside any try, so an exception here stops the
            // bind of this card.
            genreTextView.setText(mDataset.get(position).getGenre());

            paysTextView.setText(mDataset.get(position).getPays());

            annee.setText(mDataset.get(position).getReleaseYear());

            // There is no null check here, so every layout bound through ViewHolder has to contain
            // info_text5.
            vue.setText(mDataset.get(position).getVues()+ " Vues");


            // A failure to start the image request is logged at debug level under PICASSO instead
            // of at error level.
            try {
                Picasso.get().load(mDataset.get(position).getImage())
                        .placeholder(R.drawable.myloader)
                        .into(imageView);

            } catch (Exception e) {
                Log.d("PICASSO", e.toString());
            }

            mIc_media_play = cardView.findViewById(R.id.ic_media_play);

            //Set icon media_play (types 2 and 3 are playable media)
            int type = mDataset.get(position).getType();

            // Visibility is set in both cases because a recycled card keeps what it last showed.
            // INVISIBLE, unlike GONE, keeps the icon's room.
            if (type==2 || type==3) {
                mIc_media_play.setVisibility(View.VISIBLE);
            } else mIc_media_play.setVisibility(View.INVISIBLE);


            // Cards animate again when scrolled back into view, since this runs on every bind. The
            // 300 ms replaces the resource's own duration.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        } else if (vh instanceof ViewHolderAdMob) {

            // Full span makes the Google ad take the whole width of the grid. The ad itself was
            // requested in the holder's constructor.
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

            // The image field holds an HTML tag, and group 1 is its src. For example, "<img
            // src='img/b-2.png' width='100%'>" yields "img/b-2.png". Double quotes or any other
            // width do not match.
            Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");

            Matcher m = p.matcher(mDataset.get(position).getImage());

            if (m.find()) {
                urlImage = m.group(1);
            }

            // When nothing matched, urlImage is empty. An exception from the load is caught, and
            // the full-span step inside the same try is then skipped.
            try {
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
        // The count includes ad and null entries, so adapter positions and list indexes match one
        // to one.
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Every path below assigns val before the return, so its starting 0 is never what gets
        // returned.
        int val=0;

        News news = mDataset.get(position);

        //Les PUB GOOGLE
        if (news != null && news.getType() == -1) {
            // A non-empty image means an ad read from HTML. With an empty image, the media name
            // picks a Google format, and an unknown name falls back to the enhanced content card.
            if (!news.getImage().equals(""))
                val= AD_DALVEDEX;
            else {
                if (news.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE"))
                    val= AD_TYPE;
                else if (news.getMedia().equals("GOOGLE_LARGE_BANNER"))
                    val= AD_TYPE_LARGE;
                else val= VIEW_ITEM_ENHANCED;
            }
            //Contenu du Site
        } else
        if (news != null && position < 7) {
            val= CONTENT_TYPE;

        } else
        if (mDataset.get(position) == null) {
            val= VIEW_PROG;
        } else val= VIEW_ITEM_ENHANCED;

        return val;
    }

    /**
     * Call this once the new page is in the list, so the next approach to the end can request
     * another.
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
     * Holds the inflated content root; the card's views inside are found again on each bind.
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
         * One ad request is made per created holder. Binding never reloads it, so a recycled
         * holder keeps showing its first ad.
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
     * Copies newsList into a fresh list and redraws all rows. From here on, edits to the list
     * given to the constructor no longer reach the adapter.
     */
    public void setFilter(List<News> newsList) {
        mDataset = new ArrayList<>();
        mDataset.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Keeps the URLSpan's range and flags but replaces its behavior: a tap builds an ACTION_VIEW
     * intent for the span's URL and starts it from mActivity.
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
     * Spans can only be swapped on a mutable copy, hence the builder. LinkMovementMethod is what
     * lets the TextView route taps to the clickable spans.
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
