/*
 * Seeds the settings preferences and the saved number, opens SettingsActivity and checks the
 * fields it loads from them. It then edits the frequency and the data threshold through their
 * dialogs, turns the service off and saves from the menu. Saving is expected to write every edited
 * value back to the same preferences file, start SettingsUpdatedService and finish the activity.
 * setThreshold types a value into the threshold dialog's edit field and confirms it.
 */
package bf.airtel.airbalance.ui;

import static bf.airtel.airbalance.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.services.SettingsUpdatedService;
import bf.airtel.airbalance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static void setThreshold(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void loadsEditsAndSavesTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("__Settings", Context.MODE_PRIVATE);
        // 120 is expected to show as "2 heures" and 250 as "250 Mo"; false for the expiry notice
        // hides its values row. No "__app_activated" flag is stored, yet the switch starts
        // checked.
        prefs.edit().putInt("__update_frequency", 120).putInt("__data_notification_threshold", 250)
                .putBoolean("__show_notification_before_expiry", false).commit();
        Utils.setMsisdn(app, "22674123456");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.activateService.isChecked());
        assertEquals(View.VISIBLE, settings.rowUpdateFrequency.getVisibility());
        assertEquals(View.GONE, settings.rowNotificationBeforeValues.getVisibility());
        assertEquals("2 heures", settings.updateFrequency.getText().toString());
        assertEquals("250 Mo", settings.notificationDataBelow.getText().toString());
        assertEquals("74123456", settings.labelYourNumber.getText().toString());
        assertEquals("Changer mon numéro", settings.setupNumberButton.getText().toString());
        settings.setupNumberButton.performClick();
        // The change-number button opens NumberVerificationActivity.
        assertEquals(NumberVerificationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Unchecking the switch hides the frequency row, the number row and both the notification
        // and floating-widget cards.
        settings.activateService.setChecked(false);
        for (View hidden : new View[] {settings.rowUpdateFrequency, settings.yourNumberRow, settings.cardNotifications, settings.cardFloatingWidget}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }

        // performClick still works on the hidden row, so the frequency dialog opens, and its first
        // entry gives "15 minutes", saved later as 15.
        settings.rowUpdateFrequency.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("15 minutes", settings.updateFrequency.getText().toString());

        settings.rowNotificationDataBellow.performClick();
        // An empty entry leaves the threshold at 250; "300" replaces it.
        setThreshold("");
        assertEquals("250 Mo", settings.notificationDataBelow.getText().toString());
        settings.rowNotificationDataBellow.performClick();
        setThreshold("300");
        assertEquals("300 Mo", settings.notificationDataBelow.getText().toString());

        // Saving writes "__app_activated" as false, since the switch was turned off, together with
        // 15 and 300, and then starts the service and finishes.
        shadowOf(settings).clickMenuItem(R.id.action_save);
        idle();
        assertFalse(prefs.getBoolean("__app_activated", true));
        assertEquals(15, prefs.getInt("__update_frequency", 0));
        assertEquals(300, prefs.getInt("__data_notification_threshold", 0));
        assertEquals(SettingsUpdatedService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
