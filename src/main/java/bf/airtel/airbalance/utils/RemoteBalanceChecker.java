/*
 * Requests the account balance for the stored phone number over HTTPS and spreads the answer
 * through the app. checkUpdate checks the number, shows a toast and starts a BalanceCheckRequest.
 * Its doInBackground fetches the body on a worker thread. Its onPostExecute then runs on the main
 * thread: it parses the JSON, writes the "__Balance" preferences that
 * Utils.buildBalanceEventFromPreferences reads back, posts a BalanceCheckedEvent on OttoBus and
 * redraws every home widget. Answers other than 200 go to the optional OnReceiveListener instead.
 */
package bf.airtel.airbalance.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.widgets.HomeAppWidget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * Fetches the account balance from the server
 * 
 */
public class RemoteBalanceChecker {
	
	private static final String TAG = "RemoteBalanceChecker";

	private String updateUrl;
	private String API_ROOT = "https://service.example:10000/apps/api/";
	
	private CustomTagHandler customTagHandler;
    private OnReceiveListener mOnReceiveListener;
    private Handler handler;
	private Context context;
	private SharedPreferences mBalancePrefs;
	/**
	 * These are parallel resource arrays: the key at index i of mOtherBundleKeys is named by
	 * mOtherBundleNames[i]. The names array must therefore be at least as long as the keys array.
	 */
	String[] mOtherBundleKeys, mOtherBundleNames;

	public RemoteBalanceChecker(Context context) {
		super();
		this.context = context;
		
		// The handler is bound to the main looper so that toast can be called from any thread and
		// still show on the UI thread.
		handler = new Handler(context.getMainLooper());
		customTagHandler = new CustomTagHandler();
		
		// This is a per-package endpoint; getUpdateUrl appends the msisdn query each time it is
		// called.
		updateUrl = API_ROOT+ context.getPackageName()+"/balance";
		// These are the same file and key names that Utils.buildBalanceEventFromPreferences reads,
		// so the two places must stay in step.
		mBalancePrefs = context.getSharedPreferences("__Balance", Context.MODE_PRIVATE);
		
		mOtherBundleKeys = context.getResources().getStringArray(R.array.mOtherBundleKeys);
		mOtherBundleNames = context.getResources().getStringArray(R.array.mOtherBundleNames);
	}

    public void checkUpdate() {
    	String numero = getPhoneNumber();
    	// getPhoneNumber returns null for a missing or pattern-failing number, and isEmpty treats
    	// null as empty, so an invalid stored number also lands here.
    	if (TextUtils.isEmpty(numero)) {
    		toast("Veuillez saisir votre numéro dans les paramètres");
    	}else{
    		toast("Actualisation...");
            // A fresh task is built each time, since an AsyncTask instance can be executed only
            // once.
            final BalanceCheckRequest request = new BalanceCheckRequest(context);
            request.execute(getUpdateUrl());
    	}
    }

    private void toast(final String message) {
    	handler.post(new Runnable() {
			@Override
			public void run() {
				KitkatToast.show(context.getApplicationContext(), message);
			}
		});
	}

	private String getPhoneNumber() {
		return Utils.getMsisdn(context);
	}

