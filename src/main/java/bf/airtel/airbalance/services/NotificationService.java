/*
 * Turns each balance-check result posted on the Otto bus into alerts about the active data plan.
 * The service registers on the bus in onCreate and unregisters in onDestroy, so events reach it
 * only while it is running. Each event can produce an expiry notification, which is rate-limited
 * by a timestamp kept in the "__Notifications" preferences. It can also produce a low-data
 * notification, and at the critical level a system-alert dialog as well. User toggles and the data
 * threshold come from the "__Settings" preferences.
 */
package bf.airtel.airbalance.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.WindowManager;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.ui.HomeActivity;
import bf.airtel.airbalance.utils.Constants;
import bf.airtel.airbalance.utils.OttoBus;

import com.squareup.otto.Subscribe;

import java.util.Calendar;

public class NotificationService extends Service {
    public static final int dataThresholdNotificationId = 23;
    public static final int validityNotificationId = 12;
    
    private SharedPreferences mAppPrefs;
    private SharedPreferences mNotificationPrefs;

    /**
     * Counts calendar days from today to the expiry timestamp. Both dates are truncated to
     * midnight, then "now" is stepped forward one day at a time until it is no longer before the
     * expiry date. Example: now is Tuesday 22:00 and expiry is Thursday 01:00, so both become
     * midnight and two steps give 2. An expiry today or in the past gives 0.
     */
    public static long daysBeforeExpiry(long expiry) {
    	Calendar now = getDatePart(Calendar.getInstance());
    	Calendar expiryDate = Calendar.getInstance();
    	expiryDate.setTimeInMillis(expiry);
    	
    	expiryDate = getDatePart(expiryDate);
    	long daysBetween = 0;
    	while (now.before(expiryDate)) {
    	    now.add(Calendar.DAY_OF_MONTH, 1);
    	    daysBetween ++;
    	}
    	
		return daysBetween;
    }
    
