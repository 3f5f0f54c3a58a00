/*
 * Checks the news feed end to end against the server. Each test makes users and their activity
 * through the server API, signs one user in, builds MainActivity and opens the news from the menu.
 * It then reads the list through its unwrapped adapter and drives it by scrolling, a synthetic
 * pull gesture and clicks. The helpers add an object with a photo over raw multipart HTTP, build
 * the drag gesture, open the feed, unwrap the adapter and count a rating row's full stars.
 */
package callavel.ru.features;

import static callavel.ru.Phone.api;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonParser;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.fragments.MenuFragment;
import callavel.ru.fragments.NewsFragment;
import callavel.ru.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The news feed shows what a followed user did, pages on, refreshes on a pull, and opens an author's profile. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void feedShowsFiveKindsOfNewsPagesRefreshesAndOpensAuthor() {
        // The first user reads the feed and the second makes all the news, so the follow comes
        // first.
        Phone.User me = Phone.newUser("Нина Новостная");
        Phone.User other = Phone.newUser("Олег Соседов");
        // The API takes every parameter as a string, so the numeric ids are turned into text once
        // here.
        String otherId = String.valueOf(other.id), meId = String.valueOf(me.id);
        api("follow/add", "app_token", me.token, "uid", otherId);
        String objectId = api("object/add", "app_token", other.token, "type", "arachnids", "genus", "Brachypelma",
                "species", "smithi", "name", "Роза").getAsJsonObject().get("id").getAsString();
        api("user/addMessage", "app_token", other.token, "uid", meId, "comment", "Привет с соседней улицы");
        api("user/toggleRate", "app_token", other.token, "uid", meId, "mark", "4", "comment", "Отличный террариум");
        // Uploading a picture gives the feed its material item; the kinds above it are an added
        // object, a message and a rating.
        Phone.upload(other, Phone.jpeg(40, 30, 0x3366cc));
        // 50 newer items fill the first page, so the kinds above come only with the second one
        for (int i = 0; i < 50; i++) api("object/feed", "app_token", other.token, "object_id", objectId, "description", "сверчки");

        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openNews(main);
        // The adapter may not be set yet when polling starts, so it is null-checked before its
        // count is read.
        waitFor("first page", () -> news(list) != null && news(list).getCount() > 0);
        // Lets the rows be laid out, because getChildAt(0) only returns a row that is on screen.
        Phone.settle();
        // The 50 feedings are newer than everything else, so they alone fill the first page.
        assertEquals(50, news(list).getCount());
        String firstRow = texts(list.getChildAt(0));
        assertTrue(firstRow, firstRow.contains("Олег Соседов " + main.getString(R.string.news_object_action) + " Роза"));
        assertTrue(firstRow, firstRow.contains(main.getString(R.string.action_feeding)));

        // Scrolling to the last row is what asks for the next page; 55 is the 50 feedings plus the
        // five older items.
        list.setSelection(list.getCount() - 1);
        waitFor("second page", () -> news(list).getCount() == 55);
        StringBuilder all = new StringBuilder();
        // getView with no convertView builds every row anew, so the text covers rows scrolled off
        // screen and not just the visible children.
        for (int i = 0; i < news(list).getCount(); i++) all.append(texts(news(list).getView(i, null, list)));
        String feed = all.toString();
        for (String expected : new String[] {
                "Олег Соседов " + main.getString(R.string.news_user_add_object), "Роза", "Brachypelma smithi",
                "Олег Соседов " + main.getString(R.string.news_user_comment) + " Нина Новостная", "Привет с соседней улицы",
                "Олег Соседов " + main.getString(R.string.news_user_rate) + " Нина Новостная", "Отличный террариум",
                "Олег Соседов " + main.getString(R.string.news_user_add_material)}) {
            assertTrue(expected + " missing in the feed", feed.contains(expected));
        }

        // This message is newer than all 55 items, so after a refresh it must be the first row.
        api("user/addMessage", "app_token", other.token, "uid", meId, "comment", "Свежая запись");
        // The list is at its top before the pull, and settle lets that scroll finish first.
        list.setSelection(0);
        Phone.settle();
        pullDown(Phone.content(main).getView().findViewById(R.id.news_main));
        // The count goes back to 50 although 56 items now exist, which shows the refresh replaced
        // the feed with a new first page and did not append to it.
        waitFor("refreshed feed", () -> news(list).getCount() == 50 && list.getChildCount() > 0
                && texts(list.getChildAt(0)).contains("Свежая запись"));

        // The first row is the fresh message, so its author photo leads to that author's profile.
        list.getChildAt(0).findViewById(R.id.newsUserPhoto).performClick();
        waitFor("author's profile", () -> Phone.content(main) instanceof ProfileFragment && Phone.content(main).getView() != null
                && texts(Phone.content(main).getView()).contains("Олег Соседов"));
    }

    @Test
    public void operationOnObjectWithoutPhotoDoesNotKeepRecycledRowsPhoto() throws Exception {
        Phone.User me = Phone.newUser("Вера Лентова");
        Phone.User other = Phone.newUser("Павел Паучников");
        api("follow/add", "app_token", me.token, "uid", String.valueOf(other.id));
        // This object goes through the multipart helper because it needs a photo attached.
        String withPhoto = addObjectWithPhoto(other, "Роза");
        String withoutPhoto = api("object/add", "app_token", other.token, "type", "arachnids", "genus", "Brachypelma",
                "species", "smithi", "name", "Лиза").getAsJsonObject().get("id").getAsString();
        // Лиза is fed first, so Роза's feeding is newer and takes row 0 while Лиза's takes row 1.
        api("object/feed", "app_token", other.token, "object_id", withoutPhoto, "description", "сверчки");
        api("object/feed", "app_token", other.token, "object_id", withPhoto, "description", "сверчки");

        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openNews(main);
        // More than one item is needed so that row 1 exists to be drawn into row 0's view.
        waitFor("first page", () -> news(list) != null && news(list).getCount() > 1);

        // Роза's feeding shows her photo; Лиза's, drawn into that row as the list recycles it, shows none.
        View row = news(list).getView(0, null, list);
        // The ImageView belongs to the row view, so the same reference is checked again after the
        // row is reused.
        ImageView photo = (ImageView) row.findViewById(R.id.newsObjectPhoto);
        // Loading is finished once the drawable is no longer the empty_photo placeholder.
        waitFor("Роза's photo", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.empty_photo);
        // Passing row as convertView must give back that same view, now showing Лиза.
        assertTrue(row == news(list).getView(1, row, list) && texts(row).contains("Лиза"));
        // The photo without a picture must fall back to the placeholder and not keep Роза's image.
        assertEquals(R.drawable.empty_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    /** Another phone adds an object with a photo, sent as AddObjectActivity sends it (multipart, part "avatar"). */
    private static String addObjectWithPhoto(Phone.User owner, String name) throws Exception {
        // The fields travel in the query string and only the photo goes in the body; the name is
        // URL-encoded because it holds Cyrillic letters.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.api-host.example/api/1.2.1/object/add?app_token=" + owner.token
                + "&type=arachnids&genus=Brachypelma&species=smithi&name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
        c.setDoOutput(true);
        // The boundary "photo" must match the "--photo" delimiters written into the body below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=photo");
        try (OutputStream out = c.getOutputStream()) {
            // The part's headers end with an empty line, and the image bytes follow straight after
            // it.
            out.write("--photo\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"photo.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(Phone.jpeg(40, 30, 0xcc3366));
            // The closing delimiter carries the trailing "--" that ends the multipart body.
            out.write("\r\n--photo--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; the new id is in the "id" field of the
        // JSON's "response" object.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("response").get("id").getAsString();
        }
    }

    /** A finger dragged from the top of the layout down over most of its height. */
    static void pullDown(View layout) {
        // Every event uses t as its down time, which marks them as one gesture.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // A zero height would put every move at y = 5, so there would be no drag.
        assertTrue("laid out", layout.getHeight() > 0);
        // The finger goes down in the middle of the width, 5 pixels below the top.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 8; i++) {
            // There are eight moves 20 ms apart, each 10% of the height lower; with a height of
            // 1000 the moves land at y = 105, 205 and so on up to 805.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 5 + i * layout.getHeight() * 0.1f, 0));
        }
        // The finger lifts at 80% of the height, 200 ms after it went down.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 5 + layout.getHeight() * 0.8f, 0));
    }

    /** Opens the news from the sliding menu, as a user does; answers the feed's list. */
    private static ListView openNews(MainActivity main) {
        Phone.openMenu(main, MenuFragment.NEWS);
        // The feed's list exists only once NewsFragment is the shown content and its view has been
        // made.
        waitFor("news fragment", () -> Phone.content(main) instanceof NewsFragment && Phone.content(main).getView() != null);
        return (ListView) Phone.content(main).getView().findViewById(R.id.news_list);
    }

    private static ListAdapter news(ListView list) {
        ListAdapter a = list.getAdapter();
        // When a header or footer view is added, ListView wraps the adapter in a
        // HeaderViewListAdapter. Unwrapping it makes counts and positions those of the news items
        // alone.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void recycledRatingRowShowsItsOwnRatingAndRefreshAfterTheEndPagesOn() {
        Phone.User me = Phone.newUser("Лев Читатель");
        Phone.User other = Phone.newUser("Мила Оценщица");
        Phone.User rated = Phone.newUser("Яна Оценённая");
        String meId = String.valueOf(me.id);
        api("follow/add", "app_token", me.token, "uid", String.valueOf(other.id));
        // Only this rating carries a comment, which the reused row must not keep.
        api("user/toggleRate", "app_token", other.token, "uid", meId, "mark", "5", "comment", "Лучший террариум");
        api("user/toggleRate", "app_token", other.token, "uid", String.valueOf(rated.id), "mark", "2");
        // 49 newer items: the first page ends with the 2-star rating, the second holds the 5-star one and the follow
        for (int i = 0; i < 49; i++) api("user/addMessage", "app_token", other.token, "uid", meId, "comment", "Запись " + i);

        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openNews(main);
        waitFor("first page", () -> news(list) != null && news(list).getCount() == 50);
        list.setSelection(list.getCount() - 1);
        waitFor("second page", () -> news(list).getCount() == 52);
        list.setSelection(list.getCount() - 1);
        // Once the last page has loaded the list has no footer, and that marks the end of the
        // feed.
        waitFor("the feed's end", () -> list.getFooterViewsCount() == 0);

        // the 2-star rating without a comment drawn into the row that showed the 5-star one
        View row = news(list).getView(50, null, list);
        assertEquals(5, fullStars(row));
        assertTrue(texts(row).contains("Лучший террариум"));
        // Reusing that view for item 49 must redraw the stars and the comment from the 2-star
        // rating.
        assertTrue(row == news(list).getView(49, row, list));
        assertEquals(2, fullStars(row));
        // An empty comment field shows that the 5-star comment was cleared.
        assertEquals("", ((android.widget.TextView) row.findViewById(R.id.newsAdditionalMessageRate)).getText().toString());

        // a pull once the end was reached starts the feed over, and it pages on again
        list.setSelection(0);
        Phone.settle();
        pullDown(Phone.content(main).getView().findViewById(R.id.news_main));
        // A pull after the end has been reached must load a first page of 50 again and not stay
        // finished.
        waitFor("refreshed first page", () -> news(list).getCount() == 50);
        list.setSelection(list.getCount() - 1);
        // A second page still follows, so the end-of-feed state was reset by the refresh.
        waitFor("second page after the refresh", () -> news(list).getCount() == 52);
    }

    @Test
    public void feedPagesOnAfterAPageRequestFailed() {
        Phone.User me = Phone.newUser("Зоя Повторная");
        Phone.User other = Phone.newUser("Гена Писатель");
        api("follow/add", "app_token", me.token, "uid", String.valueOf(other.id));
        // The 50 messages fill the first page, so the follow item is left as a one-item second
        // page.
        for (int i = 0; i < 50; i++) api("user/addMessage", "app_token", other.token, "uid", String.valueOf(me.id), "comment", "Запись " + i);
        Phone.signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openNews(main);
        waitFor("first page", () -> news(list) != null && news(list).getCount() == 50);

        // Ending the session on the server makes the next page request fail.
        api("user/logout", "app_token", me.token); // the session ends elsewhere: the next page fails
        list.setSelection(list.getCount() - 1);
        // Lets the failing request complete before the user signs in again.
        Phone.settle();
        // Logs in anew and stores the fresh token as the app's app_token setting.
        SettingsActivity.setStringValue("app_token", api("user/login", "email", me.email, "password", me.password)
                .getAsJsonObject().get("app_token").getAsString());
        // Scrolling away and back to the last row asks for the page again; 51 shows the earlier
        // failure did not stop paging.
        list.setSelection(0);
        Phone.settle();
        list.setSelection(list.getCount() - 1);
        waitFor("second page after the failed one", () -> news(list).getCount() == 51);
    }

    /** How many of a rating row's five stars are full. */
    private static int fullStars(View row) {
        int full = 0;
        for (int id : new int[] {R.id.newsStar1, R.id.newsStar2, R.id.newsStar3, R.id.newsStar4, R.id.newsStar5}) {
            android.widget.ImageView star = row.findViewById(id);
            // A star counts as full when its drawable was made from icon_star_full.
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.icon_star_full) full++;
        }
        return full;
    }
}
