/*
 * Checks how NewsAdapter picks a row kind. The first test builds one ApiNew for each row of a
 * table of action_object, action_type and expected view type. It wraps them in an ApiNewsArray and
 * asks getItemViewType for each position in table order. It also requires every type to lie in [0,
 * getViewTypeCount()). It counts the distinct types seen. The second test subclasses
 * BaseNewsAdapter and reads the news list it was given back through mNewsList.
 */
package callavel.ru.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import callavel.ru.adapters.BaseNewsAdapter;
import callavel.ru.adapters.NewsAdapter;
import callavel.ru.api.ApiNew;
import callavel.ru.api.ApiNewsArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** NewsAdapter.getItemViewType: the row kind of each action_object/action_type pair of the news feed; BaseNewsAdapter made from a news array. */
@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {

    @Test
    public void everyKnownPairHasItsOwnTypeAndOthersTheBaseOne() {
        // Row index equals adapter position, because the news are added in table order below.
        Object[][] pairs = {
                {"object", "operation", NewsAdapter.OBJECT_OPERATION}, {"object", "status_change", NewsAdapter.OBJECT_STATUSCHANGE},
                {"object", "like", NewsAdapter.OBJECT_LIKE}, {"object", "edit_profile", NewsAdapter.OBJECT_EDITPROFILE},
                {"object", "edit_care", NewsAdapter.OBJECT_EDITCARE}, {"object", "edit_overview", NewsAdapter.OBJECT_EDITOVERVIEW},
                {"object", "comment", NewsAdapter.OBJECT_COMMENT}, {"object", "add_overview", NewsAdapter.OBJECT_ADDOVERVIEW},
                {"object", "add_care", NewsAdapter.OBJECT_ADDCARE}, {"object", "sold", NewsAdapter.OBJECT_SOLD},
                {"object", "avatar", NewsAdapter.OBJECT_AVATAR}, {"object", "info", NewsAdapter.OBJECT_INFO},
                {"object", "add_equipment", NewsAdapter.OBJECT_ADDEQUIPMENT}, {"object", "delete_equipment", NewsAdapter.OBJECT_DELETEEQUIPMENT},
                {"user", "add_object", NewsAdapter.USER_ADDOBJECT}, {"user", "admin_message", NewsAdapter.USER_ADMINMESSAGE},
                {"user", "avatar", NewsAdapter.USER_AVATAR}, {"user", "category", NewsAdapter.USER_CATEGORY},
                {"user", "comment", NewsAdapter.USER_COMMENT}, {"user", "edit_profile", NewsAdapter.USER_EDITPROFILE},
                {"user", "follow", NewsAdapter.USER_FOLLOW}, {"user", "unfollow", NewsAdapter.USER_UNFOLLOW},
                {"user", "info", NewsAdapter.USER_INFO}, {"user", "like", NewsAdapter.USER_LIKE},
                {"user", "money_request", NewsAdapter.USER_MONEYREQUEST}, {"user", "pp_site_donate", NewsAdapter.USER_PPSITEDONATE},
                {"user", "rate", NewsAdapter.USER_RATE}, {"user", "search", NewsAdapter.USER_SEARCH},
                {"user", "write_pm", NewsAdapter.USER_WRITEPM},
                {"info", "comment", NewsAdapter.INFO_COMMENT}, {"info", "like", NewsAdapter.INFO_LIKE},
                // case is ignored on both sides
                {"User", "RATE", NewsAdapter.USER_RATE},
                // unknown pairs, also a known type under another object, take BaseAdapter's type 0
                {"object", "follow", 0}, {"info", "operation", 0}, {"material", "comment", 0}};
        ArrayList<ApiNew> news = new ArrayList<>();
        for (Object[] pair : pairs) {
            // Only action_object and action_type are set; every other field of the item keeps its
            // default.
            ApiNew n = new ApiNew();
            n.action_object = (String) pair[0];
            n.action_type = (String) pair[1];
            news.add(n);
        }
        // The news list is the first list argument; the other six lists are passed empty.
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication(),
                new ApiNewsArray(news, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));

        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < pairs.length; i++) {
            // Position i is the ApiNew built from table row i.
            int type = adapter.getItemViewType(i);
            assertEquals(pairs[i][0] + "/" + pairs[i][1], pairs[i][2], type);
            // the list's recycler keeps one heap per type: every type must be below the count
            assertTrue(type + " < " + adapter.getViewTypeCount(), type >= 0 && type < adapter.getViewTypeCount());
            types.add(type);
        }
        // The table has 31 known pairs: 14 for object, 15 for user and 2 for info. The mixed-case
        // User/RATE row repeats USER_RATE, and the three unknown rows all give 0. That makes 32
        // distinct values, provided no known constant equals 0.
        assertEquals("each known pair its own type, plus the base one", 31 + 1, types.size());
    }

    @Test
    public void baseAdapterTakesTheListsOfANewsArray() {
        // The news list holds one default ApiNew, so a count of 1 shows the constructor keeps the
        // array where mNewsList.news reads it.
        BaseNewsAdapter adapter = new BaseNewsAdapter(new ApiNewsArray(new ArrayList<>(Collections.singletonList(new ApiNew())),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>())) {
            // Only getCount is asserted; the other overrides exist just to make the abstract class
            // concrete.
            @Override public int getCount() { return mNewsList.news.size(); }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
        };
        assertEquals(1, adapter.getCount());
    }
}
