/*
 * Acts as the side menu. It lists a profile entry built from the arguments and then entries from
 * resources, and a tap changes MainActivity's content. Profile, news, messages and materials
 * fragments are cached by position and hidden or shown again. Objects and people get a new
 * fragment each time, and each of these screens starts from an empty back stack. The QR entry
 * tries an external scanner and falls back to QRCodeActivity. Logout calls the API and, on
 * success, clears the stored token and uid and starts LoginActivity. The adapter comes from
 * onAttach and must exist before onCreateView fills it.
 */
package callavel.ru.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.LoginActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.QRCodeActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.adapters.MenuAdapter;
import callavel.ru.managers.NetworkManager;

public class MenuFragment extends ListFragment {
	/**
	 * These are list positions as well as item types: item i takes menu_items entry i as its type
	 * i, and entry 0 is replaced by the profile item.
	 */
	public static final int PROFILE = 0;
	public static final int NEWS = 1;
	public static final int OBJECTS = 2;
	public static final int PEOPLE = 3;
	public static final int MESSAGES = 4;
	public static final int MATERIALS = 5;
	public static final int QRDECODE = 6;
	public static final int LOGOUT = 7;
	/**
	 * The request code used for both scanner launches; the result goes to the activity that
	 * started them.
	 */
	public static final int CUSTOM_REQUEST_QR_SCANNER = 0;

	private MenuAdapter adapter;
	/**
	 * The cached fragment now on screen, hidden before the next navigation; it is null after a
	 * screen that is built fresh, so nothing is hidden next time.
	 */
	private Fragment lastFrag;
	/**
	 * The cache is indexed by position; six slots cover PROFILE to MATERIALS, but only 0, 1, 4 and
	 * 5 are ever filled.
	 */
	private Fragment[] fragments;
	/**
	 * One intent is reused for the QR fallback and for login; setClass retargets it before each
	 * use.
	 */
	private Intent starterIntent;
	private MenuItem profileItem;

	/**
	 * Holds one menu row, with either a drawable resource icon or a remote icon URL; an empty
	 * iconUrl means the resource is used.
	 */
	public static class MenuItem {
		public int iconRes;
		public int type;
		public String title;
		public String iconUrl;

		public MenuItem(String tag, int icon, int type) {
			title = tag;
			iconRes = icon;
			this.type = type;
			iconUrl = "";
		}

		public MenuItem(String tag, int type, String urlIcon) {
			title = tag;
			// The URL form also sets a blank menu drawable as iconRes.
			iconRes = R.drawable.icon_menu_empty;
			this.type = type;
			this.iconUrl = urlIcon;
		}
	}

	public MenuFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String[] menuItems = getResources().getStringArray(R.array.menu_items);
		TypedArray menuItemsImgs = getResources().obtainTypedArray(
				R.array.menu_items_img);

		// Both values come from newInstance; the profile entry takes the menu position PROFILE.
		String name = getArguments().getString("profileName");
		String urlIcon = getArguments().getString("profileUrlIcon");
		profileItem = new MenuItem(name, PROFILE, urlIcon);
		adapter.add(profileItem);
		// Starts at 1 because the profile item replaces entry 0; getResourceId returns -1 when an
		// entry has no drawable.
		for (int i = 1; i < menuItems.length; i++)
			adapter.add(new MenuItem(menuItems[i], menuItemsImgs
					.getResourceId(i, -1), i));

		setListAdapter(adapter);

		// The TypedArray must be recycled once read, as the platform requires.
		menuItemsImgs.recycle();

