package com.dalvedex.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.dalvedex.models.Music;

import java.util.ArrayList;

/**
 * Liste des musiques : mêmes cartes, pubs et ligne de chargement (null) que VideoAdapter.
 */
public class MusicAdapter extends VideoAdapter {

    public MusicAdapter(ArrayList<Music> dataset, Activity activity, RecyclerView recyclerView) {
        super(dataset, activity, recyclerView);
    }
}
