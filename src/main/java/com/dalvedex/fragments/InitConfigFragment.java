/*
 * Builds the setup screen where the user picks notification, country and theme preferences, and
 * exposes the current choices through getConfigs for the host to read. The country and theme
 * spinners are filled from lists built by MainActivity, after the theme list loses its first
 * entry. getConfigs reads widgets created in onCreateView, so it can only be called once the view
 * exists. Beyond those widget references the fragment keeps no state of its own.
 */
package com.dalvedex.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InitConfigFragment extends Fragment {

    private CheckBox setting_notification;
    private Spinner setting_pays;
    private Spinner setting_theme;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container no view is built, and the widget fields stay null.
        if (container == null) {
            return null;
        }
        View mRootView = inflater.inflate(R.layout.init_config_layout, null);

        setting_notification = (CheckBox) mRootView.findViewById(R.id.setting_notification);

        // Create pays countries list
        ArrayList<String> result_pays = MainActivity.build_pays(getActivity());
        // select_dialog_item is a platform row layout; each spinner shows the strings exactly as
        // they come from the list, with no mapping to codes.
        ArrayAdapter<String> adapter_pays = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, result_pays);
        setting_pays = (Spinner)mRootView.findViewById(R.id.setting_pays);
        setting_pays.setAdapter(adapter_pays);

        // Create theme list
        List<String> result_theme = MainActivity.build_theme(getActivity());
        // Removing index 0 shifts every remaining theme down one place, so spinner positions no
        // longer match build_theme positions; getConfigs reports the selected text rather than the
        // position, which keeps this consistent. The list needs at least one entry, or remove
        // throws IndexOutOfBoundsException.
        result_theme.remove(0); // Remove the first theme option
        ArrayAdapter<String> adapter_theme = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, result_theme);
        setting_theme = (Spinner)mRootView.findViewById(R.id.setting_theme);
        setting_theme.setAdapter(adapter_theme);

        // Set fonts
        TextView textView1 = (TextView) mRootView.findViewById(R.id.textView2);
        TextView textView2 = (TextView) mRootView.findViewById(R.id.textView4);
        TextView textView3 = (TextView) mRootView.findViewById(R.id.textView6);
        // The notification CheckBox is a TextView subclass, so it takes a typeface just like the
        // labels do.
        TextView textView4 = (TextView) mRootView.findViewById(R.id.setting_notification);
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/font3.otf");
        Typeface myTypeface1 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/font1.otf");
        textView1.setTypeface(myTypeface,Typeface.NORMAL);
        textView2.setTypeface(myTypeface1,Typeface.NORMAL);
        textView3.setTypeface(myTypeface1,Typeface.NORMAL);
        textView4.setTypeface(myTypeface1,Typeface.NORMAL);

        final ImageView imageView1 = (ImageView) mRootView.findViewById(R.id.imageView2);
        final TextView textView_left = (TextView) mRootView.findViewById(R.id.textView2);
        // The image and the first label both use wave1, with durations of 400 ms and 600 ms
        // respectively.
        Animation anim = AnimationUtils.loadAnimation(imageView1.getContext(), R.anim.wave1);
        anim.setDuration(400);
        imageView1.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(textView_left.getContext(), R.anim.wave1);
        anim.setDuration(600);
        textView_left.startAnimation(anim);

        return mRootView;
    }

    /**
     * Returns a fresh map keyed by the widget names: a Boolean for the checkbox and the displayed
     * text of each spinner selection. The fields are assigned only in onCreateView, so calling
     * this before the view is created throws NullPointerException.
     */
    public HashMap<String, Object> getConfigs() {

        HashMap<String, Object> configs = new HashMap<String, Object>();
        configs.put("setting_notification", new Boolean(setting_notification.isChecked()));
        // getSelectedItem returns null when a spinner has no items, so toString here needs a
        // non-empty list.
        configs.put("setting_pays", setting_pays.getSelectedItem().toString());
        configs.put("setting_theme", setting_theme.getSelectedItem().toString());

        return configs;
    }
}
