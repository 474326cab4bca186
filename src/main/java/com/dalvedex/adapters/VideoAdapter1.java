/*
 * Fills a RecyclerView with one card per string of the array, inflating card_video1 for each row
 * and binding it when the layout manager asks. The string becomes the card's title in a font
 * loaded from the assets, while the teaser, country, category and image are the same fixed values
 * for every row. Each bind also replays an animation on the card, so rows animate again whenever
 * they are rebound while scrolling.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.graphics.Typeface;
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
import com.squareup.picasso.Picasso;

public class VideoAdapter1 extends RecyclerView.Adapter<VideoAdapter1.ViewHolder> {

    // Table des datas
    private String[] mDataset;
    /**
     * Supplies the assets for the font and the context for loading the animation in each bind.
     */
    private Activity mActivity;


    // Fournir une reference aux vues de chaque objet
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // chaque element contient seulement un LinearLayout
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }


    // Construction
    public VideoAdapter1(String[] myDataset, Activity mActivity) {
        this.mDataset = myDataset;
        this.mActivity = mActivity;
    }


    // Crée une nouvelle vue (invoqué par le layout manager)
    @Override
    public VideoAdapter1.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // créer une nouvelle vue
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_video1, parent, false);
        // envelopper la vue dans un ViewHolder
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    // Remplacer le contenu de la vue (invoqué par le layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // All views are looked up inside the card_view of the inflated layout, so card_video1 must
        // contain these ids; a missing id gives null and the next call on it fails.
        final CardView cardView = (CardView) holder.mLinearLayout.findViewById(R.id.card_view);
        ImageView thumbnail = (ImageView) cardView.findViewById(R.id.thumbnail);
        TextView info_text = (TextView) cardView.findViewById(R.id.info_text);
        TextView info_text1 = (TextView) cardView.findViewById(R.id.info_text1);
        TextView info_text2 = (TextView) cardView.findViewById(R.id.info_text2);
        TextView info_text3 = (TextView) cardView.findViewById(R.id.info_text3);

        // The typeface is rebuilt from the assets on every bind and applied only to the title.
        Typeface myTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font1.otf");
        info_text.setTypeface(myTypeface);
        // Adds -4 pixels to each line gap with a multiplier of 1, drawing multi-line titles closer
        // together.
        info_text.setLineSpacing(-4, 1);
        info_text.setText(mDataset[position]);
        info_text1.setText("Speaking to anonymous sources close to the production, the paper reported that the stadium outing is expected to be ...");
        info_text2.setText("Côte d’ivoire");
        info_text3.setText("Politique");

        Picasso.get()
                .load("http://www.media.example/mobile_2015/news/3.jpg")
                .fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail);

        // The resource's own duration is overridden to 300 ms.
        Animation animFadein = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
        animFadein.setDuration(300);
        cardView.startAnimation(animFadein);
    }


    // Renvoie la taille du dataset (invoqué par le layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length;
    }
}
