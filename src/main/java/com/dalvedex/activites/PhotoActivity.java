/*
 * Shows a swipeable gallery of image URLs passed in the launching intent, with a title taken from
 * another extra. onCreate reads the URL list before creating the inline PagerAdapter, which uses
 * mPhotos for the page count and for each page's image. Each page is a new ImageView that Picasso
 * fills asynchronously over a loader placeholder. The view is removed from the pager when the
 * pager destroys that page.
 */
package com.dalvedex.activites;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvedex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Photos d'un article ("PHOTOS", liste d'URL) en pager, sous son titre ("TITLE").
 */
public class PhotoActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ArrayList<String> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // The "PHOTOS" extra is expected to hold the list of URL strings; getCount reads its size.
        mPhotos = (ArrayList<String>) getIntent().getSerializableExtra("PHOTOS");

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        mToolbar.setTitle(getIntent().getStringExtra("TITLE"));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPhotos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, so identity comparison matches a view
                // to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(PhotoActivity.this);
                // Picasso loads into the new view after it is returned; the placeholder shows
                // until the image arrives.
                Picasso.get().load(mPhotos.get(position)).placeholder(R.drawable.myloader).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
