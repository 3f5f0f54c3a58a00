/*
 * Loads one user's materials into a grid and opens a detail screen when an item is tapped. The uid
 * travels in the arguments, and onCreateView reads it back from there. onCreateView builds the
 * adapter, hides the grid behind a progress bar and requests the materials. When a non-null list
 * arrives, the adapter is filled and bound and the grid is revealed. A tap sends the whole list
 * and the tapped position to MaterialsDetailActivity. onSaveInstanceState hands the bundle to the
 * adapter, which gets the saved bundle back when it is next built.
 */
package callavel.ru.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MaterialsDetailActivity;
import callavel.ru.adapters.MaterialsAdapter;
import callavel.ru.api.ApiMaterial;
import callavel.ru.managers.NetworkManager;

import java.util.ArrayList;

public class MaterialsFragment extends Fragment {

	private MaterialsAdapter materialAdapter;
	private GridView materialsView;
	private ProgressBar pbarWaiter;
	/**
	 * Set by the constructor but overwritten from the arguments in onCreateView.
	 */
	private String mUid;

	public MaterialsFragment() {
		super();
	}

	/**
	 * The uid is kept in the arguments too, so a fragment the system recreates through the
	 * no-argument constructor reads it back in onCreateView.
	 */
	public MaterialsFragment(String uid) {
		super();
		mUid = uid;
		Bundle args = new Bundle();
		args.putString("uid", uid);
		setArguments(args);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.materials);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments, not the field, are the source, so an instance the system rebuilt gets the
		// same uid.
		mUid = getArguments().getString("uid");
		// The saved bundle lets the adapter restore what save() wrote earlier.
		materialAdapter = new MaterialsAdapter(savedInstanceState, getActivity(),
				null);
		View root = inflater.inflate(R.layout.material_fragment, null);
		materialsView = (GridView) root.findViewById(R.id.material_grid_view);
		pbarWaiter = (ProgressBar) root.findViewById(R.id.pbarMaterial);

		materialsView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}

		});

		// The click listener is registered with the adapter rather than with the grid view.
		materialAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				// Sending the full list with the position lets the detail screen open at the
				// tapped item with all the others available.
				ArrayList<ApiMaterial> materials = (ArrayList<ApiMaterial>) materialAdapter
						.getMaterials();
				Intent intent = new Intent(getActivity(), MaterialsDetailActivity.class);
				intent.putParcelableArrayListExtra("materials", materials);
				intent.putExtra("currentItem",pos);
				getActivity().startActivity(intent);
			}

		});
		
		// The grid stays hidden and the spinner spinning until a non-null result arrives; a null
		// result or an error leaves them like this.
		materialsView.setVisibility(View.INVISIBLE);
		pbarWaiter.setVisibility(View.VISIBLE);

		App.getCallaVelAPI().requestMaterials(mUid, "0", new NetworkManager.NetworkResponse() {

			@Override
			public void onResponse(Object result) {
				if (result != null) {
					@SuppressWarnings("unchecked")
					ArrayList<ApiMaterial> materials = (ArrayList<ApiMaterial>) result;
					// The list is set before binding and notifying, so the grid draws filled data.
					materialAdapter.setMaterials(materials);
					materialAdapter.setAdapterView(materialsView);
					materialAdapter.notifyDataSetChanged();
					materialsView.setVisibility(View.VISIBLE);
					pbarWaiter.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onError(Object err) {
				if (err != null && err instanceof String) {
		            Log.d(getClass().getName(), (String) err);
		        }				
			}

		});
		return root;
	}

	public void onSaveInstanceState(Bundle outState) {
		// The adapter writes its own state here, and the bundle comes back to it in onCreateView.
		materialAdapter.save(outState);
	}

}
