/*
 * Lets the user view and change stored preferences: the service switch, expiry notifications, the
 * floating widget, the update frequency, the low-data threshold and the registered phone number.
 * onCreate binds views with ButterKnife and opens the private "__Settings" preferences, and
 * setupUI copies stored values into the widgets and wires listeners and dialogs. Pending choices
 * live only in the widgets, with the frequency kept as an Integer tag on updateFrequency and the
 * threshold as a String tag on notificationDataBelow. Nothing is written until the save menu
 * action posts saveRunnable, which commits everything at once, starts SettingsUpdatedService and
 * closes the screen.
 */
package bf.airtel.airbalance.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.services.SettingsUpdatedService;
import bf.airtel.airbalance.utils.Constants;
import bf.airtel.airbalance.utils.KitkatToast;
import bf.airtel.airbalance.utils.Utils;

import butterknife.Bind;
import butterknife.ButterKnife;

public class SettingsActivity extends AnimatedActivity {

    /**
     * These fields are null until ButterKnife.bind runs in onCreate, and they must stay
     * non-private because the binder assigns them directly.
     */
    @Bind(R.id.settings_activate_service)
    public SwitchCompat activateService;

    @Bind(R.id.settings_activate_notification_before_expiry)
    public SwitchCompat activateNotificationBeforeExpiry;

    @Bind(R.id.settings_activate_floating_widget)
    public SwitchCompat activateFloatingWidget;

    @Bind(R.id.settings_activate_floating_widget_always)
    public SwitchCompat activateFloatingWidgetAlways;

    @Bind(R.id.settings_update_frequency_row)
    public View rowUpdateFrequency;

    @Bind(R.id.settings_setup_number_button)
    public Button setupNumberButton;

    @Bind(R.id.settings_your_number_row)
    public View yourNumberRow;

    @Bind(R.id.settings_your_number_label)
    public TextView labelYourNumber;

    @Bind(R.id.settings_notification_days_before_expiry_row)
    public View rowNotificationBeforeValues;

    @Bind(R.id.settings_notification_data_below_row)
    public View rowNotificationDataBellow;

    @Bind(R.id.settings_activate_floating_widget_always_row)
    public View rowActivateFloatingWidgetAlways;

    @Bind(R.id.settings_card_notifications)
    public View cardNotifications;

    @Bind(R.id.settings_card_floating_widget)
    public View cardFloatingWidget;

    @Bind(R.id.settings_notification_data_below_label)
    public TextView notificationDataBelow;

    @Bind(R.id.settings_update_frequency_label)
    public TextView updateFrequency;

    @Bind(R.id.settings_activate_notification_before_seven_days)
    CheckBox showNotificationSevenDaysBeforeExpiry;

    @Bind(R.id.settings_activate_notification_before_three_days)
    CheckBox showNotificationThreeDaysBeforeExpiry;

    @Bind(R.id.settings_activate_notification_before_one_day)
    CheckBox showNotificationOneDayBeforeExpiry;

    /**
     * Created during construction on the main thread, so it posts to the main looper and
     * saveRunnable may read widgets safely from there.
     */
    private Handler mHandler = new Handler();

    /**
     * Set in onCreate before setupUI reads it; setupUI, saveRunnable and
     * getCurrentUpdateFrequencyIndex all use this one preferences file and the same key names.
     */
    private SharedPreferences mPrefs;

    /**
     * Parallel to mUpdateFrequencyValues: label i names value i, and the dialog indexes both
     * arrays with the same position, so the arrays must keep the same order and the values array
     * must be at least as long.
     */
    private String[] mUpdateFrequencyKeys;
    private int[] mUpdateFrequencyValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run before setupUI, otherwise every bound field below would still be null.
        ButterKnife.bind(this);

        mPrefs = getSharedPreferences("__Settings", Context.MODE_PRIVATE);