	public String getUpdateUrl() {
        // The number is read again from preferences rather than cached, so a number changed in
        // settings is used at the next check.
        return updateUrl + "?msisdn="+getPhoneNumber();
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
     * This is only called for results other than 200; a 200 reply is delivered through the bus and
     * the widgets instead.
     */
    public interface OnReceiveListener {
        /**
         * Called when the server answers with a status other than 200
         * @param messageType The HTTP status code of the response
         * @param message The response body, or null
         */
        public boolean onReceive(int messageType, String message);
    }
	
	/**
	 * statusCode is written by doInBackground on the worker thread and read by onPostExecute,
	 * which AsyncTask runs afterwards on the main thread.
	 */
	class BalanceCheckRequest extends AsyncTask<String, Void, String> {
    	int statusCode;

    	Context context;

		public BalanceCheckRequest(Context context) {
			this.context = context;
		}

	protected String doInBackground(String... uri) {
        String responseString = null;
        Log.e(TAG, "Checking... "+ uri[0]);
        DefaultHttpClient httpclient = Utils.createHttpClient(context);
        HttpResponse response;
        ByteArrayOutputStream out = null;
        try {
            HttpGet httpget = new HttpGet(uri[0]);
            response = httpclient.execute(httpget);
            statusCode = response.getStatusLine().getStatusCode();
            // The body is read only for 200, so any other status returns null and onPostExecute
            // passes null to the listener.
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
        	// Each request builds its own client, so its connection manager is shut down here
        	// whether or not the call succeeded.
        	httpclient.getConnectionManager().shutdown();
        }
        return responseString;
    }
	

    @Override
    protected void onPostExecute(String result) {
		// A 200 here implies result is non-null, because a failed body read resets statusCode to
		// 0.
		if(statusCode == HttpStatus.SC_OK){
			Log.e(TAG, result);
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH);
			
		    try {
		    	JSONObject json = new JSONObject(result);
		    	
		    	// Falls back to the locally stored number when the reply has no "n" key.
		    	String phoneNumber = json.optString("n", getPhoneNumber());
		    	long solde = json.optLong("s", 0);
		    	// Integer division by 1024: a "d1" of 1536 stores 1, and a missing key stores 0.
		    	long data = json.optLong("d1", 0) / 1024;
		    	
		    	String validity = json.optString("d1e");
		    	long bundleValidity = 0;
		    	
		    	// The validity is tried first as dd-MM-yyyy with a French locale, then as MMM dd
		    	// yyyy with an English one. If both fail, or "d1e" is absent and optString gives
		    	// an empty string, bundleValidity stays 0.
		    	try {
					bundleValidity = sdf.parse(validity).getTime();
				} catch (ParseException e) {
					
					try {
						SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
						bundleValidity = sdf2.parse(validity).getTime();
					} catch (ParseException e2) {
					}
				}
		    	
		    	
		    	long otherBundleRemainingData = 0;
				long otherBundleValidity = 0;
				String otherBundleName = null;
		    	int i = 0;
		    	// Only the first key with a positive value is kept, and i tracks the matching
		    	// index into mOtherBundleNames. If no key is positive, the three fields stay 0, 0
		    	// and null.
		    	for (String key : mOtherBundleKeys) {
		    		if (json.optLong(key) > 0) {
		    			otherBundleRemainingData = json.optLong(key) / 1024;
		    			try {
		    				// Only the dd-MM-yyyy form is tried for the key plus "e" field; a
		    				// parse failure leaves the validity at 0.
		    				otherBundleValidity = sdf.parse(json.optString(key+"e")).getTime();
						} catch (ParseException e) {
						}
		    			otherBundleName = mOtherBundleNames[i];
		    			break;
		    		}
		    		i++;
				}
		    	
		    	long lastUpdate = System.currentTimeMillis();
				
				// apply writes to disk asynchronously, but the in-memory preferences change at
				// once, so a read in the same process right after sees these values.
				mBalancePrefs.edit()
				.putLong("__balance_remaining_credit", solde)
				.putLong("__bundle_data_remaining", data)
				.putLong("__bundle_validity", bundleValidity)
				.putLong("__last_update", lastUpdate)
				.putString("__phone_number", phoneNumber)
				.putString("__other_bundle_name", otherBundleName)
				.putLong("__other_bundle_remaining_data", otherBundleRemainingData)
				.putLong("__other_bundle_validity", otherBundleValidity)
				.putLong("__other_bundle_validity", otherBundleValidity)
				.apply();
				
		    	// The same values go into the event, so subscribers and widgets need not read the
		    	// preferences again.
		    	BalanceCheckedEvent mEvent = new BalanceCheckedEvent(data,
						bundleValidity, lastUpdate, solde, otherBundleRemainingData, otherBundleValidity,
						otherBundleName, phoneNumber);
				
		    	OttoBus.getIt().post(mEvent);
		    	
		    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
				  
		        // Get all ids
		        ComponentName thisWidget = new ComponentName(context, HomeAppWidget.class);
		        // The array is empty when no widget is placed, and the loop then does nothing.
		        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		        for (int widgetId : allWidgetIds) {
		            // Refresh each widget with the new balance
		            HomeAppWidget.updateAppWidget(context, appWidgetManager, widgetId, mEvent);
		        }
		    	
			} catch (JSONException e) {
				// Malformed JSON stops the whole update: nothing is stored, no event is posted and
				// the listener is not called.
				e.printStackTrace();
			}
	      } else{
	    	Log.e(TAG, "Response invalid. status code = " + statusCode);
	    	if(mOnReceiveListener != null){
	    		// result is null on every path that reaches here, since the body is read only on
	    		// 200.
	    		mOnReceiveListener.onReceive(statusCode, result);
	    	}
	    }
		
	}
}

    /**
     * Html.fromHtml hands tags it does not handle itself to this handler. For li it appends a
     * bullet before the item and a newline after it, so list items render one per line; every
     * other tag is ignored.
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
