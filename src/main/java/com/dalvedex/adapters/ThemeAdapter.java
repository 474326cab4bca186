/*
 * Shows a list of Theme items as cards, each with a title, a thumbnail and the item's id written
 * into a text view. Tapping a card reads that title and id back from the card's views and opens
 * NewsContentActivity with TYPE set to theme, plus ID_TYPE and VALUE_TYPE. What the click sends is
 * therefore whatever the last bind wrote into that card.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvedex.R;
import com.dalvedex.activites.NewsContentActivity;
import com.dalvedex.models.Theme;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ThemeAdapter  extends RecyclerView.Adapter<ThemeAdapter.ViewHolder>{
    private Activity mActivity;
    private ArrayList<Theme> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mLinearLayout = linearLayout;

            // Set once per holder. It reads the views at click time, so it stays correct after the
            // holder is recycled for another position.
            mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LinearLayout mLinearLayout=(LinearLayout)v;
                    final TextView mText = mLinearLayout.findViewById(R.id.info_text);
                    final TextView mId = mLinearLayout.findViewById(R.id.card_menu_pays_id);

                    String selectedValue = mText.getText().toString();
                    // Parses the text that onBindViewHolder wrote with String.valueOf(getId()), so
                    // it gives back the same int.
                    int  id = Integer.parseInt(mId.getText().toString());

                    Intent intent = new Intent(v.getContext(), NewsContentActivity.class);
                    intent.putExtra("TYPE","theme");
                    intent.putExtra("ID_TYPE",id);
                    intent.putExtra("VALUE_TYPE",selectedValue);
                    v.getContext().startActivity(intent);
                }
            });
        }

    }

    public ThemeAdapter(ArrayList<Theme> dataset, Activity activity) {
        mDataset = dataset;
        mActivity=activity;
    }

    @Override
    public ThemeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_theme, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ThemeAdapter.ViewHolder holder, int position) {
       LinearLayout linearLayout = holder.mLinearLayout;
        CardView cardView = (CardView)linearLayout.findViewById(R.id.card_view);
        ImageView thumbnail = cardView.findViewById(R.id.thumbnail);
        TextView infoTextId = cardView.findViewById(R.id.card_menu_pays_id);
        TextView infoText = cardView.findViewById(R.id.info_text);

        // This text view carries the id for the click handler; anything in it that is not an
        // integer breaks the parse there.
        infoTextId.setText(String.valueOf(mDataset.get(position).getId()));

        // The font is loaded from assets again on every bind.
        Typeface typeFace = Typeface.createFromAsset(mActivity.getAssets(), "fonts/font2.ttf");
        infoText.setTypeface(typeFace);
        infoText.setLineSpacing(-4 , 1 );
        infoText.setText(mDataset.get(position).getTitle());

        // fit().centerCrop() scales the image to fill the thumbnail and crops what overflows; the
        // placeholder shows until the image loads.
        Picasso.get().load(mDataset.get(position).getImage1()).fit().centerCrop().placeholder(R.drawable.myloader).into(thumbnail);

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }



}
