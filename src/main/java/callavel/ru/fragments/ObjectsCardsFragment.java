/*
 * Displays one page of an objects pager as a list of cards. newInstance packs the objects, pager
 * position and card size into arguments. onCreateView reads them, sorts the objects by genus
 * ignoring case, and adds one ObjectCard per object before refreshing the card view. The built
 * root view is reused only while it is held, and onDestroyView drops it so the next view rebuilds
 * every card. getPosition serves the adapter's PositionGettable interface.
 */
package callavel.ru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordavo.cardsui.views.CardUI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import callavel.ru.R;
import callavel.ru.adapters.ObjectsFragmentAdapter;
import callavel.ru.api.ApiObject;
import callavel.ru.views.ObjectCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ObjectsCardsFragment extends Fragment implements
		ObjectsFragmentAdapter.PositionGettable {

	private CardUI mCardUi;
	
	private ArrayList<ApiObject> mCardObjects;
	private boolean mIsBigCard;
	private int mPosition;
	private View mRootView = null;

	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the reference makes the next onCreateView inflate and fill a new card view.
		mRootView = null;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.objects_cardui_layout, null);
			// The list read from the arguments is sorted in place below.
			mCardObjects = getArguments().getParcelableArrayList("objects");
			mPosition = getArguments().getInt("position");
			mIsBigCard = getArguments().getBoolean("isBig");

			// init CardView
			mCardUi = (CardUI) mRootView.findViewById(R.id.cardsview);
			mCardUi.setSwipeable(false);
			// While the list scrolls or flings, image loading is paused.
			mCardUi.setOnScrollListener( new PauseOnScrollListener(ImageLoader.getInstance(), true, true ));
			
			Collections.sort(mCardObjects, new Comparator<ApiObject>() {

				@Override
				public int compare(ApiObject lhs, ApiObject rhs) {
					// Every object needs a non-null genus, or the sort throws.
					return lhs.genus.compareToIgnoreCase( rhs.genus );
				}
			} );
			
			for (ApiObject object : mCardObjects) {
				ObjectCard objCard = new ObjectCard(object, mCardUi,
						mIsBigCard);
				mCardUi.addCard(objCard);
			}

			// Called once after all cards are added, so they are shown together.
			mCardUi.refresh();

		}

		return mRootView;
	}

	static public ObjectsCardsFragment newInstance(
			ArrayList<ApiObject> objects, int position, boolean isBigCard) {
		ObjectsCardsFragment pageFragment = new ObjectsCardsFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean("isBig", isBigCard);
		arguments.putInt("position", position);
		arguments.putParcelableArrayList("objects", objects);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}

	public int getPosition() {
		return mPosition;
	}

}
