/*
 * Shows one page of a user's people list: the followers when the position argument is 0, the
 * followings otherwise. newInstance stores the position and uid in the arguments. onCreateView
 * reads them back, asks the app API for the matching list and, when the callback arrives, wraps
 * the profiles in a PeopleAdapter2 on the sticky-header list. Tapping a row opens a
 * ProfileFragment for that profile's id through MainActivity.
 */
package callavel.ru.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.adapters.PeopleAdapter2;
import callavel.ru.api.ApiProfile;
import callavel.ru.managers.NetworkManager;

import java.util.ArrayList;

public class PeopleFragment extends Fragment {

	/**
	 * 0 selects the followers request; any other value selects followings.
	 */
	protected int mPosition;
	
	private PeopleAdapter2 mPeopleAdapter2;
	private Context mContext;
	
	/**
	 * Opens the app's data manager only if it is not already open, so building several pages does
	 * not open it twice.
	 */
	private PeopleFragment(Context c) {
		mContext = c;
		
		if(!App.getDataManager().isOpen()) {
			App.getDataManager().open();
		}
	}

	/**
	 * Position and uid go into the arguments bundle, and onCreateView reads them from there rather
	 * than from fields.
	 */
	public static PeopleFragment newInstance(int position, String uid, Context c) {
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("uid", uid);

		PeopleFragment fragment = new PeopleFragment(c);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Public no-argument constructor: a fragment recreated this way keeps its arguments, and
	 * onCreateView gives mContext the activity.
	 */
	public PeopleFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // A missing position defaults to 0, which loads followers.
        mPosition = getArguments().getInt("position", 0);
        final String uid = getArguments().getString("uid");
        // Replaces any context passed to newInstance with the current activity, which the adapter
        // later receives.
        mContext = getActivity();
		Log.d("DEBUG", "PeopleFragment onCreateView");
		final View view = inflater.inflate(R.layout.sticky_listview_layout, null);
		final StickyListHeadersListView stickyList = (StickyListHeadersListView) view.findViewById(R.id.stickylist);
		
		// The progress bar stays visible as the list's empty view until an adapter with rows is
		// set.
		stickyList.setEmptyView(view.findViewById(R.id.pbarPeople));

		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// mPeopleAdapter2 is set only when a response arrives, and the list has no rows to
				// click before then.
				String uid = String.valueOf(((ApiProfile) mPeopleAdapter2.getItem(position)).id);
                Fragment f = new ProfileFragment(uid);
                ((MainActivity) getActivity()).switchContent(f);
			}
			
		});
		
		if(mPosition == 0) {
			App.getCallaVelAPI().requestGetFollowers(uid, new NetworkManager.NetworkResponse() {
				
				@Override
				public void onResponse(Object result) {
					ArrayList<ApiProfile> people = (ArrayList<ApiProfile>) result;

					for (ApiProfile profile : people) {
						Log.d("DEBUG", profile.toString());
					}
						
					// Each response builds a new adapter that replaces the list's contents.
					mPeopleAdapter2 = new PeopleAdapter2(mContext, people);
	
					stickyList.setAdapter(mPeopleAdapter2);
				}
	
				@Override
				public void onError(Object err) {
					if(err != null && err instanceof String) {
						Log.d(getClass().getName(), (String) err);
					}
					// On failure the whole page is hidden, including the progress bar, so it does
					// not keep spinning.
					view.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			App.getCallaVelAPI().requestGetFollowings(uid, new NetworkManager.NetworkResponse() {
				
				@Override
				public void onResponse(Object result) {
					ArrayList<ApiProfile> people = (ArrayList<ApiProfile>) result;

					for (ApiProfile profile : people) {
						Log.d("DEBUG", profile.toString());
					}
						
					mPeopleAdapter2 = new PeopleAdapter2(mContext, people);
	
					stickyList.setAdapter(mPeopleAdapter2);
				}
	
				@Override
				public void onError(Object err) {
					if(err != null && err instanceof String) {
						Log.d(getClass().getName(), (String) err);
					}
					view.setVisibility(View.INVISIBLE);
				}
			});
		}
		
		return view;
	}
}
