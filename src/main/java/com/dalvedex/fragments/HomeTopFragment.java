/*
 * Shows one News item from a list as a clickable card. create puts the list and a position into
 * the fragment arguments. onCreate reads them back and picks the item at that position.
 * onCreateView fills the card with the item's title, pays text, image and media icon. A tap opens
 * NewsContentActivity_new at that position with the whole list.
 */
package com.dalvedex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.models.News;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeTopFragment extends Fragment{

    private int mPageNumber;
    private ImageView mIc_media_play;
    private News mNews;
    private ArrayList<News> mList;

    /**
     * pageNumber must be a valid index into list, since onCreate calls get with it.
     */
    public static HomeTopFragment create(int pageNumber,ArrayList<News> list) {
        HomeTopFragment fragment = new HomeTopFragment();
        Bundle args = new Bundle(2);
        args.putParcelableArrayList("list", list);
        args.putInt("pageNumber", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }


    public void setmList(ArrayList<News> list) {
        this.mList = list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt("pageNumber");
        mList = getArguments().getParcelableArrayList("list");
        // The shown item is fixed here from the arguments, and a pageNumber outside the list
        // throws.
        mNews = mList.get(mPageNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View mRootViewTop = (inflater.inflate(R.layout.card_info2,null));
        TextView textView = (TextView) mRootViewTop.findViewById(R.id.text);
        // The title is shortened by MainActivity.ellipsize with a limit of 80.
        textView.setText(MainActivity.ellipsize(mNews.getTitle(), 80));
        TextView pays = (TextView) mRootViewTop.findViewById(R.id.text1);
        pays.setText(mNews.getPays());
        ImageView imageView = (ImageView) mRootViewTop.findViewById(R.id.image);
        // Picasso neither reads nor stores its memory cache here, shows the loader drawable until
        // the image arrives, and scales the image to fill the view.
        Picasso.get().load(mNews.getImage()).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .placeholder(R.drawable.myloader).into(imageView);
        mIc_media_play = (ImageView) mRootViewTop.findViewById(R.id.ic_media_play);
        int type = mNews.getType();
        // Types 2 and 3 show the play icon; for other types the icon keeps the visibility set in
        // the layout.
        if(type== 2 || type==3) mIc_media_play.setVisibility(View.VISIBLE);

        mRootViewTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), NewsContentActivity_new.class);
                i.putExtra("POSITION", mPageNumber);
               i.putParcelableArrayListExtra("NEWS",mList);
                startActivity(i);
            }
        });
        return mRootViewTop;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

}
