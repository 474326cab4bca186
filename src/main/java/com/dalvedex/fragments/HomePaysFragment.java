/*
 * Shows a paged news feed for the country code stored in the "setting_pays" preference. Each page
 * is a Volley JSON array parsed into one list that the adapter shares. The first page loads when
 * the view is created, on pull-to-refresh or from the error button; each success replaces the list
 * and raises the page counter. Scrolling then appends later pages behind a null loading row until
 * the counter reaches mLastPage. The url field holds the next page to fetch, so loadSettings or
 * resetPagination must build it before any load.
 */
package com.dalvedex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.facebook.FacebookSdk;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.NetworkUtil;
import com.dalvedex.OnLoadMoreListener;
import com.dalvedex.R;
import com.dalvedex.RecyclerItemClickListener;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.adapters.NewsAdapter1;
import com.dalvedex.models.News;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePaysFragment extends Fragment {
	/**
	 * Shared with the adapter. A null entry is the loading row that load-more appends as the last
	 * item.
	 */
	private ArrayList<News> mList;
	private RequestQueue mRequestQueue;
	private SwipeRefreshLayout mSwipeContainer;
	private RecyclerView mRecyclerView;
	private NewsAdapter1 mAdapter;
	private ProgressBar mProgressBar;
	private TextView mTextEmpty;
	private Button mError_refresh;
	
	private StaggeredGridLayoutManager mLayoutManager;
	
	private String mPreferedPays;
	private String url ="";
	/**
	 * Page of the next fetch, raised only by a successful load. With mLastPage at 5, loadContent
	 * fetches page 1 and load-more fetches pages 2, 3 and 4; at 5 the check 5 < 5 fails and paging
	 * stops.
	 */
	private int mPagination = 1;
	private int mLastPage = 5;
	
	/**
	 * Runs the delayed load-more; loadContent empties its queue to drop a pending one.
	 */
	protected Handler handler;
	
	public HomePaysFragment(){
		mList = new ArrayList<News>();
	}
	
	private static final int REQUEST_CODE_DETAILS=1;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (container == null) {
            return null;
        }
		
		View view=inflater.inflate(R.layout.news_layout, null);
		
		// Must run before any load, since it builds url from the preference and the current page.
		loadSettings();
		
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_news);
	    mRecyclerView.setHasFixedSize(true);
	    mLayoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
	    // The recycler view gets its layout manager here, chosen by orientation.
	    handleConfigutation(this.getActivity().getResources().getConfiguration());
	    mAdapter = new NewsAdapter1(mList,getActivity(),mRecyclerView);
	    mRecyclerView.setAdapter(mAdapter);
	    mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
	    	@Override public void onItemClick(View view, int position) {
	    		// Items of type -1 and -2 are not articles and are skipped in the detail list
	    		ArrayList<News> list=new ArrayList<News>();
	    		// Only articles, in list order, so the detail activity can page through them
	    		// without the non-article rows.
	    		for(int i=0; i<mList.size(); i++){
	    			if(mList.get(i)!=null && mList.get(i).getType()!=-1 && mList.get(i).getType()!=-2){
	    				list.add(mList.get(i));
	    			}
	    		}
	    		
	    		// A tap on the null loading row opens nothing
	    		if (mList.get(position) == null) return;
	    		// Counts non-article rows at or before the tapped one, turning an adapter position
	    		// into an index in list. Example: tapping position 4 with type -1 rows at 1 and 3
	    		// gives pad 2 and fixed_position 2, the item's place in list.
	    		int pad=0;
	    		for(int i=position; i>=0; i--){
	    			if(mList.get(i).getType()==-1 || mList.get(i).getType()==-2){
	    				pad++;
	    			}
	    		}
	    		
	    		int fixed_position =position-pad;
	    		
	    		// Articles open in the detail activity; a type -2 row opens nothing on tap.
	    		if(mList.get(position).getType()!=-1 && mList.get(position).getType()!=-2){
	    			Intent intent=new Intent(getActivity(), NewsContentActivity_new.class);
					intent.putExtra("POSITION", fixed_position);
					intent.putParcelableArrayListExtra("NEWS", list);
					startActivityForResult(intent,REQUEST_CODE_DETAILS);
	    		} else if(mList.get(position).getType()==-1) {
		    		String webURL=mList.get(position).getMedia();
					String patternString="";
					// With no media URL, the link is the first single-quoted href found in the
					// item's image markup. With none found, nothing opens.
					if(webURL.equals("")){
						patternString = "<a href='([\\d\\w\\/?%=:_.-]+)'";
						Pattern pattern = Pattern.compile(patternString);
						Matcher matcher = pattern.matcher(mList.get(position).getImage());
						
						if(matcher.find())
							webURL=matcher.group(1);
						
						Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(webURL));
						if(!webURL.equals("")) startActivity(i);
					}	
	    		}
	    	}
	    }));
	    
	    //Lookup the swipe container
	    mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
	    
	    // Setup refresh listener which triggers new data loading
	    mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	      @Override public void onRefresh() {
		    	refresh();
		    }
	    });
	    
	    // Configure the refreshing colors
	    mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
	    
	    handler=new Handler();
	    mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
	    	@Override public void onLoadMore() {
	    		// Appends the loading row at once and fetches 2000 ms later. Past the last page
	    		// nothing is added, so no row is left waiting.
	    		if(mPagination < mLastPage){
	    			mList.add(null);
					mAdapter.notifyItemInserted(mList.size() - 1);
					
					handler.postDelayed(new Runnable() {
				    	@Override public void run() {
				    		loadMore(url);
				    	}
				    }, 2000);
	    		}
		    }
		});
	    
	    mError_refresh=(Button)view.findViewById(R.id.error_refresh);
	    mError_refresh.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_scale_up_down);
				rotation.setDuration(500);
				mError_refresh.startAnimation(rotation);
				
				Toast.makeText(getActivity(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
				loadContent(url);
			}	
		});
	    mError_refresh.setVisibility(View.GONE);
	    
	    //Progress bar
	    mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
	    mProgressBar.setVisibility(View.GONE);
	    
	    mTextEmpty = (TextView)view.findViewById(R.id.text_empty);
	    
	    // Loads only when the list is empty, so a recreated view keeps the items already fetched.
	    // Without a connection the list stays empty until a refresh.
	    if(mAdapter.getItemCount() == 0 && NetworkUtil.getConnectivityStatus(FacebookSdk.getApplicationContext())!=NetworkUtil.TYPE_NOT_CONNECTED)
			loadContent(url);
	    
		return view;
	}
	
	public void loadSettings(){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		try{
			// A stored "-1" is read as country "0". A value stored under this key as another type
			// throws ClassCastException and is replaced by "0".
			mPreferedPays = preferences.getString("setting_pays", "0");
			if(mPreferedPays.equals("-1"))
				mPreferedPays = "0";
		}
		catch(ClassCastException e){
			SharedPreferences.Editor editor=preferences.edit();
			editor.putString("setting_pays", "0");
			editor.commit();
			mPreferedPays = "0";
		}
		
		// Example: country "3" at page 1 gives ".../articles/articles-pays3-1.json".
		url=DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-pays"+mPreferedPays+"-"+mPagination+".json";
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		handleConfigutation(newConfig);
		// Load-more listens on the layout manager the adapter was given: hand it the new one
		mAdapter.initLoadMore();
	}
	
	public String getmPreferedPays(){
		return mPreferedPays;
	}
	
	public void handleConfigutation(Configuration configuration){
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
			// The screen size comes from the fragment's current resources, not from the
			// configuration passed in.
			int screenSize=getResources().getConfiguration().screenLayout &
		            Configuration.SCREENLAYOUT_SIZE_MASK;

		    // Large landscape screens get three columns, other landscape screens two, and portrait
		    // one.
		    switch (screenSize) {
		        case Configuration.SCREENLAYOUT_SIZE_LARGE:
		        	mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL));
					break;
				default:
					mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
					break;
		    }
		}
		else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
			mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL));
	}
	
	public void refresh(){
		//Reinitialize paging
		resetPagination();
		// Reset first, so the load fetches page 1 rather than the next page.
		loadContent(url); 
	}
	
	private void loadMore(String URL){
		final JsonArrayRequest jArr=new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
			@Override public void onResponse(JSONArray response) {
							
				// Drops the loading row, which is last. After the removal mList.size() equals the
				// row's old index, the index the adapter is told about.
				mList.remove(mList.size()-1);
				mAdapter.notifyItemRemoved(mList.size());
				// An entry that fails to parse is skipped; the others are still added.
				for(int i=0; i<response.length(); i++){
					try{
						JSONObject object=response.getJSONObject(i);
						News news=new News(object);
						mList.add(news);
						mAdapter.notifyItemInserted(mList.size() - 1);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mAdapter.setLoaded();
				// Advances only on success. On failure the url stays the same, so the next scroll
				// retries that page.
				paginate();
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				VolleyLog.e("HomePaysFragment", "Error: " + error);
				 
				mList.remove(mList.size()-1);
				mAdapter.notifyItemRemoved(mList.size());
				mAdapter.setLoaded();
				
				showNetworkError();
			}
		});
		
		RequestQueue queue=DalvedexApplication.getRequestQueue();
		// The tag lets loadContent cancel this request with cancelAll(this). Only load-more
		// requests carry it.
		jArr.setTag(this);
		queue.add(jArr);
	}
	
	private void preloadContent(){
		// The text is parsed before clear() is called, so cached text that is not a JSON array
		// leaves the list untouched.
		String savedContent=MainActivity.readFromFile("articles-pays-1.json", getContext());
		if(savedContent!=null){
			try {
				JSONArray response=new JSONArray(savedContent);
				clear();
				for(int i=0; i<response.length(); i++){
					try{
						JSONObject object=response.getJSONObject(i);
						News news=new News(object);
						mList.add(news);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Counts entries in the response, not items added, so an array whose entries all
				// fail to parse shows no empty text.
				if(response.length()==0)
					mTextEmpty.setVisibility(View.VISIBLE);
				
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadContent(String URL){
		mError_refresh.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mTextEmpty.setVisibility(View.INVISIBLE);
		
		JsonArrayRequest jArr=new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
			@Override public void onResponse(JSONArray response) {
				// A successful first-page load replaces the whole list, including any earlier
				// pages.
				clear();
				
				for(int i=0; i<response.length(); i++){
					try{
						JSONObject object=response.getJSONObject(i);
						News news=new News(object);
						mList.add(news);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(response.length()==0)
					mTextEmpty.setVisibility(View.VISIBLE);
				
				mAdapter.notifyDataSetChanged();
				
				mSwipeContainer.setRefreshing(false);
				mProgressBar.setVisibility(View.GONE);
				mError_refresh.clearAnimation();
				mError_refresh.setVisibility(View.GONE);
				
				// Load-more may start again (one pending when this load began was dropped).
				mAdapter.setLoaded();
				// The next fetch becomes page 2, which load-more then requests.
				paginate();
			}
			 
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				VolleyLog.e("HomePaysFragment", "Error: " + error);
				// On failure the list keeps its items and the page counter stays put. The error
				// button appears, and it retries the same url.
				mSwipeContainer.setRefreshing(false);
				mProgressBar.setVisibility(View.GONE);
				mError_refresh.clearAnimation();
				
				//Mini animation
				Animation rotation = AnimationUtils.loadAnimation(mError_refresh.getContext(), R.anim.rotate_scale_down);
				rotation.setDuration(500);
				
				mError_refresh.startAnimation(rotation);
				mError_refresh.setVisibility(View.VISIBLE);
				
				showNetworkError();
			}
		});
		
		mRequestQueue = DalvedexApplication.getRequestQueue();
		// A load-more still pending is dropped with its loading row, as this load replaces the list.
		handler.removeCallbacksAndMessages(null);
		// Cancels only requests tagged with this fragment, so a load-more in flight never delivers
		// into the list that is about to be replaced.
		mRequestQueue.cancelAll(this);
		// remove(null) takes out the first null. Since the loading row is last, mList.size() after
		// removal is its old position.
		if (mList.remove(null)) mAdapter.notifyItemRemoved(mList.size());
		mRequestQueue.add(jArr);
	}
	
	public void clear() {
	    mList.clear();
	    mAdapter.notifyDataSetChanged();
	}
	
	public void showNetworkError(){
		// The host is a MainActivity or a TestActivity. The null check covers a fragment that is
		// no longer attached.
		if(getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).showNetworkError();
			return;
		}
		TestActivity activity=(TestActivity)getActivity();
		if(activity!=null)
			activity.showNetworkError();
	}
	
	public void resetPagination(){
		// Example: country "0" gives ".../articles/articles-pays0-1.json".
		mPagination = 1;
		url=DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-pays"+mPreferedPays+"-"+mPagination+".json";
	}
	
	public void paginate(){
		// Example: from page 2 this builds the URL ending "-3.json" for the next load-more.
		mPagination++;
		url=DalvedexApplication.BASE_ASSETS_URL+"/mobile_app_v4/_json/articles/articles-pays"+mPreferedPays+"-"+mPagination+".json";
	}
}
