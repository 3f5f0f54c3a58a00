/*
 * Covers opening an object from a scanned link, plus object requests through CallaVelAPICached.
 * The first test answers MainActivity's scan intent with a result extra, then turns on activity
 * checking so the built-in QRCodeActivity starts instead. It fires the preview surface callbacks
 * by hand, reads the activity's camera by reflection and feeds it NV21 frames built by nv21. The
 * other tests go through ask and answer, which ProfileTest also uses. ask stores whichever
 * listener callback arrives in an AtomicReference, and answer polls until that reference is set.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import callavel.ru.App;
import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.ObjectActivity;
import callavel.ru.activities.QRCodeActivity;
import callavel.ru.newapi.ApiObject;
import callavel.ru.newapi.CallaVelAPICached;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** A scanned object URL (external scanner or the built-in QRCodeActivity) opens ObjectActivity. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {

    @Test
    public void scannedObjectUrlOpensTheObject() throws Exception {
        Phone.User owner = Phone.newUser("Хозяин Паука");
        // object/add answers with the new object, whose id is put into the scanned link.
        String id = Phone.api("object/add", "app_token", owner.token, "type", "arachnids", "genus", "Brachypelma",
                "species", "smithi", "name", "Смит", "info", "").getAsJsonObject().get("id").getAsString();
        // Signed in as a different user, so the object is viewed by someone other than its owner.
        Phone.signIn(Phone.newUser("Гость"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // clickMenuItem reports whether the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_getqr));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("la.droid.qr.scan", scan.getAction());
        // The scanned link carries the object id in its path; MainActivity must pull it out.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("la.droid.qr.result", "http://www.sample-host.example/object/view/" + id + "/"));

        ObjectActivity object = follow(main, ObjectActivity.class);
        waitFor("object", () -> screen(object).contains("Смит"));
        // Genus and species are shown through formatted string resources, so the expected text is
        // built the same way.
        assertTrue(screen(object).contains(object.getString(R.string.object_activity_genus, "Brachypelma")));
        assertTrue(screen(object).contains(object.getString(R.string.object_activity_species, "smithi")));

        // With no scanner app installed the built-in QRCodeActivity decodes camera preview frames.
        String url = "http://sample-host.example/object/view/" + id;
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles la.droid.qr.scan

        shadowOf(main).clickMenuItem(R.id.action_getqr);
        QRCodeActivity qr = follow(main, QRCodeActivity.class);
        // The request intent is kept now, so MainActivity can be answered after QRCodeActivity has
        // finished.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SurfaceView preview = (SurfaceView) qr.findViewById(R.id.qrcodePreview);
        // Robolectric's fake surface holder does not call its callbacks by itself; the previewing
        // check below expects the camera to be running after surfaceCreated.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        Field field = QRCodeActivity.class.getDeclaredField("mCamera"); // the camera the activity opened
        field.setAccessible(true);
        Camera camera = (Camera) field.get(qr);
        assertTrue(shadowOf(camera).isPreviewing());
        // Frames are built at the camera's own preview size, so the decoder reads them with
        // matching dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A blank frame must be skipped without ending the activity.
        shadowOf(camera).invokePreviewCallback(nv21(null, size.width, size.height));
        assertFalse("a frame without a code is skipped", qr.isFinishing());
        shadowOf(camera).invokePreviewCallback(nv21(url, size.width, size.height));
        assertTrue(qr.isFinishing());
        // A decoded frame finishes the activity and releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals(url, shadowOf(qr).getResultIntent().getStringExtra("com.google.zxing.result"));

        // MainActivity reads the built-in scanner's key too and opens that object.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        // The object opens as a plain activity start, not one awaiting a result.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ObjectActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("object_id"));
    }

    @Test
    public void anotherObjectIsNotTheOneCachedBefore() {
        Phone.User owner = Phone.newUser("Хозяйка Двоих");
        Phone.signIn(owner);
        String first = ObjectsTest.addObject(owner, "arachnids", "Brachypelma", "smithi", "Первый");
        String second = ObjectsTest.addObject(owner, "arachnids", "Grammostola", "rosea", "Второй");
        // With a one-hour cache, the second request may be served from the cache; it returns its
        // own name only if the cached entry is tied to the object id.
        assertEquals("Первый", name(answer(objectGet(first, DurationInMillis.ONE_HOUR))));
        assertEquals("Второй", name(answer(objectGet(second, DurationInMillis.ONE_HOUR))));
    }

    @Test
    public void twoObjectsAskedAtOnceEachComeToTheirOwnListener() {
        Phone.User owner = Phone.newUser("Хозяин Двоих");
        Phone.signIn(owner);
        String first = ObjectsTest.addObject(owner, "arachnids", "Brachypelma", "smithi", "Первый");
        String second = ObjectsTest.addObject(owner, "arachnids", "Grammostola", "rosea", "Второй");
        // Both requests are sent before either answer is awaited, so they are in flight together;
        // ALWAYS_EXPIRED makes both go to the network.
        AtomicReference<Object> one = objectGet(first, DurationInMillis.ALWAYS_EXPIRED);
        AtomicReference<Object> two = objectGet(second, DurationInMillis.ALWAYS_EXPIRED);
        assertEquals("Первый Второй", name(answer(one)) + " " + name(answer(two)));
    }

    private static AtomicReference<Object> objectGet(String id, long cachePolicy) {
        return QrTest.<ApiObject>ask(l -> CallaVelAPICached.requestObjectGet(App.getSpiceManager(), "", id, "", "", "", cachePolicy, l));
    }

    private static String name(Object object) {
        return ((ApiObject) object).response.name;
    }

    /** Hands a listener to a CallaVelAPICached request; the reference then holds its result or its failure. */
    static <T> AtomicReference<Object> ask(Consumer<RequestListener<T>> request) {
        // Stays null until a callback runs, which is what answer polls for.
        AtomicReference<Object> got = new AtomicReference<>();
        request.accept(new RequestListener<T>() {
            @Override public void onRequestSuccess(T result) { got.set(result); }
            // A failure is stored as the exception itself, so it also ends the wait and can be
            // reported.
            @Override public void onRequestFailure(SpiceException e) { got.set(e); }
        });
        return got;
    }

    /** Waits for the asked request's result; its failure fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T answer(AtomicReference<Object> asked) {
        waitFor("the answer", () -> asked.get() != null);
        // The failure is rethrown as an AssertionError carrying the exception.
        if (asked.get() instanceof SpiceException) throw new AssertionError(asked.get());
        // Unchecked: the caller picks T, and a wrong choice shows up as a ClassCastException where
        // the result is used.
        return (T) asked.get();
    }

    /** A camera preview frame (NV21: luminance plane, then chroma) showing the text's QR code, or nothing. */
    private static byte[] nv21(String text, int width, int height) throws Exception {
        // NV21 holds one luminance byte per pixel, then interleaved chroma at half that size; at
        // 640x480 this is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // A chroma value of 128 means no colour.
        Arrays.fill(frame, (byte) 128);
        // The luminance plane is set light, so the blank frame holds no dark pattern.
        Arrays.fill(frame, 0, width * height, (byte) 230);
        if (text != null) {
            // The code fills three quarters of the shorter side and is centred; at 640x480 the
            // side is 360, with left 140 and top 60.
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (width - side) / 2, top = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Only luminance is written: a dark module at (x, y) sets the byte at row top
                    // + y, column left + x.
                    if (code.get(x, y)) frame[(top + y) * width + left + x] = 20;
                }
            }
        }
        return frame;
    }
}
