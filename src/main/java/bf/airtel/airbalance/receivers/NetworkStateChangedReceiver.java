package bf.airtel.airbalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.services.SettingsUpdatedService;

public class NetworkStateChangedReceiver extends BroadcastReceiver {

    /**
     * Flagging the request as from the user makes BalanceCheckerService check over the web even
     * when auto-checking is off or mobile data is disabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Call SettingsUpdatedService
        context.startService(new Intent(context, SettingsUpdatedService.class));

        // Update balance via data
        context.startService(new Intent(context, BalanceCheckerService.class)
                .putExtra(BalanceCheckerService.EXTRA_FROM_USER, true));
    }

}
