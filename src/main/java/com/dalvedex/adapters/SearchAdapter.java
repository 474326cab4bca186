/*
 * Feeds an adapter-backed list view with DalvedexObject rows and filters them by title. It keeps
 * two lists: movieItems, the full list given to the constructor, and filteredData, the rows now
 * shown. Both start as the same list. ItemFilter builds a new list of items whose title contains
 * the query, ignoring case, on the Filter's worker thread. publishResults then swaps that list in
 * as filteredData and redraws. getCount, getItem and getView read only filteredData, so every
 * position refers to the filtered list.
 */
package com.dalvedex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.models.DalvedexObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter implements Filterable {
	private Activity mActivity;
	private LayoutInflater inflater;
	private List<DalvedexObject> movieItems;
    private List<DalvedexObject> filteredData = null;
	ImageLoader imageLoader = null;
    private ItemFilter mFilter = new ItemFilter();

	public SearchAdapter(Activity a, List<DalvedexObject> movieItems) {
		this.mActivity = a;
		this.movieItems = movieItems;
        // The same list object as movieItems, not a copy, until the first filter result replaces
        // it.
        this.filteredData = movieItems;
	}

	@Override
	public int getCount() {
		return filteredData.size();
	}

	@Override
	public Object getItem(int location) {
		return filteredData.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered list, so it changes when the filter changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The inflater is fetched on the first row and reused after that.
		if (inflater == null)
			inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row view is reused, but its child views are still looked up by id each time.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.card_search, null);

		ImageView thumbNail = (ImageView) convertView.findViewById(R.id.thumbnail);

		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView rating = (TextView) convertView.findViewById(R.id.rating);
		TextView genre = (TextView) convertView.findViewById(R.id.genre);
		TextView year = (TextView) convertView.findViewById(R.id.releaseYear);
		

		// getting movie data for the row
		DalvedexObject m = filteredData.get(position);
		
		// thumbnail image
		Picasso.get().load(m.getImage())
				.placeholder(R.drawable.myloader)
				.fit()
				.centerCrop()
				.into(thumbNail);

		// title
		title.setText(MainActivity.ellipsize(m.getTitle(),100));

		// rating
		rating.setText("Rating: " + String.valueOf(m.getRating()));
		// The rating text is set, but the view is hidden for every row.
		rating.setVisibility(View.GONE);

		// genre
		genre.setText(m.getGenre());

		// releaseYear
		year.setText(m.getReleaseYear());


		// Animate card
		Animation hyperspaceJump = AnimationUtils.loadAnimation(mActivity, R.anim.wave);
		hyperspaceJump.setDuration(300);
		// The 300 ms animation replays each time a row is built or recycled.
		convertView.startAnimation(hyperspaceJump);
		
		return convertView;
	}

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint would throw here. Lowercasing both the query and each title makes
            // the match ignore case.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<DalvedexObject> list = movieItems;
            int count = list.size();
            // Sized to the full count, which is the most the filter can keep.
            final ArrayList<DalvedexObject> nlist = new ArrayList<>(count);
            String filterableString;
            DalvedexObject object;
            for (int i = 0; i < count; i++) {
                object = list.get(i);
                filterableString = object.getTitle();
                // Example: the query "Star" becomes "star" and keeps a title "Lone Star Days",
                // because "lone star days" contains it. A null title would throw here.
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(object);
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list is replaced; movieItems stays whole, so each new query searches
            // the full set.
            filteredData = (List<DalvedexObject>) results.values;
            notifyDataSetChanged();
        }
    }
}
