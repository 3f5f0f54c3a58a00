/*
 * Drives MainActivity's profile screens under Robolectric against the server that Phone talks to.
 * Most tests first build their data by direct API calls: users, follows, objects, photos or wall
 * posts. They then sign in, start MainActivity and poll the UI with waitFor until it matches what
 * the server reports. The own-profile tests check the counter buttons and wall against values read
 * back from the API, and check paging across a stop and restart. The other-profile tests swap in a
 * ProfileFragment for another user id and cover follow, rating, messaging, back navigation and
 * recreation, while newApiWall reaches the cached wall request through QrTest's ask and answer
 * pair.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.DurationInMillis;

import callavel.ru.App;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.LoginActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.api.ApiWallItem;
import callavel.ru.fragments.MessagesFragment;
import callavel.ru.fragments.ProfileFragment;
import callavel.ru.newapi.CallaVelAPICached;
import callavel.ru.views.CountButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The own profile with its counters and wall; another user's profile with follow, rating and message. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Gives -1 while the counter button is not in the layout, so a waitFor comparing it with the
     * asserted server counts stays false instead of failing on null.
     */
    private static int count(MainActivity main, int id) {
        CountButton b = (CountButton) main.findViewById(id);
        return b == null ? -1 : b.getCount();
    }

    private static ApiWallItem wallTop(ListView wall) {
        // ListView positions count header views first, so with one header the newest post is at
        // position 1; the adapter item there is the top post.
        return (ApiWallItem) wall.getItemAtPosition(wall.getHeaderViewsCount());
    }

    /** The avatar in the shown wall row carrying the message, or null while it is not shown. */
    private static View avatarOfPost(MainActivity main, String message) {
        ListView wall = (ListView) main.findViewById(R.id.profileWallList);
        // Only rows currently laid out are children, so a post scrolled off screen is not found; a
        // missing list also gives null.
        for (int i = 0; wall != null && i < wall.getChildCount(); i++) {
            View row = wall.getChildAt(i);
            TextView text = row.findViewById(R.id.wallMessage);
            if (text != null && message.equals(text.getText().toString())) return row.findViewById(R.id.wallUserAvatar);
        }
        return null;
    }

    @Test
    public void ownProfileShowsServerCountersAndNewWallPostOnTop() {
        Phone.User me = Phone.newUser("Ольга Профилева");
        Phone.User b = Phone.newUser("Борис Подписчик");
        Phone.User c = Phone.newUser("Вика Подписчица");
        Phone.api("follow/add", "app_token", b.token, "uid", String.valueOf(me.id));
        Phone.api("follow/add", "app_token", c.token, "uid", String.valueOf(me.id));
        Phone.api("follow/add", "app_token", me.token, "uid", String.valueOf(b.id));
        // Four objects, one per type, which the server must count across creatures and equipments
        // as the 4 asserted below.
        for (String type : new String[] {"arachnids", "plants", "insects", "habitat"}) {
            Phone.api("object/add", "app_token", me.token, "type", type, "name", "Житель " + type);
        }
        // Two uploaded photos become the two materials counted below.
        Phone.upload(me, Phone.jpeg(40, 30, 0x336699));
        Phone.upload(me, Phone.jpeg(30, 40, 0x993366));
        Phone.api("user/addMessage", "app_token", b.token, "uid", String.valueOf(me.id), "comment", "Старая запись");

        // Expected counters are read back from the server rather than taken from the setup, so the
        // screen is compared with what the server itself reports.
        JsonObject held = Phone.api("user/get", "app_token", me.token).getAsJsonObject();
        int people = held.get("following").getAsInt() + held.get("followers").getAsInt();
        int creatures = held.get("creatures").getAsInt() + held.get("equipments").getAsInt();
        // With counter set, material/get answers with a bare number, read directly with getAsInt.
        int materials = Phone.api("material/get", "app_token", me.token, "uid", String.valueOf(me.id),
                "show_all", "1", "counter", "1").getAsInt();
        // Confirms the setup reached the server before the UI is judged against these numbers.
        assertEquals(3, people);
        assertEquals(4, creatures);
        assertEquals(2, materials);

        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView wall = (ListView) main.findViewById(R.id.profileWallList);
        // All conditions are polled together, because the name, counters and wall may arrive from
        // separate requests in any order.
        waitFor("profile with counters and wall", () -> screen(main).contains("Ольга Профилева")
                && count(main, R.id.btnPeople) == people
                && count(main, R.id.btnCreatures) == creatures
                && count(main, R.id.btnMaterials) == materials
                && texts(wall).contains("Старая запись"));
        // The follow and message buttons belong to other users' profiles only.
        assertFalse("message/follow buttons on the own profile", main.findViewById(R.id.profileBtnLayout).isShown());

        // The wall's send button opens the comment field, which is filled and sent next.
        main.findViewById(R.id.btnWallSend).performClick();
        ((EditText) main.findViewById(R.id.profileEditComment)).setText("Новая запись на стене");
        main.findViewById(R.id.profileCommentSendBtn).performClick();
        // First waits for the adapter data, then separately for the redrawn rows, because the text
        // check reads laid-out views, which can lag the data.
        waitFor("new post on top of the wall", () -> wallTop(wall) != null && "Новая запись на стене".equals(wallTop(wall).message));
        waitFor("wall redrawn", () -> texts(wall).contains("Новая запись на стене"));
        String shown = texts(wall);
        // texts joins the rows top to bottom, so a smaller index means the new post is drawn above
        // the old one.
        assertTrue(shown, shown.indexOf("Новая запись на стене") < shown.indexOf("Старая запись"));

        // The server's first wall item must be the new post, written by me.
        JsonObject top = Phone.api("user/getWall", "app_token", me.token).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Новая запись на стене", top.get("message").getAsString());
        assertEquals(me.id, top.getAsJsonObject("user").get("id").getAsInt());
    }

    @Test
    public void ownWallPagesOnWithoutRepeatsAfterLeavingTheAppAndComingBack() {
        Phone.User me = Phone.newUser("Юлия Стенова");
        // one post more than the wall's first page of 50
        for (int i = 0; i < 51; i++) Phone.api("user/addMessage", "app_token", me.token, "uid", String.valueOf(me.id), "comment", "Запись " + i);
        Phone.signIn(me);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ListView wall = (ListView) app.get().findViewById(R.id.profileWallList);
        // Data rows are the count minus header and footer views; exactly 50 means only the first
        // page has loaded so far.
        waitFor("the wall's first page", () -> wall.getCount() - wall.getHeaderViewsCount() - wall.getFooterViewsCount() == 50);

        app.pause().stop().restart().resume(); // Home, then back to the app
        // Selecting the last position scrolls to the end, which makes the wall ask for its next
        // page from the restarted activity.
        wall.setSelection(wall.getCount() - 1);
        // The footer goes away once the wall has reached its end.
        waitFor("the wall's end", () -> wall.getFooterViewsCount() == 0);
        // 51 rows with no footer: the second page added the one remaining post, and nothing from
        // the first 50 came in twice.
        assertEquals(51, wall.getCount() - wall.getHeaderViewsCount());
    }

    @Test
    public void otherProfileFollowRateAndMessage() {
        Phone.User me = Phone.newUser("Денис Зритель");
        Phone.User other = Phone.newUser("Елена Хозяйка");
        String otherId = String.valueOf(other.id);
        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("own profile", () -> screen(main).contains("Денис Зритель"));

        // Opens another user's profile by id in the activity's content area.
        ProfileFragment profile = new ProfileFragment(otherId);
        main.switchContent(profile);
        waitFor("other profile", () -> profile.getView() != null && screen(main).contains("Елена Хозяйка"));
        View root = profile.getView();
        assertTrue(root.findViewById(R.id.profileBtnLayout).isShown());
        Button followBtn = root.findViewById(R.id.btnFollow);
        TextView rating = root.findViewById(R.id.profileRatingText);
        // Waits for the initial follow label so that each click below toggles from a known state.
        waitFor("follow state", () -> main.getString(R.string.user_follow).equals(followBtn.getText().toString()));

        followBtn.performClick();
        waitFor("followed", () -> main.getString(R.string.user_following).equals(followBtn.getText().toString()));
        // Each toggle is checked on the server too, not just by the button's label.
        assertTrue(Phone.api("follow/isFollowing", "app_token", me.token, "following_uid", otherId).getAsBoolean());
        followBtn.performClick();
        waitFor("unfollowed", () -> main.getString(R.string.user_follow).equals(followBtn.getText().toString()));
        assertFalse(Phone.api("follow/isFollowing", "app_token", me.token, "following_uid", otherId).getAsBoolean());

        root.findViewById(R.id.profileRatingLayout).performClick();
        // The check for the rating bar makes sure the latest dialog is the rating dialog and not
        // some other dialog.
        waitFor("rating dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ratingUser) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingUser)).setRating(4);
        ((EditText) dialog.findViewById(R.id.ratingComment)).setText("Отличные пауки");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One vote of 4 gives an average shown as 4.0.
        waitFor("rating shown", () -> "4.0".equals(rating.getText().toString()));
        JsonObject held = Phone.api("user/get", "app_token", me.token, "id", otherId).getAsJsonObject();
        assertEquals("4.0", held.get("rating").getAsString());
        assertEquals("1", held.get("voices").getAsString());
        // The rating also leaves a note on the rated user's wall; it is polled because the note
        // may come after the rating itself.
        waitFor("rating note on the wall", () -> Phone.api("user/getWall", "app_token", me.token, "pid", otherId).toString()
                .contains(main.getString(R.string.added_rating)));

        // Clicking the rating again withdraws my vote, leaving 0.0 with zero voices.
        root.findViewById(R.id.profileRatingLayout).performClick();
        waitFor("rating withdrawn", () -> "0.0".equals(rating.getText().toString()));
        held = Phone.api("user/get", "app_token", me.token, "id", otherId).getAsJsonObject();
        assertEquals("0", held.get("voices").getAsString());

        root.findViewById(R.id.btnMessage).performClick();
        waitFor("chat opened", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessagesFragment);
    }

    @Test
    public void backFromAnotherProfileShowsOwnProfileAgain() {
        Phone.User me = Phone.newUser("Инна Своя");
        Phone.User other = Phone.newUser("Кира Чужая");
        Phone.api("user/addMessage", "app_token", other.token, "uid", String.valueOf(me.id), "comment", "Привет от Киры");
        // Not signed in beforehand, so MainActivity starts the login screen, which is driven by
        // hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = follow(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.tvLogin)).setText(me.email);
        ((EditText) login.findViewById(R.id.tvPassword)).setText(me.password);
        login.findViewById(R.id.btnEnter).performClick();
        waitFor("login", login::isFinishing);
        // Hands the login screen's result to MainActivity as the answer to the request that
        // started it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // the wall's last page (the empty one) has come back too, so no answer lands after leaving
        waitFor("own wall and name", () -> avatarOfPost(main, "Привет от Киры") != null && "Инна Своя".equals(name(main))
                && ((ListView) main.findViewById(R.id.profileWallList)).getFooterViewsCount() == 0);

        // A wall post's avatar opens the profile of the user who wrote it.
        avatarOfPost(main, "Привет от Киры").performClick();
        waitFor("other profile", () -> "Кира Чужая".equals(name(main)));
        // the own profile may come from the cache, but never as the profile seen last
        main.onBackPressed();
        // Waits only for a non-empty name and then asserts it exactly, so a wrong profile's name
        // fails instead of being waited out.
        waitFor("own profile again", () -> avatarOfPost(main, "Привет от Киры") != null && !name(main).isEmpty());
        assertEquals("Инна Своя", name(main));
    }

    @Test
    public void failedRefreshShowsTheWallAgain() {
        Phone.User me = Phone.newUser("Инна Обновлённая");
        Phone.api("user/addMessage", "app_token", me.token, "uid", String.valueOf(me.id), "comment", "Первая запись");
        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView wall = (ListView) main.findViewById(R.id.profileWallList);
        waitFor("the wall", () -> texts(wall).contains("Первая запись"));

        Phone.api("user/logout", "app_token", me.token); // the session ends elsewhere: the refresh fails
        // Pulling the profile layout down starts a refresh, which fails now that the session has
        // ended.
        NewsTest.pullDown(main.findViewById(R.id.profile_layout_main));
        Phone.settle();
        // After the failed refresh the progress bar must be gone and the wall visible again.
        waitFor("the wall shown again", () -> wall.isShown() && !main.findViewById(R.id.pbarProfile).isShown());
    }

    @Test
    public void otherProfileComesBackAfterTheSystemRecreatesTheScreen() {
        Phone.User me = Phone.newUser("Денис Вертящий");
        Phone.User other = Phone.newUser("Елена Повёрнутая");
        Phone.signIn(me);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("own profile", () -> screen(app.get()).contains("Денис Вертящий"));
        app.get().switchContent(new ProfileFragment(String.valueOf(other.id)));
        waitFor("other profile", () -> screen(app.get()).contains("Елена Повёрнутая"));

        app.recreate(); // a rotation: the system makes the shown fragments anew from their saved state
        Phone.settle();
        app.get().onBackPressed();
        // app.get() is read anew on each poll, since recreate puts in a new activity and fragment
        // instance.
        waitFor("other profile after the rotation", () -> Phone.content(app.get()) instanceof ProfileFragment
                && Phone.content(app.get()).getView() != null && texts(Phone.content(app.get()).getView()).contains("Елена Повёрнутая"));
    }

    @Test
    public void newApiWallHoldsWallItems() {
        Phone.User me = Phone.newUser("Зоя Новостенова");
        Phone.User guest = Phone.newUser("Яков Гость");
        Phone.api("user/addMessage", "app_token", guest.token, "uid", String.valueOf(me.id), "comment", "Запись Якова");
        Phone.signIn(me);
        // Limit of ten with an empty offset; the guest's post is the newest item.
        callavel.ru.newapi.ApiWallItem top = newApiWall(me, "10", "").get(0);
        // The poster's name comes from the profile nested inside each wall item.
        assertEquals("Запись Якова, Яков Гость", top.response.message + ", " + top.response.userProfile.response.name);
    }

    @Test
    public void newApiWallTakesEachCallsUserLimitAndOffset() {
        Phone.User me = Phone.newUser("Марк Листатель");
        Phone.User other = Phone.newUser("Нина Соседка");
        for (int i = 0; i < 3; i++) Phone.api("user/addMessage", "app_token", me.token, "uid", String.valueOf(me.id), "comment", "Запись " + i);
        Phone.signIn(me);
        // A limit of 2 returns 2 of the three posts, and an offset of 2 returns the 1 left over.
        // The other user's wall is empty. The counts hold only if each call is built from its own
        // user, limit and offset.
        assertEquals(2, newApiWall(me, "2", "").size());
        assertEquals(1, newApiWall(me, "2", "2").size());
        assertEquals(0, newApiWall(other, "2", "").size());
    }

    private static ArrayList<callavel.ru.newapi.ApiWallItem> newApiWall(Phone.User owner, String limit, String offset) {
        // ALWAYS_EXPIRED treats any cached copy as stale, so every call goes to the server; ask
        // and answer block until the listener is called and turn a failure into a test failure.
        return QrTest.answer(QrTest.<ArrayList<callavel.ru.newapi.ApiWallItem>>ask(l -> CallaVelAPICached.requestUserWall(
                App.getSpiceManager(), String.valueOf(owner.id), limit, offset, DurationInMillis.ALWAYS_EXPIRED, l)));
    }

    private static String name(MainActivity main) {
        TextView name = (TextView) main.findViewById(R.id.tvName);
        // Returns an empty string when the name view is absent, so callers can call isEmpty or
        // equals with no null check.
        return name == null ? "" : name.getText().toString();
    }

    @Test
    public void countButtonMadeInCodeTakesCountAndTitle() {
        // Built with only a context and no layout attributes, so the count and title come only
        // from the setters.
        CountButton b = new CountButton(RuntimeEnvironment.getApplication());
        b.setCount(7);
        b.setTitle("Существа");
        assertEquals("7 Существа", b.getCount() + " " + b.getTitle());
    }
}
