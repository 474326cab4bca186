/*
 * Shows a list of comments as cards, each with the author's pseudonym, the comment text, a
 * relative time and a rounded avatar. onCreateViewHolder inflates the same card layout for every
 * row. onBindViewHolder fills it from the Commentaire at that position, turning the stored
 * creation date into a phrase from MainActivity.getTimeAgo.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.RoundedTransformation;
import com.dalvedex.models.Commentaire;
import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentaireAdapter extends RecyclerView.Adapter<CommentaireAdapter.ViewHolder> {

    private Activity mActivity;
    private ArrayList<Commentaire> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }

    /**
     * The adapter keeps the caller's list itself, so later changes to it appear after a notify
     * call.
     */
    public CommentaireAdapter(ArrayList<Commentaire> myDataset, Activity activity) {
        mDataset = myDataset;
        mActivity = activity;
    }

    @Override
    public CommentaireAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_commentaire, parent, false);
        CommentaireAdapter.ViewHolder viewHolder = new CommentaireAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CommentaireAdapter.ViewHolder holder, int position) {
        LinearLayout ln =holder.mLinearLayout;
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        CardView cardView = (CardView) ln.findViewById(R.id.card_view);

        final ImageView imageView = (ImageView) cardView.findViewById(R.id.thumbnail);
        TextView title = (TextView) cardView.findViewById(R.id.title);
        // Despite its variable name and its id, this view holds the comment text.
        TextView description = (TextView) cardView.findViewById(R.id.rating);
        TextView date = (TextView) cardView.findViewById(R.id.date);


        title.setText(mDataset.get(position).getPseudo_user());
        description.setText(mDataset.get(position).getLibelle_commentaire());

        // The stored creation date must match this pattern exactly, or parse throws and the catch
        // below takes over.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate;
        try {
            parsedDate = simpleDateFormat.parse(mDataset.get(position).getDate_creation());
            // The Timestamp wraps the same milliseconds, so getTimeAgo receives parsedDate's epoch
            // time unchanged.
            Timestamp timestamp = new Timestamp(parsedDate.getTime());
            date.setText(MainActivity.getTimeAgo(timestamp.getTime(), mActivity));
        } catch(Exception e) {
            // On any failure the error is logged and the date text is left as it was.
            Log.e("Erreur Dalvedex", "Conversion Date MySQL to JAVA TimeStamp");
        }

        // The avatar URL is the portal's avatar folder followed by the user's image file name.
        // fit() sizes the image to the view before it is center-cropped.
        Picasso.get().load(DalvedexApplication.DALVEDEX_URL+"/thumbs_user/pixer_80/"+mDataset.get(position).getImage_user()).fit().centerCrop().placeholder(R.drawable.myloader).transform(new RoundedTransformation(80, 4)).into(imageView);
    }

    @Override
    public int getItemCount() {
        // One card per comment, with no extra rows.
        return mDataset.size();
    }
}
