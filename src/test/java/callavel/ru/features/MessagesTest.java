/*
 * Covers the chat between two fresh users on the server. sendMessages posts numbered messages from
 * the friend, then the test signs in as the other user and opens the chat. The chat is reached
 * either through the dialogs list in MainActivity or directly through MessagesActivity given the
 * friend's uid. The chat first shows the ten newest messages and loads older ones each time the
 * list is scrolled to its top. The chat helper unwraps the header adapter, so counts cover
 * messages only. Sent messages are checked in the last row and, through assertServerHolds, on the
 * server. Further tests cover an empty chat, leaving and returning to the app, coming back from
 * the friend's profile, and recreation.
 */
package callavel.ru.features;

import static callavel.ru.Phone.api;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.MessagesActivity;
import callavel.ru.fragments.DialogsFragment;
import callavel.ru.fragments.MenuFragment;
import callavel.ru.fragments.MessagesFragment;
import callavel.ru.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Dialogs list -> chat that pages up to older messages and sends; the same chat as MessagesActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void dialogOpensChatThatPagesUpAndSends() {
        Phone.User me = Phone.newUser("Мария Пишет");
        Phone.User friend = Phone.newUser("Фёдор Друзев");
        // Twelve messages make one first page of ten plus two older ones for the paging check.
        sendMessages(friend, me, 12);

        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.openMenu(main, MenuFragment.MESSAGES);
        waitFor("dialogs", () -> Phone.content(main) instanceof DialogsFragment && ((DialogsFragment) Phone.content(main)).getListView().getChildCount() > 0);
        ListView dialogs = ((DialogsFragment) Phone.content(main)).getListView();
        String dialog = texts(dialogs.getChildAt(0));
        // The dialog row shows the interlocutor and the newest message, number 12.
        assertTrue(dialog, dialog.contains("Фёдор Друзев") && dialog.contains("Сообщение 12"));

        dialogs.performItemClick(dialogs.getChildAt(0), 0, 0);
        waitFor("chat", () -> Phone.content(main) instanceof MessagesFragment && Phone.content(main).getView() != null
                && chat(Phone.content(main).getView()) != null);
        View chatView = Phone.content(main).getView();
        ListView list = (ListView) chatView.findViewById(R.id.messagesList);
        waitFor("interlocutor in the action bar", () -> texts(main.getSupportActionBar().getCustomView()).contains("Фёдор Друзев"));
        assertEquals("the ten newest", 10, chat(chatView).getCount());
        assertTrue(texts(list).contains("Сообщение 12"));

        // Scrolling to the top requests the older page, so 10 + 2 gives 12 rows.
        list.setSelection(0);
        waitFor("older page", () -> chat(chatView).getCount() == 12);
        // Row 0 now holds message 01, so the older messages were added above the ones already
        // shown.
        assertTrue(texts(chat(chatView).getView(0, null, list)).contains("Сообщение 01"));

        send(chatView, "Ответ из чата");
        // The sent message is appended, 12 + 1 = 13.
        waitFor("sent message", () -> chat(chatView).getCount() == 13);
        assertOwnMessage(chat(chatView), list, "Ответ из чата", me);
        assertServerHolds(friend, me, "Ответ из чата");

        // Paging up after the send asks past the sent message: nothing older is left to show.
        list.setSelection(0);
        // The wait ends either when the list loses its header, taken here as the end of the chat,
        // or when the count changes. The assertion then requires that no row was added twice.
        waitFor("end of the chat", () -> list.getHeaderViewsCount() == 0 || chat(chatView).getCount() != 13);
        assertEquals(13, chat(chatView).getCount());
    }

    @Test
    public void messagesActivityForUidShowsChatAndSends() {
        Phone.User me = Phone.newUser("Мария Отвечает");
        Phone.User friend = Phone.newUser("Фёдор Пишущий");
        sendMessages(friend, me, 12);

        Phone.signIn(me);
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class,
                new Intent().putExtra("uid", String.valueOf(friend.id)));
        MessagesActivity activity = controller.setup().get();
        View root = activity.getWindow().getDecorView();
        ListView list = (ListView) activity.findViewById(R.id.messagesList);
        // The wait covers both the first page of ten and the online status in the custom action
        // bar, since the two arrive separately.
        waitFor("chat and status", () -> chat(root) != null && chat(root).getCount() == 10
                && texts(activity.getSupportActionBar().getCustomView()).contains(activity.getString(R.string.user_online)));
        assertTrue(texts(activity.getSupportActionBar().getCustomView()).contains("Фёдор Пишущий"));
        // Position 9 is the last of the ten rows shown, so it holds the newest message, 12.
        assertTrue(texts(chat(root).getView(9, null, list)).contains("Сообщение 12"));

        send(root, "Ответ из окна");
        waitFor("sent message", () -> chat(root).getCount() == 11);
        assertOwnMessage(chat(root), list, "Ответ из окна", me);
        assertServerHolds(friend, me, "Ответ из окна");

        // Paging up after the send brings the two older messages, none of the ten already shown.
        list.setSelection(0);
        waitFor("older page", () -> chat(root).getCount() > 11);
        // 11 rows plus the two older messages gives 13, so the sent message did not shift the
        // paging offset into repeating already shown rows.
        assertEquals(13, chat(root).getCount());
    }

    @Test
    public void messagesActivityStartsAnEmptyChat() {
        Phone.User me = Phone.newUser("Мария Начинает");
        Phone.User friend = Phone.newUser("Фёдор Молчун");
        Phone.signIn(me);
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class,
                new Intent().putExtra("uid", String.valueOf(friend.id))).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.messagesList);
        // With no messages, the header goes away once the empty first page has arrived, so sending
        // starts from a settled list.
        waitFor("the empty first page", () -> list.getHeaderViewsCount() == 0);
        send(activity.getWindow().getDecorView(), "Привет");
        // Passing the list itself works, because findViewById on a view also matches that view
        // when the id is its own.
        waitFor("sent message", () -> chat(list) != null && chat(list).getCount() == 1);
        assertOwnMessage(chat(list), list, "Привет", me);
    }

    @Test
    public void chatKeepsItsBarAfterHomeAndBack() {
        Phone.User me = Phone.newUser("Мария Уходит");
        Phone.User friend = Phone.newUser("Фёдор Ждущий");
        sendMessages(friend, me, 2);
        Phone.signIn(me);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        openChat(app.get());
        waitFor("interlocutor in the action bar", () -> texts(app.get().getSupportActionBar().getCustomView()).contains("Фёдор Ждущий"));

        // The controller runs the lifecycle of leaving with Home and coming back, without
        // recreating the activity.
        app.pause().stop().restart().resume(); // Home, then back to the app
        Phone.settle();
        assertTrue(texts(app.get().getSupportActionBar().getCustomView()).contains("Фёдор Ждущий"));
    }

    @Test
    public void chatPagesUpToTheOldestAfterBackFromTheProfile() {
        Phone.User me = Phone.newUser("Мария Листает");
        Phone.User friend = Phone.newUser("Фёдор Профильный");
        // Twenty-five messages need the first page plus two more loads, which checks paging over
        // several pages.
        sendMessages(friend, me, 25);
        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openChat(main);
        waitFor("interlocutor in the action bar", () -> texts(main.getSupportActionBar().getCustomView()).contains("Фёдор Профильный"));
        // The avatar in the custom action bar opens the friend's profile in the content frame, and
        // back then returns to the chat.
        main.getSupportActionBar().getCustomView().findViewById(R.id.abAvatar).performClick();
        waitFor("friend's profile", () -> Phone.content(main) instanceof ProfileFragment && Phone.content(main).getView() != null);

        main.onBackPressed();
        waitFor("chat again", () -> Phone.content(main) instanceof MessagesFragment && Phone.content(main).getView() != null
                && chat(Phone.content(main).getView()) != null);
        View chatView = Phone.content(main).getView();
        ListView list = (ListView) chatView.findViewById(R.id.messagesList);
        // paging up to the top, page after page, brings every message once
        waitFor("all 25", () -> {
            list.setSelection(0);
            return chat(chatView).getCount() == 25;
        });
        // Row 0 holds the oldest message after paging all the way up.
        assertTrue(texts(chat(chatView).getView(0, null, list)).contains("Сообщение 01"));
    }

    @Test
    public void chatComesBackAfterTheSystemRecreatesTheScreen() {
        Phone.User me = Phone.newUser("Мария Вертит");
        Phone.User friend = Phone.newUser("Фёдор Вертящий");
        sendMessages(friend, me, 2);
        Phone.signIn(me);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        openChat(app.get());

        app.recreate(); // a rotation: the system makes the shown fragments anew from their saved state
        Phone.settle();
        // After the recreation a back press is made, and the chat is then expected to show both
        // messages.
        app.get().onBackPressed();
        waitFor("chat after the rotation", () -> Phone.content(app.get()) instanceof MessagesFragment
                && Phone.content(app.get()).getView() != null && chat(Phone.content(app.get()).getView()) != null
                && chat(Phone.content(app.get()).getView()).getCount() == 2);
    }

    /** Opens the chat of the first dialog from the menu's messages, as a user does. */
    private static void openChat(MainActivity main) {
        // The friend's dialog is the first row because, for a fresh user, only this friend has
        // written.
        Phone.openMenu(main, MenuFragment.MESSAGES);
        waitFor("dialogs", () -> Phone.content(main) instanceof DialogsFragment && ((DialogsFragment) Phone.content(main)).getListView().getChildCount() > 0);
        ListView dialogs = ((DialogsFragment) Phone.content(main)).getListView();
        dialogs.performItemClick(dialogs.getChildAt(0), 0, 0);
        waitFor("chat", () -> Phone.content(main) instanceof MessagesFragment && Phone.content(main).getView() != null
                && chat(Phone.content(main).getView()) != null);
    }

    private static void sendMessages(Phone.User from, Phone.User to, int count) {
        for (int i = 1; i <= count; i++) {
            // Two-digit numbering keeps each text unique under contains checks: "Сообщение 1"
            // would also match inside "Сообщение 12", but "Сообщение 01" does not.
            api("pm/send", "app_token", from.token, "uid", String.valueOf(to.id), "message", String.format("Сообщение %02d", i));
        }
    }

    private static void send(View chat, String text) {
        ((EditText) chat.findViewById(R.id.messagesNewMes)).setText(text);
        // The chat's input field and send button are looked up inside the given root, so the
        // helper serves both MainActivity's fragment and MessagesActivity.
        chat.findViewById(R.id.messagesSend).performClick();
    }

    /** The last row is the sent text, shown as written by me (my name, the outgoing row). */
    private static void assertOwnMessage(ListAdapter chat, ListView list, String text, Phone.User me) {
        // The adapter's last row is rendered directly, so the check does not depend on which rows
        // are currently laid out.
        View row = chat.getView(chat.getCount() - 1, null, list);
        assertTrue(texts(row), texts(row).contains(text) && texts(row).contains(me.name));
        // Only the outgoing row layout has messageOutText, which tells a sent row apart from a
        // received one.
        assertTrue("outgoing row", row.findViewById(R.id.messageOutText) != null);
    }

    private static void assertServerHolds(Phone.User friend, Phone.User me, String text) {
        // The friend reads the conversation with the sender. List element 0 is the newest message,
        // and its uid must be the sender's.
        JsonObject newest = api("pm/getMessages", "app_token", friend.token, "uid", String.valueOf(me.id))
                .getAsJsonObject().getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(text, newest.get("message").getAsString());
        assertEquals(String.valueOf(me.id), newest.get("uid").getAsString());
    }

    /** The chat's messages adapter, or null before the first page came. */
    private static ListAdapter chat(View root) {
        ListAdapter a = ((ListView) root.findViewById(R.id.messagesList)).getAdapter();
        // With a header added, the ListView wraps its adapter, so it is unwrapped to count
        // messages only. A list that has no adapter yet gives null.
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        return a;
    }
}
