/*
 * Exercises the materials screen against a server-side account that holds uploaded pictures. The
 * first test opens the grid from the profile's counter button and taps a picture to open the
 * detail pager at that picture, with an n/N counter. It then long-presses and taps to select two
 * pictures, shares them through a chooser whose text holds their full-size addresses, and deletes
 * them, checking the server and the grid shrink to the one left. The second test recreates
 * MainActivity while the grid is shown and expects the grid back with both pictures. The grid and
 * materials helpers give the shown grid and the server's list.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.google.gson.JsonArray;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.MaterialsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The materials grid, a tap opens the pager at that picture with "n/N", a multi-select share offers their addresses and delete removes them on the server. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

    @Test
    public void gridOpensPagerAndMultiSelectDeletesOnServer() {
        Phone.User user = Phone.newUser("Вера Снимкова");
        int[] ids = new int[3];
        // Three uploads with widths 60, 70 and 80 and colours 0x224466 times 1, 2 and 3 make each
        // picture distinct. The ids are kept to check later which picture survives the delete.
        for (int i = 0; i < 3; i++) ids[i] = Phone.upload(user, Phone.jpeg(60 + i * 10, 40, 0x224466 * (i + 1))).get("id").getAsInt();
        Phone.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The counter button's text begins with the number of materials, followed by a line break,
        // so "3\n" means all three uploads were counted.
        waitFor("materials counter", () -> Phone.texts(main.findViewById(R.id.btnMaterials)).startsWith("3\n"));
        Phone.tap(main.findViewById(R.id.btnMaterials));
        waitFor("materials grid", () -> {
            GridView g = (GridView) main.findViewById(R.id.material_grid_view);
            // Requiring exactly three laid-out children ensures every picture is on screen before
            // the positions below are used.
            return g != null && g.isShown() && g.getChildCount() == 3;
        });
        GridView grid = (GridView) main.findViewById(R.id.material_grid_view);

        // a tap on the second picture (the grid lists the newest first)
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        MaterialsDetailActivity detail = follow(main, MaterialsDetailActivity.class);
        // The counter is the one-based page number over the total, so the second picture shows
        // 2/3.
        waitFor("page counter", () -> screen(detail).contains("2/3"));
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor("page counter after a swipe", () -> screen(detail).contains("3/3"));
        // Finishing the detail activity returns to the grid in MainActivity, which the rest of the
        // test keeps using.
        detail.finish();

        // a long press on the first picture starts the selection, a tap adds the third; "share" offers
        // their full-size addresses, one per line; then "delete"
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Phone.withText(main.getWindow().getDecorView(), main.getString(R.string.action_share)).performClick();
        // Share starts a chooser, and the addresses are carried in the EXTRA_TEXT of the intent it
        // wraps.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The server's list gives the src paths for positions 0 and 2. Each path is joined to the
        // host, and the two addresses are separated by a newline in selection order.
        JsonArray shown = materials(user);
        assertEquals("http://www.photo-archive.example" + shown.get(0).getAsJsonObject().get("src").getAsString() + "\n"
                + "http://www.photo-archive.example" + shown.get(2).getAsJsonObject().get("src").getAsString(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Phone.withText(main.getWindow().getDecorView(), main.getString(R.string.action_discard)).performClick();
        // Deletion runs asynchronously, so the server's list is polled until only one picture
        // remains.
        waitFor("server deleted two", () -> materials(user).size() == 1);
        // The survivor must be ids[1], the middle upload, which shows the two selected grid
        // positions were the newest and the oldest uploads.
        assertEquals(ids[1], materials(user).get(0).getAsJsonObject().get("id").getAsInt());
        // Both the adapter count and the laid-out children must drop to one, so the check covers
        // the data and the views.
        waitFor("grid shows one", () -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        // The discard action disappearing shows that selection mode ended after the delete.
        assertFalse(screen(main).contains(main.getString(R.string.action_discard)));
    }

    @Test
    public void materialsComeBackAfterTheSystemRecreatesTheScreen() {
        Phone.User user = Phone.newUser("Вера Повторова");
        for (int i = 0; i < 2; i++) Phone.upload(user, Phone.jpeg(40, 40, 0x446622 * (i + 1)));
        Phone.signIn(user);
        // The controller is kept, not just its activity, so the test can recreate the activity and
        // fetch the new instance through get.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("materials counter", () -> Phone.texts(app.get().findViewById(R.id.btnMaterials)).startsWith("2\n"));
        Phone.tap(app.get().findViewById(R.id.btnMaterials));
        waitFor("materials grid", () -> grid(app.get()) != null && grid(app.get()).getChildCount() == 2);

        app.recreate(); // a rotation: the system makes the shown fragments anew from their saved state
        // settle gives the recreated activity and fragments time to finish their pending work
        // before the back press.
        Phone.settle();
        // The check runs after a back press, so the grid must survive both the recreation and the
        // back-stack handling that follows it.
        app.get().onBackPressed();
        waitFor("materials grid after the rotation", () -> grid(app.get()) != null && grid(app.get()).getChildCount() == 2);
    }

    private static GridView grid(MainActivity main) {
        GridView g = (GridView) main.findViewById(R.id.material_grid_view);
        // A grid that exists but is not shown counts as absent, so the waits above only pass once
        // the grid is on screen.
        return g != null && g.isShown() ? g : null;
    }

    private static JsonArray materials(Phone.User u) {
        // The user's own token and uid request their material list, which is returned as the JSON
        // array from the response.
        return Phone.api("material/get", "app_token", u.token, "uid", String.valueOf(u.id)).getAsJsonArray();
    }
}
