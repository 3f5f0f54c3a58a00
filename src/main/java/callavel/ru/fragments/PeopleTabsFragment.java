package callavel.ru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TabPageIndicator;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.adapters.PeopleFragmentAdapter;

/**
 * Hosts the followers and followings pages for one uid in a ViewPager with a tab indicator.
 */
public class PeopleTabsFragment extends Fragment {

    private PeopleFragmentAdapter mAdapter;

    private String mUid;

    /**
     * The system recreates the fragment with this constructor; onCreateView reads mUid back from
     * the arguments.
     */
    public PeopleTabsFragment() { }

    public PeopleTabsFragment(String uid) {
        mUid = uid;
        Bundle args = new Bundle();
        args.putString("uid", uid);
        setArguments(args);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.people);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    	mUid = getArguments().getString("uid");
    	// The data manager is opened before child pages are created.
    	if(!App.getDataManager().isOpen()) {
			App.getDataManager().open();
		}
    	
	    final View rootView = inflater.inflate(R.layout.people_tabs_layout, null);
	    
	    final ViewPager pager = (ViewPager) rootView.findViewById(R.id.people_pager);
	    final TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.people_indicator);
	
	    // Support-v4 r7 has no child fragment manager: the pages go to the activity's manager, and
	    // onDestroyView removes them. The pager saves no state, whose restore in a Back pop would run
	    // that manager inside the pop.
	    mAdapter = new PeopleFragmentAdapter(mUid, getFragmentManager(), getActivity());
	    pager.setAdapter(mAdapter);
	    pager.setSaveEnabled(false);
	
	    // The indicator is bound after the pager has its adapter, so tabs can be built from its
	    // pages.
	    indicator.setViewPager(pager);
	    indicator.notifyDataSetChanged();
	
	    pager.requestLayout();
	    indicator.requestLayout();
	    return rootView;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only when the tabs leave the screen: a manager that the activity's destroy ends takes no
        // more transactions, and it saves the pages with the rest.
        if (!isRemoving()) return;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment page = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.people_pager + ":" + i);
            if (page != null) {
                transaction.remove(page);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
