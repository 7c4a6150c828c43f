/*
 * Drives HomeActivity under Robolectric to check the balance screen from end to end. Stored
 * preferences and the saved number decide what it first shows, and a posted BalanceCheckedEvent
 * updates it. Clicks on cards, offer rows, dialogs, the toolbar menu and the drawer become started
 * intents or permission requests, which the tests read back through Robolectric's shadows. Every
 * test builds a fresh activity with start() after setUp has called TestSupport.reset. Dialog flows
 * go through clickPositive and clickItem, which act on the latest shown dialog and then idle so
 * that queued work has run before anything is asserted.
 */
package bf.airtel.airbalance.ui;

import static bf.airtel.airbalance.TestSupport.idle;
import static bf.airtel.airbalance.TestSupport.latestToast;
import static bf.airtel.airbalance.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.TestSupport;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private HomeActivity start() {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out and the RecyclerViews have bound children to count.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void showsStoredBalanceNumberAndTheBundlesOfTheDataFile() {
        // The values are committed before the activity is built, so they are in the preferences
        // file when it reads them; 2048 Ko is expected to show as 2048 / 1024 = "2 Mo".
        app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).edit()
                .putLong("__balance_remaining_credit", 750)
                .putLong("__bundle_data_remaining", 2048)
                .commit();
        // The full number "22674123456" is saved, but the drawer header is expected to show only
        // its last eight digits, "74123456".
        Utils.setMsisdn(app, "22674123456");

        HomeActivity home = start();

        assertEquals("750 F CFA", text(home, R.id.label_balance_remaining_credit));
        assertEquals("2 Mo", text(home, R.id.label_bundle_remaining_data));
        // No expiry and no update time were stored, so both labels fall back to "-".
        assertEquals("-", text(home, R.id.label_bundle_expiry));
        assertEquals("-", text(home, R.id.label_last_update));
        assertEquals(View.GONE, home.findViewById(R.id.other_bundle_row).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.grant_permission_notice).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.current_balance_notice).getVisibility());
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("74123456", text(header, R.id.phone));
        RecyclerView classic = (RecyclerView) home.findViewById(R.id.list_forfaits_classic);
        RecyclerView daily = (RecyclerView) home.findViewById(R.id.list_forfaits_jour);
        // getChildCount counts only bound rows, so this needs the layout pass done by setup(); the
        // third classic row is index 2.
        assertEquals(3, classic.getChildCount());
        assertEquals("Forfait 10 Go", text(classic.getChildAt(2), R.id.offer));
        assertEquals(3, daily.getChildCount());
        assertEquals("Pass Jour 50 Mo", text(daily.getChildAt(0), R.id.offer));

        // An event with an extra bundle shows its row; data below 1024 Ko stays in Ko.
        OttoBus.getIt().post(new BalanceCheckedEvent(512, 0, 0, 0, 3072, 0, "Bonus", null));
        // Asserted without idling, so the screen must be updated while post runs; 512 Ko is below
        // 1024 and stays in Ko.
        assertEquals("512 Ko", text(home, R.id.label_bundle_remaining_data));
        assertEquals(View.VISIBLE, home.findViewById(R.id.other_bundle_row).getVisibility());
        assertEquals("Bonus:", text(home, R.id.other_bundle_name));
        // 3072 Ko becomes 3072 / 1024 = "3 Mo"; the brackets stay empty for this event.
        assertEquals("3 Mo ()", text(home, R.id.other_bundle_info));
    }

    @Test
    public void cardHeaderFoldsAndUnfoldsItsBody() {
        HomeActivity home = start();
        // The card sits two levels above the check-balance button: its first child is the
        // clickable header and its second is the body that gets folded.
        ViewGroup card = (ViewGroup) home.findViewById(R.id.checkBalanceButton).getParent().getParent();
        View header = card.getChildAt(0);

        // The first click folds the card, hiding the body and the "sep" view and setting the
        // "info" label to "Afficher"; the second click undoes all three.
        header.performClick();
        assertEquals(View.GONE, card.getChildAt(1).getVisibility());
        assertEquals("Afficher", ((android.widget.TextView) header.findViewWithTag("info")).getText().toString());
        assertEquals(View.GONE, header.findViewWithTag("sep").getVisibility());

        header.performClick();
        assertEquals(View.VISIBLE, card.getChildAt(1).getVisibility());
        assertEquals("Réduire", ((android.widget.TextView) header.findViewWithTag("info")).getText().toString());
        assertEquals(View.VISIBLE, header.findViewWithTag("sep").getVisibility());
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void subscribeAsksTwiceThenDialsTheBundlesUssd() {
        HomeActivity home = start();
        RecyclerView classic = (RecyclerView) home.findViewById(R.id.list_forfaits_classic);

        // Subscribing asks for confirmation twice; with CALL_PHONE not yet granted, the activity
        // shows a toast and requests the permission instead of calling.
        classic.getChildAt(0).findViewById(R.id.subscribe).performClick();
        clickPositive();
        clickPositive();
        assertEquals("Veuillez autoriser l'application Airtel Internet à passer des appels (faire des requêtes USSD)", latestToast());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action; the
        // null that follows shows that no call was started as well.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());

        // After the grant, the same two confirmations lead to ACTION_CALL, with the trailing '#'
        // percent-encoded as %23.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        idle();
        classic.getChildAt(0).findViewById(R.id.subscribe).performClick();
        clickPositive();
        clickPositive();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*103*1000%23", call.getDataString());
    }

    @Test
    public void bandwidthAndInternetDirectDialTheirCodes() {
        // Granted before the activity starts, so each dialog choice calls straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        HomeActivity home = start();

        home.findViewById(R.id.manage_internet_bandwidth).performClick();
        // Picks the third entry of the bandwidth list.
        clickItem(2);
        assertEquals("tel:*103*4*3%23", shadowOf(home).getNextStartedActivity().getDataString());

        // Idling between the flows lets the previous dialog's work finish before the next menu
        // opens.
        idle();
        home.findViewById(R.id.manage_pay_as_you_go).performClick();
        clickItem(0);
        assertEquals("tel:*103*31%23", shadowOf(home).getNextStartedActivity().getDataString());
        idle();
        home.findViewById(R.id.manage_pay_as_you_go).performClick();
        clickItem(1);
        assertEquals("tel:*103*32%23", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void dataToggleSwitchesMobileDataAndTheMenuFollows() {
        HomeActivity home = start();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's state must be set and the looper idled before the menu title is read, or it
        // would not yet reflect that data is on.
        shadowOf(telephony).setDataEnabled(true);
        idle();
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_toggle_mobile_data);
        assertEquals("Désactiver les données mobiles", item.getTitle().toString());

        // Selecting the item while data is on turns it off.
        home.onOptionsItemSelected(item);
        idle();
        assertFalse(telephony.isDataEnabled());

        // The device then reports that data is off.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast is what makes the menu title
        // switch back to the enabling text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("Activer les données mobiles", item.getTitle().toString());

        home.onOptionsItemSelected(item);
        idle();
        assertTrue(telephony.isDataEnabled());
    }

    /** Lets the drawer's slide run its frames, as the device's drawing would. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms give one second of looper time, and each computeScroll advances
        // the drawer's scroller by one frame.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * Builds the smallest ResolveInfo that lets the package manager match an intent to the named
     * package and class.
     */
    private static ResolveInfo activity(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void drawerItemsStartTheirScreensAndIntents() throws Exception {
        HomeActivity home = start();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: the menu id at index i must start the activity
        // class at index i.
        int[] items = {R.id.action_settings, R.id.action_tips, R.id.action_infos_utiles, R.id.action_help, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, TipsActivity.class, InfosUtilesActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        nav.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = null;
        // The share intent is not started during the click, so the test polls every 20 ms up to
        // 250 times, about five seconds, before reading it.
        for (int i = 0; i < 250 && share == null; i++) {
            Thread.sleep(20);
            share = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_app_message), share.getStringExtra(Intent.EXTRA_TEXT));

        nav.getMenu().performIdentifierAction(R.id.action_rate, 0);
        assertEquals("market://details?id=bf.airtel.airbalance", shadowOf(home).getNextStartedActivity().getDataString());

        // The operator services app: its store page, on the web when there is no store app.
        shadowOf(app).checkActivities(true);
        String page = "https://play.google.com/store/apps/details?id=bf.airtel.airtelservices";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), activity("browser", "Browser"));
        nav.getMenu().performIdentifierAction(R.id.action_app_airtel_services, 0);
        assertEquals(page, shadowOf(home).getNextStartedActivity().getDataString());
        // ... and the app itself once it is installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("bf.airtel.airtelservices");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, activity("bf.airtel.airtelservices", "bf.airtel.airtelservices.Main"));
        shadowOf(app).checkActivities(false);
        nav.getMenu().performIdentifierAction(R.id.action_app_airtel_services, 0);
        assertEquals("bf.airtel.airtelservices.Main", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // The menu key toggles the drawer, and settle lets the slide finish before its state is
        // checked.
        pressMenuKey(home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        pressMenuKey(home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Presses the menu key as Android delivers it: down, then up, to the window's decor view. */
    private static void pressMenuKey(HomeActivity home) {
        View decor = home.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }
}
