/*
 * Holds one row of a country list in a RecyclerView. Tapping anywhere on the row opens
 * NewsContentActivity filtered to type "pays", passing the row's id and the label currently shown.
 */
package com.dalvedex;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.activites.NewsContentActivity;

public class PaysViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
    public TextView info_text;
    public ImageView thumbnail;
    /**
     * Sent as ID_TYPE on click, so it must be assigned when the row is bound, or the click sends
     * the default 0.
     */
    public int id;

    public PaysViewHolders(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        info_text = (TextView)itemView.findViewById(R.id.info_text);
        thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
    }

    @Override
    public void onClick(View view) {
        // The label is read from the TextView at click time, so it reflects the data most recently
        // bound to this recycled row.
        String value = info_text.getText().toString();
        Intent intent = new Intent(view.getContext(), NewsContentActivity.class);
        intent.putExtra("TYPE", "pays");
        intent.putExtra("ID_TYPE", id);
        intent.putExtra("VALUE_TYPE", value);
        view.getContext().startActivity(intent);
    }
}
