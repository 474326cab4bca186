package com.dalvedex.adapters;

import android.app.Activity;

import com.dalvedex.models.Music;

import java.util.ArrayList;

/**
 * Musiques les plus téléchargées : mêmes cartes et pubs que VideoVueAdapter.
 */
public class MusicAdapter1 extends VideoVueAdapter {

    public MusicAdapter1(ArrayList<Music> myDataset, Activity mActivity) {
        super(myDataset, mActivity);
    }
}
