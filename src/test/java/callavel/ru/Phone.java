package callavel.ru;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import callavel.ru.activities.MainActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.fragments.MenuFragment;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers: the server as a user of it sees it, and waiting as a phone does. */
public final class Phone {
    /**
     * Shared by all tests, so two users made in the same nanosecond still get different emails.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** A registered, logged-in user of the server stand-in. */
    public static final class User {
        public String email, password, name, token;
        public int id;
    }

    private Phone() {
    }

    /** Calls the old API directly, as another phone would; answers its "response". */
    public static JsonElement api(String method, String... keysAndValues) {
        // The method is appended to the API path, and the pairs go into the query string, encoded
        // by Uri.Builder.
        Uri.Builder b = Uri.parse("http://www.api-host.example/api/1.2.1/" + method).buildUpon();
        // Arguments must come in key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) b.appendQueryParameter(keysAndValues[i], keysAndValues[i + 1]);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(b.build().toString()).openConnection();
            // HttpURLConnection throws IOException here for an error status, and that fails the
            // test with the method name.
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // An answer with success false fails the test and carries the whole answer. A
                // missing "success" key ends in a NullPointerException.
                if (!answer.get("success").getAsBoolean()) throw new AssertionError(method + ": " + answer);
                return answer.get("response");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(method, e);
        }
    }

    /** A new user with a unique email, registered and logged in on the server. */
    public static User newUser(String name) {
        User u = new User();
        u.name = name;
        u.email = "u" + System.nanoTime() + "_" + COUNT.incrementAndGet() + "@mail.example";
        // The counter is read again after the increment, so the password normally carries the same
        // number as the email, e.g. "secret3".
        u.password = "secret" + COUNT.get();
        api("user/registration", "email", u.email, "password", u.password, "name", name, "country", "Россия", "city", "Тверь");
        JsonObject p = api("user/login", "email", u.email, "password", u.password, "all", "1").getAsJsonObject();
        u.token = p.get("app_token").getAsString();
        u.id = p.get("id").getAsInt();
        return u;
    }

    /** Stores the session as LoginActivity does, so the app starts signed in as this user. */
    public static void signIn(User u) {
        SettingsActivity.setStringValue("app_token", u.token);
        SettingsActivity.setStringValue("uid", String.valueOf(u.id));
        SettingsActivity.setStringValue("user_name", u.name);
        SettingsActivity.setStringValue("user_avatar", "null");
    }

    /** Idles the main looper until the condition holds; fails after about 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 400 rounds of 50 ms sleep make about 20 s. The condition is checked after each idle, so
        // work already posted to the main looper runs first.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so a timeout always ends the test here.
        fail("timed out waiting for " + what);
    }

    /** Lets pending work (answers, images) settle for a while. */
    public static void settle() {
        // 10 × 50 ms is about half a second of letting background answers post to the main looper.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs what was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every visible text under the view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree. Parents are checked first on the way
        // down.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Empty texts add no line. Only TextViews and their subclasses contribute.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** Every visible text of the activity's window. */
    public static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // This takes the intent off the shadow's queue, so a second call sees the next started
        // activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) fail("no activity started from " + from.getClass().getSimpleName());
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but " + next.getComponent().getClassName() + " started");
        }
        // The activity is built with the started intent so its extras arrive, and setup runs it
        // through to resumed.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** A real JPEG picture (a plain colour), as a camera or a gallery hands one over. */
    public static byte[] jpeg(int width, int height, int rgb) {
        // TYPE_INT_RGB has no alpha channel, so the JPEG writer can encode it.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "jpg", out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** Uploads a picture as the user's material (POST of the raw bytes, as ImageUploader does); answers the material. */
    public static JsonObject upload(User u, byte[] picture) {
        try {
            // The token and name are put into the URL unencoded. The nanoTime name keeps each
            // upload's file name distinct.
            HttpURLConnection c = (HttpURLConnection) new URL("http://www.sample-host.example/api/1.2.1/material/add?app_token="
                    + u.token + "&file_name=" + System.nanoTime() + ".jpg").openConnection();
            // Output must be enabled before getOutputStream, or the body cannot be written.
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.getOutputStream().write(picture);
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!answer.get("success").getAsBoolean()) throw new AssertionError("material/add: " + answer);
                return answer.getAsJsonObject("response");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError("material/add", e);
        }
    }

    /** What the server stand-in has logged from this offset on: a line per request, with its method, scheme, host and address. */
    public static String serverLog(int from) {
        try {
            // The whole log is read again on each call. from is a character index into the decoded
            // text, and an index past its length throws StringIndexOutOfBoundsException.
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/stub-server.log")), StandardCharsets.UTF_8).substring(from);
        } catch (java.io.IOException e) {
            throw new AssertionError("target/stub-server.log", e);
        }
    }

    /** Waits until the server stand-in logs a request that starts so (e.g. "POST https://host/path ("), after the offset. */
    public static void waitForServerLog(int from, String request) {
        // The log is polled every waitFor round, so only requests logged after the offset count.
        waitFor("the server to log " + request, () -> serverLog(from).contains(request));
    }

    /** The bytes the server serves at a path of its answers (a material's src, an avatar). */
    public static byte[] download(String path) {
        // path is appended to the host as is, so it must start with "/".
        try (InputStream in = new URL("http://www.media-host.example" + path).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(path, e);
        }
    }

    /** A finger's tap (down, up) on the view, for views that act on touch rather than on performClick. */
    public static void tap(View view) {
        // Down and up share the down time t; the up event comes 50 ms later at point (1,1) of the
        // view.
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Events go back to the pool only after both dispatches have returned.
        down.recycle();
        up.recycle();
    }

    /** The first view under root showing exactly this text (an action bar or action mode item, a button), or null. */
    public static View withText(View root, String text) {
        // The text must match exactly, spans ignored. The search is depth-first and returns the
        // first match in child order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The fragment the main screen shows in its content frame. */
    public static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The sliding menu's list, or null before the profile has built it. */
    public static ListView menuList(MainActivity main) {
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // This stays null until the menu fragment exists and has built its view.
        return menu instanceof MenuFragment && menu.getView() != null ? ((MenuFragment) menu).getListView() : null;
    }

    /** Taps this entry of the sliding menu once the profile has built it, as a user does. */
    public static void openMenu(MainActivity main, int entry) {
        // Eight entries means the profile has filled the menu, so waiting on the count also waits
        // for the profile.
        waitFor("menu", () -> menuList(main) != null && menuList(main).getCount() == 8);
        ListView menu = menuList(main);
        // A fresh row from the adapter stands for the clicked child, and the id passed is the
        // position.
        menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
    }
}