        setupUI();
    }


    private void setupUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);


        // Loaded before the first call to getCurrentUpdateFrequencyIndex below, which searches
        // mUpdateFrequencyValues.
        mUpdateFrequencyKeys = getResources().getStringArray(R.array.mUpdateFrequencyKeys);
        mUpdateFrequencyValues = getResources().getIntArray(R.array.mUpdateFrequencyValues);

        // Listeners are attached before the stored values are applied so that loading can adjust
        // visibility; setChecked only notifies when the state actually changes, so if a stored
        // value matches the layout's initial state the rows keep the visibility the layout gives
        // them.
        activateService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching the service off hides the frequency row, the number row and both
                // cards; the controls inside keep their state and are still saved.
                rowUpdateFrequency.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                yourNumberRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                cardNotifications.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                cardFloatingWidget.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        activateNotificationBeforeExpiry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rowNotificationBeforeValues.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });


        // get settings
        activateService.setChecked(mPrefs.getBoolean("__app_activated", true));
        activateNotificationBeforeExpiry.setChecked(mPrefs.getBoolean("__show_notification_before_expiry", true));
        activateFloatingWidget.setChecked(mPrefs.getBoolean("__show_floating_widget", true));
        activateFloatingWidgetAlways.setChecked(mPrefs.getBoolean("__show_floating_widget_always", false));
        showNotificationOneDayBeforeExpiry.setChecked(mPrefs.getBoolean("__show_notification_one_day_before_expiry", true));
        showNotificationThreeDaysBeforeExpiry.setChecked(mPrefs.getBoolean("__show_notification_three_days_before_expiry", true));
        showNotificationSevenDaysBeforeExpiry.setChecked(mPrefs.getBoolean("__show_notification_seven_days_before_expiry", true));

        updateNumber();
        setupNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, NumberVerificationActivity.class));
            }
        });


        // update frequency
        // Build update frequency dialog content
        rowUpdateFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Fréquence de mis à jour")
                        .setSingleChoiceItems(mUpdateFrequencyKeys, getCurrentUpdateFrequencyIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is held only on the label, text as the key and tag as
                                // the matching Integer value that saveRunnable persists; leaving
                                // the dialog without picking keeps the previous choice.
                                updateFrequency.setText(mUpdateFrequencyKeys[which]);
                                updateFrequency.setTag(mUpdateFrequencyValues[which]);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // The tag is still null here, so the index comes from the stored frequency; a stored value
        // missing from the array gives index 0, and the first option's value is then what a save
        // writes.
        int i = getCurrentUpdateFrequencyIndex();
        updateFrequency.setText(mUpdateFrequencyKeys[i]);
        updateFrequency.setTag(mUpdateFrequencyValues[i]);


        rowNotificationDataBellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.settings_dialog_prompt_text_field, null);
                final EditText editText = (EditText) view.findViewById(android.R.id.edit);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The tag is always a String here because it is set from preferences below before
                // any click can happen, so the field opens on the current threshold.
                editText.setText((String) notificationDataBelow.getTag());

                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Avertir quand il reste")
                        .setView(view)
                        .setPositiveButton("Définir", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String s = editText.getText().toString();
                                // Empty input, or one too long for an int, is ignored, and the
                                // previous threshold stays.
                                if (!TextUtils.isEmpty(s) && s.length() < 10) {
                                    // At most nine digits get through, and 999999999 is below the
                                    // int limit of 2147483647, so the parseInt in saveRunnable
                                    // cannot overflow; the tag keeps the raw digits while the text
                                    // adds the unit.
                                    notificationDataBelow.setTag(s);
                                    notificationDataBelow.setText(s.concat(" Mo"));
                                }
                            }
                        }).setNegativeButton("Annuler", null)
                        .show();
            }
        });

        // The threshold is stored as an int but kept as a String on the tag, matching what the
        // dialog writes.
        String s = String.valueOf(mPrefs.getInt("__data_notification_threshold", Constants.DEFAULT_DATA_THRESHOLD_IN_MO));
        notificationDataBelow.setTag(s);
        notificationDataBelow.setText(s.concat(" Mo"));

    }

    /**
     * Called from setupUI and again from onResume, so the label refreshes when the user comes back
     * from NumberVerificationActivity.
     */
    private void updateNumber() {
        String number = Utils.getMsisdn(this);
        if (!TextUtils.isEmpty(number) && Utils.isValidAirtelNumber(number)) {
            // Only the first occurrence of "226" is removed, so "22612345678" is shown as
            // "12345678"; when the number is missing or invalid the label text is left as it was.
            labelYourNumber.setText(number.replaceFirst("226", ""));
            setupNumberButton.setText("Changer mon numéro");
        } else {
            setupNumberButton.setText("Définir mon numéro");
        }
        // The tag gets the raw number in both branches, including an empty, null or invalid one.
        labelYourNumber.setTag(number);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save runs on a later pass of the main looper through mHandler, after this callback
        // returns true.
        if (item.getItemId() == R.id.action_save) {
            mHandler.post(saveRunnable);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every setting in one editor and commits it, so the values are saved together or not
     * at all; the casts rely on the Integer tag on updateFrequency and the digit-only String tag
     * on notificationDataBelow set in setupUI.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            // see updateFrequency label tag for the chosen value
            boolean saved =
                    mPrefs.edit()
                            .putBoolean("__app_activated", activateService.isChecked())
                            .putBoolean("__show_notification_before_expiry", activateNotificationBeforeExpiry.isChecked())
                            .putBoolean("__show_floating_widget", activateFloatingWidget.isChecked())
                            .putBoolean("__show_floating_widget_always", activateFloatingWidgetAlways.isChecked())
                            .putBoolean("__show_notification_one_day_before_expiry", showNotificationOneDayBeforeExpiry.isChecked())
                            .putBoolean("__show_notification_three_days_before_expiry", showNotificationThreeDaysBeforeExpiry.isChecked())
                            .putBoolean("__show_notification_seven_days_before_expiry", showNotificationSevenDaysBeforeExpiry.isChecked())
                            .putInt("__update_frequency", (Integer) updateFrequency.getTag())
                            .putInt("__data_notification_threshold", Integer.parseInt((String) notificationDataBelow.getTag()))
                            .commit();
            // commit writes synchronously and reports the result; on failure the screen stays open
            // with the edits intact so saving can be tried again.
            if (saved) {
                // The service is started only after a successful write, so it sees the new values
                // when it runs.
                startService(new Intent(SettingsActivity.this, SettingsUpdatedService.class));
                toast("Enrégistré");
                finish();
            } else {
                toast("Non enrégistré. Erreur survenue");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the number is read twice on first start.
        updateNumber();
    }

    private void toast(String message) {
        KitkatToast.show(this, message);
    }


    /**
     * Returns the position of the current frequency in mUpdateFrequencyValues, taken from the
     * label's tag or, before any choice, from preferences with the constant default.
     */
    private int getCurrentUpdateFrequencyIndex() {
        Integer o = (Integer) updateFrequency.getTag();
        if (o == null)
            // defaults
            o = mPrefs.getInt("__update_frequency", Constants.DEFAULT_UPDATE_FREQUENCY);
        int i = 0;
        // o is unboxed for each comparison and the first match wins; with values {15, 30, 60}, a
        // current value of 30 gives 1, and a value not in the array gives 0.
        for (; i < mUpdateFrequencyValues.length; i++)
            if (mUpdateFrequencyValues[i] == o)
                return i;
        return 0;
    }
}
