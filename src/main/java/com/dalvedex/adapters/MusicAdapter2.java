package com.dalvedex.adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvedex.R;
import com.dalvedex.models.Music;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Copie de VideoAdapter2 pour les musiques : titre tronqué, genre et image de chaque Music.
 */
public class MusicAdapter2 extends RecyclerView.Adapter<MusicAdapter2.ViewHolder> {

    // Table des datas
    private ArrayList<Music> mDataset;
    private Activity mActivity;

    // Fournir une reference aux element vus (panel)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // chaque element contient seulement un LinearLayout
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }

    // Construction
    public MusicAdapter2(ArrayList<Music> myDataset, Activity mActivity) {
        this.mDataset = myDataset;
        this.mActivity = mActivity;
    }

    // Crée une nouvelle vue (invoqué par le layout manager)
    @Override
    public MusicAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_video2, parent, false);
        return new ViewHolder(v);
    }

    // Remplacer le contenu de la vue (invoqué par le layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CardView cardView = (CardView) holder.mLinearLayout.findViewById(R.id.card_view);
        ImageView thumbnail = (ImageView) cardView.findViewById(R.id.thumbnail);
        TextView info_text = (TextView) cardView.findViewById(R.id.info_text);
        TextView info_text1 = (TextView) cardView.findViewById(R.id.info_text1);

        // Titre tronqué à 60 caractères
        String title = (mDataset.get(position).getTitle().length() > 60) ? mDataset.get(position).getTitle().substring(0, 60) : mDataset.get(position).getTitle();
        info_text.setText(title);
        info_text1.setText(mDataset.get(position).getGenre());

        Picasso.get()
                .load(mDataset.get(position).getImage())
                .fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail);

        // Animation d'apparition de la carte
        Animation animFadein = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
        animFadein.setDuration(300);
        cardView.startAnimation(animFadein);
    }

    // Renvoie la taille du dataset (invoqué par le layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
