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
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.models.Music;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copie de VideoAdapter pour les musiques : cartes musique, pubs et ligne de chargement (null).
 */
public class MusicAdapter extends RecyclerView.Adapter {

    private final RecyclerView mRecyclerView;
    private Activity mActivity;
    private ArrayList<Music> mDataset;
    private static final int VIEW_PROG = 0;
    private final static int VIEW_ITEM = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_TYPE_LARGE =6;
    private static final int AD_DALVEDEX = 5;
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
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

    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        public ImageView mAdView;

        public ViewHolderAdDalvedex(View v) {
            super(v);
            mAdView = v.findViewById(R.id.adView);
        }
    }

    public MusicAdapter(ArrayList<Music> dataset, Activity activity, RecyclerView recyclerView) {
        mDataset = dataset;
        mActivity = activity;
        mRecyclerView = recyclerView;
        // Les appelants n'appellent jamais initLoadMore : le listener est attaché ici, le
        // StaggeredGridLayoutManager doit donc déjà être en place.
        initLoadMore();
    }

    private void initLoadMore() {
        if(mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager){
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    try {
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPositions(null)[1];
                    } catch (Exception e) {
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPositions(null)[0];
                    }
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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;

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
            LinearLayout L = ((ViewHolder) holder).mLinearLayout;
            CardView cardView = (CardView)L.findViewById(R.id.card_view);

            ImageView thumbnail = (ImageView) cardView.findViewById(R.id.thumbnail);
            TextView infoText = (TextView) cardView.findViewById(R.id.info_text);
            TextView infoText1 = (TextView) cardView.findViewById(R.id.info_text1);
            TextView infoText2 = (TextView) cardView.findViewById(R.id.info_text2);
            TextView infoText3 = (TextView) cardView.findViewById(R.id.info_text3);

            Typeface typeFace = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font1.otf");
            infoText.setTypeface(typeFace);
            infoText.setLineSpacing(-4 , 1 );
            infoText.setText(mDataset.get(position).getTitle());
            infoText1.setText(mDataset.get(position).getDescription());
            infoText2.setText("" +mDataset.get(position).getVues()+ " Vue(s)");
            infoText3.setText(mDataset.get(position).getGenre());

            Picasso.get().load(mDataset.get(position).getImage()).fit().centerCrop().into(thumbnail);
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
            animation.setDuration(300);
            cardView.startAnimation(animation);

        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof ViewHolderAdMob) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof ViewHolderAdDalvedex) {
            ImageView mAdView = ((ViewHolderAdDalvedex) holder).mAdView;
            // Extraction de l'URL de l'image depuis le code HTML de la pub
            Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");
            Matcher m = p.matcher(mDataset.get(position).getImage());
            String url = "";
            if (m.find())
                url = m.group(1);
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
        Music item = mDataset.get(position);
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

    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