    /**
     * Changes the passed Calendar in place and returns that same instance, so the caller's object
     * loses its time of day.
     */
    private static Calendar getDatePart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);  // set hour to midnight,
        calendar.set(Calendar.MINUTE, 0);       // set minute in hour,
        calendar.set(Calendar.SECOND, 0);       // set second in minute,
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is done per start request; all work happens in the bus callback below.
        return START_STICKY;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        mAppPrefs = getSharedPreferences("__Settings", Context.MODE_PRIVATE);
        mNotificationPrefs = getSharedPreferences("__Notifications", Context.MODE_PRIVATE);

		// Registering is what lets onBalanceCheckedEvent receive BalanceCheckedEvent posts; it
		// must stay paired with the unregister in onDestroy.
		OttoBus.getIt().register(this);
        
        // Gives the service context a theme, which the AlertDialog built from this context later
        // draws its styling from.
        setTheme(R.style.AppTheme);
    }

    @Override
    public void onDestroy() {
		OttoBus.getIt().unregister(this);
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Subscribe
	public void onBalanceCheckedEvent(BalanceCheckedEvent event) {
		android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		long validity = event.getActiveDataValidity();
		long data = event.getActiveData();

		String oName = event.getActiveDataName();
        // name is inserted mid-sentence after "forfait", so it gets a leading space; oName
        // prefixes the low-data text, so it gets a trailing ": ". For "Pass" they become " Pass"
        // and "Pass: ", and both are empty when there is no name.
        String name = TextUtils.isEmpty(oName) ? "" : " " + oName;
        oName = TextUtils.isEmpty(oName) ? "" : oName + ": ";
        
		boolean notify = mAppPrefs.getBoolean("__show_notification_before_expiry", true);
		long now = System.currentTimeMillis();
		long lastNotify = mNotificationPrefs.getLong("__notifications_latest_before_expiry_notification", 0);
		// The gate applies only when the user toggle is on. A lastNotify of 0 lets the first
		// notification through. The stored time is updated only when a notification is actually
		// posted, so suppressed events do not restart the 6-hour window.
		if (notify) {
			// At most one expiry notification every 6 hours
			if (now - lastNotify >= 21600000L) {
				notify = true;
			} else {
				notify = false;
			}
		}

		if (notify) {
			String message = null;
			// Tiers are tried from the narrowest. A diff of 0 or 1 says today or tomorrow, up to 3
			// or up to 7 says "dans N jours", and beyond 7 the message stays null so nothing is
			// posted. If a tier's toggle is off, a matching diff falls through to the next wider
			// tier.
			long diff = daysBeforeExpiry(validity);
			if (mAppPrefs.getBoolean("__show_notification_one_day_before_expiry", true)
					&& diff <= 1) {
				message = String.format("Votre forfait%s expire %s à minuit", name,
						diff == 0 ? "aujourd'hui" : "demain");
			} else if (mAppPrefs.getBoolean("__show_notification_three_days_before_expiry", true)
					&& diff <= 3) {
				message = String.format("Votre forfait%s expire dans %s jours", name, diff);
			} else if (mAppPrefs.getBoolean("__show_notification_seven_days_before_expiry", true)
					&& diff <= 7) {
				message = String.format("Votre forfait%s expire dans %s jours", name, diff);
			}

            if (!TextUtils.isEmpty(message)) {
                Intent i = new Intent(this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 0 keeps this PendingIntent distinct from the low-data one (code 1),
                // so FLAG_CANCEL_CURRENT on one does not cancel the other.
                PendingIntent p = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

                String title = "Forfait expire bientôt";
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_airtel)
                        .setAutoCancel(true)
                        .setContentIntent(p)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(message);

                // The fixed id makes a newer expiry notification replace the previous one instead
                // of stacking.
                mNotificationManager.notify(validityNotificationId, mBuilder.build());

                mNotificationPrefs.edit()
                        .putLong("__notifications_latest_before_expiry_notification", now)
                        .apply();
            }
		}
		
		boolean showNotification = false;
		boolean showCriticalDialog = false;

                // The threshold is in Mo and data is in Ko, hence the factor 1024. Example: a
                // threshold of 50 gives 51200, so data of 40000 notifies. The critical check runs
                // first, and it also sets showNotification.
                int notificationThreshold = mAppPrefs.getInt("__data_notification_threshold", Constants.DEFAULT_DATA_THRESHOLD_IN_MO);

		if (Constants.SETTINGS_DATA_CRITICAL_THRESHOLD >= data) {
			showCriticalDialog = true;
			showNotification = true;
		} else if (notificationThreshold*1024 >= data) {
			showNotification = true;
		}

		if (showNotification) {
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent p = PendingIntent.getActivity(this, 1, i,
					PendingIntent.FLAG_CANCEL_CURRENT);

            // Integer division truncates: 800 shows "800 Ko", while 5000 shows "4 Mo".
            String s = data < 1024 ? data + " Ko" : (data / 1024) + " Mo";

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_airtel)
					.setAutoCancel(true)
					.setContentIntent(p)
					.setTicker("Forfait presque épuisé")
					.setContentTitle("Forfait presque épuisé")
					.setContentText(oName + "Il vous reste "+s);

			// The action broadcasts the mobile-data state action; request code 2 keeps it apart
			// from the content intents.
			mBuilder.addAction(R.drawable.ic_action_deconnecter, "Déconnecter",
					PendingIntent.getBroadcast(this, 2, new Intent("bf.airtel.airbalance.actions.ACTION_CHANGE_MOBILE_DATA_STATE"),
							PendingIntent.FLAG_UPDATE_CURRENT));
            
			// There is no rate limit here, so every event at or below the threshold reposts,
			// replacing the earlier notification through the fixed id.
			mNotificationManager.notify(dataThresholdNotificationId, mBuilder.build());
		}
		
		if (showCriticalDialog) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle("Airtel Internet")
			.setMessage("Votre forfait"+name+" est sur le point de s'épuiser.\nIl vous reste "+Formatter.formatShortFileSize(this, event.getActiveDataInBytes()))
			.setPositiveButton("Fermer", null)
			.setNegativeButton("Déconnecter", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendBroadcast(new Intent("bf.airtel.airbalance.actions.ACTION_CHANGE_MOBILE_DATA_STATE"));
				}
			}).create();
			alertDialog.setCanceledOnTouchOutside(false);
			// The system-alert window type lets a service with no activity show the dialog over
			// other apps, which needs the overlay permission.
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alertDialog.show();
		}
	}
}
