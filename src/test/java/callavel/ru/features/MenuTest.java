/*
 * Checks the sliding menu of MainActivity for a signed-in user. The menu gets its eight rows only
 * after the profile has loaded, and it stays closed until the home button opens it. Each labelled
 * row then replaces the content frame with its fragment and closes the menu. The QR row instead
 * starts a scanner for a result and leaves the screen used last in place. The home button is
 * pressed again before each row is clicked, and each row is found by its rendered text, not by a
 * fixed position.
 */
package callavel.ru.features;

import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.fragments.DialogsFragment;
import callavel.ru.fragments.MaterialsFragment;
import callavel.ru.fragments.MenuFragment;
import callavel.ru.fragments.NewsFragment;
import callavel.ru.fragments.ObjectsTabsFragment;
import callavel.ru.fragments.PeopleTabsFragment;
import callavel.ru.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sliding menu, built once the profile has loaded, opens every screen it lists. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void homeOpensMenuWithEveryEntryAndEachEntryOpensItsScreen() {
        Phone.User me = Phone.newUser("Вера Меню");
        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Eight rows means the user's name plus the seven entries checked below, and the count
        // only reaches eight once the profile has loaded.
        waitFor("menu built after the profile", () -> Phone.menuList(main) != null && Phone.menuList(main).getCount() == 8);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        // While the menu is closed, the logout label must not be visible on screen.
        assertFalse(screen(main).contains(main.getString(R.string.menu_logout)));

        // The home button opens the sliding menu, and settle lets the opening finish before the
        // assertion.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Phone.settle();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        String menu = texts(Phone.menuList(main));
        for (String entry : new String[] {"Вера Меню", main.getString(R.string.menu_news), main.getString(R.string.menu_objects),
                main.getString(R.string.menu_people), main.getString(R.string.menu_messages), main.getString(R.string.menu_materials),
                main.getString(R.string.menu_qr), main.getString(R.string.menu_logout)}) {
            assertTrue(entry + " missing in menu:\n" + menu, menu.contains(entry));
        }

        // Each pair is a menu label and the fragment class it must show. The news entry comes last
        // again, so the news is the screen left open for the QR check below and is reached again
        // after the other screens.
        Object[][] entries = {
                {main.getString(R.string.menu_news), NewsFragment.class}, {main.getString(R.string.menu_objects), ObjectsTabsFragment.class},
                {main.getString(R.string.menu_people), PeopleTabsFragment.class}, {main.getString(R.string.menu_messages), DialogsFragment.class},
                {main.getString(R.string.menu_materials), MaterialsFragment.class}, {"Вера Меню", ProfileFragment.class},
                {main.getString(R.string.menu_news), NewsFragment.class}};
        for (Object[] entry : entries) {
            // The menu is reopened every round, because each click closes it, as the assertion at
            // the end of the loop checks.
            shadowOf(main).clickMenuItem(android.R.id.home);
            Phone.settle();
            ListView list = Phone.menuList(main);
            int position = 0;
            while (!texts(list.getAdapter().getView(position, null, list)).equals(entry[0] + "\n")) position++;
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            Phone.settle();
            Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The label is used as the failure message, so a mismatch names the entry that opened
            // the wrong screen.
            assertEquals((String) entry[0], entry[1], content.getClass());
            assertTrue(entry[0] + " shown", content.isVisible());
            assertFalse("menu closes after " + entry[0], main.getSlidingMenu().isMenuShowing());
        }

        // the QR row starts a scanner and leaves the screen used last (the news) shown
        ListView list = Phone.menuList(main);
        // The QR row is clicked at its fixed QRDECODE position rather than found by text, because
        // no label is given for it here.
        list.performItemClick(list.getAdapter().getView(MenuFragment.QRDECODE, null, list), MenuFragment.QRDECODE, MenuFragment.QRDECODE);
        Phone.settle();
        // The scanner is started for a result with this action string, so the next for-result
        // intent must carry it.
        assertEquals("la.droid.qr.scan", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The content frame still holds the visible news fragment, so the menu did not swap the
        // screen for the QR row.
        assertTrue("news shown under the scanner", content instanceof NewsFragment && content.isVisible());
    }
}
