/*
 * Downloads the app's changelog from the server and hands it to a listener, at most about once a
 * day unless forced. checkUpdate compares the clock with a timestamp in the default shared
 * preferences and only then starts a VersionContentRequest, while forceUpdate starts one
 * unconditionally. On a 200 reply, onPostExecute saves the body through DataUtils, trims it,
 * notifies the listener and moves the timestamp a day ahead. Any other status goes straight to the
 * listener.
 */
package bf.airtel.airbalance.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.XMLReader;

/**
 * Check for updates on the server
 * 
 */
public class RemoteContentManager {
	private static final String TAG = "RemoteContentManager";
	
	/**
	 * This key holds the earliest time, in epoch milliseconds, at which checkUpdate may fetch
	 * again, not the time of the last fetch.
	 */
	private String PREF_LAST_UPDATE_TIME = "as.lastupdate.time";
	private String updateUrl;
	private String UPDATE_ROOT = "https://service.example:10000/apps/api/";
	
	private CustomTagHandler customTagHandler;
    private OnReceiveListener mOnReceiveListener;
	private Activity activity;
	private String mResult;

	public RemoteContentManager(Activity activity) {
		super();
		this.activity = activity;
		customTagHandler = new CustomTagHandler();
		updateUrl = UPDATE_ROOT+ activity.getPackageName()+"/changelog";
	}

    public void checkUpdate() {
        String versionContentUrl = getUpdateUrl();
        // fetching the changelog from server
        if(versionContentUrl == null){
        	Log.e(TAG, "Please set versionContentUrl first");
        }else{
            Calendar c = Calendar.getInstance();
            long currentTimeStamp = c.getTimeInMillis();
            long reminderTimeStamp = getLastUpdateTime();
            // The stored value defaults to 0, so the first call always fetches; later calls fetch
            // only once the time set by remindMeLater has passed.
            if(currentTimeStamp > reminderTimeStamp){
                final VersionContentRequest request = new VersionContentRequest(activity);
                request.execute(getUpdateUrl());
            }
        }
        
    }
    
    /**
     * This skips the timestamp check, but a 200 reply still pushes the next automatic check a day
     * ahead.
     */
    public void forceUpdate() {
        // fetching the changelog from server
		final VersionContentRequest request = new VersionContentRequest(activity);
		request.execute(getUpdateUrl());
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

	/**
	 * Stores the current time plus reminderTimer minutes. The 24 * 60 passed after a 200 reply
	 * gives 1440 minutes, so checkUpdate stays idle for a day.
	 */
	private void remindMeLater(int reminderTimer) {
        Calendar c = Calendar.getInstance();
        c.getTimeInMillis();
        c.add(Calendar.MINUTE, reminderTimer);
        long reminderTimeStamp = c.getTimeInMillis();
        setLastUpdateTime(reminderTimeStamp);
}

	private long getLastUpdateTime() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getLong(PREF_LAST_UPDATE_TIME, 0);
	}

	private void setLastUpdateTime(long lastUpdateTime) {
		// commit writes synchronously, so the new time is on disk before onPostExecute returns.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(PREF_LAST_UPDATE_TIME, lastUpdateTime).commit();
	}


	public CustomTagHandler getCustomTagHandler() {
		return customTagHandler;
	}

	public void setCustomTagHandler(CustomTagHandler customTagHandler) {
		this.customTagHandler = customTagHandler;
	}

	public void setOnReceiveListener(OnReceiveListener listener) {
        mOnReceiveListener = listener;
    }

    /**
     * This is called on the main thread for every reply, with the trimmed body on 200 and null
     * otherwise.
     */
    public interface OnReceiveListener {
        /**
         * Called when the server has answered
         * @param messageType The HTTP status code of the response
         * @param message The response body, or null
         */
        public boolean onReceive(int messageType, String message);
    }
	
	class VersionContentRequest extends AsyncTask<String, Void, String> {
    	int statusCode;

    	Context context;

		public VersionContentRequest(Context context) {
			this.context = context;
		}

	protected String doInBackground(String... uri) {
        String responseString = null;
        DefaultHttpClient httpclient = Utils.createHttpClient(activity);
        HttpResponse response;
        ByteArrayOutputStream out = null;
        try {
            HttpGet httpget = new HttpGet(uri[0]);
            response = httpclient.execute(httpget);
            statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 body is read, and a failed read sets statusCode to 0, so onPostExecute
            // never sees 200 together with a null body.
            if(statusCode == HttpStatus.SC_OK){
                out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            responseString = out.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.toString() : "Unknown error occurred!");
            // A body that couldn't be read is no answer
            statusCode = 0;
        }finally{
        	if (out != null) {
        		try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e != null ? e.toString() : "Unknown error occurred!");
				}
        	}
        	// Each task owns its client and shuts it down here on every path.
        	httpclient.getConnectionManager().shutdown();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
		if(statusCode == HttpStatus.SC_OK){
			// The body is saved as received, before the leading character is trimmed below.
			DataUtils.getInstance(context).saveAppJsonFile(result);
		try {
			// Drops exactly one leading character when the body does not start with a brace. An
			// empty body makes substring throw, which the catch logs, and the listener is then
			// skipped.
			if (!result.startsWith("{")) {
				result = result.substring(1);
			}
			mResult = result;
	    	if(mOnReceiveListener != null){
	    		mOnReceiveListener.onReceive(statusCode, result);
	    	}
		} catch (Exception e) {
	    	Log.e(TAG, e != null ? e.toString() : "Unknown error occurred!");
		}
		// This runs even when trimming or the listener threw, so any 200 reply delays the next
		// automatic check by a day.
		remindMeLater(24 * 60);
	      } else{
	    	Log.e(TAG, "Response invalid. status code = " + statusCode);
	    	if(mOnReceiveListener != null){
	    		// A failed request gives status 0 and a null message; the timestamp is left alone,
	    		// so the next checkUpdate tries again.
	    		mOnReceiveListener.onReceive(statusCode, result);
	    	}
	    }
		
	}
}

    /**
     * For li tags it appends a bullet when the tag opens and a newline when it closes; all other
     * tags pass through untouched.
     */
    public class CustomTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean start_tag, String tag, Editable output, XMLReader xmlReader) {
            if("li".equals(tag))
                if(start_tag)
                    output.append(" • ");
                else{
                    output.append("\n");
                }
        }
    }
}
