package bf.airtel.airbalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.services.SettingsUpdatedService;

public class NetworkStateChangedReceiver extends BroadcastReceiver {

    /**
     * The request is not from the user, so BalanceCheckerService checks only while auto-checking
     * is on and mobile data is active.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Call SettingsUpdatedService
        context.startService(new Intent(context, SettingsUpdatedService.class));

        // Update balance via data
        context.startService(new Intent(context, BalanceCheckerService.class)
                .putExtra(BalanceCheckerService.EXTRA_FROM_USER, false));
    }

}
