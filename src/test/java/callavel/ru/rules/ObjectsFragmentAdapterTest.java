package callavel.ru.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;

import callavel.ru.R;
import callavel.ru.adapters.ObjectsFragmentAdapter;
import callavel.ru.api.ApiObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** ObjectsFragmentAdapter: one page per type that has objects; a switched page is rebuilt once, as big cards. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsFragmentAdapterTest {

    @Test
    public void pagesOnlyForTypesWithObjectsAndSwitchedPageRebuiltOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArrayList<ApiObject> objects = new ArrayList<ApiObject>();
        for (String type : new String[] {"plants", "templight", "arachnids", "plants"}) {
            ApiObject o = new ApiObject();
            o.type = type;
            objects.add(o);
        }
        ObjectsFragmentAdapter adapter = new ObjectsFragmentAdapter(activity.getSupportFragmentManager(), objects,
                activity.getResources().getStringArray(R.array.object_types));

        // Pages follow object_types' order; the types without objects get none.
        assertEquals(3, adapter.getCount());
        assertEquals(activity.getString(R.string.type_arachnids) + ", " + activity.getString(R.string.type_plants) + ", "
                + activity.getString(R.string.type_templight),
                adapter.getPageTitle(0) + ", " + adapter.getPageTitle(1) + ", " + adapter.getPageTitle(2));
        assertEquals(2, adapter.getItem(1).getArguments().getParcelableArrayList("objects").size());
        assertFalse(isBig(adapter.getItem(1)));

        adapter.switchGuiType(1);
        ObjectsFragmentAdapter.PositionGettable page0 = () -> 0, page1 = () -> 1;
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(page1));
        assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(page1));
        assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(page0));
        assertTrue(isBig(adapter.getItem(1)));
        assertFalse(isBig(adapter.getItem(0)));
    }

    private static boolean isBig(Fragment page) {
        return page.getArguments().getBoolean("isBig");
    }
}
