/*
 * Shows the final setup screen: a single button whose tap hands control back to the hosting
 * InitActivity through its commit method. It also applies two asset fonts and starts entrance
 * animations as soon as the view is built. The host reference is captured in onCreate, before any
 * view exists, so the click handler relies on that callback having run first.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.R;
import com.dalvedex.activites.InitActivity;

public class InitCommitFragment extends Fragment {

    private Button btn_init_commit;
    private InitActivity mParent;

    /**
     * Factory that attaches an empty argument Bundle; the class itself reads no arguments from it.
     */
    public static InitCommitFragment create() {
        final InitCommitFragment fragment = new InitCommitFragment();
        final Bundle args = new Bundle(0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if the host activity is not an InitActivity, so
        // this screen works only inside that host.
        mParent = (InitActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container the fragment is not being placed in a layout, so it builds no
        // view and skips the button, fonts and animations.
        if (container == null) {
            return null;
        }
        View mRootView = inflater.inflate(R.layout.init_commit_layout, null);

        btn_init_commit = (Button) mRootView.findViewById(R.id.btn_init_commit);
        btn_init_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mParent is the host stored in onCreate; the tap is only forwarded, and what
                // commit does is up to the activity.
                mParent.commit();
            }
        });

        // Set fonts
        TextView textView1 = (TextView) mRootView.findViewById(R.id.textView2);
        TextView textView2 = (TextView) mRootView.findViewById(R.id.textView3);
        TextView textView3 = (TextView) mRootView.findViewById(R.id.textView4);
        // Typefaces are created from assets each time the view is built; font3 goes to the two
        // outer texts and font1 to the middle one.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/font3.otf");
        Typeface myTypeface1 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/font1.otf");
        textView1.setTypeface(myTypeface,Typeface.NORMAL);
        textView2.setTypeface(myTypeface1,Typeface.NORMAL);
        textView3.setTypeface(myTypeface,Typeface.NORMAL);


        // These look up textView2 and the commit button again by the same ids as above; holding
        // the Button as a TextView works because Button extends TextView.
        final ImageView imageView1 = (ImageView) mRootView.findViewById(R.id.imageView2);
        final TextView textView_left = (TextView) mRootView.findViewById(R.id.textView2);
        final TextView button_submit = (Button) mRootView.findViewById(R.id.btn_init_commit);
        final TextView textView_right = (TextView) mRootView.findViewById(R.id.textView4);
        // The image and the button pulse with wave1 for 400 ms while the side texts slide in from
        // opposite edges over 600 ms; the anim variable is reloaded for each view, so every view
        // gets its own Animation instance.
        Animation anim = AnimationUtils.loadAnimation(imageView1.getContext(), R.anim.wave1);
        anim.setDuration(400);
        imageView1.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(textView_left.getContext(), R.anim.slide_in_left);
        anim.setDuration(600);
        textView_left.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(button_submit.getContext(), R.anim.wave1);
        anim.setDuration(400);
        button_submit.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(textView_right.getContext(), R.anim.slide_in_right);
        anim.setDuration(600);
        textView_right.startAnimation(anim);


        return mRootView;
    }

}
