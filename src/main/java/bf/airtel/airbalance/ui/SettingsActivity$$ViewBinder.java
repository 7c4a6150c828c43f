/*
 * Binds the settings screen's views to SettingsActivity's fields and clears them again.
 * ButterKnife finds this binder from the target's class name when SettingsActivity calls
 * ButterKnife.bind(this). bind then looks up each view by resource id in the source, casts it
 * where the field has a widget type, and writes it straight into the field, which is why those
 * fields are public or package-private. unbind undoes the same eighteen assignments, so a field
 * added to one method needs a matching line in the other.
 */
package bf.airtel.airbalance.ui;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import bf.airtel.airbalance.R;

import butterknife.ButterKnife;

/**
 * T is bounded by SettingsActivity so bind and unbind can reach its fields directly; subclasses of
 * the activity are accepted as targets too.
 */
public class SettingsActivity$$ViewBinder<T extends bf.airtel.airbalance.ui.SettingsActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Every lookup goes through findRequiredView, so a layout lacking any of these ids fails
     * during binding rather than leaving a null field; the quoted field description is what
     * ButterKnife reports in that failure.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Reused as scratch for each lookup; only the field assignments matter once bind returns.
        View view;
        view = finder.findRequiredView(source, R.id.settings_activate_service, "field 'activateService'");
        // castView checks the found view against the field's type, here SwitchCompat, so a layout
        // that puts a different widget under this id fails at bind time instead of at first use.
        target.activateService = (SwitchCompat) finder.castView(view, R.id.settings_activate_service, "field 'activateService'");
        view = finder.findRequiredView(source, R.id.settings_activate_notification_before_expiry, "field 'activateNotificationBeforeExpiry'");
        target.activateNotificationBeforeExpiry = (SwitchCompat) finder.castView(view, R.id.settings_activate_notification_before_expiry, "field 'activateNotificationBeforeExpiry'");
        view = finder.findRequiredView(source, R.id.settings_activate_floating_widget, "field 'activateFloatingWidget'");
        target.activateFloatingWidget = (SwitchCompat) finder.castView(view, R.id.settings_activate_floating_widget, "field 'activateFloatingWidget'");
        view = finder.findRequiredView(source, R.id.settings_activate_floating_widget_always, "field 'activateFloatingWidgetAlways'");
        target.activateFloatingWidgetAlways = (SwitchCompat) finder.castView(view, R.id.settings_activate_floating_widget_always, "field 'activateFloatingWidgetAlways'");
        view = finder.findRequiredView(source, R.id.settings_update_frequency_row, "field 'rowUpdateFrequency'");
        // Row and card containers are stored as plain View with no cast, so any widget type in the
        // layout is accepted for them; the activity only toggles their visibility or attaches
        // click listeners.
        target.rowUpdateFrequency = view;
        view = finder.findRequiredView(source, R.id.settings_setup_number_button, "field 'setupNumberButton'");
        target.setupNumberButton = (Button) finder.castView(view, R.id.settings_setup_number_button, "field 'setupNumberButton'");
        view = finder.findRequiredView(source, R.id.settings_your_number_row, "field 'yourNumberRow'");
        target.yourNumberRow = view;
        view = finder.findRequiredView(source, R.id.settings_your_number_label, "field 'labelYourNumber'");
        target.labelYourNumber = (TextView) finder.castView(view, R.id.settings_your_number_label, "field 'labelYourNumber'");
        view = finder.findRequiredView(source, R.id.settings_notification_days_before_expiry_row, "field 'rowNotificationBeforeValues'");
        target.rowNotificationBeforeValues = view;
        view = finder.findRequiredView(source, R.id.settings_notification_data_below_row, "field 'rowNotificationDataBellow'");
        target.rowNotificationDataBellow = view;
        view = finder.findRequiredView(source, R.id.settings_activate_floating_widget_always_row, "field 'rowActivateFloatingWidgetAlways'");
        target.rowActivateFloatingWidgetAlways = view;
        view = finder.findRequiredView(source, R.id.settings_card_notifications, "field 'cardNotifications'");
        target.cardNotifications = view;
        view = finder.findRequiredView(source, R.id.settings_card_floating_widget, "field 'cardFloatingWidget'");
        target.cardFloatingWidget = view;
        view = finder.findRequiredView(source, R.id.settings_notification_data_below_label, "field 'notificationDataBelow'");
        target.notificationDataBelow = (TextView) finder.castView(view, R.id.settings_notification_data_below_label, "field 'notificationDataBelow'");
        view = finder.findRequiredView(source, R.id.settings_update_frequency_label, "field 'updateFrequency'");
        target.updateFrequency = (TextView) finder.castView(view, R.id.settings_update_frequency_label, "field 'updateFrequency'");
        view = finder.findRequiredView(source, R.id.settings_activate_notification_before_seven_days, "field 'showNotificationSevenDaysBeforeExpiry'");
        // The three expiry checkboxes are package-private in SettingsActivity, and this assignment
        // can reach them only because both classes sit in the same package.
        target.showNotificationSevenDaysBeforeExpiry = (CheckBox) finder.castView(view, R.id.settings_activate_notification_before_seven_days, "field 'showNotificationSevenDaysBeforeExpiry'");
        view = finder.findRequiredView(source, R.id.settings_activate_notification_before_three_days, "field 'showNotificationThreeDaysBeforeExpiry'");
        target.showNotificationThreeDaysBeforeExpiry = (CheckBox) finder.castView(view, R.id.settings_activate_notification_before_three_days, "field 'showNotificationThreeDaysBeforeExpiry'");
        view = finder.findRequiredView(source, R.id.settings_activate_notification_before_one_day, "field 'showNotificationOneDayBeforeExpiry'");
        target.showNotificationOneDayBeforeExpiry = (CheckBox) finder.castView(view, R.id.settings_activate_notification_before_one_day, "field 'showNotificationOneDayBeforeExpiry'");
    }
    /**
     * Sets every field that bind assigned back to null, so the activity stops holding the views;
     * any of these fields read after unbinding gives null.
     */
    @Override public void unbind(T target) {
        target.activateService = null;
        target.activateNotificationBeforeExpiry = null;
        target.activateFloatingWidget = null;
        target.activateFloatingWidgetAlways = null;
        target.rowUpdateFrequency = null;
        target.setupNumberButton = null;
        target.yourNumberRow = null;
        target.labelYourNumber = null;
        target.rowNotificationBeforeValues = null;
        target.rowNotificationDataBellow = null;
        target.rowActivateFloatingWidgetAlways = null;
        target.cardNotifications = null;
        target.cardFloatingWidget = null;
        target.notificationDataBelow = null;
        target.updateFrequency = null;
        target.showNotificationSevenDaysBeforeExpiry = null;
        target.showNotificationThreeDaysBeforeExpiry = null;
        target.showNotificationOneDayBeforeExpiry = null;
    }
}
