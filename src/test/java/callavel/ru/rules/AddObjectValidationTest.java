/*
 * Checks that AddObjectActivity refuses to send an object in three form states: all empty, fields
 * filled with no avatar, and avatar chosen with the name emptied. A fresh user is signed in and
 * the activity is built. The first entry of the type list is clicked, then the test waits until
 * the genus field has a suggestion adapter. The done helper presses the action bar button and
 * asserts after each press that nothing was sent. At the end the server is asked for the user's
 * objects, and none may exist.
 */
package callavel.ru.rules;

import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.ProgressDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.AddObjectActivity;
import callavel.ru.features.AddObjectTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AddObjectActivity sends nothing while a field is empty (an error on each) or no avatar is chosen. */
@RunWith(RobolectricTestRunner.class)
public class AddObjectValidationTest {
    /**
     * Compared word for word with the latest toast, so a change to the activity's wording breaks
     * this test.
     */
    private static final String NO_AVATAR = "Choose avatar of object please";

    @Test
    public void emptyFieldsAndMissingAvatarAreRefused() throws Exception {
        Phone.User user = Phone.newUser("Ира Проверкина");
        Phone.signIn(user);
        AddObjectActivity add = Robolectric.buildActivity(AddObjectActivity.class).setup().get();
        // The type list is the first child of the content root; clicking position 0 picks its
        // first entry.
        ListView types = (ListView) ((android.view.ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        types.performItemClick(null, 0, 0);
        waitFor("genus suggestions", () -> ((AutoCompleteTextView) add.findViewById(R.id.spGenusObj)).getAdapter() != null);
        TextView genus = (TextView) add.findViewById(R.id.spGenusObj);
        TextView species = (TextView) add.findViewById(R.id.spSpeciesObj);
        TextView name = (TextView) add.findViewById(R.id.edNameObj);

        // Everything empty: an error on each field and the avatar asked for.
        done(add);
        assertNotNull(genus.getError());
        assertNotNull(species.getError());
        assertNotNull(name.getError());
        assertEquals(NO_AVATAR, ShadowToast.getTextOfLatestToast());

        // Fields filled but no avatar: still nothing sent.
        genus.setText("Brachypelma");
        species.setText("smithi");
        name.setText("Смит");
        // Clears earlier toasts so the next assertion can only see a toast from this press.
        ShadowToast.reset();
        done(add);
        // A field that now has text must lose the error it got on the first press.
        assertNull(genus.getError());
        assertEquals(NO_AVATAR, ShadowToast.getTextOfLatestToast());

        // Avatar chosen but the name emptied: only the name is refused.
        AddObjectTest.chooseAvatar(add);
        name.setText("");
        ShadowToast.reset();
        done(add);
        assertNotNull(name.getError());
        assertNull(species.getError());
        // With an avatar chosen, no toast may appear at all, so the name's field error is the only
        // refusal.
        assertEquals(0, ShadowToast.shownToastCount());

        // Lets pending work finish before asking the server; an empty array means none of the
        // three presses created an object.
        Phone.settle();
        assertEquals(0, Phone.api("object/get", "app_token", user.token, "uid", String.valueOf(user.id)).getAsJsonArray().size());
    }

    /**
     * Clicks the action bar's custom view. A ProgressDialog would mean a send had started, so its
     * absence and an unfinished activity mean the form stayed put.
     */
    private static void done(AddObjectActivity add) {
        add.getSupportActionBar().getCustomView().performClick();
        assertFalse("the form is sent", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(add.isFinishing());
    }
}
