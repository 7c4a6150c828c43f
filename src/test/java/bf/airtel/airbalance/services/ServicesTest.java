/*
 * Exercises the app's background parts inside Robolectric: applying settings, the balance checker
 * in web and USSD modes, expiry and low-data notifications, daily tips, and the accessibility
 * service that reads USSD replies. Each test starts from reset static state and the __Settings
 * preferences. It drives services with runService or by posting BalanceCheckedEvents on the bus,
 * then checks alarms, notifications, started services and the stored balance through Robolectric
 * shadows. In the USSD tests this instance subscribes to the bus itself, to record every
 * BalanceCheckedEvent.
 */
package bf.airtel.airbalance.services;

import static bf.airtel.airbalance.TestSupport.idle;
import static bf.airtel.airbalance.TestSupport.latestToast;
import static bf.airtel.airbalance.TestSupport.nextStartedService;
import static bf.airtel.airbalance.TestSupport.runService;
import static bf.airtel.airbalance.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.TestSupport;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.ui.HomeActivity;
import bf.airtel.airbalance.ui.TipsActivity;
import bf.airtel.airbalance.utils.DataUtils;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.widgets.FloatingWidget;
import bf.airtel.airbalance.widgets.HomeAppWidget;

import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Application app;
    private SharedPreferences settings;
    /**
     * Filled only after a test registers this instance on the bus; reset clears that registration
     * before the next test.
     */
    private final List<BalanceCheckedEvent> events = new ArrayList<BalanceCheckedEvent>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("__Settings", Context.MODE_PRIVATE);
    }

    @Subscribe
    public void onBalanceCheckedEvent(BalanceCheckedEvent event) {
        events.add(event);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification notification(int id) {
        // The notification last posted with this id, or null if none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String textOf(Notification notification) {
        return shadowOf(notification).getContentText().toString();
    }

    @Test
    public void settingsUpdatedServiceSchedulesChecksAndStartsOrStopsTheServices() throws Exception {
        // The frequency is in minutes: 30 gives a repeating wall-clock wake-up alarm of 30 * 60 *
        // 1000 = 1,800,000 ms.
        settings.edit().putInt("__update_frequency", 30).commit();
        runService(SettingsUpdatedService.class, new Intent(app, SettingsUpdatedService.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        // With the app active by default, the notification service and then the floating widget
        // are started.
        assertEquals(NotificationService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(FloatingWidget.class.getName(), nextStartedService().getComponent().getClassName());

        // Switching the app off cancels the alarm, starts nothing and stops both services, the
        // widget first.
        settings.edit().putBoolean("__app_activated", false).commit();
        runService(SettingsUpdatedService.class, new Intent(app, SettingsUpdatedService.class));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(nextStartedService());
        assertEquals(FloatingWidget.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeAndAlarmStartBalanceChecks() throws Exception {
        // A connectivity change starts SettingsUpdatedService and then a balance check. The flag
        // is read with a default of true, so getting false shows the extra was set to false, not
        // left out.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(SettingsUpdatedService.class.getName(), nextStartedService().getComponent().getClassName());
        Intent check = nextStartedService();
        assertEquals(BalanceCheckerService.class.getName(), check.getComponent().getClassName());
        assertFalse(check.getBooleanExtra(BalanceCheckerService.EXTRA_FROM_USER, true));

        // The alarm's check goes to the web while the app is active (no number: its toast) ...
        runService(SettingsUpdatedService.class, new Intent(app, SettingsUpdatedService.class));
        // The scheduled PendingIntent's saved intent is read back so the exact alarm intent can be
        // run.
        Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertFalse(alarm.getBooleanExtra(BalanceCheckerService.EXTRA_FROM_USER, false));
        runService(BalanceCheckerService.class, alarm);
        idle();
        // No number is stored, so the web check ends with the toast asking for one.
        assertEquals("Veuillez saisir votre numéro dans les paramètres", latestToast());
        // ... and does nothing once it is switched off.
        settings.edit().putBoolean("__app_activated", false).commit();
        // Clearing the toasts means a null latest toast shows the second run showed none.
        ShadowToast.reset();
        runService(BalanceCheckerService.class, alarm);
        idle();
        assertNull(latestToast());
    }

    private NotificationService notificationService() {
        // Built directly rather than through runService so the live instance stays created and
        // receives the events posted afterwards.
        return Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
    }

    private static long inDays(int days) {
        // Adds calendar days to the current time, so inDays(1) is this time tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    @Test
    public void notificationServiceWarnsBeforeExpiryAtMostEverySixHours() {
        notificationService();
        SharedPreferences gap = app.getSharedPreferences("__Notifications", Context.MODE_PRIVATE);
        // Data amounts are in kilobytes (50 * 1024 shows as "50 Mo" below), so this is about 10
        // Go, far from any low-data warning.
        long plenty = 10 * 1024 * 1024;

        OttoBus.getIt().post(new BalanceCheckedEvent(plenty, inDays(1), 0));
        assertEquals("Votre forfait expire demain à minuit", textOf(notification(NotificationService.validityNotificationId)));
        // Within the gap after the last warning, an event 3 days from expiry leaves the earlier
        // text in place.
        OttoBus.getIt().post(new BalanceCheckedEvent(plenty, inDays(3), 0));
        assertEquals("Votre forfait expire demain à minuit", textOf(notification(NotificationService.validityNotificationId)));

        // Backdating the last warning by 21,600,000 ms (6 × 60 × 60 × 1000, six hours) reopens the
        // gap, so the next event warns again.
        gap.edit().putLong("__notifications_latest_before_expiry_notification", System.currentTimeMillis() - 21600000L).commit();
        // The eight-argument event carries a named extra bundle, and its name goes into the text.
        OttoBus.getIt().post(new BalanceCheckedEvent(0, 0, 0, 0, plenty, inDays(3), "Bonus", null));
        assertEquals("Votre forfait Bonus expire dans 3 jours", textOf(notification(NotificationService.validityNotificationId)));

        gap.edit().clear().commit();
        OttoBus.getIt().post(new BalanceCheckedEvent(plenty, inDays(7), 0));
        assertEquals("Votre forfait expire dans 7 jours", textOf(notification(NotificationService.validityNotificationId)));

        // Beyond seven days, or with the option off, nothing new.
        gap.edit().clear().commit();
        // With the one-day option off, a one-day expiry gets the general days wording, "dans 1
        // jours".
        settings.edit().putBoolean("__show_notification_one_day_before_expiry", false).commit();
        OttoBus.getIt().post(new BalanceCheckedEvent(plenty, inDays(1), 0));
        assertEquals("Votre forfait expire dans 1 jours", textOf(notification(NotificationService.validityNotificationId)));
        gap.edit().clear().commit();
        // Eight days away is outside the warning range, so the previous text stays.
        OttoBus.getIt().post(new BalanceCheckedEvent(plenty, inDays(8), 0));
        assertEquals("Votre forfait expire dans 1 jours", textOf(notification(NotificationService.validityNotificationId)));
        // No low-data notification was ever posted, because every event carried plenty of data.
        assertNull(notification(NotificationService.dataThresholdNotificationId));
    }

    @Test
    public void notificationServiceWarnsOnLowDataAndItsActionsSwitchDataOff() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        notificationService();

        // 100 * 1024 + 1 = 102,401 KB gets no warning, while 50 * 1024 = 51,200 KB does, shown as
        // 50 Mo and without a dialog.
        OttoBus.getIt().post(new BalanceCheckedEvent(100 * 1024 + 1, 0, 0));
        assertNull(notification(NotificationService.dataThresholdNotificationId));
        OttoBus.getIt().post(new BalanceCheckedEvent(50 * 1024, 0, 0));
        Notification low = notification(NotificationService.dataThresholdNotificationId);
        assertEquals("Il vous reste 50 Mo", textOf(low));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(telephony).setDataEnabled(true);
        assertEquals("Déconnecter", low.actions[0].title.toString());
        // Sending the action's PendingIntent and running the looper delivers it, which switches
        // data off.
        low.actions[0].actionIntent.send();
        idle();
        assertFalse(telephony.isDataEnabled());

        shadowOf(telephony).setDataEnabled(true);
        // At 3072 KB, shown as 3 Mo, a dialog also opens, and its negative button switches data
        // off as well.
        OttoBus.getIt().post(new BalanceCheckedEvent(3072, 0, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(telephony.isDataEnabled());
        assertEquals("Il vous reste 3 Mo", textOf(notification(NotificationService.dataThresholdNotificationId)));
    }

    @Test
    public void tipsServicePostsATipThatTipsActivityOpensAndSetsTheDailyAlarm() throws Exception {
        // ACTION_CHECK_TIPS posts notification 17, whose content intent opens TipsActivity with
        // the tip's index in _tip; the text is that tip's title from DataUtils.
        runService(TipsAndTricksService.class, new Intent(app, TipsAndTricksService.class).setAction("bf.airtel.airbalance.actions.ACTION_CHECK_TIPS"));
        Notification tip = notification(17);
        assertEquals("Astuce du jour", shadowOf(tip).getContentTitle().toString());
        Intent open = shadowOf(tip.contentIntent).getSavedIntent();
        assertEquals(TipsActivity.class.getName(), open.getComponent().getClassName());
        int index = open.getIntExtra("_tip", -1);
        assertEquals(DataUtils.getInstance(app).getTipsAndTricks().get(index).title, textOf(tip));

        // ACTION_SETUP_CHECK_TIPS_ALARM schedules a repeating alarm every 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, first firing at an 11:30 that lies ahead of now.
        runService(TipsAndTricksService.class, new Intent(app, TipsAndTricksService.class).setAction("bf.airtel.airbalance.actions.ACTION_SETUP_CHECK_TIPS_ALARM"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm sends ACTION_CHECK_TIPS back to the service, so each firing posts a tip.
        assertEquals("bf.airtel.airbalance.actions.ACTION_CHECK_TIPS", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    private USSDServiceJellyBean connectedUssdService() {
        USSDServiceJellyBean service = Robolectric.buildService(USSDServiceJellyBean.class).create().get();
        // onServiceConnected is called by hand, so the service is ready before events are fed
        // straight to the instance.
        service.onServiceConnected();
        return service;
    }

    private static AccessibilityEvent ussdReply(String text) {
        // Imitates the window the phone app opens for a USSD reply: class UssdAlertActivity in
        // package com.android.phone, with the reply as the event text.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setClassName("com.android.phone.UssdAlertActivity");
        event.setPackageName("com.android.phone");
        event.getText().add(text);
        return event;
    }

    @Test
    public void ussdCheckCallsAndTheAccessibilityServiceStoresTheReply() throws Exception {
        // USSD mode plus the CALL_PHONE permission make the balance check dial a code instead of
        // calling the web API.
        settings.edit().putString("__update_mode", "ussd").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        USSDServiceJellyBean ussd = connectedUssdService();
        OttoBus.getIt().register(this);
        // A home-screen widget is created so the redraw from the reply can be read back at the
        // end.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HomeAppWidget.class, R.layout.home_app_widget);

        // ACTION_SET_UP_ALARM here broadcasts ACTION_ABOUT_TO_CHECK_BALANCE and starts the call
        // activity.
        runService(BalanceCheckerService.class, new Intent(app, BalanceCheckerService.class).setAction("bf.airtel.airbalance.actions.ACTION_SET_UP_ALARM"));
        idle();
        boolean announced = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            announced |= "bf.airtel.airbalance.actions.ACTION_ABOUT_TO_CHECK_BALANCE".equals(sent.getAction());
        }
        assertTrue(announced);
        // The dialled code is URL-encoded in the tel: URI, with '#' as %23.
        assertEquals("tel:*160*7%23", shadowOf(app).getNextStartedActivity().getDataString());

        // A reply that isn't the balance leaves the dialog; the balance reply is read and closed.
        ussd.onAccessibilityEvent(ussdReply("Service indisponible"));
        // Text that is not a balance reply posts no event.
        assertTrue(events.isEmpty());
        // In the reply, s is the credit and d1 with d1e the main data and its dd/MM/yy expiry. d1
        // = 2048 is stored as 2048 * 1024 and shown as "2048 Mo". d3 with d3e is stored as an
        // extra bundle named Nuit.
        ussd.onAccessibilityEvent(ussdReply("\"n\":\"22674123456\",\"s\":1200,\"d1\":2048,\"d1e\":\"31/12/30\",\"d3\":300,\"d3e\":\"15/01/31\""));
        // A global Back closes the USSD dialog once the reply has been read.
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(ussd).getGlobalActionsPerformed().get(0));
        SharedPreferences balance = app.getSharedPreferences("__Balance", Context.MODE_PRIVATE);
        assertEquals(1200, balance.getLong("__balance_remaining_credit", 0));
        assertEquals(2048 * 1024, balance.getLong("__bundle_data_remaining", 0));
        assertEquals(new SimpleDateFormat("dd/MM/yy", Locale.FRENCH).parse("31/12/30").getTime(), balance.getLong("__bundle_validity", 0));
        assertEquals("Nuit", balance.getString("__other_bundle_name", null));
        assertEquals(300 * 1024, balance.getLong("__other_bundle_remaining_data", 0));
        assertEquals(new SimpleDateFormat("dd/MM/yy", Locale.FRENCH).parse("15/01/31").getTime(), balance.getLong("__other_bundle_validity", 0));
        assertEquals(1, events.size());
        assertEquals(1200, events.get(0).solde);
        assertEquals("2048 Mo", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.appwidget_data_remaining_text));

        // Once read, later replies are not captured until the next check.
        ussd.onAccessibilityEvent(ussdReply("\"n\":\"22674123456\",\"s\":1,\"d1\":1,\"d1e\":\"31/12/30\""));
        assertEquals(1, events.size());
    }

    @Test
    public void ussdReplyParsingAndEventNames() throws Exception {
        USSDServiceJellyBean ussd = connectedUssdService();
        OttoBus.getIt().register(this);
        // The broadcast arms the accessibility service to take the next reply, as the dialling
        // step does in the previous test.
        app.sendBroadcast(new Intent("bf.airtel.airbalance.actions.ACTION_ABOUT_TO_CHECK_BALANCE"));
        idle();
        // The second date format, in English on a French device, used for the extra bundle's date too.
        Locale locale = Locale.getDefault();
        // The "MMM dd yyyy" English date form must parse under a French default locale, for both
        // the main and the extra bundle.
        Locale.setDefault(Locale.FRANCE);
        try {
            ussd.onAccessibilityEvent(ussdReply("\"n\":\"22674123456\",\"s\":5,\"d1\":0,\"d1e\":\"Jun 15 2030\",\"d2\":10,\"d2e\":\"Jun 20 2030\""));
        } finally {
            Locale.setDefault(locale);
        }
        BalanceCheckedEvent event = events.get(0);
        SimpleDateFormat other = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
        assertEquals(other.parse("Jun 15 2030").getTime(), event.validity);
        // With d2, the extra bundle is named Bonus and takes d2e as its validity.
        assertEquals("Bonus", event.oBundleName);
        assertEquals(other.parse("Jun 20 2030").getTime(), event.oValidity);

        // eventTypeToString gives one type's name, a bracketed comma list when several bits are
        // set, an empty string for 0, and TYPES_ALL_MASK for the full mask.
        assertEquals("TYPE_WINDOW_STATE_CHANGED", USSDServiceJellyBean.eventTypeToString(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertEquals("[TYPE_VIEW_CLICKED, TYPE_VIEW_FOCUSED]", USSDServiceJellyBean.eventTypeToString(
                AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_FOCUSED));
        assertEquals("", USSDServiceJellyBean.eventTypeToString(0));
        assertEquals("TYPES_ALL_MASK", USSDServiceJellyBean.eventTypeToString(AccessibilityEvent.TYPES_ALL_MASK));

        // The system interrupts the service, then destroys it: the cleanup runs once.
        ussd.onInterrupt();
        ussd.onDestroy();
    }

    @Test
    public void lockedScreenMissesTheAlarmAndChecksAfterUnlock() throws Exception {
        settings.edit().putString("__update_mode", "ussd").commit();
        connectedUssdService();
        // Running a second of main-looper time lets anything the connected service posted run;
        // then earlier service starts are drained.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        while (nextStartedService() != null) { }
        // Restricted input mode makes the keyguard report the screen as locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        // A check on a locked screen records __app_missed_alarm and dials nothing.
        runService(BalanceCheckerService.class, new Intent(app, BalanceCheckerService.class));
        SharedPreferences notifications = app.getSharedPreferences("__Notifications", Context.MODE_PRIVATE);
        assertTrue(notifications.getBoolean("__app_missed_alarm", false));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Unlocking clears the flag but starts no check right away. Only after 10 seconds of
        // looper time does a check marked as from the user start.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertFalse(notifications.getBoolean("__app_missed_alarm", true));
        assertNull(nextStartedService());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent check = nextStartedService();
        assertEquals(BalanceCheckerService.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra(BalanceCheckerService.EXTRA_FROM_USER, false));
    }

    @Test
    public void balanceUpdatedServiceStoresTheBalanceAndHomeShowsIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The JSON balance has solde, data in kilobytes and validity: 4096 is shown as "4 Mo", and
        // 900 is both stored and shown.
        runService(BalanceUpdatedService.class, new Intent(app, BalanceUpdatedService.class)
                .putExtra(BalanceUpdatedService.EXTRA_BALANCE, "{\"solde\":900,\"data\":4096,\"validity\":0}"));
        idle();
        assertEquals(900, app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).getLong("__balance_remaining_credit", 0));
        assertEquals("900 F CFA", text(home, R.id.label_balance_remaining_credit));
        assertEquals("4 Mo", text(home, R.id.label_bundle_remaining_data));

        // A balance without its data: nothing is stored or shown.
        runService(BalanceUpdatedService.class, new Intent(app, BalanceUpdatedService.class)
                .putExtra(BalanceUpdatedService.EXTRA_BALANCE, "{\"solde\":5,\"validity\":0}"));
        // After the JSON without data, both the stored credit and the label still hold the earlier
        // 900.
        idle();
        assertEquals(900, app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).getLong("__balance_remaining_credit", 0));
        assertEquals("900 F CFA", text(home, R.id.label_balance_remaining_credit));
    }
}
