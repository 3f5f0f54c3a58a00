/*
 * Runs HTTP requests on background threads and hands their results back through Handlers.
 * makeRequest checks connectivity, then a new thread opens the connection and reads the body, as a
 * bitmap for the picture type or as a UTF-8 string otherwise. It sends a Message to the API
 * handler whose what is the request type and whose obj is a RequestResult pairing the caller's
 * callback with that result. An offline device or a failed request only shows a toast through a
 * handler made on the constructing thread.
 */
package callavel.ru.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import callavel.ru.App;
import callavel.ru.api.CallaVelAPI;
import callavel.ru.R;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class NetworkManager {
	
	/**
	 * This class never calls these methods itself; it only passes the callback along inside
	 * RequestResult.
	 */
	public interface NetworkResponse {
		void onResponse(Object result);
		void onError(Object err);
	}
	
	public enum RequestMethod {
		GET,
		POST,
		PUT,
		DELETE
	}
	
	/**
	 * Lets the handler that receives the message match the raw string or bitmap with the callback
	 * it belongs to.
	 */
	public class RequestResult {
		NetworkResponse request;
		Object result;
		
		public RequestResult(NetworkResponse r, Object result) {
			request = r;
			this.result = result;
		}
		
		public Object getResult() {
			return result;
		}
		
		public NetworkResponse getRequest() {
			return request;
		}
	}
	
	protected Context m_context = App.appContext;
	/**
	 * Created without a looper argument, so it binds to the thread that constructs the manager;
	 * that thread must have a looper, and the toasts run on it.
	 */
	private Handler m_handler = new Handler();
	private Handler m_apiHandler;
	
	private Runnable m_showNetworkUnavailable;
	private Runnable m_showUncorrectUrl;
	
	public NetworkManager(Handler target) {
		m_apiHandler = target;

		m_showNetworkUnavailable = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(m_context, m_context.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
			}
		};
		m_showUncorrectUrl = new Runnable() {
			@Override
			public void run() {
		        Toast.makeText(m_context, m_context.getString(R.string.uncorrect_request), Toast.LENGTH_SHORT).show();
		    }
		};
	}
	
		
	/**
	 * True only when an active network exists and is connected; with no active network the result
	 * is false.
	 */
	public boolean isNetWorkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Builds a form body by URL-encoding each name and value as UTF-8 and joining the pairs with
	 * &. For example, (q, "a b") and (n, "1") give q=a+b&n=1, and an empty list gives an empty
	 * string.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
	
	/**
	 * Returns at once, and the result arrives later as a message on the API handler. When offline
	 * it only posts the toast and starts no thread.
	 */
	public void makeRequest(final String url, final List<NameValuePair> params, final RequestMethod m, final int type, final NetworkResponse r) throws IOException {
		if(!isNetWorkAvailable()) {
			m_handler.post(m_showNetworkUnavailable);
		} else {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						Object o;
						// a PICTURE request returns an image, decoded as a bitmap
						if(type == CallaVelAPI.PICTURE) {
							o = readBitmap(request(url, params, m));
						} else {
							o = readStreamToString(request(url, params, m), "UTF-8");
						}
						
						RequestResult requestInfo = new RequestResult(r, o);
						
						Message msg = m_apiHandler.obtainMessage(type, requestInfo);
						m_apiHandler.sendMessage(msg);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						m_handler.post(m_showNetworkUnavailable);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						m_handler.post(m_showUncorrectUrl);
					} catch (IOException e) {
						e.printStackTrace();
						m_handler.post(m_showNetworkUnavailable);
					}
				}
			};
			t.start();
		}
	}
	
	private InputStream request(String url, List<NameValuePair> params, RequestMethod m) throws IOException {
		URL requestUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
		// Both timeouts are in milliseconds: 10 s waiting for data and 15 s to connect.
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(15000);
		conn.setDoInput(true);
		// Only POST writes a body. params are ignored for GET, PUT and DELETE, so any query for
		// those must already be in url.
		conn.setDoOutput(m == RequestMethod.POST);
		
		switch(m) {
			case GET:
				conn.setRequestMethod("GET");
				break;
			case POST:
				conn.setRequestMethod("POST");
				// getOutputStream connects implicitly, so the body is written before the connect
				// call below, which then adds nothing.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				
				Log.d("DEBUG", "POST form of " + params.size() + " parameters");
				writer.write(getQuery(params));
				
				writer.close();
				os.close();
				break;
			case PUT:
				conn.setRequestMethod("PUT");
				break;
			case DELETE:
				conn.setRequestMethod("DELETE");
				break;
		}

		conn.connect();
		
		return conn.getInputStream();
	}
	
	/**
	 * Reads one char at a time until the end of the stream, then closes the stream it was given.
	 */
	public String readStreamToString(InputStream in, String encoding) throws IOException {
		StringBuffer b = new StringBuffer();
		InputStreamReader r = new InputStreamReader(in, encoding);
		int c;
		while ((c = r.read()) != -1) {
			b.append((char) c);
		}
		in.close();
		return b.toString();
	}
	
	public Bitmap readBitmap(InputStream in) throws IOException {
		// decodeStream returns null for data it cannot decode, and that null is passed on as the
		// result.
		Bitmap b = BitmapFactory.decodeStream(in);
		in.close();
		return b;
	}
}
