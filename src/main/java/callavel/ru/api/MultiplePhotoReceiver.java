/*
 * Reacts to a multiple-item share broadcast carrying images by reading every shared Uri into
 * memory and uploading them all with one dialog-less ImageUploader. Other actions and non-image
 * types are ignored.
 */
package callavel.ru.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import callavel.ru.R;
import callavel.ru.activities.ShareImageActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MultiplePhotoReceiver extends BroadcastReceiver {
	private ImageUploader mImageUploader;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MultiplePhotoReceiver", "onReceive");
		String action = intent.getAction();
		String type = intent.getType();

		if (action.equals(Intent.ACTION_SEND_MULTIPLE) && type != null) {
			Log.d("DEBUG", "ACTION_SEND_MULTIPLE");
			if (type.startsWith("image/")) {
				mImageUploader = new ImageUploader(context);
				ArrayList<Uri> imageUries = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

				if (imageUries != null) {
					// All pictures are read before the upload starts; if any read throws, nothing
					// is uploaded and only an error toast is shown.
					byte[][] bytesOfPictures = new byte[imageUries.size()][];
					try {
						for (int i = 0; i < bytesOfPictures.length; i++) {
							InputStream is = context.getContentResolver().openInputStream(imageUries.get(i));

							bytesOfPictures[i] = ShareImageActivity.readInputStream(is);
						}
						// Passes the whole array as the varargs, so the uploader numbers the
						// pictures 1 to n in Uri order.
						mImageUploader.execute(bytesOfPictures);
						
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(context, context.getString(R.string.share_image_read_error), Toast.LENGTH_SHORT).show();
					}

				}
			}
		}

	}
}
