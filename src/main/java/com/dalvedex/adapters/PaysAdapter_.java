/*
 * Binds a list of Pays entries to card_pays cards in a RecyclerView, using the shared
 * PaysViewHolders holder. Each bind copies the entry's id onto the holder, sets its title and
 * loads its image into the thumbnail.
 */
package com.dalvedex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvedex.PaysViewHolders;
import com.dalvedex.R;
import com.dalvedex.models.Pays;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PaysAdapter_ extends RecyclerView.Adapter<PaysViewHolders> {

    private ArrayList<Pays> mDataset;
    private Context context;

    public PaysAdapter_(Context context, ArrayList<Pays> dataset) {
        mDataset = dataset;
        this.context = context;
    }

    @Override
    public PaysViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the inflated card's layout parameters are not generated from the
        // parent.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_pays, null);
        PaysViewHolders rcv = new PaysViewHolders(v);
        return rcv;
    }

    @Override
    public void onBindViewHolder(PaysViewHolders holder, int position) {
        // The id is copied onto the holder on every bind, so it follows whichever entry the
        // recycled holder now shows.
        holder.id = mDataset.get(position).getId();
        holder.info_text.setText(mDataset.get(position).getTitle());
        // The image is resized and cropped to fill the thumbnail, with a loader drawable until it
        // loads.
        Picasso.get().load(mDataset.get(position).getImage())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.myloader)
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return this.mDataset.size();
    }
}
