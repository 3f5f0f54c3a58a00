/*
 * Shows the current user's news feed in pages of up to fifty, with pull-to-refresh. onCreateView
 * sets up pull-to-refresh on the root layout, wires the list's paging listener to request pages at
 * the running offset, and requests the first page, whose reply builds the adapter and hides the
 * progress bar. onRefreshStarted empties the adapter, resets the offset and flag, and reloads the
 * first page into a new adapter. The offset and mHasMoreNews are shared by all three request
 * paths, and each uses the uid stored in settings.
 */
package callavel.ru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.paging.listview.PagingListView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.adapters.NewsAdapter;
import callavel.ru.api.ApiNewsArray;
import callavel.ru.managers.NetworkManager;
import callavel.ru.views.NewsPagingListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NewsFragment extends Fragment implements OnRefreshListener{
 
	
	private NewsPagingListView mNewsList;
	private NewsAdapter mAdapter;
	/**
	 * Starts at zero and counts the news items received since creation or the last refresh; each
	 * page request sends it as the start position.
	 */
	private int offset;
	private boolean mHasMoreNews = true;
	private PullToRefreshLayout mPullToRefreshLayout;
	private ProgressBar mProgress;
	
	@Override
	public void onStart() {
		super.onStart();
		
	    // The activity title is set again on every start, since other screens change it.
	    getActivity().setTitle(R.string.news);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    
		View root = inflater.inflate(R.layout.news_layout, null);
		mNewsList = (NewsPagingListView) root.findViewById(R.id.news_list);
		
		mPullToRefreshLayout = (PullToRefreshLayout) root.findViewById(R.id.news_main);
		mProgress = (ProgressBar) root.findViewById(R.id.pbarNews);
		
		// Any child of the layout can start a pull, and each pull calls onRefreshStarted on this
		// fragment.
		ActionBarPullToRefresh.from(getActivity())
	    .allChildrenArePullable()
	    .listener(this)
	    .setup(mPullToRefreshLayout);
	        
		mNewsList.setHasMoreItems(true);
		mNewsList.setPagingableListener( new PagingListView.Pagingable(){

			@Override
			public void onLoadMoreItems() {
				if( mHasMoreNews ){
					// Requests up to fifty items from offset. For example, after a first page of
					// 50 the request starts at 50.
					App.getCallaVelAPI().requestGetNews( SettingsActivity.getStringValue("uid"), String.valueOf( offset ), "50", new NetworkManager.NetworkResponse(){

						@Override
						public void onResponse(Object result) {
							ApiNewsArray news = (ApiNewsArray)result;
							offset = offset + news.news.size();
							// Only an empty page ends paging; a short non-empty page still allows
							// one more request.
							mHasMoreNews = ( news.news.size() > 0 ) ? true : false;
							// The whole ApiNewsArray is passed to the list, which adds it to its
							// data.
							mNewsList.onFinishLoading( mHasMoreNews, news, false);
							
						}

						@Override
						public void onError(Object err) {
							if( err != null && err instanceof String ){
								Log.d( this.getClass().getName(), (String)err );
							}
							// Ends the load, so a later scroll asks for this page again.
							mNewsList.onFinishLoading( true, (ApiNewsArray)null, false);
						}});
				}
				else{
					// No request is made; the list is told paging has ended and gets no page.
					mNewsList.onFinishLoading( false, (ApiNewsArray)null, false);
				}
				
			}});
		
		// The first page is loaded here, separately from paging, and its size is added to offset
		// rather than assigned to it.
		App.getCallaVelAPI().requestGetNews( SettingsActivity.getStringValue("uid"), "0", "50", new NetworkManager.NetworkResponse(){

			@Override
			public void onResponse(Object result) {
				ApiNewsArray news = (ApiNewsArray)result;
				mAdapter = new NewsAdapter(getActivity(), news);
				
				mNewsList.setAdapter( mAdapter );
				// The progress bar is hidden only on success; after an error it stays visible.
				mProgress.setVisibility(View.INVISIBLE);
				offset = offset + news.news.size();
				mHasMoreNews = ( news.news.size() > 0 ) ? true : false;
			}

			@Override
			public void onError(Object err) {
				if( err != null && err instanceof String ){
					Log.d( this.getClass().getName(), (String)err );
				}
				
			}});
		
		
		
		return root;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	
	@Override
	public void onRefreshStarted(android.view.View view) {
		// mAdapter is still null if a pull happens before the first page has arrived.
		if( mAdapter != null ){
			mAdapter.removeAllItems();
		}
		// Resetting offset and the flag before the request makes paging start again from the top.
		offset = 0;
		mHasMoreNews = true;
		mProgress.setVisibility(View.VISIBLE);
		
		App.getCallaVelAPI().requestGetNews( SettingsActivity.getStringValue("uid"), "0", "50", new NetworkManager.NetworkResponse(){

			@Override
			public void onResponse(Object result) {
				ApiNewsArray news = (ApiNewsArray)result;
				mAdapter = new NewsAdapter(getActivity(), news);
				
				mNewsList.setAdapter( mAdapter );
				mProgress.setVisibility(View.INVISIBLE);
				offset = offset + news.news.size();
				mHasMoreNews = ( news.news.size() > 0 ) ? true : false;
				// The list's own paging state is set again, since it may have been switched off by
				// an earlier empty page.
				mNewsList.setHasMoreItems( mHasMoreNews );
				mPullToRefreshLayout.setRefreshComplete();
			}

			@Override
			public void onError(Object err) {
				if( err != null && err instanceof String ){
					Log.d( this.getClass().getName(), (String)err );
				}
				// The refresh indicator is stopped on error as well, so the pull gesture can be
				// used again.
				mPullToRefreshLayout.setRefreshComplete();
			}});
		
	}

}
