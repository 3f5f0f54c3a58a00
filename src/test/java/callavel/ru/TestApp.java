package callavel.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;

import org.robolectric.Robolectric;

/**
 * The host's part for RoboSpice: Robolectric binds services to a null binder, so the real
 * request service is created and its binder registered before App starts its SpiceManager.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Service service = Robolectric.setupService(JacksonGoogleHttpClientSpiceService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, JacksonGoogleHttpClientSpiceService.class),
                service.onBind(new Intent()));
        super.onCreate();
    }
}
