/*
 * Backs a grid of countries built from a Pays list, one card per entry. getView inflates a card
 * and attaches its click listener only when no recycled view is supplied. The listener captures no
 * position: it reads the id and label back from the card's text views. getView rewrites those
 * views on every bind, so a recycled card opens the country it currently shows. Each bind also
 * sets the label font and loads the flag image with Picasso.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.R;
import com.dalvedex.activites.NewsContentActivity;
import com.dalvedex.models.Pays;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grille des pays du menu de droite. Un clic sur un pays ouvre NewsContentActivity avec TYPE
 * "pays", l'identifiant du pays et son libellé.
 */
public class MenuPaysAdapter extends BaseAdapter {
    private Activity mActivity;
    private ArrayList<Pays> mDataset;

    public MenuPaysAdapter(Activity activity, ArrayList<Pays> dataset) {
        mActivity = activity;
        mDataset = dataset;
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * Uses the country id as the row id.
     */
    @Override
    public long getItemId(int position) {
        return mDataset.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.card_menu_pays, parent, false);
            // Le clic lit l'identifiant et le libellé dans les vues de la carte, comme ThemeAdapter.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView mText = v.findViewById(R.id.info_text);
                    TextView mId = v.findViewById(R.id.card_menu_pays_id);

                    Intent intent = new Intent(v.getContext(), NewsContentActivity.class);
                    intent.putExtra("TYPE", "pays");
                    // Parsed from the hidden id text that getView wrote with String.valueOf.
                    intent.putExtra("ID_TYPE", Integer.parseInt(mId.getText().toString()));
                    intent.putExtra("VALUE_TYPE", mText.getText().toString());
                    v.getContext().startActivity(intent);
                }
            });
        }

        ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
        TextView infoText = convertView.findViewById(R.id.info_text);
        TextView infoTextId = convertView.findViewById(R.id.card_menu_pays_id);

        infoTextId.setText(String.valueOf(mDataset.get(position).getId()));
        // The font is created from assets again on every bind.
        infoText.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/font2.ttf"));
        infoText.setText(mDataset.get(position).getTitle());

        // Drapeau : file:///android_asset/flags/N.png
        Picasso.get().load(mDataset.get(position).getImage()).fit().centerCrop().placeholder(R.drawable.myloader).into(thumbnail);

        return convertView;
    }
}
