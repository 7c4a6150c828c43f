/*
 * Takes a balance JSON string from the intent, parses credit, data and validity, and stores them
 * with the current time in the "__Balance" preferences. It then posts a BalanceCheckedEvent on the
 * main thread and pushes the same event to every placed home widget. Missing intents, empty
 * strings and unparseable responses are ignored without side effects.
 */
package bf.airtel.airbalance.services;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.widgets.HomeAppWidget;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceUpdatedService extends IntentService {

    public static final String EXTRA_BALANCE = "__extra_balance";

    public BalanceUpdatedService() {
        super("BalanceUpdatedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            String balance = intent.getStringExtra(EXTRA_BALANCE);

            // isEmpty covers both a missing extra (null) and an empty string.
            if(!TextUtils.isEmpty(balance)){
                handleResponse(balance);
            }
        }
    }

    private void handleResponse(String response){
        // Set from the response; a response that can't be parsed is dropped
        long dataRemaining;
        long solde;
        long validity;

        try {
            // Expects an object such as {"solde":1200,"data":512000,"validity":3}, read only
            // through these three keys.
            JSONObject data = new JSONObject(response);


            // A missing key throws, and nothing is stored or posted.
            solde = data.getLong("solde");
            dataRemaining = data.getLong("data");
            validity = data.getLong("validity");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        // Records when the response was processed, not when the operator produced the reading.
        long lastUpdate = System.currentTimeMillis();

        SharedPreferences pref = getSharedPreferences("__Balance", Context.MODE_PRIVATE);

        // apply writes in the background; the event and widgets below use the local values, so
        // they do not wait for the write.
        pref.edit()
            .putLong("__balance_remaining_credit", solde)
            .putLong("__bundle_data_remaining", dataRemaining)
            .putLong("__bundle_validity", validity)
            .putLong("__last_update", lastUpdate)
            .apply();


        // Only four fields are set, so the second-bundle fields stay at 0 or null, hasExtraBundle
        // returns false, and the active getters return the main values.
        final BalanceCheckedEvent mEvent = new BalanceCheckedEvent();

        mEvent.data = dataRemaining;
        mEvent.validity = validity;
        mEvent.lastUpdate = lastUpdate;
        mEvent.solde = solde;
        // Fire Otto event, on the main thread as the bus requires
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OttoBus.getIt().post(mEvent);
            }
        });

        // Update widget
        Context context = getApplicationContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(this, HomeAppWidget.class);
        // Returns an empty array when no widget is placed, in which case the loop does nothing.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {
            // Each widget receives the same event object that was posted to the bus.
            HomeAppWidget.updateAppWidget(this, appWidgetManager, widgetId, mEvent);
        }
    }
}
