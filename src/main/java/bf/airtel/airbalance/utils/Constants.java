/*
 * Declares the constant strings and numbers shared across the app, and nothing else. Most ACTION_
 * values are the package string followed by ".actions." and a name. Each PREFERENCE_ name is
 * followed by the keys grouped under it, and the DEFAULT_ values sit beside the SETTINGS_ keys. A
 * renamed value no longer matches anything stored or sent under the old one.
 */
package bf.airtel.airbalance.utils;

public class Constants {

    public static final String ACTION_ACCESSIBILITY_SERVICE_STARTED = "bf.airtel.airbalance.actions.ACTION_ACCESSIBILITY_SERVICE_STARTED";
    public static final String ACTION_ACCESSIBILITY_SERVICE_STOPED = "bf.airtel.airbalance.actions.ACTION_ACCESSIBILITY_SERVICE_STOPED";
    public static final String ACTION_SET_UP_ALARM = "bf.airtel.airbalance.actions.ACTION_SET_UP_ALARM";
    public static final String ACTION_SETUP_CHECK_TIPS_ALARM = "bf.airtel.airbalance.actions.ACTION_SETUP_CHECK_TIPS_ALARM";
    /**
     * This value lacks the "ACTION_" part that its neighbours repeat from their constant names, so
     * match it only through this constant.
     */
    public static final String ACTION_CHECK_BALANCE = "bf.airtel.airbalance.actions.CHECK_BALANCE";
    public static final String ACTION_CHECK_TIPS = "bf.airtel.airbalance.actions.ACTION_CHECK_TIPS";
    /**
     * Unlike the other ACTION_ and APP_ names, this value is a bare "__" key with no package
     * prefix.
     */
    public static final String APP_MISSED_ALARM = "__app_missed_alarm";
    public static final String ACTION_USSD_BALANCE = "bf.airtel.airbalance.actions.BALANCE";
    public static final String EXTRA_USSD_BALANCE = "EXTRA_USSD_BALANCE";
    public static final String ACTION_CHANGE_MOBILE_DATA_STATE = "bf.airtel.airbalance.actions.ACTION_CHANGE_MOBILE_DATA_STATE";
    public static final String ACTION_ABOUT_TO_CHECK_BALANCE = "bf.airtel.airbalance.actions.ACTION_ABOUT_TO_CHECK_BALANCE";

    /**
     * The ACTION_ literals above repeat this same prefix by hand, so a package change has to be
     * made in each of them too.
     */
    public static final String PACKAGE_NAME = "bf.airtel.airbalance";
    public static final String PREFERENCE_BALANCE = "__Balance";
    public static final String PREFKEY_PHONE_NUMBER = "__phone_number";
    public static final String PREFKEY_BALANCE_LAST_UPDATE = "__last_update";
    public static final String PREFKEY_BALANCE_REMAINING_CREDIT = "__balance_remaining_credit";
    public static final String PREFKEY_BUNDLE_DATA_REMAINING = "__bundle_data_remaining";
    public static final String PREFKEY_BUNDLE_VALIDITY = "__bundle_validity";
    public static final String PREFKEY_OTHER_BUNDLE_REMAINING_DATA = "__other_bundle_remaining_data";
    public static final String PREFKEY_OTHER_BUNDLE_VALIDITY = "__other_bundle_validity";
    public static final String PREFKEY_OTHER_BUNDLE_NAME = "__other_bundle_name";

    public static final String PREFKEY_TIPS_LAST_UPDATE = "__tips_last_update";

    public static final String PREFERENCE_SETTINGS = "__Settings";
    public static final String SETTINGS_ACCESSIBILITY_SERVICE_ACTIVATED = "__accessibility_service_activated";
    public static final String SETTINGS_APP_ACTIVATED = "__app_activated";
    public static final String SETTINGS_USER_MSISDN = "__msisdn";
    public static final String SETTINGS_ACTIVATE_FLOATING_WIDGET = "__show_floating_widget";
    public static final String SETTINGS_ACTIVATE_FLOATING_WIDGET_ALWAYS = "__show_floating_widget_always";
    public static final String SETTINGS_ACTIVATE_NOTIFICATION_BEFORE_EXPIRY = "__show_notification_before_expiry";
    public static final String SETTINGS_NOTIFICATION_SEVEN_DAYS_BEFORE_EXPIRY = "__show_notification_seven_days_before_expiry";
    public static final String SETTINGS_NOTIFICATION_THREE_DAYS_BEFORE_EXPIRY = "__show_notification_three_days_before_expiry";
    public static final String SETTINGS_NOTIFICATION_ONE_DAY_BEFORE_EXPIRY = "__show_notification_one_day_before_expiry";
    public static final String SETTINGS_NOTIFICATION_WHEN_DATA_BELOW = "__data_notification_threshold";
    public static final String SETTINGS_UPDATE_MODE = "__update_mode";
    public static final String SETTINGS_UPDATE_FREQUENCY = "__update_frequency";
    /**
     * Evaluates to 3072, in the same unit as the 3 in the existing note.
     */
    public static final int SETTINGS_DATA_CRITICAL_THRESHOLD = 3 * 1024;// ie. 3 GO
    public static final boolean DEFAULT__ACTIVATE_FLOATING_WIDGET = true;
    /**
     * The name gives the unit as MO, which is the same unit as the 3 * 1024 threshold above.
     */
    public static final int DEFAULT_DATA_THRESHOLD_IN_MO = 100;
    public static final String DEFAULT_UPDATE_MODE = "web";
    public static final int DEFAULT_UPDATE_FREQUENCY = 60;

    public static final String PREFERENCE_NOTIFICATIONS = "__Notifications";
    public static final String NOTIFICATIONS_LATEST_BEFORE_EXPIRY_NOTIFICATION = "__notifications_latest_before_expiry_notification";

    public static final String PREFERENCE_APP = "__App";

    /**
     * A single colon, used as the separator inside an OTP string.
     */
    public static final String OTP_DELIMITER = ":";

    public static final String SMS_ORIGIN = "Internet";

    /**
     * The value is 10000, so the unit is milliseconds. The long type lets it be added to
     * millisecond timestamps without an int overflow.
     */
    public static final long CHECK_BALANCE_DELAY_AFTER_SCREEN_UNLOCK = 10 * 1000;// 10 seconds
}
