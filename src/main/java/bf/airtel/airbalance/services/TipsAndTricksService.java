/*
 * Serves two intent actions, matched case-insensitively; any other action is ignored.
 * ACTION_CHECK_TIPS reads a JSON raw resource, picks a random tip and posts a big-text
 * notification that opens TipsActivity. ACTION_SETUP_CHECK_TIPS_ALARM schedules a daily alarm at
 * the next 11:30 that sends ACTION_CHECK_TIPS back to this service. Together they deliver one tip
 * per day once the alarm has been set up.
 */
package bf.airtel.airbalance.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.ui.TipsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TipsAndTricksService extends IntentService {
	public TipsAndTricksService() {
		super("Trucs et Astuces");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if ("bf.airtel.airbalance.actions.ACTION_CHECK_TIPS".equalsIgnoreCase(intent.getAction())) {
				InputStream is = getResources().openRawResource(R.raw.app_tips);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					// Copies the resource byte by byte into memory. On a read error the stack
					// trace is printed, and whatever bytes were read are still handed to the JSON
					// parser below.
					int i = is.read();
					while (i != -1) {
						baos.write(i);
						i = is.read();
					}
					
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					// baos.toString decodes with the platform default charset. The resource must
					// be an object with a "tips" array of objects holding "title" and "content";
					// any missing key throws JSONException, which is caught below, and no
					// notification is posted.
					JSONObject json = new JSONObject(baos.toString());
					String title = "Astuce du jour";

					JSONArray tips = json.getJSONArray("tips");
					Random rnd = new Random();
					
					// nextInt needs a positive bound, so an empty tips array throws
					// IllegalArgumentException, which the JSONException handler does not catch.
					int indice = rnd.nextInt(tips.length());
					JSONObject obj = tips.getJSONObject(indice);
					String _title = obj.getString("title");
					String _content = obj.getString("content");
					
					Intent i = new Intent(this, TipsActivity.class);
					// Passing the chosen index lets TipsActivity show the same tip that the
					// notification announced.
					i.putExtra("_tip", indice);
					PendingIntent p = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_airtel)
					.setAutoCancel(true)
					.setContentIntent(p)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setTicker(title)
					.setContentTitle(title)
					.setContentText(_title);
					
					// Collapsed, the notification shows the tip title; expanded, the big-text
					// style shows the full content. style.build() returns the builder's
					// notification with the style applied.
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
					style.setBigContentTitle(_title);
					style.bigText(_content);
					
					android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The id allows you to update the notification later on.
					mNotificationManager.notify(17, style.build());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("bf.airtel.airbalance.actions.ACTION_SETUP_CHECK_TIPS_ALARM".equalsIgnoreCase(intent.getAction())) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        	Intent alarmIntent = new Intent(getApplicationContext(), TipsAndTricksService.class);
	        	alarmIntent.setAction("bf.airtel.airbalance.actions.ACTION_CHECK_TIPS");
	        	// The same action and request code 0 as any earlier setup make this PendingIntent
	        	// match it, so the cancel below drops a previous schedule before a new one is set.
	        	PendingIntent alarmPendingIntent = PendingIntent.getService(this, 0, 
	        			alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        	
	        	// Cancel alarms
	        	alarmManager.cancel(alarmPendingIntent);

	        	Calendar cal = Calendar.getInstance();
	        	cal.set(Calendar.HOUR_OF_DAY, 11);  // set time to 11:30,
	        	cal.set(Calendar.MINUTE, 30);       // set minute in hour,
	        	cal.set(Calendar.SECOND, 0);       // set second in minute,
	        	cal.set(Calendar.MILLISECOND, 0);
	        	
	        	// Example: run at 14:00, when 11:30 has passed, the first alarm is tomorrow at
	        	// 11:30; run at 09:00, it is today at 11:30.
	        	if (cal.before(Calendar.getInstance())) {
		        	cal.add(Calendar.DAY_OF_MONTH, 1);
	        	}
	        	
	        	long tipsCheckFrequency = 24 * 60 * 60 * 1000; // 24 hours
	        	
	        	// Inexact repeating lets the system shift delivery, so the tip may arrive somewhat
	        	// after 11:30.
	        	alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
		        		tipsCheckFrequency, alarmPendingIntent);
			}
		}
	}
}
