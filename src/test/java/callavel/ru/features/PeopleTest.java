/*
 * Tests the people tabs. Users follow the signed-in user, or are followed by them, through the
 * API; then the people screen is opened from the menu. A page's visible texts are read in their
 * order on screen and checked for letter headers, sort order and which tab holds whom. The tests
 * then open a profile from a row and check that the tabs show again after Back, after a second
 * visit and after recreation.
 */
package callavel.ru.features;

import static callavel.ru.Phone.api;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.fragments.MenuFragment;
import callavel.ru.fragments.PeopleTabsFragment;
import callavel.ru.fragments.ProfileFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Followers and followings tabs, sorted under letter headers; a tap opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Test
    public void followersAndFollowingsTabsListPeopleByLetterAndOpenProfile() {
        Phone.User me = Phone.newUser("Павел Людов");
        // Two followers start with А and one with Б, so there are two letter headers and an order
        // to check inside А.
        for (String name : new String[] {"Борис Берёзов", "Анна Алова", "Алла Астрова"}) {
            api("follow/add", "app_token", Phone.newUser(name).token, "uid", String.valueOf(me.id));
        }
        // This user is only followed, so he must appear under followings and not under followers.
        Phone.User followed = Phone.newUser("Вадим Вершинин");
        api("follow/add", "app_token", me.token, "uid", String.valueOf(followed.id));

        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.openMenu(main, MenuFragment.PEOPLE);
        waitFor("people tabs", () -> Phone.content(main) instanceof PeopleTabsFragment && Phone.content(main).getView() != null);
        View tabs = Phone.content(main).getView();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.people_pager);

        waitFor("followers", () -> rows(page(main, pager)).contains("Борис Берёзов"));
        String followers = rows(page(main, pager));
        // Алла sorts before Анна, header Б comes after the А names and before Борис, and the page
        // starts with header А.
        assertTrue(followers, followers.indexOf("Алла Астрова") < followers.indexOf("Анна Алова")
                && followers.indexOf("Анна Алова") < followers.indexOf("\nБ\n")
                && followers.indexOf("\nБ\n") < followers.indexOf("Борис Берёзов")
                && followers.startsWith("А\n") && !followers.contains("Вадим Вершинин"));

        // The followings tab is tapped by its text, as a user would.
        Phone.withText(tabs.findViewById(R.id.people_indicator), main.getString(R.string.people_followings)).performClick();
        waitFor("followings", () -> pager.getCurrentItem() == 1 && rows(page(main, pager)).contains("Вадим Вершинин"));
        String followings = rows(page(main, pager));
        assertTrue(followings, followings.startsWith("В\n") && !followings.contains("Борис Берёзов"));

        // The sticky-header list wraps a plain ListView, which takes the item click.
        ListView list = ((StickyListHeadersListView) page(main, pager).findViewById(R.id.stickylist)).getWrappedList();
        // Row 0 on the followings page is the only followed user, so his profile must open.
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), list.getItemIdAtPosition(0));
        waitFor("followed user's profile", () -> Phone.content(main) instanceof ProfileFragment && Phone.content(main).getView() != null
                && texts(Phone.content(main).getView()).contains("Вадим Вершинин"));

        // Back, and a second visit from the menu, show the tabs with their people again.
        main.onBackPressed();
        waitFor("people tabs after Back", () -> tabsShow(main, "Борис Берёзов"));
        Phone.openMenu(main, MenuFragment.PEOPLE);
        // Opening people from the menu again must also build the tabs with their rows.
        waitFor("people tabs on a second visit", () -> tabsShow(main, "Борис Берёзов"));
    }

    @Test
    public void peopleComeBackAfterTheSystemRecreatesTheScreen() {
        Phone.User me = Phone.newUser("Павел Поворотов");
        api("follow/add", "app_token", Phone.newUser("Борис Вертов").token, "uid", String.valueOf(me.id));
        Phone.signIn(me);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.openMenu(app.get(), MenuFragment.PEOPLE);
        waitFor("people tabs", () -> tabsShow(app.get(), "Борис Вертов"));

        // Recreation runs the saved-state path, so the shown fragments are made anew from what
        // they saved.
        app.recreate(); // a rotation: the system makes the shown fragments anew from their saved state
        Phone.settle();
        // After the recreation, Back must still leave the people tabs showing with the follower's
        // row.
        app.get().onBackPressed();
        waitFor("people tabs after the rotation", () -> tabsShow(app.get(), "Борис Вертов"));
    }

    /** The people tabs are shown and their pager holds a row with the name. */
    private static boolean tabsShow(MainActivity main, String name) {
        return Phone.content(main) instanceof PeopleTabsFragment && Phone.content(main).getView() != null
                && rows(Phone.content(main).getView().findViewById(R.id.people_pager)).contains(name);
    }

    /** The visible texts under the view as they stand on screen, top to bottom. */
    private static String rows(View view) {
        List<TextView> found = new ArrayList<>();
        collect(view, found);
        // Sorting by the on-screen y gives top-to-bottom order; List.sort is stable, so texts on
        // one line keep their tree order.
        found.sort(Comparator.comparingInt((TextView t) -> {
            int[] at = new int[2];
            t.getLocationOnScreen(at);
            return at[1];
        }));
        StringBuilder sb = new StringBuilder();
        for (TextView t : found) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    private static void collect(View view, List<TextView> found) {
        // Views that are not VISIBLE are skipped with their whole subtree, so hidden rows and
        // headers are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, which keeps empty lines out of the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The view of the page the pager is on (FragmentPagerAdapter tags its pages this way). */
    private static View page(MainActivity main, ViewPager pager) {
        // The tag joins the pager's id with the current page index, for example page 1 of the
        // people pager.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.people_pager + ":" + pager.getCurrentItem());
        // It falls back to the pager itself while the page fragment or its view is not there yet.
        return page == null || page.getView() == null ? pager : page.getView();
    }
}
