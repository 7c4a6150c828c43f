/*
 * Catches the reply to a USSD balance request as it appears in a phone-app dialog, reads the JSON
 * fields inside it, and stores balance, bundle data and validity dates in the "__Balance"
 * preferences. It then posts a BalanceCheckedEvent on the Otto bus and refreshes each home widget.
 * Capture is armed by the ACTION_ABOUT_TO_CHECK_BALANCE broadcast, which sets mCapture and
 * mFromUser. onAccessibilityEvent drops events while both flags are false and clears them after a
 * reply is handled or fails to parse. onServiceConnected registers the receivers and the bus and
 * requests a first check; onInterrupt undoes that registration, at most once.
 */
package bf.airtel.airbalance.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.utils.Constants;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.widgets.HomeAppWidget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Accessibility service that intercepts the result of the USSD code
 * that gets executed to check our remaining balance.
 */
public class USSDServiceJellyBean extends AccessibilityService {
    private static final String TAG = USSDServiceJellyBean.class.getSimpleName();

    /**
     * Compared with AccessibilityServiceInfo.getId(), which has the "package/.Class" form, so
     * moving or renaming this class makes isAccessibilityEnabled return false on API 14 and above.
     */
    private static final String SERVICE_ID =
            "bf.airtel.airbalance/.services.USSDServiceJellyBean";

    /**
     * Balance prefs receive every parsed reply. Settings prefs hold "__app_activated", read when
     * gating events, and "__accessibility_service_activated", written on connect and on interrupt.
     */
    private SharedPreferences mBalancePrefs;
    private SharedPreferences mSettingsPrefs;

    /**
     * Parallel arrays loaded from resources. Key i names a JSON field with another bundle's
     * remaining data, key i plus "e" names its validity date, and name i is its label. Names are
     * picked by the key's index, so both arrays must keep the same order and the names array must
     * be at least as long.
     */
    String[] mOtherBundleKeys;
    String[] mOtherBundleNames;

