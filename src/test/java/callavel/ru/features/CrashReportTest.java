/*
 * Drives a handled exception through ACRA's reporter and checks the whole round trip. The reporter
 * starts its comment dialog as an activity, and the test builds that activity from the captured
 * intent. It types a unique comment into the first text field and confirms, then polls the
 * server's log file until a logged report carries that comment. commentField finds the text field
 * in the dialog's view tree, and serverReport searches the decoded log lines.
 */
package callavel.ru.features;

import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A crash asks the user for a comment (ACRA's dialog, as App configures it) and posts the report to the formUri. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void handledExceptionAsksForCommentAndPostsReportWithStackTrace() {
        // The nanoTime suffix makes the comment unique to this run, so a report left in the log by
        // an earlier run cannot match it.
        String comment = "Упало на профиле " + System.nanoTime();
        // The false argument keeps the application running, so the test can go on to drive the
        // dialog the reporter opens.
        ACRA.getErrorReporter().handleException(new IllegalStateException("сбой для отчёта"), false);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the started intent out of the poll, since a
        // lambda cannot assign a local variable.
        waitFor("crash dialog", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CrashReportDialog.class.getName(), started[0].getComponent().getClassName());

        // setup takes the activity through create, start and resume, so its dialog is showing and
        // getLatestDialog returns it.
        Robolectric.buildActivity(CrashReportDialog.class, started[0]).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        commentField(dialog.getWindow().getDecorView()).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The report reaches the log asynchronously, so the test polls for it and then reads it
        // once more to use its text in the assertion.
        waitFor("report on the server", () -> serverReport(comment) != null);
        String report = serverReport(comment);
        assertTrue(report, report.contains("java.lang.IllegalStateException: сбой для отчёта")
                && report.contains("at callavel.ru.features.CrashReportTest.handledExceptionAsks"));
    }

    /** The dialog's first text field: the comment (App asks for no email). */
    private static EditText commentField(View view) {
        // This is a depth-first search in child order that returns the first EditText met. A view
        // that is not a ViewGroup ends the loop at once, and a tree without a text field gives
        // null.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = commentField(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The report holding the text, decoded, as the server stand-in logged it (stubs/with-server.sh keeps its log there), or null. */
    private static String serverReport(String text) {
        try {
            // The whole log is read on every call. A missing or unreadable file becomes an
            // AssertionError, so the test fails at once instead of polling until it times out.
            for (String line : Files.readAllLines(Paths.get("target/stub-server.log"), StandardCharsets.UTF_8)) {
                // The raw line is checked for the report marker, but the comment is searched in
                // the decoded text, because the posted form fields are URL-encoded and the
                // Cyrillic comment only matches after decoding.
                String decoded = URLDecoder.decode(line, "UTF-8");
                if (line.contains("ACRA report") && decoded.contains(text)) return decoded;
            }
            return null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
