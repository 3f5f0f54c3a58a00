/*
 * Shows a user's objects in a tabbed pager, with an action bar view that opens the add-object
 * screen. onCreateView builds an ObjectsFragmentAdapter with an empty list and the type names,
 * attaches the pager and tab indicator, then requests the user's objects. Their reply fills the
 * adapter, reveals the layout and installs the custom bar view that onStart inflated. Tapping that
 * view starts AddObjectActivity for a result, and onActivityResult rebuilds the whole view when a
 * new object comes back. onPause hides the custom bar view and onStart enables it again.
 */
package callavel.ru.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.viewpagerindicator.TabPageIndicator;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.AddObjectActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.adapters.ObjectsFragmentAdapter;
import callavel.ru.api.ApiObject;
import callavel.ru.managers.NetworkManager;

import java.util.ArrayList;

public class ObjectsTabsFragment extends SherlockFragment{

	private ViewPager mPager;
	private ObjectsFragmentAdapter mAdapter;
	private TabPageIndicator mIndicator;
	private View mRootView = null;
	private LinearLayout objectsLayout;
	private ProgressBar pbarWaiter;
    private ActionBar actionBar;
    /**
     * A new one is inflated on each start; it becomes the bar's custom view only when an objects
     * reply arrives.
     */
    private View mActionBarView;
    private String mUid;
		
	public ObjectsTabsFragment(){
		super();
	}
	
	/**
	 * The uid is kept in the arguments too, so a fragment the system recreates through the
	 * no-argument constructor reads it back in onCreateView.
	 */
	public ObjectsTabsFragment( String uid ){
		super();
		mUid = uid;
		Bundle args = new Bundle();
		args.putString("uid", uid);
		setArguments(args);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	    
	    mActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_object, null);
    	actionBar = ((MainActivity) 
	    		getActivity()).getSupportActionBar();

		actionBar.setDisplayShowCustomEnabled(true);
	    
	}
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Every menu item is dropped, so this screen shows an empty menu.
		menu.clear();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// actionBar was set in onStart, which runs before any pause.
		actionBar.setDisplayShowCustomEnabled(false);
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this flag onCreateOptionsMenu is not called.
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mRootView = null;
		// Dropping the root view and adapter makes the next onCreateView build the pager again and
		// request the objects again. The detach and attach in onActivityResult depend on this.
		mAdapter = null;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d( "DEBUG", "ObjectsTabsFragment requestCode=" + 
				String.valueOf(requestCode) + " resultCode=" + String.valueOf(resultCode));
		
		// Only a successful result that carries a "newobject" extra rebuilds the view, which loads
		// the objects again as on open, the new one among them. The pager keeps no state, or the
		// new pager would take back the old pages, whose views stay in the old pager.
		if( resultCode == Activity.RESULT_OK ){
			if( data != null ){
				if( data.getParcelableExtra("newobject") != null ){
					getFragmentManager().beginTransaction().detach(this).attach(this).commit();
				}
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must carry arguments, as set by the uid constructor.
		mUid = getArguments().getString("uid");

		if (mRootView == null) {
			
			mRootView = inflater.inflate(R.layout.objects_tabs_layout, null);
			objectsLayout = (LinearLayout)mRootView.findViewById(R.id.objLayout);
			pbarWaiter = (ProgressBar) mRootView.findViewById(R.id.pbarObjects);
			
			// The adapter starts with no objects so the pager and indicator can be attached before
			// data arrives; the tab names come from the object_types array.
			mAdapter = new ObjectsFragmentAdapter(getFragmentManager(),
					new ArrayList<ApiObject>(), getActivity().getResources().getStringArray(R.array.object_types) );
			mPager = (ViewPager) mRootView.findViewById(R.id.tab_pager);
			mPager.setAdapter(mAdapter);
			mPager.setSaveEnabled(false);
			mIndicator = (TabPageIndicator) mRootView
					.findViewById(R.id.tab_indicator);
			mIndicator.setViewPager(mPager);
			
			mIndicator.setOnTabReselectedListener( new TabPageIndicator.OnTabReselectedListener(){

				@Override
				public void onTabReselected(int position) {
					Log.d( "DEBUG", "Tab reselected, pos = " + position);
					// Reselecting any tab calls switchGuiType on every page index, from 0 to the
					// page count.
					for( int i=0; i<mAdapter.getCount(); i++ ){
						mAdapter.switchGuiType(i);
					}
				}});
			
			// The content stays hidden behind the spinner until a non-null reply arrives; after an
			// error or a null result it stays hidden.
			objectsLayout.setVisibility( View.INVISIBLE );
			pbarWaiter.setVisibility(View.VISIBLE);
			
			App.getCallaVelAPI().requestObjectGet( mUid, new NetworkManager.NetworkResponse(){

				@Override
				public void onResponse(Object result) {
					if( result != null ){
						ArrayList<ApiObject> objects = (ArrayList<ApiObject>)result;
						
						mAdapter.setObjects( objects );
						mPager.requestLayout();
						mIndicator.requestLayout();
						// The indicator rebuilds its tabs from the adapter now that it holds the
						// objects.
						mIndicator.notifyDataSetChanged();
						objectsLayout.setVisibility( View.VISIBLE );
						pbarWaiter.setVisibility(View.INVISIBLE);
						
						// Both are set in onStart; a reply that arrives before it skips the bar
						// setup and the title.
						if( actionBar != null && mActionBarView != null){
							
							actionBar.setCustomView(mActionBarView,
									new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
									android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			    	    	getActivity().setTitle(R.string.my_zoo);
							
							mActionBarView.setOnClickListener( new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									
									// Request code 0 is not checked in onActivityResult, which
									// looks only at the result code and the extra.
									startActivityForResult(new Intent( getActivity(), AddObjectActivity.class), 
											0);
								}});
						}
					}
					
				}

				@Override
				public void onError(Object err) {
					if( err != null && err instanceof String ){
						Log.d( this.getClass().getName(), (String)err );
					}
				}});
		}

		return mRootView;
	}
}
