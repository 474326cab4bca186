/*
 * Shows a mixed list of video cards and ad slots in a StaggeredGridLayoutManager grid.
 * getItemViewType classifies each DalvedexObject by its type, image and media fields as a video,
 * an AdMob medium rectangle, an AdMob large banner or an in-house image ad. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder dispatches on the holder's class.
 * Ad rows span every column, while video thumbnails get a random height that staggers the grid.
 * Two helpers turn the links of a Spanned text into spans that open the address through mActivity.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvedex.R;
import com.dalvedex.models.DalvedexObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoVueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; they only need
     * to differ from each other.
     */
    private static final int VIEW_ITEM = 1;
    private static final int AD_TYPE = 2;
    private static final int AD_DALVEDEX = 5;
    private static final int AD_TYPE_LARGE = 6;

    // Table des datas
    private ArrayList<? extends DalvedexObject> mDataset;
    private Activity mActivity;
    private int imgs[] = {R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four};


    // Fournir une reference aux vues de chaque objet (Video)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // chaque element contient seulement un CardView
        public CardView mCardView;
        public ViewHolder(CardView v) {
            super(v);
            mCardView = v;
        }
    }
    /**
     * The ad request is built and loaded once, when the holder is created; onBindViewHolder does
     * not reload it, so a recycled holder keeps showing the ad it already has.
     */
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        // chaque element contient seulement un AdView
        public AdView mAdView;
        public ViewHolderAdMob(View v) {
            super(v);
            mAdView = (AdView)v.findViewById(R.id.adView);
            // Creation de la requete
            AdRequest adRequest = new AdRequest.Builder().build();
            // Chargement de la pub
            mAdView.loadAd(adRequest);
        }
    }
    public static class ViewHolderAdDalvedex extends RecyclerView.ViewHolder {
        // chaque element contient seulement une ImageView
        public ImageView mAdView;
        public ViewHolderAdDalvedex(View v) {
            super(v);
            mAdView = (ImageView) v.findViewById(R.id.adView);
        }
    }


    // Construction
    public VideoVueAdapter(ArrayList<? extends DalvedexObject> myDataset, Activity mActivity) {
        this.mDataset = myDataset;
        this.mActivity = mActivity;
    }


    // Crée une nouvelle vue (invoqué par le layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        View view;

        // Each type maps to its own layout and holder class; any id other than the three ad types,
        // including VIEW_ITEM, falls to the video card.
        if (viewType == AD_TYPE) {
            // AdMob medium rectangle
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview, parent, false);
            return new ViewHolderAdMob(view);
        } else if (viewType == AD_TYPE_LARGE) {
            // AdMob large banner
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adview_large, parent, false);
            return new ViewHolderAdMob(view);
        } else if (viewType == AD_DALVEDEX) {
            // AdDalvedex
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_adkoaci, parent, false);
            return new ViewHolderAdDalvedex(view);
        } else {
            // créer une nouvelle vue
            CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_video_vue, parent, false);
            // envelopper la vue dans un ViewHolder
            vh = new ViewHolder(cardView);
            return vh;
        }
    }


    // Remplacer le contenu de la vue (invoqué par le layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatch is on the holder's class rather than on the view type, so each branch matches
        // the holder that onCreateViewHolder built for that type.
        if(holder instanceof ViewHolder)
        {
            final CardView cardView = ((ViewHolder) holder).mCardView;
            // transformation video en cardview
            final ImageView thumbnail = (ImageView) cardView.findViewById(R.id.thumbnail);
            TextView info_text = (TextView) cardView.findViewById(R.id.info_text);
            TextView info_text1 = (TextView) cardView.findViewById(R.id.info_text1);
            TextView info_text2 = (TextView) cardView.findViewById(R.id.info_text2);
            TextView info_text3 = (TextView) cardView.findViewById(R.id.info_text3);

            // Hauteur aléatoire de la miniature (grille décalée)
            int height = new Random().nextInt(2) == 1 ? 350: 250;
            // Each bind draws 250 or 350 pixels with even odds, so an item can change height when
            // it is rebound; these params only suit a thumbnail whose parent is a RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            thumbnail.setLayoutParams(params);

            // On remplit la cardview
            Picasso.get()
                    .load(mDataset.get(position).getImage())
                    .fit().centerCrop()
                    .placeholder(R.drawable.myloader)
                    .into(thumbnail);
            info_text.setText(mDataset.get(position).getTitle());
            info_text1.setText(mDataset.get(position).getVues() + " Vue(s)");

        } else if (holder instanceof ViewHolderAdMob) {
            // The cast requires the RecyclerView to use a StaggeredGridLayoutManager; full span
            // stretches the ad across all columns instead of one.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if(holder instanceof ViewHolderAdDalvedex)
        {
            final ImageView pubImage = ((ViewHolderAdDalvedex) holder).mAdView;
            String html = mDataset.get(position).getImage();
            String source = "";
            // Extraction de l'URL de l'image depuis le code HTML de la pub
            Pattern p = Pattern.compile("<img src='([\\d\\w\\/:_.-]+)' width='100%'>");
            // The pattern captures the src of an img tag written with single quotes and
            // width='100%', whose path holds only letters, digits, underscores and / : . -; for
            // <img src='ads/b_1.png' width='100%'> the group is ads/b_1.png. Only the first match
            // is used.
            Matcher m = p.matcher(html);
            if(m.find())
            {
                source = m.group(1);
            }

            // If no tag matches, source stays empty and is still passed to Picasso; any exception
            // from the load or the layout cast is caught and logged, and the full-span step is
            // then skipped.
            try{
                Picasso.get().load(source).fit().placeholder(R.drawable.myloader).into(pubImage);
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            } catch (Exception ex)
            {
                Log.d("PICASSO", ex.toString());
            }
        }
    }


    // Renvoie la taille du dataset (invoqué par le layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        DalvedexObject object = mDataset.get(position);
        if (object != null) {
            // Only objects of type -1 are ads: a non-empty image marks an in-house ad, otherwise
            // the media string picks the AdMob format; an ad object with any other media, and
            // every other type or a null entry, is shown as a video card.
            if(object.getType() == -1)
                if(!object.getImage().equals(""))
                    return AD_DALVEDEX;
                else
                {
                    if(object.getMedia().equals("GOOGLE_MEDIUM_RECTANGLE"))
                        return AD_TYPE;
                    else if(object.getMedia().equals("GOOGLE_LARGE_BANNER"))
                        return AD_TYPE_LARGE;
                }

            return VIEW_ITEM; // Text_type
        }
        else
            return VIEW_ITEM;
    }


    // Remplace un URLSpan par un ClickableSpan qui ouvre le lien
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Start, end and flags are read before the URLSpan is removed, since a removed span no
        // longer reports its range; reusing the flags keeps the new span's behaviour at its edges
        // the same.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                span.getURL();
                // Clicking opens the span's address with an ACTION_VIEW intent started from
                // mActivity, so whichever app handles that URI scheme receives it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                mActivity.startActivity(intent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    protected void setTextViewHTML(TextView text, Spanned html)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView does not pass taps to its ClickableSpans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
