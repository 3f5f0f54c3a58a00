/*
 * End-to-end tests of adding an object, driven through Robolectric against the server the Phone
 * helpers talk to. Each test registers a fresh user and stores its session. It then either walks
 * the UI (objects menu, add button, type list, suggested genus and species, avatar from a gallery
 * or a camera, send) or calls CallaVelAPICached requests directly through the app's SpiceManager.
 * It checks the outcome on the server through Phone.api or in the answer. The nested Gallery
 * provider serves pictures from the app's cache directory under content Uris for chooseAvatar and
 * for the unreadable-picture case.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.octo.android.robospice.GoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import callavel.ru.App;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.AddObjectActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.fragments.MenuFragment;
import callavel.ru.newapi.ApiObject;
import callavel.ru.newapi.ApiObjectGenus;
import callavel.ru.newapi.ApiObjectSpecies;
import callavel.ru.newapi.CallaVelAPICached;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Add an object from the objects screen: type, suggested genus and species, gallery or camera avatar, upload, back to the objects. */
@RunWith(RobolectricTestRunner.class)
public class AddObjectTest {

    @Test
    public void addObjectWithSuggestionsAndGalleryAvatar() throws Exception {
        // newUser gives a unique email, so no earlier test's objects belong to this user, and the
        // single arachnid counted below can only be this test's.
        Phone.User user = Phone.newUser("Глеб Добавлятор");
        Phone.signIn(user);
        // This object is added before the app starts, so the objects screen must show it beside
        // the new one.
        ObjectsTest.addObject(user, "plants", "Nepenthes", "alata", "Непа"); // from another phone
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.openMenu(main, MenuFragment.OBJECTS);
        // Until the objects screen has set its custom view, that view may be null or lack the add
        // text, so a click before then would miss the button.
        waitFor("add button", () -> main.getSupportActionBar().getCustomView() != null
                && Phone.texts(main.getSupportActionBar().getCustomView()).contains(main.getString(R.string.object_add)));
        main.getSupportActionBar().getCustomView().performClick();
        // follow fails unless the click started AddObjectActivity, and builds it from that very
        // intent.
        AddObjectActivity add = follow(main, AddObjectActivity.class);

        // The type list, then the form for the chosen type.
        ListView types = (ListView) ((android.view.ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        // The type list is the first child of the content view. Settling lets its rows exist, so
        // getChildAt(0) below is a real row.
        Phone.settle();
        assertTrue(screen(add).contains(add.getString(R.string.type_plants)));
        // Row 0 is taken; the server query for "arachnids" further down shows that this first type
        // is the arachnids one.
        types.performItemClick(types.getChildAt(0), 0, 0);
        AutoCompleteTextView genus = (AutoCompleteTextView) add.findViewById(R.id.spGenusObj);
        AutoCompleteTextView species = (AutoCompleteTextView) add.findViewById(R.id.spSpeciesObj);
        // Suggestions arrive from the server, so the adapter is null or empty until then. Species
        // suggestions are only waited for after a genus is picked.
        waitFor("genus suggestions", () -> genus.getAdapter() != null && genus.getAdapter().getCount() > 0);
        pick(genus, "Brachypelma");
        waitFor("species suggestions", () -> species.getAdapter().getCount() > 0);
        pick(species, "smithi");
        ((AutoCompleteTextView) add.findViewById(R.id.edNameObj)).setText("Смит");
        ((EditText) add.findViewById(R.id.edInfo)).setText("самка, 5 см");

        // The gallery PNG is 64 by 48 and the camera photo is 240 by 180. The size checked at the
        // end therefore proves that the later camera choice replaced the gallery one.
        chooseAvatar(add);
        // then a photo taken instead: the camera app writes it to the Uri it is given
        add.findViewById(R.id.imAvatarObj).performClick();
        // Item 1 of the avatar dialog is the camera. chooseAvatar shows that item 0 asks a gallery
        // through GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test plays the camera app: it writes a JPEG to the EXTRA_OUTPUT Uri and returns
        // RESULT_OK with an empty intent. The activity must therefore read the picture from the
        // Uri it handed out, since no result data carries it.
        try (OutputStream out = add.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Phone.jpeg(240, 180, 0x3366aa));
        }
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The send button is the action bar's custom view on this screen too.
        add.getSupportActionBar().getCustomView().performClick();
        // The result code and the toast are checked only once the activity is finishing after the
        // upload.
        waitFor("upload", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("object added!", ShadowToast.getTextOfLatestToast());

        // back on the objects screen, the new object shows there beside the old one
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The result was handed to main by hand, as the system does on return from add. The new
        // object must then appear on the objects screen, which waits on the server's answer.
        waitFor("the new object on the objects screen", () -> screen(main).contains("Brachypelma smithi"));
        // The whole screen text is the failure message, so a failed run shows what was on screen.
        assertTrue(screen(main), screen(main).contains("Nepenthes alata"));

        // Filtering by object_type leaves out the plants object added at the start, so exactly one
        // object is expected.
        JsonArray objects = Phone.api("object/get", "app_token", user.token, "uid", String.valueOf(user.id), "object_type", "arachnids").getAsJsonArray();
        assertEquals(1, objects.size());
        JsonObject o = objects.get(0).getAsJsonObject();
        // Type, picked genus and species, typed name and info are joined with spaces and compared
        // at once, e.g. "arachnids Brachypelma smithi Смит самка, 5 см".
        assertEquals("arachnids Brachypelma smithi Смит самка, 5 см", o.get("type").getAsString() + " " + o.get("genus").getAsString()
                + " " + o.get("species").getAsString() + " " + o.get("name").getAsString() + " " + o.get("info").getAsString());
        assertNotEquals("", o.get("avatar").getAsString());
        // The avatar field is a path on the server, joined to its host to fetch the stored bytes.
        try (InputStream in = new URL("http://www.app-host.example" + o.get("avatar").getAsString()).openStream()) {
            byte[] avatar = in.readAllBytes();
            assertArrayEquals("the avatar goes up as JPEG", new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(avatar, 2));
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(avatar));
            // Equal size shows the camera photo went up as taken, neither scaled nor replaced by
            // the gallery picture.
            assertEquals("the photo taken", "240x180", picture.getWidth() + "x" + picture.getHeight());
        }
    }

    @Test
    public void typedGenusAndSpeciesAreSent() throws Exception {
        Phone.User user = Phone.newUser("Гена Печатник");
        Phone.signIn(user);
        AddObjectActivity add = Robolectric.buildActivity(AddObjectActivity.class).setup().get();
        ListView types = (ListView) ((android.view.ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        // A null row view is passed: only the position chooses the type here.
        types.performItemClick(null, 0, 0);
        // Only a non-null adapter is waited for: the typed text below need not match any
        // suggestion.
        waitFor("genus suggestions", () -> ((AutoCompleteTextView) add.findViewById(R.id.spGenusObj)).getAdapter() != null);
        // Typed, none picked from the suggestions.
        ((EditText) add.findViewById(R.id.spGenusObj)).setText("Poecilotheria");
        ((EditText) add.findViewById(R.id.spSpeciesObj)).setText("metallica");
        ((EditText) add.findViewById(R.id.edNameObj)).setText("Сапфир");
        chooseAvatar(add);
        add.getSupportActionBar().getCustomView().performClick();
        waitFor("upload", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // No type filter is needed: the fresh user owns only this object, so element 0 is it.
        JsonObject o = Phone.api("object/get", "app_token", user.token, "uid", String.valueOf(user.id)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Poecilotheria metallica", o.get("genus").getAsString() + " " + o.get("species").getAsString());
    }

    @Test
    public void unreadablePictureIsNoAvatar() throws Exception {
        Phone.signIn(Phone.newUser("Ася Без Снимка"));
        AddObjectActivity add = Robolectric.buildActivity(AddObjectActivity.class).setup().get();
        ((ListView) ((android.view.ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        waitFor("genus suggestions", () -> ((AutoCompleteTextView) add.findViewById(R.id.spGenusObj)).getAdapter() != null);
        // The empty file is deleted right away, so the provider's openFile fails with
        // FileNotFoundException when the activity reads the Uri.
        Uri gone = Gallery.serve("gone.png", new byte[0]);
        new File(add.getCacheDir(), "gone.png").delete(); // the gallery lost it before it was read
        add.findViewById(R.id.imAvatarObj).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(gone));
        add.getSupportActionBar().getCustomView().performClick();
        // No wait precedes this check, so the refusal toast must be shown during the click itself,
        // without any upload.
        assertEquals("Choose avatar of object please", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void genusOfAnotherTypeIsNotTheOneCachedBefore() {
        Phone.signIn(Phone.newUser("Гоша Родов"));
        // Both calls use a one-hour cache. Distinct lists show that the genus answer cached for
        // one type is not returned for another.
        assertEquals("[Brachypelma, Grammostola, Poecilotheria]", genus("arachnids").response.toString());
        assertEquals("[Nepenthes, Drosera, Tillandsia]", genus("plants").response.toString());
    }

    @Test
    public void speciesOfAnotherGenusAreNotTheOnesCachedBefore() {
        Phone.signIn(Phone.newUser("Вера Видова"));
        // Likewise, species cached for one genus must not answer for the next genus.
        assertEquals("smithi", species("Brachypelma").response.get(0).name);
        assertEquals("rosea", species("Grammostola").response.get(0).name);
    }

    @Test
    public void uploadIsSentAgainAfterADroppedNetwork() throws Exception {
        Phone.signIn(Phone.newUser("Рита Повторова"));
        // The first attempt meets a dropped network; RoboSpice's retry policy runs the upload again.
        Field bound = SpiceManager.class.getDeclaredField("spiceService");
        bound.setAccessible(true);
        // SpiceManager binds its service asynchronously. Its private spiceService field is polled
        // by reflection until the binding has set it.
        waitFor("the request service", () -> {
            try {
                return bound.get(App.getSpiceManager()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The service's HTTP request factory is replaced by one on the same transport, whose
        // interceptor runs before each request it builds.
        Field factory = GoogleHttpClientSpiceService.class.getDeclaredField("httpRequestFactory");
        factory.setAccessible(true);
        Object service = bound.get(App.getSpiceManager());
        AtomicInteger drops = new AtomicInteger(1);
        factory.set(service, ((com.google.api.client.http.HttpRequestFactory) factory.get(service)).getTransport().createRequestFactory(
                request -> request.setInterceptor(r -> {
                    // drops starts at 1: getAndDecrement returns 1 on the first request, which
                    // throws, then 0, -1 and so on, so every later attempt passes.
                    if (drops.getAndDecrement() > 0) throw new IOException("network is down");
                })));
        // ALWAYS_EXPIRED keeps any cached answer from being used. A returned name shows that an
        // attempt after the dropped one reached the server.
        ApiObject added = QrTest.answer(QrTest.<ApiObject>ask(l -> CallaVelAPICached.requestObjectAdd(App.getSpiceManager(),
                "arachnids", "Brachypelma", "vagans", "Повтор", "", Phone.jpeg(32, 24, 0x808080), null, DurationInMillis.ALWAYS_EXPIRED, l)));
        assertEquals("Повтор", added.response.name);
    }

    /**
     * Asks the genus list for a type with a one-hour cache duration and waits for the answer.
     */
    private static ApiObjectGenus genus(String type) {
        return QrTest.answer(QrTest.<ApiObjectGenus>ask(l -> CallaVelAPICached.requestObjectGenus(App.getSpiceManager(), type, DurationInMillis.ONE_HOUR, l)));
    }

    /**
     * Asks the species of an arachnid genus with a one-hour cache duration and waits for the
     * answer.
     */
    private static ApiObjectSpecies species(String genus) {
        return QrTest.answer(QrTest.<ApiObjectSpecies>ask(l -> CallaVelAPICached.requestObjectSpecies(App.getSpiceManager(),
                "arachnids", genus, DurationInMillis.ONE_HOUR, l)));
    }

    /** Avatar: "choose" asks a gallery for an image; the gallery answers with a content Uri of a real PNG. */
    public static void chooseAvatar(AddObjectActivity add) throws Exception {
        // The picture is served before the click, so the Uri can be opened as soon as the result
        // arrives.
        Uri image = galleryImage();
        add.findViewById(R.id.imAvatarObj).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The activity starts a chooser. The real pick intent travels in its EXTRA_INTENT, and the
        // result is delivered against the chooser intent that was recorded.
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        Intent pickIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.getAction());
        assertEquals("image/*", pickIntent.getType());
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** Opens the field's suggestions as a tap does and picks the one with this text. */
    private static void pick(AutoCompleteTextView field, String text) {
        // The tap opens the suggestion popup, taken as the application's latest ListPopupWindow.
        field.performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared with String.equals, so a row matches only if its item equals the
            // text exactly.
            if (text.equals(adapter.getItem(i))) {
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                // Clicking the row must put the suggestion's text into the field.
                assertEquals(text, field.getText().toString());
                return;
            }
        }
        throw new AssertionError(text + " not suggested");
    }

    /** A real small PNG offered by a gallery app under a content Uri. */
    private static Uri galleryImage() throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Red grows with x (0 to 252) and green with y (0 to 235), so the PNG is a gradient rather
        // than one flat colour.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) picture.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return Gallery.serve("spider.png", png.toByteArray());
    }

    /** The gallery's provider: no file path (DATA is null), only a display name; the bytes come through openFile. */
    public static class Gallery extends ContentProvider {
        /** Puts the picture in the gallery's storage and returns its content Uri. */
        public static Uri serve(String name, byte[] bytes) throws Exception {
            // The file goes into the application's cache directory, where openFile looks it up by
            // the Uri's last path segment.
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), bytes);
            Robolectric.setupContentProvider(Gallery.class, "gallery.example");
            return Uri.parse("content://gallery.example/images/" + name);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // If the file is missing, ParcelFileDescriptor.open throws FileNotFoundException; the
            // unreadable-picture test depends on that.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // DATA is null, so a reader cannot fall back to a file path and must open the Uri's
            // stream.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {null, uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Every Uri is reported as image/png, whatever its name.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Insert, delete and update change nothing: the provider only serves pictures.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
