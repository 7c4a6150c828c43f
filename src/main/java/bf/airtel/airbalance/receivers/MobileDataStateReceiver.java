/*
 * Turns a mobile-data on or off request that arrives as a broadcast into a single telephony call,
 * with no stored state.
 */
package bf.airtel.airbalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Switches mobile data on or off for ACTION_CHANGE_MOBILE_DATA_STATE, from the boolean extra
 * "enabled"; without it, data is switched off.
 */
public class MobileDataStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getBooleanExtra falls back to false when the extra is absent, so a broadcast without
        // "enabled" always turns data off rather than leaving it as it was.
        telephonyManager.setDataEnabled(intent.getBooleanExtra("enabled", false));
    }
}
