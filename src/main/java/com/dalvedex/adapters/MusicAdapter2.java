/*
 * Music list adapter that hands its list and activity to VideoAdapter2 unchanged and adds nothing.
 */
package com.dalvedex.adapters;

import android.app.Activity;

import com.dalvedex.models.Music;

import java.util.ArrayList;

/**
 * Carte musique simple, comme VideoAdapter2.
 */
public class MusicAdapter2 extends VideoAdapter2 {

    public MusicAdapter2(ArrayList<Music> myDataset, Activity mActivity) {
        super(myDataset, mActivity);
    }
}