    /**
     * From API 14 it scans the enabled services of every feedback type for SERVICE_ID. Below 14 it
     * cannot query that list and trusts the flag that onServiceConnected sets and onInterrupt
     * clears.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 14) {
            List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo service : runningServices) {
                if (SERVICE_ID.equals(service.getId())) {
                    return true;
                }
            }
        } else {
            SharedPreferences prefs = context.getSharedPreferences("__Settings", Context.MODE_PRIVATE);
            return prefs.getBoolean("__accessibility_service_activated", false);
        }

        return false;
    }

    /**
     * Used only for logging. Each loop pass peels off the lowest set bit and appends its name. For
     * 9 (TYPE_VIEW_CLICKED 1 | TYPE_VIEW_FOCUSED 8) it yields "TYPE_VIEW_CLICKED", then ",
     * TYPE_VIEW_FOCUSED", then wraps both as "[TYPE_VIEW_CLICKED, TYPE_VIEW_FOCUSED]". Bits
     * missing from the switch are skipped and not counted, and 0 gives an empty string.
     */
    public static String eventTypeToString(int eventType) {
        // The all-types mask has every bit set, so it is matched first; otherwise it would be
        // spelled out as every known name.
        if (eventType == AccessibilityEvent.TYPES_ALL_MASK) {
            return "TYPES_ALL_MASK";
        }

        StringBuilder eventTypeBaseSB = new StringBuilder();
        int eventTypeCount = 0;
        int eventTypeto = eventType;
        while (eventTypeto != 0) {
            // numberOfTrailingZeros gives the position of the lowest set bit, and shifting 1 by it
            // isolates that bit. Clearing it on the next line guarantees the loop ends after one
            // pass per set bit, even when bit 31 (a negative value) is set.
            final int eventTypeBit = (1 << Integer.numberOfTrailingZeros(eventTypeto));
            eventTypeto &= ~eventTypeBit;
            switch (eventTypeBit) {
                case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_CLICKED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_LONG_CLICKED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_SELECTED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_SELECTED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_FOCUSED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_TEXT_CHANGED");
                    break;
                }
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_WINDOW_STATE_CHANGED");
                    break;
                }
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_NOTIFICATION_STATE_CHANGED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_HOVER_ENTER");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_HOVER_EXIT");
                    break;
                }
                case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_TOUCH_EXPLORATION_GESTURE_START");
                    break;
                }
                case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_TOUCH_EXPLORATION_GESTURE_END");
                    break;
                }
                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_WINDOW_CONTENT_CHANGED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_SCROLLED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_TEXT_SELECTION_CHANGED");
                    break;
                }
                case AccessibilityEvent.TYPE_ANNOUNCEMENT: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_ANNOUNCEMENT");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_ACCESSIBILITY_FOCUSED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY");
                    break;
                }
                case AccessibilityEvent.TYPE_GESTURE_DETECTION_START: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_GESTURE_DETECTION_START");
                    break;
                }
                case AccessibilityEvent.TYPE_GESTURE_DETECTION_END: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_GESTURE_DETECTION_END");
                    break;
                }
                case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_TOUCH_INTERACTION_START");
                    break;
                }
                case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_TOUCH_INTERACTION_END");
                    break;
                }
                case AccessibilityEvent.TYPE_WINDOWS_CHANGED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_WINDOWS_CHANGED");
                    break;
                }
                case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_VIEW_CONTEXT_CLICKED");
                    break;
                }
                case AccessibilityEvent.TYPE_ASSIST_READING_CONTEXT: {
                    if (eventTypeCount > 0) {
                        eventTypeBaseSB.append(", ");
                    }
                    eventTypeCount++;
                    eventTypeBaseSB.append("TYPE_ASSIST_READING_CONTEXT");
                    break;
                }
            }
        }

        // Brackets are added only when two or more names were appended, so a single type prints
        // bare.
        if (eventTypeCount > 1) {
            eventTypeBaseSB.insert(0, '[');
            eventTypeBaseSB.append(']');
        }

        return eventTypeBaseSB.toString();
    }

    @Override
    protected void onServiceConnected() {
        mBalancePrefs = getSharedPreferences("__Balance", MODE_PRIVATE);
        mSettingsPrefs = getSharedPreferences("__Settings", MODE_PRIVATE);

        mOtherBundleKeys = getResources().getStringArray(R.array.mOtherBundleKeys);
        mOtherBundleNames = getResources().getStringArray(R.array.mOtherBundleNames);

        // Below API 14 the service configures itself in code: window-state changes from the
        // phone-app package only, with no notification delay. It also records that it is enabled,
        // since isAccessibilityEnabled cannot ask the system there. commit writes synchronously,
        // so a check made right after this sees the flag.
        if (Build.VERSION.SDK_INT < 14) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.notificationTimeout = 0;
            info.packageNames = new String[]{"com.android.phone"};
            info.flags = AccessibilityServiceInfo.DEFAULT;
            setServiceInfo(info);

            mSettingsPrefs.edit()
                    .putBoolean("__accessibility_service_activated", true)
                    .commit();
        }

        Log.e(TAG, "Service connected. Initializing...");

        // mReceiver arms capture and mUserBackReceiver runs a delayed check after unlock.
        // onInterrupt unregisters both.
        IntentFilter intentFilter = new IntentFilter("bf.airtel.airbalance.actions.ACTION_ABOUT_TO_CHECK_BALANCE");
        registerReceiver(mReceiver, intentFilter);

        intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(mUserBackReceiver, intentFilter);

        sendBroadcast(new Intent("bf.airtel.airbalance.actions.ACTION_ACCESSIBILITY_SERVICE_STARTED"));

        OttoBus.getIt().register(this);

        // The tips service receives an action asking it to set up its alarm, while the settings
        // service is started with a bare intent.
        startService(new Intent(this, SettingsUpdatedService.class));

        startService(new Intent(this, TipsAndTricksService.class)
                .setAction("bf.airtel.airbalance.actions.ACTION_SETUP_CHECK_TIPS_ALARM"));

        // Half a second after connecting, a check is requested as if the user asked for it.
        // mHandler was created when the service was constructed, so the Runnable runs on that
        // thread's looper.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBalance();
            }
        }, 500);
    }

    /**
     * Starts BalanceCheckerService flagged as from the user. No reply is captured until the
     * ACTION_ABOUT_TO_CHECK_BALANCE broadcast reaches mReceiver, because only mReceiver sets
     * either flag to true.
     */
    private void checkBalance() {
        final Intent intent = new Intent(this, BalanceCheckerService.class);
        intent.putExtra("__extra_from_user", true);
        startService(intent);
    }

    private Handler mHandler = new Handler();
    /**
     * If mFromUser is true, events are processed even when capture is not armed and the
     * "__app_activated" setting is off. If mFromUser is false, events need mCapture and that
     * setting, which defaults to true. Both flags are cleared once a reply is handled or rejected
     * as bad JSON.
     */
    private boolean mCapture = false;
    private boolean mFromUser = false;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("bf.airtel.airbalance.actions.ACTION_ABOUT_TO_CHECK_BALANCE")) {
                mCapture = true;
                // A missing extra counts as not from the user, so such a check stays subject to
                // the "__app_activated" setting.
                mFromUser = intent.getBooleanExtra("__extra_from_user", false);
            }
        }
    };

    /**
     * On unlock, runs a check if the "__app_missed_alarm" flag is set. The flag is cleared before
     * the check is posted, so a second unlock during the delay finds it false and queues no extra
     * check.
     */
    BroadcastReceiver mUserBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.e(TAG, "User present.");

                // If an alarm was missed, check balance now
                final SharedPreferences prefs = getSharedPreferences("__Notifications", Context.MODE_PRIVATE);
                boolean missedAlarm = prefs.getBoolean("__app_missed_alarm", false);
                if (missedAlarm) {
                    Log.e(TAG, "Missed alarm. Checking balance now.");
                    prefs.edit().putBoolean("__app_missed_alarm", false).commit();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Wait for 10 seconds
                            checkBalance();
                        }
                    }, Constants.CHECK_BALANCE_DELAY_AFTER_SCREEN_UNLOCK);
                }
            }
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Gate: with neither flag armed, or with a background check while the app is deactivated,
        // every event is ignored.
        if (!mFromUser) {
            if (!mCapture) {
                return;
            } else if (!mSettingsPrefs.getBoolean("__app_activated", true)) {
                return;
            }
        }

        final AccessibilityNodeInfo source = event.getSource();

        // Window-state events pass only for class names containing "AlertDialog" or
        // "UssdAlertActivity". Content-changed events pass only for a TextView source with text.
        // Other event types fall through unfiltered. String.valueOf turns a null class name into
        // "null", so it cannot throw here.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (String.valueOf(event.getClassName()).contains("AlertDialog") ||
                String.valueOf(event.getClassName()).contains("UssdAlertActivity")) {
                // pass
            } else {
                return;
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
            (source == null || !source.getClassName().equals("android.widget.TextView"))) {
            return;
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
            TextUtils.isEmpty(source.getText())) {
            return;
        }

        Log.e(TAG, String.format(
            "onAccessibilityEvent: [type]%s [class]%s [package]%s [time]%s [text]%s [sourcetext]%s" +
                " [sourceclass]%s",
            eventTypeToString(event.getEventType()), event.getClassName(), event.getPackageName(),
            event.getEventTime(), Arrays.toString(event.getText().toArray()),
            (source != null) ? source.getText() : "",
            (source != null) ? source.getClassName() : ""));

        // A window-state event carries the dialog's text lines itself, whereas a content change
        // uses only the source TextView's text, wrapped as a one-element list.
        final List<CharSequence> text;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            text = event.getText();
        } else {
            text = Collections.singletonList(source != null ? source.getText() : "");
        }
        final String resultedText = getEventText(text);
        Log.e(TAG, String.format("onAccessibilityEvent: [resultedText]%s", resultedText));
        // A null or empty result means no entry was a valid reply, so the dialog is left open and
        // the flags stay armed for a later event.
        if (!TextUtils.isEmpty(resultedText)) {
            // The dialog is dismissed only after a valid reply was found: API 16 and above sends a
            // global back press; older versions broadcast a close of system dialogs.
            if (Build.VERSION.SDK_INT >= 16) {
                // get rid of the dialog
                performGlobalAction(GLOBAL_ACTION_BACK);
            } else {
                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }

            Log.e(TAG, resultedText);

            // Dates are tried first as day/month/two-digit year with the French locale. The parsed
            // time is midnight in the device time zone, in epoch milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.FRENCH);
            long dataRemaining = 0;
            long validity = 0;
            long result = 0;
            String phoneNumber = null;
            long otherBundleRemainingData = 0;
            long otherBundleValidity = 0;
            String otherBundleName = null;
            // A JSONException (a missing "s", "d1" or "d1e") drops the reply: nothing is saved or
            // posted, and the flags are reset as for a read reply.
            try {
                JSONObject json = new JSONObject(resultedText);
                // optString returns an empty string, not null, when "n" is missing, so phoneNumber
                // is null only if parsing fails before this line.
                phoneNumber = json.optString("n");

                result = json.getLong("s"); // balance
                // The reply value is scaled by 1024: "d1":500 is stored as 512000.
                dataRemaining = json.getLong("d1") * 1024; // bundle data

                final String date = json.getString("d1e"); // bundle validity date
                try {
                    validity = dateFormat.parse(date).getTime();
                } catch (ParseException e) {
                    try {
                        // The fallback format reads English month names and replaces dateFormat
                        // for the rest of this event, so the other-bundle dates below are parsed
                        // with it too. If both formats fail, validity stays 0.
                        dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
                        validity = dateFormat.parse(date).getTime();
                    } catch (ParseException ee) { }
                }

                // Search for other bundle data remaining and bundle name
                int i = 0;
                // Keys are tried in array order, and the first with a positive value wins. optLong
                // gives 0 for a missing or non-numeric field, so those keys are skipped. If none
                // match, the name stays null and both amounts stay 0. A missing or unparsable date
                // gives an empty or bad string, whose ParseException is swallowed, leaving that
                // validity at 0.
                for (String key: mOtherBundleKeys) {
                    if (json.optLong(key) > 0) {
                        otherBundleRemainingData = json.optLong(key) * 1024;
                        try {
                            otherBundleValidity = dateFormat.parse(json.optString(key + "e")).getTime();
                        } catch (ParseException ee) { }
                        otherBundleName = mOtherBundleNames[i];
                        break;
                    }
                    i++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mCapture = false;
                mFromUser = false;
                return;
            }

            // One timestamp is shared by the stored values, the event and the widgets, so they all
            // agree on the update time.
            final long updated = System.currentTimeMillis();

            // Every field is overwritten on each reply, so a reply without another bundle clears
            // the earlier one. Putting a null string in SharedPreferences removes that key. apply
            // saves in the background, so the event below may be handled before the write reaches
            // disk.
            mBalancePrefs.edit()
                    .putLong("__balance_remaining_credit", result)
                    .putLong("__bundle_data_remaining", dataRemaining)
                    .putLong("__bundle_validity", validity)
                    .putLong("__last_update", updated)
                    .putString("__phone_number", phoneNumber)
                    // The second bundle (if exists)
                    .putString("__other_bundle_name", otherBundleName)
                    .putLong("__other_bundle_remaining_data", otherBundleRemainingData)
                    .putLong("__other_bundle_validity", otherBundleValidity)
                    .putLong("__other_bundle_validity", otherBundleValidity)
                    .apply();

            final BalanceCheckedEvent mEvent = new BalanceCheckedEvent(dataRemaining, validity, updated, result, otherBundleRemainingData, otherBundleValidity, otherBundleName, phoneNumber);
            OttoBus.getIt().post(mEvent);

            // All placed instances of HomeAppWidget get the same event. With none placed, the id
            // array is empty and nothing runs.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName thisWidget = new ComponentName(this, HomeAppWidget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId: allWidgetIds) {
                HomeAppWidget.updateAppWidget(this, appWidgetManager, widgetId, mEvent);
            }

            // Reset our flags
            mCapture = false;
            mFromUser = false;
        }
    }

    /**
     * A reply line is a bare list of JSON members that starts with the "n" member. The first such
     * line is wrapped in braces, e.g. "n":"x","s":150 becomes {"n":"x","s":150}, and kept only if
     * org.json can parse it. Lines with another start are skipped, and a line that fails to parse
     * resets the result, so null means no usable line. The parsed object is thrown away, and the
     * caller parses the string again.
     */
    private String getEventText(List<CharSequence> text) {
        String rval = null;
        for (CharSequence s: text) {
            if (!String.valueOf(s).startsWith("\"n\":")) {
                continue;
            }
            try {
                rval = String.format("{%s}", s);
                new JSONObject(rval);
                break;
            } catch (JSONException e) {
                rval = null;
            }
        }
        return rval;
    }

    /**
     * Set once cleanup has run, so the system's onInterrupt call and the one from onDestroy do not
     * both unregister.
     */
    private boolean mInterrupted = false;

    /**
     * Unregistering a receiver that is no longer registered throws IllegalArgumentException, which
     * is why the guard below matters.
     */
    @Override
    public void onInterrupt() {
        Log.e(TAG, "Service interrupted. Quitting...");
        // onDestroy calls this again after the system's own call: the cleanup runs once.
        if (mInterrupted) {
            return;
        }
        mInterrupted = true;

        startService(new Intent(this, SettingsUpdatedService.class));

        unregisterReceiver(mReceiver);
        unregisterReceiver(mUserBackReceiver);
        OttoBus.getIt().unregister(this);

        // isAccessibilityEnabled reads this flag only below API 14, but it is cleared here on
        // every API level.
        mSettingsPrefs.edit().putBoolean("__accessibility_service_activated", false).apply();
    }

    /**
     * Routing through onInterrupt makes the cleanup run even when the service is destroyed without
     * an interrupt.
     */
    @Override
    public void onDestroy() {
        onInterrupt();
        super.onDestroy();
    }

}
