/*
 * Tests the objects screen against the server. Objects are made through the API, the user signs in
 * and opens objects from the menu. Cards are found by walking the visible view tree, and like and
 * quick actions are then checked both on screen and in the server's object/get data. A second test
 * recreates the activity and expects the objects back.
 */
package callavel.ru.features;

import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.fragments.MenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Objects in tabs per type, cards small and big, like, quick actions with the last operation. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    @Test
    public void tabsPerTypeCardsLikeAndQuickActions() {
        Phone.User user = Phone.newUser("Вера Объектова");
        addObject(user, "arachnids", "Grammostola", "rosea", "Роза");
        // The id is kept so the like and the operations can be read back from the server.
        String smithId = addObject(user, "arachnids", "Brachypelma", "smithi", "Смит");
        // A plant gives a second type, and so a second tab.
        addObject(user, "plants", "Nepenthes", "alata", "Непа");
        Phone.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.openMenu(main, MenuFragment.OBJECTS);

        // One tab per type that has objects, in the order of object_types; small cards first.
        waitFor("tabs", () -> main.findViewById(R.id.objLayout).getVisibility() == View.VISIBLE);
        Phone.settle();
        // The indicator's first child is the row of tab views; each tab's text ends with a line
        // break.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_indicator)).getChildAt(0);
        assertEquals(main.getString(R.string.type_arachnids) + "\n" + main.getString(R.string.type_plants) + "\n", texts(tabs));
        View smith = card(main, "Brachypelma smithi");
        assertTrue(smith.findViewById(R.id.tvObjectNameSmall).isShown());
        // Small cards show genus and species but not the name.
        assertFalse(screen(main).contains("Смит"));

        // Tapping the selected tab again makes every page's cards big.
        tabs.getChildAt(0).performClick();
        // The plant's name appears as well, which shows every page's cards turned big and not only
        // the current one.
        waitFor("big cards", () -> screen(main).contains("Смит") && screen(main).contains("Непа"));
        View big = card(main, "Смит");
        assertEquals("Brachypelma smithi", ((TextView) big.findViewById(R.id.tvObjectGenusSpecies)).getText().toString());

        // Like: the icon turns green and the server holds the like.
        ImageView like = big.findViewById(R.id.ivObjectLikes);
        like.performClick();
        waitFor("like", () -> drawableRes(like) == R.drawable.icon_like_green);
        // The server reports the like as the string "true".
        assertEquals("true", object(user, smithId).get("is_liked").getAsString());

        // Feeding asks for confirmation (with an optional comment), then shows as the last operation.
        big.findViewById(R.id.ivObjectLastOperation).performClick();
        // Entry 0 of the popup is feeding.
        quickAction(0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(main.getString(R.string.dialog_action_confirm_feeding)));
        ((EditText) confirm.findViewById(R.id.dialogEditComment)).setText("сверчок");
        // The positive button sends the feeding together with the comment typed into the dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("feeding noted", () -> main.getString(R.string.success_feeding).equals(ShadowToast.getTextOfLatestToast()));
        // A time of 0 minutes shows that the last operation was the one just made.
        assertEquals(main.getString(R.string.time_passed_minutes, 0L),
                ((TextView) big.findViewById(R.id.tvObjectLastOperation)).getText().toString());
        assertEquals(R.drawable.icon_feeding, drawableRes(big.findViewById(R.id.ivObjectLastOperation)));
        JsonObject last = object(user, smithId).getAsJsonObject("last_operation");
        assertEquals("feed", last.get("type").getAsString());
        assertEquals("сверчок", last.get("description").getAsString());

        // Molting is sent at once, without a dialog.
        big.findViewById(R.id.ivObjectLastOperation).performClick();
        // Entry 1 is molting, which goes through without a confirmation dialog.
        quickAction(1).performClick();
        waitFor("molting noted", () -> main.getString(R.string.success_molting).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.icon_molting, drawableRes(big.findViewById(R.id.ivObjectLastOperation)));
        assertEquals("molting", object(user, smithId).getAsJsonObject("last_operation").get("type").getAsString());
    }

    @Test
    public void objectsComeBackAfterTheSystemRecreatesTheScreen() {
        Phone.User user = Phone.newUser("Вера Поворотова");
        addObject(user, "plants", "Nepenthes", "alata", "Непа");
        Phone.signIn(user);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.openMenu(app.get(), MenuFragment.OBJECTS);
        waitFor("tabs", () -> app.get().findViewById(R.id.objLayout).getVisibility() == View.VISIBLE);

        // Recreation runs the saved-state path, so the shown fragments are made anew from what
        // they saved.
        app.recreate(); // a rotation: the system makes the shown fragments anew from their saved state
        Phone.settle();
        // After the recreation, Back must still leave the object tabs showing with the plant on
        // them.
        app.get().onBackPressed();
        waitFor("tabs after the rotation", () -> app.get().findViewById(R.id.objLayout) != null
                && app.get().findViewById(R.id.objLayout).getVisibility() == View.VISIBLE && screen(app.get()).contains("Nepenthes alata"));
    }

    static String addObject(Phone.User user, String type, String genus, String species, String name) {
        return Phone.api("object/add", "app_token", user.token, "type", type, "genus", genus, "species", species,
                "name", name, "info", "").getAsJsonObject().get("id").getAsString();
    }

    private static JsonObject object(Phone.User user, String id) {
        // Fetches all of the user's objects and searches them for a matching id; it fails rather
        // than returning null.
        for (JsonElement o : Phone.api("object/get", "app_token", user.token, "uid", String.valueOf(user.id)).getAsJsonArray()) {
            if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        }
        throw new AssertionError("object " + id + " not on the server");
    }

    /** The shown card (its content frame) that carries the text. */
    private static View card(MainActivity main, String text) {
        View found = find(main.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no card with " + text + " in\n" + screen(main));
        return found;
    }

    private static View find(View view, String text) {
        // Hidden views are skipped, so cards on pages that are not showing never match.
        if (!view.isShown()) return null;
        // Only card content views are candidates, and the search never goes below one. The text
        // must end a line, so "Смит" matches "Смит\n" but not a line that goes on past it.
        if (view.getId() == R.id.cardContent) return texts(view).contains(text + "\n") ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Entry of the quick-action popup now showing. */
    private static View quickAction(int index) {
        // Asks for the popup window opened most recently in the application.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((ViewGroup) popup.getContentView()).getChildAt(index);
    }

    private static int drawableRes(ImageView view) {
        // This gives the resource id the drawable was made from, which is how the tests tell icons
        // apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
