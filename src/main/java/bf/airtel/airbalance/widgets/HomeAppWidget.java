/*
 * Renders the home-screen widget from a BalanceCheckedEvent, either one passed in or one rebuilt
 * from saved preferences. It sets the main data amount, the validity date, the last-update time
 * and an optional extra-bundle row. It also attaches two click actions: one that starts
 * BalanceCheckerService marked as user-initiated, and one that opens HomeActivity. onUpdate
 * redraws every widget ID it is given, using the stored data.
 */
package bf.airtel.airbalance.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.ui.HomeActivity;
import bf.airtel.airbalance.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class HomeAppWidget extends AppWidgetProvider {

    /**
     * These static formatters are shared by all widget updates and are not synchronized.
     */
    private static SimpleDateFormat validityFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
    private static SimpleDateFormat oExpiryDateFormat = new SimpleDateFormat("dd/MM", Locale.FRENCH);

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // This overload is used by onUpdate, which has no fresh event and so falls back to stored
        // values.
        BalanceCheckedEvent balanceCheckedEvent = Utils.buildBalanceEventFromPreferences(context);
        updateAppWidget(context, appWidgetManager, appWidgetId, balanceCheckedEvent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, BalanceCheckedEvent balanceCheckedEvent) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_app_widget);
        // Values below 1024 Ko are shown in Ko, and larger ones are shown as whole Mo by integer
        // division, so 2500 becomes "2 Mo".
        views.setTextViewText(R.id.appwidget_data_remaining_text, balanceCheckedEvent.data < 1024 ? balanceCheckedEvent.data + " Ko" : (balanceCheckedEvent.data / 1024) + " Mo");
        // A zero timestamp means there is no value, so the field is blanked instead of showing the
        // epoch date.
        views.setTextViewText(R.id.appwidget_validity_text, balanceCheckedEvent.validity == 0 ? "" : validityFormat.format(new Date(balanceCheckedEvent.validity)));
        views.setTextViewText(R.id.appwidget_last_update_text, balanceCheckedEvent.lastUpdate == 0 ? "" : DateUtils.formatSameDayTime(balanceCheckedEvent.lastUpdate, System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.MEDIUM));
        boolean hasExtra = balanceCheckedEvent.hasExtraBundle();
        views.setViewVisibility(R.id.other_bundle_row, hasExtra ? View.VISIBLE : View.GONE);
        if (hasExtra) {
            views.setTextViewText(R.id.other_bundle_name, TextUtils.isEmpty(balanceCheckedEvent.oBundleName) ? "" : balanceCheckedEvent.oBundleName.concat(":"));
            // Builds text such as "5 Mo (" plus the dd/MM expiry plus ")". For example, oData 5120
            // gives "5 Mo (". With no data, the expiry alone is shown, without parentheses.
            String expTime = balanceCheckedEvent.oData == 0 ? "" : balanceCheckedEvent.oData < 1024 ? balanceCheckedEvent.oData + " Ko (" : (balanceCheckedEvent.oData / 1024) + " Mo (";
            expTime += balanceCheckedEvent.oValidity == 0 ? "" : oExpiryDateFormat.format(new Date(balanceCheckedEvent.oValidity));
            // Closes the parenthesis only when the data prefix above opened one.
            expTime += balanceCheckedEvent.oData == 0 ? "" : ")";
            views.setTextViewText(R.id.other_bundle_info, expTime);
        }
        Intent intent = new Intent(context, BalanceCheckerService.class);
        // Tells BalanceCheckerService that the check was triggered by the user.
        intent.putExtra("__extra_from_user", true);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.checkBalanceButton, pendingIntent);

        Intent openApp = new Intent(context, HomeActivity.class);
        // Both PendingIntents use request code 0, but one targets a service and the other an
        // activity, so they stay distinct.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, 0);
        // The click handler is on the widget's root, so a tap outside the check button opens the
        // app.
        views.setOnClickPendingIntent(R.id.appwidget, openAppPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
