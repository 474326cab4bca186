/*
 * Shows a fixed string array as animated cards in a RecyclerView, one card per element. Each card
 * shows its string as the caption in a custom asset font, above the same remote thumbnail.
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

public class PaysAdapter extends RecyclerView.Adapter<PaysAdapter.ViewHolder> {
    /**
     * The row count is the array's length, and each position shows the element at that index.
     */
    private String[] mDataset;
    private Activity mActivity;

    public PaysAdapter(String[] myDataset, Activity a) {
        mDataset = myDataset;
        mActivity = a;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        LinearLayout mLinearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_pays, parent, false);

        ViewHolder vh = new ViewHolder(mLinearLayout);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        CardView c = (CardView) holder.mLinearLayout.findViewById(R.id.card_view);

        ImageView thumbnail   = (ImageView) c.findViewById(R.id.thumbnail);
        TextView info_text    = (TextView) c.findViewById(R.id.info_text);
        // The font is read from assets on every bind.
        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(),"fonts/font2.ttf");
        info_text.setTypeface(tf);

        info_text.setLineSpacing(-4, 1);

        info_text.setText(mDataset[position]);
        // Every card loads the same fixed image, cropped to fill the thumbnail, with a loader
        // drawable shown until it arrives.
        Picasso.get().load("http://www.newsportal.example/mobile_2015/news/3.jpg")
                .fit()
                .centerCrop()
                .placeholder(R.drawable.myloader)
                .into(thumbnail);

        // Animate card
        Animation hyperspaceJump = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
        // The 300 ms wave animation replays whenever a card is bound, including when it scrolls
        // back into view.
        hyperspaceJump.setDuration(300);
        c.startAnimation(hyperspaceJump);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length;
    }


    /**
     * Holds only the root layout; card_view and its children are looked up on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }
}
