/*
 * Splits objects into one pager page per object type, in the order given by allObjectTypes, and
 * lets each page flip between card and list presentation. Flipping marks the page for reload and
 * notifies the pager. The pager's getItemPosition call then drops that page's fragment once, so
 * getItem rebuilds it with the new mode. Page titles and icons come from the type of each page's
 * first object.
 */
package callavel.ru.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.viewpagerindicator.IconPagerAdapter;

import callavel.ru.activities.SettingsActivity;
import callavel.ru.api.ApiObject;
import callavel.ru.fragments.ObjectsCardsFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class ObjectsFragmentAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    private ArrayList<ArrayList<ApiObject>> mObjectsTyped;
    private boolean fragmentsToReload[];
    private boolean cardToListSwitcher[];

    private String[] mAllObjectTypes;

    /**
     * Fragments given to this pager must implement this so getItemPosition can find their page;
     * any other object fails the cast.
     */
    public static interface PositionGettable {
        public int getPosition();
    }


    public ObjectsFragmentAdapter(FragmentManager fm, ArrayList<ApiObject> objects, String[] allObjectTypes) {
        super(fm);
        mAllObjectTypes = allObjectTypes;
        mObjectsTyped = new ArrayList<ArrayList<ApiObject>>();
        setObjects(objects);
    }

    /**
     * Types with no objects get no page, so page indices skip them: with types a, b, c and objects
     * only of a and c, a is page 0 and c is page 1. Both flag arrays are sized to the page count
     * and reset to false.
     */
    public void setObjects(ArrayList<ApiObject> objects) {
        for(String type : mAllObjectTypes) {
            ArrayList<ApiObject> oneTypeObjects = new ArrayList<ApiObject>();
            for (ApiObject obj : objects) {
                if (obj.type.equals(type)) {
                    oneTypeObjects.add(obj);
                }
            }
            if(!oneTypeObjects.isEmpty()) {
                mObjectsTyped.add(oneTypeObjects);
            }
        }
        cardToListSwitcher = new boolean[mObjectsTyped.size()];
        fragmentsToReload = new boolean[mObjectsTyped.size()];
        Arrays.fill(cardToListSwitcher, false);
        Arrays.fill(fragmentsToReload, false);
    }

    @Override
    public Fragment getItem(int position) {
        return ObjectsCardsFragment.newInstance(mObjectsTyped.get(position), position, cardToListSwitcher[position]);
    }

    public void switchGuiType(int position) {
        // Flags the page for reload so the next getItemPosition call drops its fragment and
        // getItem rebuilds it in the new mode.
        cardToListSwitcher[position] = !cardToListSwitcher[position];
        fragmentsToReload[position] = true;
        Log.d("DEBUG", "switchGuiType = " + String.valueOf(cardToListSwitcher[position]));
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object){
        // Returning POSITION_NONE once makes the pager destroy and recreate this page; the flag is
        // cleared so later calls keep the fragment.
        int positionOfObject = ((PositionGettable)object).getPosition();
        if (fragmentsToReload[positionOfObject]) {
            fragmentsToReload[positionOfObject] = false;
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Every group holds at least one object, so get(0) is always present.
        return SettingsActivity.getTypeNameLocaled(mObjectsTyped.get(position).get(0).type);
    }

    @Override
    public int getCount() {
        return mObjectsTyped.size();
    }

    @Override
    public int getIconResId(int index) {
        return SettingsActivity.getTypeIconId(mObjectsTyped.get(index).get(0).type);
    }

}
