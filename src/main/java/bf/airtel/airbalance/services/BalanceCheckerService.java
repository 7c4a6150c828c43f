/*
 * Handles each request to refresh the balance on the IntentService worker thread, one intent at a
 * time. It proceeds when the user asked, or when the stored activation flag is on and mobile data
 * is active. In USSD mode it dials a USSD code, but only when the screen is on and unlocked,
 * broadcasting a notice first. Otherwise it records a missed alarm in preferences. In the other
 * mode it hands the check to RemoteBalanceChecker.
 */
package bf.airtel.airbalance.services;

import android.Manifest;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import bf.airtel.airbalance.utils.KitkatToast;
import bf.airtel.airbalance.utils.RemoteBalanceChecker;
import bf.airtel.airbalance.utils.Utils;

public class BalanceCheckerService extends IntentService {

    /**
     * A missing extra reads as false, meaning the request is treated as automatic.
     */
    public static final String EXTRA_FROM_USER = "__extra_from_user";
    public static final String TAG = "BalanceCheckerService";
    private SharedPreferences mAppPrefs;

    public BalanceCheckerService() {
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Opened in onCreate, which runs before any onHandleIntent call that reads it.
        mAppPrefs = getSharedPreferences("__Settings",
                Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "Intent: " + intent);

        boolean fromUser = intent.getBooleanExtra(EXTRA_FROM_USER, false);
        // Defaults to true, so a flag that was never saved counts as activated.
        boolean appActivated = mAppPrefs.getBoolean("__app_activated", true)
                && Utils.isMobileDataActivated(BalanceCheckerService.this);

        // A user request skips both the activation flag and the mobile-data check.
        if(fromUser || appActivated){
            if (Utils.isUpdateUssdMode(this)) {
                updateViaUssd(intent);
            } else {
                updateViaWeb();
            }
        }
    }


    private void updateViaWeb() {
        new RemoteBalanceChecker(this).checkUpdate();
    }

    @SuppressWarnings("deprecation")
    private void updateViaUssd(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isSceenAwake;

        // isInteractive exists from API 20; older releases use the deprecated isScreenOn.
        if(Build.VERSION.SDK_INT < 20){
            isSceenAwake = powerManager.isScreenOn();
        }else{
            isSceenAwake = powerManager.isInteractive();
        }


        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isPhoneLocked = myKM.inKeyguardRestrictedInputMode();

        // The code dials only while the screen is on and no keyguard is showing; otherwise it sets
        // the missed-alarm flag instead.
        if(isSceenAwake && !isPhoneLocked){
            // Notify that the balance is about to be checked
            Intent notify = new Intent("bf.airtel.airbalance.actions.ACTION_ABOUT_TO_CHECK_BALANCE");

            // Forwards the original from-user flag so receivers can tell user requests from
            // automatic ones.
            notify.putExtra(EXTRA_FROM_USER, intent.getBooleanExtra(EXTRA_FROM_USER, false));

            sendBroadcast(notify);

            // Without CALL_PHONE the ACTION_CALL intent cannot place the request, so the user only
            // gets a toast asking for the permission.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                KitkatToast.show(this, "Veuillez autoriser l'application Airtel Internet \u00e0 passer des appels (faire des req\u00eates USSD) afin de pouvoir v\u00e9rifier l'\u00e9tat de votre forfait.");
            }else{
                // Update today usage via USSD
                String encodedHash = Uri.encode("#");
                String ussd = "*160*7"+encodedHash;

                Intent i = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + ussd));
                i.addFlags(Intent.FLAG_FROM_BACKGROUND);
                // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (Exception e) {
                    KitkatToast.show(this, "Airtel Internet: Impossible de traiter la requ\u00eate.");
                }
            }
        }else{
            Log.e(TAG, "Missed alarm");

            // Register missed alarm
            getSharedPreferences("__Notifications",
                    Context.MODE_PRIVATE)
                    .edit().putBoolean("__app_missed_alarm", true).commit();

        }
    }

}
