/*
 * Shows the first setup screen, which is purely visual. It has no input and no link to the host
 * activity: it only applies two asset fonts to three labels and starts entrance animations when
 * the view is built.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.R;

public class InitWelcomeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container no view is built, so no fonts or animations are applied.
        if (container == null) {
            return null;
        }

        View mRootView = inflater.inflate(R.layout.init_welcome_layout, null);

        // Set fonts
        TextView textView1 = (TextView) mRootView.findViewById(R.id.textView2);
        TextView textView2 = (TextView) mRootView.findViewById(R.id.textView3);
        TextView textView3 = (TextView) mRootView.findViewById(R.id.textView4);
        // font3 goes to the left and right texts and font1 to the centre one, the same assignment
        // the commit screen uses for these ids.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/font3.otf");
        Typeface myTypeface1 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/font1.otf");
        textView1.setTypeface(myTypeface,Typeface.NORMAL);
        textView2.setTypeface(myTypeface1,Typeface.NORMAL);
        textView3.setTypeface(myTypeface,Typeface.NORMAL);

        // These fetch the same three labels again by the ids used for textView1 to textView3, so
        // each label receives both its font and its animation.
        final ImageView imageView1 = (ImageView) mRootView.findViewById(R.id.imageView2);
        final TextView textView_left = (TextView) mRootView.findViewById(R.id.textView2);
        final TextView textView_center = (TextView) mRootView.findViewById(R.id.textView3);
        final TextView textView_right = (TextView) mRootView.findViewById(R.id.textView4);
        // The image pulses for 400 ms while the left text slides in from the left, the centre text
        // pushes up and the right text slides in from the right, each over 600 ms; anim is
        // reloaded for every view, so no Animation instance is shared.
        Animation anim = AnimationUtils.loadAnimation(imageView1.getContext(), R.anim.wave1);
        anim.setDuration(400);
        imageView1.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(textView_left.getContext(), R.anim.slide_in_left);
        anim.setDuration(600);
        textView_left.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(textView_center.getContext(), R.anim.push_up_in);
        anim.setDuration(600);
        textView_center.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(textView_right.getContext(), R.anim.slide_in_right);
        anim.setDuration(600);
        textView_right.startAnimation(anim);

        return mRootView;
    }
}
