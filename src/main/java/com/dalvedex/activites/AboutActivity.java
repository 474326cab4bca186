/*
 * Shows a static about screen. onCreate inflates the layout, makes the toolbar's back arrow close
 * the screen, and applies a font loaded from the app's assets to three text views. It then starts
 * four 800 ms entrance animations: a wave on the logo image and a different slide or push on each
 * of the three text views. All of this happens once, in onCreate; the toolbar field is the only
 * state kept afterwards.
 */
package com.dalvedex.activites;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.R;

public class AboutActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        // The toolbar becomes the action bar first, so the icon, logo and click listener set next
        // apply to the bar that is shown.
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back1);
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the one below it on the back stack.
                finish();
            }
        });

        TextView textView1 = (TextView) findViewById(R.id.textView2);
        TextView textView2 = (TextView) findViewById(R.id.textView3);
        TextView textView3 = (TextView) findViewById(R.id.textView4);

        // createFromAsset throws if the asset path is not found, so a missing font file makes
        // onCreate fail.
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "fonts/font3.otf");
        Typeface signatureFont = Typeface.createFromAsset(getAssets(), "fonts/font1.otf");

        textView1.setTypeface(normalFont, Typeface.NORMAL);
        textView2.setTypeface(normalFont, Typeface.NORMAL);
        textView3.setTypeface(normalFont, Typeface.NORMAL);

        ImageView logoImage = (ImageView) findViewById(R.id.imageView2);
        // These look up the same ids as textView1 to textView3 above, so each animation runs on a
        // view that already has the font.
        TextView textView = (TextView) findViewById(R.id.textView2);
        TextView text1 = (TextView) findViewById(R.id.textView3);
        TextView text2 = (TextView) findViewById(R.id.textView4);

        Animation logoAnimation = AnimationUtils.loadAnimation(logoImage.getContext(), R.anim.wave1);
        // setDuration overrides any duration given in the anim resource, so all four animations
        // last 800 ms and start in the same frame.
        logoAnimation.setDuration(800);
        logoImage.startAnimation(logoAnimation);

        Animation animation = AnimationUtils.loadAnimation(textView.getContext(), R.anim.slide_in_left);
        animation.setDuration(800);
        textView.startAnimation(animation);

        Animation animation1 = AnimationUtils.loadAnimation(text1.getContext(), R.anim.push_up_in);
        animation1.setDuration(800);
        text1.startAnimation(animation1);

        Animation animation2 = AnimationUtils.loadAnimation(text2.getContext(), R.anim.slide_in_right);
        animation2.setDuration(800);
        text2.startAnimation(animation2);

    }

    private Drawable resize(int imageId, int width, int height) {
        Bitmap b=((BitmapDrawable)ContextCompat.getDrawable(this, imageId)).getBitmap() ;
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
}
