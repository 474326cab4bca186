package com.dalvedex.adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvedex.R;
import com.dalvedex.models.Music;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copie de VideoVueAdapter pour les musiques : cartes musique et pubs, sans ligne de chargement.
 */
public class MusicAdapter1 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_ITEM = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_DALVEDEX = 5;
    private static final int AD_TYPE_LARGE = 6;

    // Table des datas
    private ArrayList<Music> mDataset;
    private Activity mActivity;

    // Fournir une reference aux vues de chaque objet (Music)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // chaque element contient seulement un CardView
        public CardView mCardView;
        public ViewHolder(CardView v) {
            super(v);
            mCardView = v;
        }
    }
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        // chaque element contient seulement un AdView
        public AdView mAdView;
        public ViewHolderAdMob(View v) {
            super(v);
            mAdView = (AdView)v.findViewById(R.id.adView);
            // Chargement de la pub
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }
    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        // chaque element contient seulement une ImageView
        public ImageView mAdView;
        public ViewHolderAdDalvedex(View v) {
            super(v);
            mAdView = (ImageView) v.findViewById(R.id.adView);
        }
    }

    // Construction
    public MusicAdapter1(ArrayList<Music> myDataset, Activity mActivity) {
        this.mDataset = myDataset;
        this.mActivity = mActivity;
    }

    // Crée une nouvelle vue (invoqué par le layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == AD_TYPE) {
            // AdMob medium rectangle
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview, parent, false);
            return new ViewHolderAdMob(view);
        } else if (viewType == AD_TYPE_LARGE) {
            // AdMob large banner
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large, parent, false);
            return new ViewHolderAdMob(view);
        } else if (viewType == AD_DALVEDEX) {
            // AdDalvedex
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adkoaci, parent, false);
            return new ViewHolderAdDalvedex(view);
        } else {
            // créer une nouvelle vue
            CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_video_vue, parent, false);
            return new ViewHolder(cardView);
        }
    }

    // Remplacer le contenu de la vue (invoqué par le layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof ViewHolder)
        {
            final CardView cardView = ((ViewHolder) holder).mCardView;
            final ImageView thumbnail = (ImageView) cardView.findViewById(R.id.thumbnail);
            TextView info_text = (TextView) cardView.findViewById(R.id.info_text);
            TextView info_text1 = (TextView) cardView.findViewById(R.id.info_text1);

            // Hauteur aléatoire de la miniature (grille décalée)
            int length = new Random().nextInt(2) == 1 ? 350: 250;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, length);
            thumbnail.setLayoutParams(params);

            // On remplit la cardview
            Picasso.get()
                    .load(mDataset.get(position).getImage())
                    .fit().centerCrop()
                    .placeholder(R.drawable.myloader)
                    .into(thumbnail);
            info_text.setText(mDataset.get(position).getTitle());
            info_text1.setText(mDataset.get(position).getVues() + " Vue(s)");

        } else if (holder instanceof ViewHolderAdMob) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if(holder instanceof ViewHolderAdDalvedex)
        {
            final ImageView pubImage = ((ViewHolderAdDalvedex) holder).mAdView;
            String source = "";
            // Extraction de l'URL de l'image depuis le code HTML de la pub
            Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");
            Matcher m = p.matcher(mDataset.get(position).getImage());
            if(m.find())
            {
                source = m.group(1);
            }
            try{
                Picasso.get().load(source).fit().placeholder(R.drawable.myloader).into(pubImage);
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            } catch (Exception ex)
            {
                Log.d("PICASSO", ex.toString());
            }
        }
    }

    // Renvoie la taille du dataset (invoqué par le layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        Music object = mDataset.get(position);
        if (object != null && object.getType() == -1) {
            if(!object.getImage().equals(""))
                return AD_DALVEDEX;
            else if(object.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE"))
                return AD_TYPE;
            else if(object.getMedia().equals("GOOGLE_LARGE_BANNER"))
                return AD_TYPE_LARGE;
        }
        return VIEW_ITEM;
    }
}
