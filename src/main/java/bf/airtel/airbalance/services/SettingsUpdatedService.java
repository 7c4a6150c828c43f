/*
 * Applies the current settings by rescheduling periodic balance checks and starting or stopping
 * the companion services. Each intent first cancels the existing alarm. When the app is activated
 * and mobile data is on, it starts NotificationService, schedules a repeating alarm to
 * BalanceCheckerService, and starts or stops the floating widget per its toggle. Otherwise it
 * stops both services, leaving no alarm scheduled.
 */
package bf.airtel.airbalance.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import bf.airtel.airbalance.utils.Constants;
import bf.airtel.airbalance.utils.Utils;
import bf.airtel.airbalance.widgets.FloatingWidget;

public class SettingsUpdatedService extends IntentService {
    private SharedPreferences mAppPrefs;

    public SettingsUpdatedService() {
        super("SettingsUpdatedService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppPrefs = getSharedPreferences("__Settings", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean isActive = mAppPrefs.getBoolean("__app_activated", true);
        	AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        	Intent alarmIntent = new Intent(getApplicationContext(), BalanceCheckerService.class);
        	alarmIntent.setAction("bf.airtel.airbalance.actions.ACTION_SET_UP_ALARM");
        	// cancel only removes an alarm whose PendingIntent matches, that is the same
        	// component, action and request code 0. This construction must therefore mirror the
        	// one used when scheduling.
        	PendingIntent alarmPendingIntent = PendingIntent.getService(this, 0, 
        			alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        	// Cancel alarms
	        alarmManager.cancel(alarmPendingIntent);

            if (isActive && Utils.isMobileDataActivated(this)) {
	        	// Enable Push notifications
	        	startService(new Intent(this, NotificationService.class));
            	
            	int updateFrequency = mAppPrefs.getInt("__update_frequency", Constants.DEFAULT_UPDATE_FREQUENCY);
    	        // Schedule next check
    	        updateFrequency = updateFrequency * 60 * 1000; // minutes to milliseconds
    	        // Example: a frequency of 15 minutes becomes 900000 ms, and the first check comes
    	        // one full interval from now rather than immediately. Inexact repeating lets the
    	        // system batch deliveries.
    	        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + updateFrequency,
    	        		updateFrequency, alarmPendingIntent);

            	boolean showFloatingWidget = mAppPrefs.getBoolean("__show_floating_widget", true);
        		if (showFloatingWidget) {
        			startService(new Intent(this, FloatingWidget.class));
        		} else {
        			stopService(new Intent(this, FloatingWidget.class));
        		}
            } else {
        		// Disable floating widget
        		stopService(new Intent(this, FloatingWidget.class));

                // Stop Push notifications
            	stopService(new Intent(this, NotificationService.class));
            }
        }
    }
}
