/*
 * Shows the fixed primary_layout view and holds no state or logic of its own.
 */
package com.dalvedex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvedex.R;

public class PrimaryFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without a parent, and the caller attaches the returned view.
        return inflater.inflate(R.layout.primary_layout, null);
    }
}
