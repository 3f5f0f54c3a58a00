/*
 * Hosts the main screen, with a sliding menu behind the content frame. On create it starts
 * LoginActivity when both the app_token and uid settings are empty, and otherwise shows a
 * ProfileFragment. The profile fragment calls back through FragmentBuildingListener, and only then
 * is the MenuFragment created (or taken back after re-creation) and put into the menu frame.
 * Action bar items open the menu, start a QR scan or start a camera capture. onActivityResult
 * sends each result by request code to ObjectActivity, to a new ProfileFragment after login, or to
 * ImageUploader with the photo bytes. Back at the bottom of the stack needs two presses within
 * three seconds to end the process.
 */
package callavel.ru.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import callavel.ru.R;
import callavel.ru.api.CameraImageProvider;
import callavel.ru.api.ImageUploader;
import callavel.ru.api.UrlParser;
import callavel.ru.fragments.MenuFragment;
import callavel.ru.fragments.ProfileFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends BaseActivity
{

    /**
     * Request code for LoginActivity. It shares one switch in onActivityResult with
     * CAMERA_PIC_REQUEST and MenuFragment.CUSTOM_REQUEST_QR_SCANNER, so all three must stay
     * distinct constants or the switch will not compile.
     */
    public static final int LOGIN_REQUEST = 1;
    public static final int CAMERA_PIC_REQUEST = 10;

    /**
     * Fragment last placed in the content frame by onCreate, switchContent or the login result;
     * the profile listener checks it before building the menu.
     */
    private Fragment mContent;
    private MenuFragment menuFrag;
    /**
     * Back presses counted at the bottom of the stack: an odd count shows the hint toast, an even
     * count exits. The delayed runnable resets it to 0.
     */
    private int mBackClicks = 0;
    /**
     * True while a reset runnable is queued, so repeated presses never queue a second one.
     */
    private boolean mRunnablePlaced = false;
    private String mCurrentPhotoPath;
    private ImageUploader mImageUploader;

    /**
     * Callback a fragment fires once it knows the title and icon URL the side menu should show.
     */
    public interface FragmentBuildingListener
    {
        void onFragmentReady(String menuItemTitle, String iconUrl);
    }

    private FragmentBuildingListener mProfileFragmentListener;

    /**
     * Pops the top back stack entry; returns false when the stack is already empty.
     */
    public boolean popBackStack()
    {
        return getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * With more than one back stack entry, Back pops normally. Every switchContent adds an entry,
     * so while only the first fragment is shown the count is 1 and the double-press rule applies
     * instead of popping to an empty frame.
     */
    @Override
    public void onBackPressed()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
            super.onBackPressed();
        }
        else
        {
            mBackClicks++;
            // Worked case: first press sets 1, shows the toast and queues a reset after 3000 ms; a
            // second press within that time makes 2 and exits. After 3 s the count is 0 again, so
            // the next press counts as a first one.
            if (mBackClicks % 2 == 1)
            {
                Toast.makeText(this, R.string.pressBack, Toast.LENGTH_SHORT).show();
                Handler h = new Handler();
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mBackClicks = 0;
                        mRunnablePlaced = false;
                    }
                };
                if (!mRunnablePlaced)
                {
                    // postDelayed returns true only when the runnable was queued, so if queuing
                    // fails the flag stays false and a later press tries again.
                    mRunnablePlaced = h.postDelayed(r, 3000);
                }
            }
            else
            {
                // Ends the whole process at once instead of finishing the activity.
                System.exit(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Copied into a final local so the anonymous listener can tell whether the activity is
        // being re-created.
        final Bundle savedInstanceStateTmp = savedInstanceState;

        mProfileFragmentListener = new FragmentBuildingListener()
        {

            @Override
            public void onFragmentReady(String menuItemTitle, String iconUrl)
            {
                if (mContent instanceof ProfileFragment)
                {
                    // After re-creation the fragment manager has already restored the menu
                    // fragment in menu_frame, so it is looked up rather than built again.
                    if (savedInstanceStateTmp != null)
                    {
                        menuFrag = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                    }
                    else
                    {
                        menuFrag = MenuFragment.newInstance(menuItemTitle, iconUrl);
                    }
                    // Runs after menuFrag is assigned, since inflanteMenu puts that field into the
                    // frame.
                    inflanteMenu();
                    Log.d("DEBUG", "menuName: " + menuItemTitle + "iconUrl: " + iconUrl);
                }
            }
        };

        // Login is shown only when both values are empty; its result comes back to
        // onActivityResult under LOGIN_REQUEST.
        if ("".equals(SettingsActivity.getStringValue("app_token")) && "".equals(SettingsActivity.getStringValue("uid")))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST);
        }
        else
        {
            // On a fresh instance mContent is null, so a ProfileFragment without a uid is built
            // with the menu listener.
            if (mContent == null) mContent = new ProfileFragment(mProfileFragmentListener);
            switchContent(mContent);
        }

    }


    /**
     * Sets the sliding menu's behind view from the menu_frame layout, then replaces that frame's
     * content with menuFrag, which must already be set.
     */
    private void inflanteMenu()
    {
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, menuFrag)
                .commit();
    }

    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // An exit flag in the result data is checked before the result code: any result carrying
        // it finishes the activity and ends the process.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DEBUG", "requestCode =  " + String.valueOf(requestCode)
                + " resultCode = " + String.valueOf(resultCode)
                + (data == null ? "data is null" : "data is not null"));

        if (data != null && data.getBooleanExtra("exit", false))
        {
            Log.d("DEBUG", "onActivityResult ProfileFragment exit");
            MainActivity.this.finish();
            System.exit(0);
        }
        else if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // The QR scan, started with either the external scanner or QRCodeActivity.
                case MenuFragment.CUSTOM_REQUEST_QR_SCANNER:
                {
                    try
                    {
                        // Reads the external scanner's result key, defaulting to the text null; in
                        // that case the alternate key is tried. Missing extras throw the
                        // NullPointerException caught below, which is only logged.
                        String result = data.getExtras().getString("la.droid.qr.result", "null");
                        if ("null".equals(result))
                        {
                            result = data.getStringExtra("com.google.zxing.result");
                        }
                        UrlParser.UrlParseResult parsedUrl = UrlParser.parseUrl(result);
                        // Only a parse result of type 2 opens ObjectActivity, passing its first
                        // param as object_id; any other type shows qr_error.
                        if (parsedUrl.type == 2)
                        {
                            Intent objectIntent = new Intent(MainActivity.this, ObjectActivity.class);
                            objectIntent.putExtra("object_id", parsedUrl.params.get(0));
                            startActivity(objectIntent);
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this, getString(R.string.qr_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (NullPointerException nullException)
                    {
                        Log.d("DEBUG", "NullPointerException data");
                        nullException.printStackTrace();
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An IllegalArgumentException from this block is shown as the qr_error_url
                        // toast.
                        Toast.makeText(MainActivity.this, getString(R.string.qr_error_url), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case LOGIN_REQUEST:
                    // After a successful login, a profile fragment for the stored uid replaces the
                    // content and adds a back stack entry.
                    mContent = new ProfileFragment(SettingsActivity.getStringValue("uid"), mProfileFragmentListener);
                    switchContent(mContent);
                    break;

                case CAMERA_PIC_REQUEST:
                    try
                    {
                        // Reads newImage.jpg from the app's internal files directory into memory,
                        // starts the upload with those bytes and then deletes the file. If the
                        // file is absent, the exception is printed and nothing is uploaded.
                        File out = new File(getFilesDir(), "newImage.jpg");
                        FileInputStream fStream = new FileInputStream(out);
                        byte[] bytes = ShareImageActivity.readInputStream(fStream);
                        mImageUploader = new ImageUploader(this, false);
                        mImageUploader.execute(bytes);
                        out.delete();
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true makes the inflated main menu visible.
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void dispatchTakePictureIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, CAMERA_PIC_REQUEST);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
            // The home button opens the sliding menu rather than navigating up.
            case android.R.id.home:
                getSlidingMenu().showMenu();
                ret = true;
                break;

            case R.id.action_getqr:
                try
                {
                    // Tries the external scanner by its action first. If no app handles it,
                    // startActivityForResult throws ActivityNotFoundException and the bundled
                    // QRCodeActivity is started. Both use the same request code, so one case in
                    // onActivityResult handles either.
                    Intent qrDroid = new Intent("la.droid.qr.scan");
                    qrDroid.putExtra("la.droid.qr.complete", true);
                    MainActivity.this.startActivityForResult(qrDroid, MenuFragment.CUSTOM_REQUEST_QR_SCANNER);
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        Intent intent = new Intent(MainActivity.this, QRCodeActivity.class);
                        MainActivity.this.startActivityForResult(intent, MenuFragment.CUSTOM_REQUEST_QR_SCANNER);
                    }
                    catch (ActivityNotFoundException e1)
                    {
                        Toast.makeText(MainActivity.this, "Can't find QR scan activity", Toast.LENGTH_SHORT).show();
                    }
                }
                ret = true;
                break;

            case R.id.action_getphoto:

                Intent getPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try
                {
                    // The camera is asked to write its output to CameraImageProvider's content
                    // URI; any failure to start it is printed and the item still counts as
                    // handled.
                    getPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CameraImageProvider.CONTENT_URI);
                    startActivityForResult(getPhotoIntent, CAMERA_PIC_REQUEST);
                    ret = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ret = true;
                }
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This method and the five below it each commit one transaction without a back stack entry and
     * then close the sliding menu; none of them update mContent.
     */
    public void attachContent(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        getSlidingMenu().showContent();
    }

    public void detachContent(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        getSlidingMenu().showContent();
    }

    public void hideContent(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        getSlidingMenu().showContent();
    }

    public void showContent(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
        getSlidingMenu().showContent();
    }

    public void addContent(Fragment fragment)
    {
        // Adds on top of whatever is in content_frame rather than replacing it.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        getSlidingMenu().showContent();
    }

    public void removeContent(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        getSlidingMenu().showContent();
    }

    /**
     * Records the fragment as current, replaces content_frame and adds a back stack entry named
     * after the fragment class, so each switch is one Back step. It then closes the menu and
     * invalidates the options menu so it is built again.
     */
    public void switchContent(Fragment fragment)
    {
        mContent = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment).addToBackStack(fragment.getClass().getName())
                .commit();
        getSlidingMenu().showContent();
        invalidateOptionsMenu();
    }
}
