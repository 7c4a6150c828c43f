/*
 * Two-page screen that verifies a phone number before saving it. The first page takes the number
 * and asks NumberVerificationService to send a code; on success onTaskCompleted copies the number
 * to a label and moves the pager to the second page, where the code is typed or filled in from a
 * VerificationCodeReceivedEvent on the Otto bus. A successful validation saves the prefixed number
 * through Utils, starts the settings and balance services and finishes. View changes are posted to
 * a Handler made on the main thread, so they run there whichever thread delivers a callback or
 * event.
 */
package bf.airtel.airbalance.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.VerificationCodeReceivedEvent;
import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.services.SettingsUpdatedService;
import bf.airtel.airbalance.utils.KitkatToast;
import bf.airtel.airbalance.utils.NumberVerificationService;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.utils.Utils;
import bf.airtel.airbalance.views.TouchlessViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import org.json.JSONObject;

public class NumberVerificationActivity extends AnimatedActivity
        implements NumberVerificationService.OnTaskFinishedListener {

    private static final String TAG = NumberVerificationActivity.class.getSimpleName();

    @Bind(R.id.view_pager)
    TouchlessViewPager viewPager;
    @Bind(R.id.number)
    EditText numberEditText;
    @Bind(R.id.code)
    EditText codeEditText;
    @Bind(R.id.number_to_validate)
    TextView numberTextView;
    @Bind(R.id.progress_wheel_a) View progressWheelA;
    @Bind(R.id.progress_wheel_b)
    View progressWheelB;

    /**
     * Created in setupUi with this activity as its listener, so results come back through
     * onTaskError and onTaskCompleted.
     */
    NumberVerificationService numberVerificationService;
    /**
     * Built during activity construction on the main thread, so its posted runnables run on the UI
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_verification);
        ButterKnife.bind(this);
        // Registration must precede any code event; onDestroy undoes it so the bus stops
        // delivering to a destroyed activity.
        OttoBus.getIt().register(this);
        setupUi();
    }

    @Override
    protected Class getParentActivity() {
        // Up navigation always returns to settings, ignoring the launch extra the base class would
        // read.
        return SettingsActivity.class;
    }

    @Override
    protected void onDestroy() {
        OttoBus.getIt().unregister(this);
        super.onDestroy();
    }

    private void setupUi() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        // The adapter hands back page layouts already in the content view instead of inflating new
        // ones.
        viewPager.setAdapter(adapter);

        numberVerificationService = new NumberVerificationService(this);
        numberVerificationService.setOnTaskFinishedListener(this);
    }

    @OnClick(R.id.request_code_button)
    public void requestCode() {
        String number = numberEditText.getText().toString();
        // Empty input fails before the number check, e.g. "" shows the toast and sends nothing.
        if ( ! TextUtils.isEmpty(number) && Utils.isValidAirtelNumber(number)) {
            hideKeyboard();
            showProgressA(true);
            // The wheel stays visible until the service reports back; both callbacks call
            // hideProgresses.
            numberVerificationService.requestCode(number);
        } else {
            toast("Veuillez saisir un numéro Airtel valide");
        }
    }

    private void toast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posting lets toast be called from service callbacks as well as from click
                // handlers.
                KitkatToast.show(NumberVerificationActivity.this, message);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hide keyboard
        View view = getCurrentFocus();
        if (view != null) {
            // Without a focused view there is no window token to hide the keyboard from, so
            // nothing happens.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Subscribe
    public void onVerificationCodeReceived(final VerificationCodeReceivedEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Filling the field and then calling validateCode submits a received code without
                // a button press.
                codeEditText.setText(event.getVerificationCode());
                validateCode();
            }
        });
    }

    @OnClick(R.id.validate_code_button)
    public void validateCode() {
        String code = codeEditText.getText().toString();
        if ( ! TextUtils.isEmpty(code)) {
            hideKeyboard();
            showProgressB(true);
            // The number is read again from the first page's field, so editing it after the code
            // was sent changes what is validated.
            numberVerificationService.validateCode(code, numberEditText.getText().toString());
        } else {
            toast("Veuillez saisir le code de vérification");
        }
    }

    @OnClick(R.id.change_number_button)
    public void changeNumber() {
        // Goes back to the first page; the code field keeps its content.
        viewPager.setCurrentItem(0);
    }

    @OnClick(R.id.send_code_button)
    public void resendCode() {
        String number = numberEditText.getText().toString();
        if ( ! TextUtils.isEmpty(number) && Utils.isValidAirtelNumber(number)) {
            hideKeyboard();
            // Same checks and service call as requestCode, but it shows wheel B instead of A.
            showProgressB(true);
            numberVerificationService.requestCode(number);
        } else {
            toast("Veuillez saisir un numéro Airtel valide");
        }
    }

    private void showProgressA(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressWheelA.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showProgressB(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressWheelB.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onTaskError(int taskType, int statusCode, String error) {
        // Both wheels are hidden because the callback is handled the same way whichever button
        // started the task.
        hideProgresses();
        Log.e(TAG, "Error " + statusCode + ": " + error);
        toast("Veuillez vérifier votre connexion internet");
    }

    @Override
    public void onTaskCompleted(int taskType, final JSONObject jsonObject) {
        hideProgresses();
        if (taskType == NumberVerificationService.TASK_TYPE_REQUEST_CODE) {
            // A missing "error" field counts as an error, so only an explicit false moves on.
            boolean error = jsonObject.optBoolean("error", true);
            if (error) {
                toast(jsonObject.optString("message"));
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the number being verified on the second page before switching to
                        // it.
                        numberTextView.setText(numberEditText.getText());
                        viewPager.setCurrentItem(1);
                    }
                });
            }
        } else {
            boolean error = jsonObject.optBoolean("error", true);
            // The server message is shown whether validation succeeded or not.
            toast(jsonObject.optString("message"));
            if (!error) {
                // Stores the literal "226" followed by the digits as typed, e.g. "12345678"
                // becomes "22612345678".
                Utils.setMsisdn(this, "226".concat(numberEditText.getText().toString()));
                startService(new Intent(this, SettingsUpdatedService.class));
                checkBalance();
                // finish also plays the close animation from the base class.
                finish();
            }
        }
    }

    private void checkBalance() {
        Intent i = new Intent(this, BalanceCheckerService.class);
        i.putExtra("__extra_from_user", true);
        startService(i);
    }

    private void hideProgresses() {
        showProgressA(false);
        showProgressB(false);
    }

    /**
     * Pager over two fixed pages: index 0 is the request-code layout, index 1 the validate-code
     * layout.
     */
    class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough to
            // match a view to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.layout_request_code;
                    break;
                case 1:
                    resId = R.id.layout_validate_code;
                    break;
            }
            // The page comes from the activity's own layout, found by id rather than inflated or
            // added to the collection.
            return findViewById(resId);
        }
    }
}
