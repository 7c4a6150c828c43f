/*
 * Exercises the features that talk to the operator's HTTP API by running the real app classes
 * against a local OperatorServer whose output is captured in serverLog. Each test resets static
 * state, starts a fresh server, drives activities or services, and then checks views, shared
 * preferences, files and how many requests the log shows. The server is stopped after every test
 * so the next one can bind again. The app's work runs on other threads, so the tests wait on
 * conditions with waitFor, and a few checks for no change sleep briefly before asserting.
 */
package bf.airtel.airbalance;

import static bf.airtel.airbalance.TestSupport.latestToast;
import static bf.airtel.airbalance.TestSupport.nextStartedService;
import static bf.airtel.airbalance.TestSupport.runService;
import static bf.airtel.airbalance.TestSupport.text;
import static bf.airtel.airbalance.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.services.SettingsUpdatedService;
import bf.airtel.airbalance.ui.HomeActivity;
import bf.airtel.airbalance.ui.NumberVerificationActivity;
import bf.airtel.airbalance.utils.Utils;
import bf.airtel.airbalance.views.TouchlessViewPager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import operator.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that go through the operator's web API, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    /**
     * Holds everything the server prints. requests() counts substrings in it, so it must be the
     * same buffer the server's PrintStream writes to.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private OperatorServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The log is written in UTF-8, the charset requests() decodes it with.
        server = OperatorServer.start(10000, new File("stubs"), new PrintStream(serverLog, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts occurrences of part in the log. split with limit -1 keeps trailing empty pieces, so
     * "a/balance b/balance" split on "/balance" gives 3 pieces, hence 2. Pattern.quote makes
     * characters such as '?' or '.' in part literal.
     */
    private int requests(String part) {
        String log = new String(serverLog.toByteArray(), StandardCharsets.UTF_8);
        return log.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void checkBalanceFromHomeShowsAndStoresTheServersAnswer() throws Exception {
        // The balance checked is the one for the stored number, and the assertions below are the
        // server's answer for this number.
        Utils.setMsisdn(app, "22675000000");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.checkBalanceButton).performClick();
        // The click only queues a service start; runService then runs it, because Robolectric does
        // not run started services by itself.
        runService(BalanceCheckerService.class, nextStartedService());
        // The wait covers the service's network call and the update of the label on the main
        // thread.
        waitFor("the balance", new Callable<Boolean>() {
            public Boolean call() { return "150 F CFA".equals(text(home, R.id.label_balance_remaining_credit)); }
        });
        assertEquals("3 Mo", text(home, R.id.label_bundle_remaining_data));
        assertEquals(View.VISIBLE, home.findViewById(R.id.other_bundle_row).getVisibility());
        assertEquals("Bonus:", text(home, R.id.other_bundle_name));
        assertEquals("100 Mo (20/06/30)", text(home, R.id.other_bundle_info));
        // The credit is also stored as the long 150, separately from the label text.
        assertEquals(150, app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).getLong("__balance_remaining_credit", 0));

        // A number the operator doesn't know: 404, and what was stored stays.
        Utils.setMsisdn(app, "22676000000");
        // Running pending main-looper work first lets the first check settle before the second
        // click.
        TestSupport.idle();
        home.findViewById(R.id.checkBalanceButton).performClick();
        runService(BalanceCheckerService.class, nextStartedService());
        waitFor("the request", new Callable<Boolean>() {
            public Boolean call() { return requests("msisdn=22676000000") == 1; }
        });
        // The pause and the idle give a failed answer time to reach the screen, so the unchanged
        // label and preference are checked after the app could have reacted.
        Thread.sleep(200);
        TestSupport.idle();
        assertEquals("150 F CFA", text(home, R.id.label_balance_remaining_credit));
        assertEquals(150, app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).getLong("__balance_remaining_credit", 0));

        // No number set: a toast and no request.
        Utils.setMsisdn(app, "");
        home.findViewById(R.id.checkBalanceButton).performClick();
        runService(BalanceCheckerService.class, nextStartedService());
        TestSupport.idle();
        assertEquals("Veuillez saisir votre numéro dans les paramètres", latestToast());
        // A count of 2 means only the two earlier checks reached /balance; the empty number was
        // turned down before any request was made.
        assertEquals(2, requests("/balance"));
    }

    @Test
    public void anEnglishExpiryDateIsReadOnAFrenchDevice() throws Exception {
        Utils.setMsisdn(app, "22677000000");
        Locale locale = Locale.getDefault();
        // With a French default locale, a locale-dependent month parser would not read an English
        // month such as "Dec", which the stored validity below requires.
        Locale.setDefault(Locale.FRANCE);
        try {
            // Starting the service directly with EXTRA_FROM_USER skips the home screen. The wait
            // ends when a credit of 700 has been stored.
            runService(BalanceCheckerService.class, new Intent(app, BalanceCheckerService.class).putExtra(BalanceCheckerService.EXTRA_FROM_USER, true));
            waitFor("the balance", new Callable<Boolean>() {
                public Boolean call() { return app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).getLong("__balance_remaining_credit", 0) == 700; }
            });
        } finally {
            // Restoring the locale in finally keeps the French default out of later tests in the
            // same JVM.
            Locale.setDefault(locale);
        }
        // The expected time is parsed with the English "MMM dd yyyy" pattern in the default time
        // zone, so it matches only if the app parses the same way.
        assertEquals(new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH).parse("Dec 31 2030").getTime(),
                app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).getLong("__bundle_validity", 0));
    }

    @Test
    public void answersCutShortChangeNothing() throws Exception {
        // The regular server is stopped to free the port. A bare HttpsServer with the same TLS
        // setup answers every request with a 200 that announces 100 bytes but sends only the 5 of
        // {"s": and then closes.
        server.stop();
        HttpsServer cut = HttpsServer.create(new InetSocketAddress("127.0.0.1", 10000), 0);
        cut.setHttpsConfigurator(new HttpsConfigurator(OperatorServer.ssl(new File("stubs"))));
        final AtomicInteger requests = new AtomicInteger();
        cut.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write("{\"s\":".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            }
        });
        cut.start();
        try {
            Utils.setMsisdn(app, "22674123456");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.checkBalanceButton).performClick();
            runService(BalanceCheckerService.class, nextStartedService());
            // The wait ends once three requests have reached the handler, counted by the atomic
            // because the handler runs on the server's threads.
            waitFor("the requests", new Callable<Boolean>() {
                public Boolean call() { return requests.get() == 3; }
            });
            // The pause gives the truncated answers time to be read and handled before the checks.
            Thread.sleep(300);
            TestSupport.idle();
            // 0 F CFA is the initial display and no airtel_internet.json was written, so a
            // cut-short answer neither updates the balance nor saves content.
            assertEquals("0 F CFA", text(home, R.id.label_balance_remaining_credit));
            assertFalse(new File(app.getFilesDir(), "airtel_internet.json").exists());
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void numberVerificationByTheCodeTheServerSendsBySms() throws Exception {
        final NumberVerificationActivity activity = Robolectric.buildActivity(NumberVerificationActivity.class).setup().get();
        EditText number = (EditText) activity.findViewById(R.id.number);
        final EditText code = (EditText) activity.findViewById(R.id.code);
        final TouchlessViewPager pager = (TouchlessViewPager) activity.findViewById(R.id.view_pager);

        // The app turns this 8-digit number down with a toast and makes no request_code call.
        number.setText("12345678");
        activity.findViewById(R.id.request_code_button).performClick();
        TestSupport.idle();
        assertEquals("Veuillez saisir un numéro Airtel valide", latestToast());
        assertEquals(0, requests("request_code"));

        // An accepted number moves the pager to page 1 once the request succeeds, through code,
        // since TouchlessViewPager ignores touches.
        number.setText("74123456");
        activity.findViewById(R.id.request_code_button).performClick();
        waitFor("page 1", new Callable<Boolean>() {
            public Boolean call() { return pager.getCurrentItem() == 1; }
        });
        assertEquals("74123456", text(activity, R.id.number_to_validate));

        // Validating with an empty code is turned down locally with a toast.
        activity.findViewById(R.id.validate_code_button).performClick();
        TestSupport.idle();
        assertEquals("Veuillez saisir le code de vérification", latestToast());

        // Takes the first line the server logged after "SMS ". It must read "Internet ->
        // 22674123456 | " followed by the body, so the 74123456 typed in was sent with 226 in
        // front.
        String sms = new String(serverLog.toByteArray(), StandardCharsets.UTF_8).split("SMS ")[1].split("\n")[0];
        assertTrue(sms, sms.startsWith("Internet -> 22674123456 | "));
        final String body = sms.substring(sms.indexOf(" | ") + 3);
        // The code is whatever follows the first ':' in the body; for a body "Code:4821" it would
        // be "4821".
        final String sent = body.substring(body.indexOf(':') + 1);
        // Choosing a code that differs from the one sent makes the server refuse it, and the
        // screen must stay open.
        code.setText(sent.equals("0000") ? "0001" : "0000");
        activity.findViewById(R.id.validate_code_button).performClick();
        waitFor("the server's refusal", new Callable<Boolean>() {
            public Boolean call() { return "Code invalide".equals(latestToast()); }
        });
        assertFalse(activity.isFinishing());

        // An SMS from another sender changes nothing; the server's SMS fills the code and validates.
        code.setText("");
        // SmsReceiver ignores a sender other than its expected origin, so the emptied field stays
        // empty.
        app.sendBroadcast(TestSupport.smsReceived("Promo", "Gagnez un bonus:9999"));
        TestSupport.idle();
        assertEquals("", code.getText().toString());
        // Drains the service starts queued so far, so the checks at the end see only those caused
        // by validation.
        while (nextStartedService() != null) { }
        // The body comes from the sender "Internet"; the field is filled with the code only if
        // SmsReceiver accepts that sender.
        app.sendBroadcast(TestSupport.smsReceived("Internet", body));
        waitFor("the screen to close", new Callable<Boolean>() {
            public Boolean call() { return activity.isFinishing(); }
        });
        assertEquals(sent, code.getText().toString());
        // A successful validation stores the full number, then starts SettingsUpdatedService and a
        // balance check marked as from the user, in that order.
        assertEquals("22674123456", Utils.getMsisdn(app));
        assertEquals(SettingsUpdatedService.class.getName(), nextStartedService().getComponent().getClassName());
        Intent check = nextStartedService();
        assertEquals(BalanceCheckerService.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra(BalanceCheckerService.EXTRA_FROM_USER, false));
    }

    @Test
    public void contentUpdateRefreshesTheListsAndIsSavedForTheNextStart() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView classic = (RecyclerView) home.findViewById(R.id.list_forfaits_classic);
        // The wait ends when the first classic row shows the server's bundle rather than what was
        // there before.
        waitFor("the server's bundles", new Callable<Boolean>() {
            public Boolean call() { return "Forfait 5 Go".equals(text(classic.getChildAt(0), R.id.offer)); }
        });
        assertEquals(2, classic.getChildCount());
        // The fetched content is saved to airtel_internet.json in the app's files directory,
        // including bundles not checked on screen.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "airtel_internet.json").toPath()),
                StandardCharsets.UTF_8).contains("Forfait 20 Go"));

        TestSupport.reset(); // as in a new process: the file is read again
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The second start makes its own /version request, while /changelog has still been
        // requested only once, yet the list shows the server's bundle: it came from the saved
        // file.
        waitFor("the second update check", new Callable<Boolean>() {
            public Boolean call() { return requests("/version") == 2; }
        });
        RecyclerView nextClassic = (RecyclerView) next.findViewById(R.id.list_forfaits_classic);
        assertEquals("Forfait 5 Go", text(nextClassic.getChildAt(0), R.id.offer));
        assertEquals(1, requests("/changelog"));
    }

    @Test
    public void updateCheckOffersTheNewVersionAndRemindMeLaterKeepsTheNextStartQuiet() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("the update dialog", new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog offers three choices: update (positive), ignore (negative) and later
        // (neutral).
        assertEquals("Mettre à jour", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ignorer", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Plus tard", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // After the neutral choice, a second start shows no dialog and makes no /version request,
        // which keeps the count at 1.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();

        // Clearing the shadow means a null latest dialog afterwards shows that the second start
        // created none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The fixed pause gives a second update check time to happen before asserting that none
        // did.
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, requests("/version"));
    }
}
