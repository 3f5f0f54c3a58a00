/*
 * Tests photo uploads as new materials. One test drives the camera path: it checks the capture
 * intent, writes the photo through the content resolver and delivers the result, then checks the
 * progress dialog, server log, toast and notification. The others feed ShareImageActivity with
 * single and multiple shared images, a refused upload and streams whose available() reports less
 * than their size. Each upload is checked by downloading the material's src and comparing bytes.
 */
package callavel.ru.features;

import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.ShareImageActivity;
import callavel.ru.api.CameraImageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A photo from the camera and images shared into the app are uploaded as new materials. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    @Test
    public void cameraPhotoIsUploadedWithProgressAndNotification() throws Exception {
        Phone.User user = Phone.newUser("Галина Фотова");
        Phone.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("profile", () -> Phone.screen(main).contains("Галина Фотова"));

        // Tapping the button should start the camera for a result instead of uploading.
        Phone.withText(main.getWindow().getDecorView(), main.getString(R.string.action_getphoto)).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(MainActivity.CAMERA_PIC_REQUEST, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera must write into the app's CameraImageProvider Uri.
        assertEquals(CameraImageProvider.CONTENT_URI, output);

        // The camera app writes its photo through the content resolver to that Uri.
        byte[] photo = Phone.jpeg(320, 240, 0x55aa33);
        // Writing through the content resolver stands for the camera app saving its photo.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The log length before the upload is the offset from which waitForServerLog searches for
        // the upload request.
        int from = Phone.serverLog(0).length();
        // Delivering RESULT_OK for the capture starts the upload and shows a progress dialog.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        waitFor("upload", () -> materials(user).size() == 1);
        Phone.waitForServerLog(from, "POST https://www.sample-host.example/api/1.2.1/material/add?");
        assertArrayEquals(photo, Phone.download(materials(user).get(0).getAsJsonObject().get("src").getAsString()));
        waitFor("upload finished", () -> !progress.isShowing());
        // Progress ends at 100, which means the whole photo was sent.
        assertEquals("progress reached the whole photo", 100, progress.getProgress());
        assertEquals(main.getString(R.string.uploading_photo_success), ShadowToast.getTextOfLatestToast());
        List<Notification> notes = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is made, titled with the success text.
        assertEquals(1, notes.size());
        assertEquals(main.getString(R.string.uploading_photo_success), notes.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void sharedImagesAreUploaded() throws Exception {
        Phone.User user = Phone.newUser("Дмитрий Делитесь");
        Phone.signIn(user);
        Application app = RuntimeEnvironment.getApplication();
        // Each picture has different dimensions, so the bytes of each differ and a mix-up would
        // show.
        byte[][] pictures = {Phone.jpeg(200, 100, 0x113355), Phone.jpeg(100, 200, 0x553311), Phone.jpeg(150, 150, 0x335511)};
        Uri[] uris = new Uri[3];
        for (int i = 0; i < 3; i++) {
            // The gallery helper serves each picture under a content Uri.
            uris[i] = AddObjectTest.Gallery.serve(i + ".jpg", pictures[i]); // a gallery app's pictures
        }

        Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uris[0]);
        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, one).setup().get();
        waitFor("share screen finishes", share::isFinishing);
        assertEquals(1, materials(user).size());
        assertArrayEquals(pictures[0], Phone.download(materials(user).get(0).getAsJsonObject().get("src").getAsString()));

        // several at once: the system offers the share screen, which hands them on to MultiplePhotoReceiver
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        // The manifest must offer exactly one activity for a multiple share, the share screen.
        List<ResolveInfo> offered = app.getPackageManager().queryIntentActivities(several, 0);
        assertEquals(1, offered.size());
        assertEquals(ShareImageActivity.class.getName(), offered.get(0).activityInfo.name);
        share = Robolectric.buildActivity(ShareImageActivity.class, several).setup().get();
        // With several images the share screen is already finishing after setup, leaving the
        // uploads to go on without it.
        assertTrue(share.isFinishing());
        waitFor("three more uploaded", () -> materials(user).size() == 4);
        // Materials come back newest first and were uploaded in the order 0, 1, 2, so index i
        // holds picture 2 − i; index 0 is picture 2.
        JsonArray all = materials(user); // newest first
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(pictures[2 - i], Phone.download(all.get(i).getAsJsonObject().get("src").getAsString()));
        }
        Phone.settle(); // the uploader's toasts and notification, posted to the main looper, run without a crash
    }

    @Test
    public void refusedUploadIsNotReportedAsDone() throws Exception {
        Phone.User user = Phone.newUser("Елена Отказова");
        Phone.signIn(user);
        // The token no longer works, so the server refuses the upload.
        Phone.api("user/logout", "app_token", user.token); // the session was ended on another phone
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, AddObjectTest.Gallery.serve("refused.jpg", Phone.jpeg(60, 60, 0x446688)));
        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, one).setup().get();
        waitFor("share screen finishes", share::isFinishing);
        Phone.settle();
        // The refusal must end in the unknown-error toast and not in a success message.
        assertEquals(share.getString(R.string.uploading_photo_error_unknown), ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) share.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification keeps the icon_delete icon, which shows it reports the failure.
        assertEquals("the error stays in the notification", R.drawable.icon_delete, shadowOf(nm).getAllNotifications().get(0).icon);
    }

    @Test
    public void sharedImagesArriveWholeFromStreamsThatReportLessThanTheirSize() {
        Phone.User user = Phone.newUser("Ирина Потокова");
        Phone.signIn(user);
        byte[] picture = Phone.jpeg(400, 300, 0x224466);
        ArrayList<Uri> uris = new ArrayList<>();
        // The split is at half the length; for 1001 bytes the parts are 500 and 501.
        int half = picture.length / 2;
        // SequenceInputStream's available() reports only its current part, so it claims half the
        // image while more follows.
        for (int i = 0; i < 2; i++) { // a stream of two parts answers available() for its first part only
            uris.add(Uri.parse("content://stream.example/" + i));
            // Each Uri gets its own stream, because a stream can be read only once.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uris.get(i), new SequenceInputStream(
                    new ByteArrayInputStream(picture, 0, half), new ByteArrayInputStream(picture, half, picture.length - half)));
        }
        Robolectric.buildActivity(ShareImageActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup();
        waitFor("two uploaded", () -> materials(user).size() == 2);
        for (JsonElement m : materials(user)) {
            // Every uploaded material must equal the whole picture, not just the first part
            // reported by available().
            assertArrayEquals(picture, Phone.download(m.getAsJsonObject().get("src").getAsString()));
        }
    }

    private static JsonArray materials(Phone.User u) {
        // Lists the user's materials from the server; the tests compare its size and each src
        // download.
        return Phone.api("material/get", "app_token", u.token, "uid", String.valueOf(u.id)).getAsJsonArray();
    }
}
