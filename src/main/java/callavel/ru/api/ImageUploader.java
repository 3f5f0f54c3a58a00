/*
 * Uploads one or more pictures, passed as byte arrays, to the server in the background, one POST
 * per picture, while reporting progress through an ongoing status bar notification and,
 * optionally, a progress dialog. doInBackground builds an upload URL for each picture and hands it
 * to uploadPicture, which streams the bytes in chunks, refreshes the notification on the worker
 * thread and publishes progress that onProgressUpdate shows in the dialog. Any failure sets
 * mFailed and posts an error toast and error notification to the main thread; onPostExecute then
 * shows a success notification only if no picture failed, and can finish the calling Activity.
 */
package callavel.ru.api;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import callavel.ru.R;
import callavel.ru.activities.SettingsActivity;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUploader extends AsyncTask<byte[], Integer, Void> {
	//Request to server for uploading picture
	private static final int UPDATE_INTERVAL = 100;
	/**
	 * Every notify call uses this one ID, so progress, error and success notifications replace one
	 * another instead of stacking.
	 */
	private static final int UPLOAD_NOTIFICATION_ID = R.id.download_information;
	private Context mContext;
	private Notification mActiveNotif;
	private ProgressDialog mProgressDialog;
	private NotificationManager mNotifManager;
	private NotificationCompat.Builder mNotifBuilder;
	private RemoteViews mContentView;
	/**
	 * Starts at -1 so the first progress update always passes the interval check.
	 */
	private long mLastUpdateTime = -1;
	private int mLastProgress = -1;
	/**
	 * When true, onPostExecute casts the context to Activity and finishes it, so the constructor
	 * that sets it then needs an Activity context.
	 */
	private boolean mFlagClose;
	/**
	 * Set by any failed picture and never cleared, so one failure suppresses the final success
	 * notification even if later pictures upload.
	 */
	private boolean mFailed;

	public ImageUploader(Context context, boolean closeActivityAfterDone) {
		mFlagClose = closeActivityAfterDone;
		mContext = context;
		// Only this constructor creates the dialog; its range of 0 to 100 matches the percentage
		// computed in uploadPicture.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mNotifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		initNotification();
	}


	/**
	 * Without a dialog mProgressDialog stays null, so onPreExecute, onProgressUpdate and
	 * onPostExecute skip it and progress appears only in the notification.
	 */
	public ImageUploader(Context context) {
		mContext = context;
		mNotifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		initNotification();
	}

	private void initNotification() {
		//Init notification
		String tickerText = null;
		mActiveNotif = new Notification(android.R.drawable.stat_sys_download, tickerText, System.currentTimeMillis());
		// Ongoing so the user cannot swipe it away during the upload; the error paths switch it to
		// auto-cancel.
		mActiveNotif.flags = Notification.FLAG_ONGOING_EVENT;

		initContentView();
	}

	private void initContentView() {
		// The initial 0% and message in this custom layout are only seen once updateNotification
		// first posts the notification.
		mContentView = new RemoteViews(mContext.getPackageName(), R.layout.upload_notification_view);

		mContentView.setProgressBar(R.id.download_progressbar, 100, 0 , false);
		mContentView.setImageViewResource(R.id.app_icon, android.R.drawable.stat_sys_download);
		mContentView.setTextViewText( R.id.download_information, 
				mContext.getString(R.string.uploading_photo));
		mContentView.setTextViewText( R.id.download_progress_text, 
				"0%");

		mActiveNotif.contentView = mContentView;
	}

	/**
	 * Called from the worker thread inside uploadPicture; numOfPicture is 1-based, so the second
	 * of three pictures reads "2/3".
	 */
	public void updateNotification(int progress, int numOfPicture, int totalPicture) {
		Log.d("DEBUG", String.valueOf(progress));
		if (checkUpdateInterval()) {
			mContentView.setProgressBar(R.id.download_progressbar, 100, progress, false);
			mContentView.setTextViewText( R.id.download_progress_text, 
					String.valueOf(progress) + "%");

			String information = mContext.getString(R.string.uploading_photo) + " "
					+ numOfPicture + "/" + totalPicture;
			mContentView.setTextViewText( R.id.download_information, information);

			mActiveNotif.contentView = mContentView;
			mNotifManager.notify(UPLOAD_NOTIFICATION_ID, mActiveNotif);
		}	
	}

	private boolean checkUpdateInterval() {
		long currentTime = System.currentTimeMillis();
		// Updates less than 100 ms after the last shown one are dropped, which can include the
		// final 100% of a picture.
		if ( (currentTime - mLastUpdateTime) > UPDATE_INTERVAL) {
			mLastUpdateTime = currentTime;
			return true;
		}
		return false;
	}

	@Override
	protected void onPreExecute() {
		// initialize the Dialog messgdge and show dialog.
		if (mProgressDialog != null) { 
			mProgressDialog.setMessage(mContext.getString(R.string.uploading_photo));
			mProgressDialog.show();
		}
	}

	private void uploadPicture(String sendUrl, byte[] bytesOfPicture, int numOfPicture, int totalPictures) {
		HttpURLConnection httpUrlConnection = null;
		int totalBytes = 0, bytesWritten = 0;
		int maxBufferSize = 1024;
		try {
			final URL url = new URL(sendUrl);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setConnectTimeout(15 * 1000);
			httpUrlConnection.setReadTimeout(20 * 1000);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setDoInput(true);  
			httpUrlConnection.setDoOutput(true);   
			httpUrlConnection.setRequestMethod("POST");     
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
			httpUrlConnection.setRequestProperty("Content-Type",  "application/octet-stream") ;
			httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(bytesOfPicture.length));


			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytesOfPicture);
			DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());;

			// For a ByteArrayInputStream available() is the whole remaining length, so this is the
			// picture size.
			totalBytes = byteArrayInputStream.available();
			int bufferSize = Math.min(totalBytes, maxBufferSize);
			final byte[] buffer = new byte[bufferSize];

			// Reads at most 1024 bytes at a time; the loop ends once a read returns no bytes,
			// which also skips it entirely for an empty picture.
			int bytesRead = byteArrayInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bytesWritten += bytesRead;
				int availableBytes = byteArrayInputStream.available();
				bufferSize = Math.min(availableBytes, maxBufferSize);       
				bytesRead = byteArrayInputStream.read(buffer, 0, bufferSize);

				// Percentage of this picture only, truncated: a 2500-byte picture gives 40 after
				// 1024 bytes, 81 after 2048 and 100 after all 2500.
				int progress = (int)(((float)bytesWritten/totalBytes) * 100);
				if (mNotifManager != null) {
					updateNotification(progress, numOfPicture, totalPictures);
				}
				if (mProgressDialog != null) {
					// publishProgress hands the three values to onProgressUpdate on the main
					// thread, in the order progress, picture number, total.
					publishProgress(progress, numOfPicture, totalPictures);
				}
			}

			byteArrayInputStream.close();
			dos.flush();
			dos.close();
			// The response is read only after the request body has been flushed and closed.
			InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());

			BufferedReader responseStreamReader = 
					new BufferedReader(new InputStreamReader(responseStream));
			String line = "";
			StringBuilder stringBuilder = new StringBuilder();

			while ((line = responseStreamReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			responseStreamReader.close();

			String response = stringBuilder.toString();

			responseStream.close();
			httpUrlConnection.disconnect();

			Log.d("DEBUG", "RESPONSE: " + response);
			// A reply without a true success field is thrown as a plain Exception, so it lands in
			// the last catch and shows the unknown-error message.
			if (!new JSONObject(response).optBoolean("success")) throw new Exception(response);
			// Posted to the main looper because this code runs on the AsyncTask worker thread, and
			// a Toast needs a looper thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, 
                    		mContext.getString(R.string.uploading_photo_success), 
                    		Toast.LENGTH_SHORT).show();
                   
                }
           });
			

		} catch (MalformedURLException ex) {
			// This catch must stay before the IOException one, since MalformedURLException is a
			// subclass of IOException.
			Log.d("DEBUG", "MalformedURLException:" + ex.getMessage());
			mFailed = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, 
                    		mContext.getString(R.string.uploading_photo_error_uncorrect_url), 
                    		Toast.LENGTH_SHORT).show();
                    
                    // Switching to auto-cancel lets the user dismiss the error notification, which
                    // replaces the progress one under the same ID.
                    mActiveNotif.flags = Notification.FLAG_AUTO_CANCEL;

        			mActiveNotif.contentView.setTextViewText(
        					R.id.download_information, 
        					mContext.getString(R.string.uploading_photo_error_uncorrect_url));  

        			mActiveNotif.contentView.setImageViewResource( 
        					R.id.app_icon, R.drawable.icon_delete);  

        			mActiveNotif.icon = R.drawable.icon_delete;
        			mNotifManager.notify(UPLOAD_NOTIFICATION_ID, mActiveNotif);
                }
           });
		
		} catch (IOException ioe) {
			Log.d("DEBUG", "IOException:" + ioe.getMessage());
			mFailed = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, 
                    		mContext.getString(R.string.uploading_photo_error_io), 
                    		Toast.LENGTH_SHORT).show();
                    
                    mActiveNotif.flags = Notification.FLAG_AUTO_CANCEL;

        			mActiveNotif.contentView.setTextViewText(
        					R.id.download_information, 
        					mContext.getString(R.string.uploading_photo_error_io));  

        			mActiveNotif.contentView.setImageViewResource( 
        					R.id.app_icon, R.drawable.icon_delete);  

        			mActiveNotif.icon = R.drawable.icon_delete;
        			mNotifManager.notify(UPLOAD_NOTIFICATION_ID, mActiveNotif);
                }
           });
			
		} catch (Exception e) {
			// Also catches the JSON parse error and the unsuccessful-reply exception thrown above.
			Log.d("DEBUG", "Exception:" + e.getMessage());
			mFailed = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext,
                    		mContext.getString(R.string.uploading_photo_error_unknown), 
                    		Toast.LENGTH_SHORT).show();
                    
                    mActiveNotif.flags = Notification.FLAG_AUTO_CANCEL;

        			mActiveNotif.contentView.setTextViewText(
        					R.id.download_information, 
        					mContext.getString(R.string.uploading_photo_error_unknown));  

        			mActiveNotif.contentView.setImageViewResource( 
        					R.id.app_icon, R.drawable.icon_delete);  

        			mActiveNotif.icon = R.drawable.icon_delete;
        			mNotifManager.notify(UPLOAD_NOTIFICATION_ID, mActiveNotif);
                }
           });
			
		}

		System.gc();
	}

	@Override
	protected Void doInBackground(byte[]... bytesOfPictures) {
		Uri.Builder uploadUri;
		Log.d("DEBUG", "pictures " + String.valueOf(bytesOfPictures.length));
		// Pictures are uploaded one after another, each with its own URL, and uploadPicture
		// catches its own errors, so one failure does not stop the rest.
		for (int i = 0; i < bytesOfPictures.length; i++) {
			// The app token comes from stored settings and the file name from the current time in
			// milliseconds plus .jpg.
			uploadUri = 
					Uri.parse("https://www.sample-host.example/api/1.2.1/").buildUpon()
					.appendEncodedPath(
					"material/add")
					.appendQueryParameter("app_token", 
							SettingsActivity.getStringValue("app_token"))
							.appendQueryParameter("file_name", 
									String.valueOf(System.currentTimeMillis()) + ".jpg" );
			final String sendUrl = uploadUri.build().toString();

			//To upload picture from array
			uploadPicture(sendUrl, bytesOfPictures[i], i+1, bytesOfPictures.length);
		}
		System.gc();
		return null;
	}

	@Override  
	protected void onProgressUpdate(Integer... values) {
		// values holds progress, picture number and total, as passed to publishProgress.
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(mContext.getString(R.string.uploading_photo) + " " 
					+ Integer.toString(values[1]) + "/" + Integer.toString(values[2]));
			mProgressDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mProgressDialog != null) {        
			mProgressDialog.dismiss();

			mProgressDialog = null;
		}

		// Skipped after any failure, leaving the last error notification in place.
		if (mNotifManager != null && mActiveNotif != null && !mFailed) {
			mNotifBuilder = new NotificationCompat.Builder(mContext);
			mNotifBuilder.setContentTitle(mContext.getString(R.string.uploading_photo_success))
			.setSmallIcon(R.drawable.icon_accept)
			.setOngoing(false);
			// Replaces the ongoing progress notification under the same ID with a dismissable
			// success notice.
			mNotifManager.notify(UPLOAD_NOTIFICATION_ID, mNotifBuilder.getNotification());
		}

		System.gc();

		// Only the first constructor can set this flag, and the cast needs the context to be an
		// Activity.
		if (mFlagClose) ((Activity)mContext).finish();
	}
}
