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
import com.dalvedex.models.DalvedexObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Cards show a shortened title, the genre and the image of each Video.
 */
public class VideoAdapter2 extends RecyclerView.Adapter<VideoAdapter2.ViewHolder> {

    // Table des datas
    private ArrayList<? extends DalvedexObject> mDataset;
    private Activity mActivity;


    // Fournir une reference aux element vus (panel)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // chaque element contient seulement un LinearLayout
        public LinearLayout mLinearLayout;
        /**
         * The root of card_video2 must be a LinearLayout, because onCreateViewHolder casts the
         * inflated view to one.
         */
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }


    // Construction
    public VideoAdapter2(ArrayList<? extends DalvedexObject> myDataset, Activity mActivity) {
        // The list is kept by reference, not copied, so the caller must notify the adapter after
        // adding or removing videos.
        this.mDataset = myDataset;
        this.mActivity = mActivity;
    }


    // Crée une nouvelle vue (invoqué par le layout manager)
    @Override
    public VideoAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // créer une nouvelle vue
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_video2, parent, false);
        // envelopper la vue dans un ViewHolder
        ViewHolder vh = new ViewHolder(v);
        return vh;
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
        // The cut adds no ellipsis. A 75-character title shows characters 0 to 59, and a title of
        // exactly 60 is kept whole.
        info_text.setText(title);
        info_text1.setText(mDataset.get(position).getGenre());

        // The placeholder shows until the image arrives. fit() scales the image to the thumbnail's
        // measured size before the crop.
        Picasso.get()
                .load(mDataset.get(position).getImage())
                .fit().centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail);

        // Animation d'apparition de la carte
        Animation animFadein = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
        // 300 ms overrides the duration in the wave resource. The animation replays on each rebind
        // during scrolling.
        animFadein.setDuration(300);
        cardView.startAnimation(animFadein);
    }


    // Renvoie la taille du dataset (invoqué par le layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
