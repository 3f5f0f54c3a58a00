/*
 * Sets up process-wide services when the application starts: crash reporting with a dialog, a
 * shared image loader, the API and data-manager singletons, and a started SpiceManager. Static
 * getters then hand these out. The fields are filled only in onCreate, so the getters return null
 * if called before it runs. getResolution(Activity) stores the screen size, and the no-argument
 * overload returns that stored value later.
 */
package callavel.ru;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;

import callavel.ru.activities.SettingsActivity;
import callavel.ru.api.ApiDataManager;
import callavel.ru.api.CallaVelAPI;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crashes are reported through a dialog that shows crash_dialog text and a comment prompt, and
 * uploads use a connection timeout of 15000 ms, that is 15 seconds.
 */
@ReportsCrashes(
        formUri = "http://reports.example/acra/reportreciever.php",
        formKey = "",
        connectionTimeout = 15000,
        mode = ReportingInteractionMode.DIALOG ,
        //text prompt for comment
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        // text shown in the crash dialog
        resDialogText = R.string.crash_dialog,
        // icon for the dialog
        resDialogIcon = android.R.drawable.ic_dialog_info
)
public class App extends Application {

    /**
     * These singletons are assigned once in onCreate and read through the static getters below.
     */
    private static CallaVelAPI mCallaVel;

    private static ApiDataManager mDataManager;

    private static SpiceManager mSpiceManager;

    private static DisplayImageOptions mDisplayOptions;
    /**
     * Set at the start of onCreate; the click listener below reads it.
     */
    public static Context appContext;
    private static Point mScreenSize;

    /**
     * Any view can share this listener: a click shows a short toast with the later_release string.
     */
    public static View.OnClickListener onClickWillBeLater = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(appContext, appContext.getString(R.string.later_release), Toast.LENGTH_SHORT).show();
        }
    };

    public static CallaVelAPI getCallaVelAPI() {
        return mCallaVel;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getDisplayOptions() {
        return mDisplayOptions;
    }

    /**
     * Возвращает разрешение экрана.
     * @param activityContext - контекст активности
     * @return  Point - ширина и высота.
     */
    public static Point getResolution(Activity activityContext) {

        Display d = activityContext.getWindowManager().getDefaultDisplay();
        // Display.getSize(Point) exists only on newer API levels, so older devices fall back to
        // the deprecated getWidth and getHeight.
        if (Utils.hasHoneycombMR2()) {
            mScreenSize = new Point();
            d.getSize(mScreenSize);
        } else {
            mScreenSize = new Point(d.getWidth(), d.getHeight());

        }


        // The same Point is kept in mScreenSize for later calls to the no-argument overload.
        return mScreenSize;
    }

    /**
     * Returns the size from the most recent getResolution(Activity) call, or null if that was
     * never called.
     */
    public static Point getResolution() {
        return mScreenSize != null ? mScreenSize : null;
    }

    /**
     * Возвращает SpiceManager
     */
    public static SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so SettingsActivity.init receives it and the toast listener can use it.
        appContext = getApplicationContext();
        SettingsActivity.init(appContext);

        // Registers ACRA using the annotation's settings; the next call then handles any reports
        // saved from earlier crashes.
        ACRA.init(this);
        ErrorReporter.getInstance().checkReportsOnApplicationStart();

        // While an image loads it shows empty_photo, and it caches images both in memory and on
        // disk.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // масштабирует фото точно до нужного размера
                .build();
        initImageLoader(getApplicationContext());

        mCallaVel = CallaVelAPI.getInstance();
        mDataManager = ApiDataManager.getInstance();

        mSpiceManager = new SpiceManager(JacksonGoogleHttpClientSpiceService.class);
        mSpiceManager.start(this);
    }

    public static ApiDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * Настройки для ImageLoader
     * @param context Контекст
     */
    public static void initImageLoader(Context context) {
        // onCreate builds mDisplayOptions before calling this, so they are the loader's default
        // display options, used where a caller passes none.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.MIN_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(mDisplayOptions)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(4)
                .build();
        // Initializes the singleton: four low-priority threads, LIFO order so the newest requests
        // load first, one cached size per image in memory, and MD5-named disk cache files.
        ImageLoader.getInstance().init(config);
    }
}
