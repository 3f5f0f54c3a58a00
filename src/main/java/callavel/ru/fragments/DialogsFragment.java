/*
 * Shows the user's private-message dialogs as a list and opens a conversation when one is tapped.
 * The adapter is built in onAttach, so it already exists when onCreateView checks it. If the
 * adapter is empty, the dialogs are requested from the API without blocking and appended to the
 * adapter when they arrive. A tap passes the tapped dialog's from_id to a new MessagesFragment,
 * which MainActivity then switches in.
 */
package callavel.ru.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.adapters.DialogsAdapter;
import callavel.ru.api.ApiDialog;
import callavel.ru.managers.NetworkManager;

import java.util.ArrayList;

public class DialogsFragment extends ListFragment {
	/**
	 * Created in onAttach and kept across view recreations, so dialogs loaded earlier stay in the
	 * list.
	 */
	private DialogsAdapter mAdapter;

	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.messages);
	}

	public void onAttach(Activity act) {
		super.onAttach(act);
		mAdapter = new DialogsAdapter(act);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fetches only when empty, so a cached instance that MenuFragment shows again does not
		// append the same dialogs twice.
		if (mAdapter.getCount() == 0) {
			App.getCallaVelAPI().requestPmDialogs(
					new NetworkManager.NetworkResponse() {

						@Override
						public void onResponse(Object result) {
							@SuppressWarnings("unchecked")
							ArrayList<ApiDialog> dialogs = (ArrayList<ApiDialog>) result;
							// Items are appended rather than replacing the list.
							mAdapter.addAllItems(dialogs);
						}

						@Override
						public void onError(Object err) {
							// Errors that are not strings are dropped without logging.
							if (err != null && err instanceof String) {
					            Log.d(getClass().getName(), (String) err);
					        }							
						}

					});
		}
		setListAdapter(mAdapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes the adapter directly, because the list has no header rows.
		Fragment f = new MessagesFragment(
				((ApiDialog) mAdapter.getItem(position)).from_id);
		((MainActivity) getActivity()).switchContent(f);
	}

}
