package callavel.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;

import org.acra.ACRA;
import org.robolectric.Robolectric;

/**
 * The host's part for RoboSpice: Robolectric binds services to a null binder, so the real
 * request service is created and its binder registered before App starts its SpiceManager.
 * At the test's end the manager's thread is stopped while this app still stands, so that it
 * does not look for its service in the next test's app. ACRA keeps the app it was initialised
 * with for the process; the tests share one process, so that is cleared for each test's app.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // This must happen before super.onCreate, where App starts its SpiceManager and binds to
        // this service.
        Service service = Robolectric.setupService(JacksonGoogleHttpClientSpiceService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, JacksonGoogleHttpClientSpiceService.class),
                service.onBind(new Intent()));
        try {
            // The field is private and found by name. If it is not there, NoSuchFieldException
            // fails the test app at start.
            java.lang.reflect.Field acraApplication = ACRA.class.getDeclaredField("mApplication");
            acraApplication.setAccessible(true);
            // The field is static, so the target object is null.
            acraApplication.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        try {
            // This waits up to 10 s for the manager's thread. An interrupt keeps its flag, and
            // super.onTerminate still runs.
            getSpiceManager().shouldStopAndJoin(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.onTerminate();
    }
}