		// A new array on each view creation drops any fragments cached before.
		fragments = new Fragment[6];
		starterIntent = new Intent();

		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		adapter = new MenuAdapter(activity);

	}

	/**
	 * Use this instead of the constructor so that onCreateView finds both argument keys.
	 */
	public static MenuFragment newInstance(String profileName,
			String profileUrlIcon) {
		MenuFragment fragment = new MenuFragment();
		Bundle args = new Bundle();
		args.putString("profileName", profileName);
		args.putString("profileUrlIcon", profileUrlIcon);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// need to check what user chose

		Fragment contentFrag = null;

		super.onListItemClick(l, v, position, id);

		// The previous cached screen is hidden before the new one is shown; the QR scan and logout
		// show none.
		if (lastFrag != null && position != QRDECODE && position != LOGOUT)
			((MainActivity) getActivity()).hideContent(lastFrag);

		switch (position) {
		case PROFILE:
			// Created once and reused, which keeps its loaded state between visits.
			if (fragments[PROFILE] == null)
				fragments[PROFILE] = new ProfileFragment();
			// Pops every back stack entry at once, so menu navigation starts from an empty stack.
			while (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			// A fragment hidden by an earlier navigation is shown again; otherwise it is switched
			// in, as on its first display.
			if (fragments[PROFILE].isHidden())
				((MainActivity) getActivity()).showContent(fragments[PROFILE]);
			else
				((MainActivity) getActivity())
						.switchContent(fragments[PROFILE]);
			lastFrag = fragments[PROFILE];
			break;
		case NEWS:
			if (fragments[NEWS] == null)
				fragments[NEWS] = new NewsFragment();
			while (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			if (fragments[NEWS].isHidden())
				((MainActivity) getActivity()).showContent(fragments[NEWS]);
			else
				((MainActivity) getActivity()).switchContent(fragments[NEWS]);
			lastFrag = fragments[NEWS];
			break;
		case OBJECTS:
			// A new instance is built on each visit with the stored uid and is never cached.
			contentFrag = new ObjectsTabsFragment(
					SettingsActivity.getStringValue("uid"));
			while (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			// Cleared so the next navigation does not try to hide this uncached fragment.
			lastFrag = null;
			((MainActivity) getActivity()).switchContent(contentFrag);
			break;
		case PEOPLE:
			contentFrag = new PeopleTabsFragment(SettingsActivity.getStringValue("uid"));
			while (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			lastFrag = null;
			((MainActivity) getActivity()).switchContent(contentFrag);
			break;
		case MESSAGES:
			if (fragments[MESSAGES] == null)
				fragments[MESSAGES] = new DialogsFragment();
			while (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			if (fragments[MESSAGES].isHidden())
				((MainActivity) getActivity()).showContent(fragments[MESSAGES]);
			else
				((MainActivity) getActivity()).switchContent(fragments[MESSAGES]);
			lastFrag = fragments[MESSAGES];
			break;
		case MATERIALS:
			if (fragments[MATERIALS] == null)
				fragments[MATERIALS] = new MaterialsFragment(SettingsActivity.getStringValue("uid"));
			while (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
			if (fragments[MATERIALS].isHidden())
				((MainActivity) getActivity()).showContent(fragments[MATERIALS]);
			else
				((MainActivity) getActivity()).switchContent(fragments[MATERIALS]);
			lastFrag = fragments[MATERIALS];
			break;
		case QRDECODE:
			try {
                // First tries an external scanner through an action; ActivityNotFoundException
                // means no installed app handles it.
                Intent qrDroid = new Intent("la.droid.qr.scan");
                qrDroid.putExtra("la.droid.qr.complete", true);
                getActivity().startActivityForResult(qrDroid, CUSTOM_REQUEST_QR_SCANNER);
			} catch (ActivityNotFoundException  e) {				
				try {
					// Fallback to the in-app scanner; a toast is shown only if this launch also
					// fails.
					starterIntent.setClass(getActivity(), QRCodeActivity.class);
					getActivity().startActivityForResult(
							starterIntent, CUSTOM_REQUEST_QR_SCANNER);
				} catch (ActivityNotFoundException e1) {
					Toast.makeText(getActivity(), "Can't find QR scan activity",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case LOGOUT:
			App.getCallaVelAPI()
					.requestUserLogout(new NetworkManager.NetworkResponse() {

						@Override
						public void onResponse(Object result) {
							// A false result leaves the session in place and does nothing.
							if ((Boolean) result) { // logout success								
								// Empty strings clear the stored token and uid before the login
								// screen opens.
								SettingsActivity.setStringValue("app_token", "");
								SettingsActivity.setStringValue("uid", "");
								while (getActivity().getSupportFragmentManager()
										.getBackStackEntryCount() > 0)
									getActivity().getSupportFragmentManager()
											.popBackStackImmediate();
								// Started for result with MainActivity.LOGIN_REQUEST, so the main
								// activity can react when login finishes.
								starterIntent.setClass(getActivity(),
										LoginActivity.class);
								getActivity().startActivityForResult(
										starterIntent,
										MainActivity.LOGIN_REQUEST);
							}
						}

						@Override
						public void onError(Object err) {
							if (err != null && err instanceof String) {
					            Log.d(getClass().getName(), (String) err);
					        }							
						}
					});
			break;

		}
	}
}
