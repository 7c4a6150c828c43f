/*
 * Drives the home screen: it shows the stored balance and bundle state, lists data bundles to
 * subscribe to, and sends USSD requests by placing calls. onCreate binds views, builds the
 * toolbar, drawer and two bundle lists, fills them from DataUtils and renders a balance event
 * rebuilt from preferences. It then registers a broadcast receiver and the Otto bus, and onDestroy
 * undoes both registrations. Fresh balances arrive on the bus as BalanceCheckedEvent. The options
 * menu is cached in mMenu so connectivity broadcasts can relabel the mobile-data toggle, and every
 * purchase or option choice ends in phoneDial, which needs CALL_PHONE.
 */
package bf.airtel.airbalance.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.adapters.HomeBundleListAdapter;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.models.DataBundle;
import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.utils.DataUtils;
import bf.airtel.airbalance.utils.KitkatToast;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.utils.RemoteContentManager;
import bf.airtel.airbalance.utils.Utils;
import bf.airtel.airbalance.views.LinearLayoutManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"unused", "IfCanBeSwitch"})
public class HomeActivity extends AnimatedActivity
        implements
        HomeBundleListAdapter.ListItemClickHandler,
        NavigationView.OnNavigationItemSelectedListener {

    // The view binder assigns these during ButterKnife.bind and sets them back to null in unbind.
    // They are public because the binder writes them directly.
    @Bind(R.id.label_balance_remaining_credit) public TextView balanceRemainingCredit;
    @Bind(R.id.label_bundle_remaining_data) public TextView bundleRemainingData;
    @Bind(R.id.label_bundle_expiry) public TextView bundleExpiry;
    @Bind(R.id.label_last_update) public TextView lastUpdate;
    @Bind(R.id.balance_remaining_credit_row) public View balanceRemainingCreditRow;
    @Bind(R.id.other_bundle_row) public View otherBundleRow;
    @Bind(R.id.other_bundle_name) public TextView otherBundleName;
    @Bind(R.id.other_bundle_info) public TextView otherBundleInfo;

    // There are two lists, classic and daily, each with its own adapter. Both adapters report
    // clicks to this activity through onListItemClick.
    private RecyclerView bundleClassicListView;
    private HomeBundleListAdapter bundleClassicListAdapter;
    private RecyclerView bundleJourListView;
    private HomeBundleListAdapter bundleJourListAdapter;

    // Set by onCreateOptionsMenu and null until the menu is first created. The receiver, onResume
    // and setMobileDataEnabled each check it before use.
    private Menu mMenu;

    // Registered in setupUI and unregistered in onDestroy. Because it is registered without a
    // handler, it runs on the main thread and may touch the menu and views directly.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("Action", action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The state is read again from Utils rather than from the intent. When data is
                // off, the item offers activation with the connect icon, the same mapping
                // updateToggleDataAction uses.
                final boolean noConnectivity = !Utils.isMobileDataActivated(context);

                MenuItem item = mMenu != null ? mMenu.findItem(R.id.action_toggle_mobile_data) : null;
                if (item != null) {
                    item.setTitle(noConnectivity ? R.string.action_activate_mobile_data : R.string.action_deactivate_mobile_data);
                    item.setIcon(noConnectivity ? R.drawable.ic_action_connecter : R.drawable.ic_action_deconnecter);
                }
            } else if ("bf.airtel.airbalance.actions.ACTION_ACCESSIBILITY_SERVICE_STARTED".equals(action)) {
                updateServiceStatus();
            }
        }
    };

    // onBalanceCheckedEvent uses these formats, all with French month names. dateFormat shows the
    // last update time, oExpiryDateFormat the extra bundle's short expiry, and expiryDateFormat
    // the main expiry with a fixed midnight suffix.
    private java.text.SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'à' HH:mm:ss", Locale.FRENCH);
    private SimpleDateFormat oExpiryDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.FRENCH);
    private SimpleDateFormat expiryDateFormat = new SimpleDateFormat("dd MMM yyyy 'à minuit'", Locale.FRENCH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Binding must come before setupUI, because setupUI renders a balance event into the bound
        // TextViews, which would otherwise still be null.
        ButterKnife.bind(this);
        setupUI();

        // Both checks run after setupUI, so the adapters already exist when the remote-content
        // callback calls populateAdapter.
        checkUpdate();
        checkDataUpdate();
    }

    // Configures the version checker with French dialog labels and this package's remote version
    // endpoint, then starts the check.
    private void checkUpdate() {
        WVersionManager versionManager = new WVersionManager(this);
        versionManager.setTitle("Mise à jour disponible");
        versionManager.setVersionContentUrl("https://apps.operator.example:10000/apps/api/" + getPackageName() + "/version?app_code=10");
        versionManager.setUpdateNowLabel("Mettre à jour");
        versionManager.setRemindMeLaterLabel("Plus tard");
        versionManager.setIgnoreThisVersionLabel("Ignorer");
        versionManager.setReminderTimer(1440);
        versionManager.checkVersion();
    }

    // Asks RemoteContentManager for fresh content. Only code 200 refills the bundle lists, and the
    // listener returns false for every code.
    private void checkDataUpdate() {
        RemoteContentManager rcm = new RemoteContentManager(this);
        rcm.setOnReceiveListener(new RemoteContentManager.OnReceiveListener() {
            @Override
            public boolean onReceive(int code, String data) {
                boolean updated = false;
                switch (code) {
                    case 200:
                        populateAdapter();
                        break;
                    default:
                        break;
                }
                return updated;
            }
        });
        rcm.checkUpdate();
    }

    // Reloads both adapters from the DataUtils singleton. setupUI must already have created the
    // adapters.
    private void populateAdapter() {
        bundleClassicListAdapter.setDataBundles(DataUtils.getInstance(this).getClassicBundles());
        bundleJourListAdapter.setDataBundles(DataUtils.getInstance(this).getDailyBundles());
    }

    // Sets up, in order: the toolbar and drawer, the grant-permission button, both bundle lists,
    // the initial balance display, and the receiver and bus registrations that onDestroy later
    // removes.
    private void setupUI() {
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open or
        // closed.
        toggle.syncState();

        // Navigation
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Buttons
        Button button = (Button) findViewById(R.id.grant_permission_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, NumberVerificationActivity.class));
            }
        });

        // List
        bundleClassicListView = (RecyclerView) findViewById(R.id.list_forfaits_classic);
        bundleJourListView   = (RecyclerView) findViewById(R.id.list_forfaits_jour);

        // Nested scrolling is disabled on both lists, so they do not dispatch nested scroll events
        // to a scrolling parent.
        bundleClassicListView.setHasFixedSize(true);
        bundleJourListView.setHasFixedSize(true);
        bundleClassicListView.setNestedScrollingEnabled(false);
        bundleJourListView.setNestedScrollingEnabled(false);
        bundleClassicListView.setLayoutManager(new LinearLayoutManager(this));
        bundleJourListView.setLayoutManager(new LinearLayoutManager(this));

        bundleClassicListAdapter = new HomeBundleListAdapter();
        bundleClassicListAdapter.setListItemClickHandler(this);
        bundleJourListAdapter = new HomeBundleListAdapter();
        bundleJourListAdapter.setListItemClickHandler(this);

        bundleJourListView.setAdapter(bundleJourListAdapter);
        bundleClassicListView.setAdapter(bundleClassicListAdapter);

        // Fills both lists right away from data already held; checkDataUpdate may refill them
        // later.
        populateAdapter();

        // Renders the last stored balance at once, through the same method the bus calls for fresh
        // results.
        onBalanceCheckedEvent(Utils.buildBalanceEventFromPreferences(this));

        // The connectivity action keeps the mobile-data menu item current, and the custom action
        // refreshes the service-status notices.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("bf.airtel.airbalance.actions.ACTION_ACCESSIBILITY_SERVICE_STARTED");
        registerReceiver(mReceiver, intentFilter);

        // Registering enables delivery to onBalanceCheckedEvent. It pairs with the unregister call
        // in onDestroy.
        OttoBus.getIt().register(this);
    }

    // Back first closes an open drawer and only leaves the activity when the drawer is already
    // closed.
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_home, menu);
        // The menu is kept so the receiver, onResume and setMobileDataEnabled can relabel the
        // toggle outside the menu callbacks.
        mMenu = menu;
        return super.onCreateOptionsMenu(mMenu);
    }

    // Runs each time the menu is about to show, so the toggle reflects the current data state.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateToggleDataAction(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    // Labels the toggle from Utils.isMobileDataActivated. With data on it reads deactivate with
    // the disconnect icon; with data off it reads activate with the connect icon. A menu without
    // the item is left untouched.
    private void updateToggleDataAction(Menu menu){
        MenuItem item = menu.findItem(R.id.action_toggle_mobile_data);
        if (item != null) {
            final boolean isConnected = Utils.isMobileDataActivated(this);
            item.setTitle(isConnected ? R.string.action_deactivate_mobile_data : R.string.action_activate_mobile_data);
            item.setIcon(!isConnected ? R.drawable.ic_action_connecter : R.drawable.ic_action_deconnecter);
        }
    }

    // Only the mobile-data toggle is handled here. Other items go to the superclass, and its
    // result is returned.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_toggle_mobile_data:
                toggleMobileData();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // Refreshes the notices and the toggle on every resume, so a number or data state changed
    // while paused shows up.
    @Override
    protected void onResume() {
        super.onResume();
        updateServiceStatus();
        if (mMenu != null) {
            updateToggleDataAction(mMenu);
        }
    }

    // Shows the grant-permission notice when no number is stored and the balance notice when one
    // is. With a number stored, it also writes that number into the drawer header's phone field.
    private void updateServiceStatus() {
        boolean msisdnSet = Utils.isMsisdnSet(this);
        findViewById(R.id.grant_permission_notice).setVisibility(msisdnSet ? View.GONE : View.VISIBLE);
        findViewById(R.id.current_balance_notice).setVisibility(msisdnSet ? View.VISIBLE : View.GONE);

        if (msisdnSet) {

            final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null ) {

                // Takes the first drawer header; if the view, header or field is missing, the
                // update is skipped.
                final View root = navigationView.getHeaderView(0);
                if (root != null) {
                    TextView v = (TextView) root.findViewById(R.id.phone);
                    if (v != null) {
                        // replaceFirst removes only the first occurrence of "226", wherever it
                        // appears. For example, 2261234 displays as 1234.
                        v.setText("".concat(Utils.getMsisdn(this)).replaceFirst("226", ""));
                    }
                }
            }
        }
    }

    // Undoes both registrations made in setupUI. unregisterReceiver throws for a receiver that was
    // never registered, so the two calls must stay paired.
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);

        OttoBus.getIt().unregister(this);
        super.onDestroy();
    }

    // Requests the opposite of the current data state.
    private void toggleMobileData() {
        boolean isDataEnabled = Utils.isMobileDataActivated(this);
        setMobileDataEnabled(!isDataEnabled);
    }

    // Broadcasts the requested state in the enabled extra, and whatever receives that action
    // performs the change. Below API 21 the menu is relabeled at once; on newer versions that is
    // left to the connectivity receiver and onResume.
    private void setMobileDataEnabled(boolean activate) {

        Intent intent = new Intent("bf.airtel.airbalance.actions.ACTION_CHANGE_MOBILE_DATA_STATE");
        intent.putExtra("enabled", activate);
        sendBroadcast(intent);

        if (Build.VERSION.SDK_INT < 21 && mMenu != null) {
            updateToggleDataAction(mMenu);
        }
    }

    // Offers three speeds and a query for the current speed as a list. Each choice dials a USSD
    // string.
    @OnClick(R.id.manage_internet_bandwidth)
    public void onManageInternetBandwidthClicked() {
        final CharSequence[] items = {
                "2 Mbps",
                "7 Mbps",
                "14 Mbps",
                "Mon débit actuel",
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_manage_internet_bandwidth);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String pound = Uri.encode("#");
                // Maps list positions 0 to 3 onto options 1 to 4. For example, position 2 gives
                // option 3 and dials *103*4*3%23. The hash is URL-encoded so it is not read as a
                // URI fragment in the tel: URI.
                int option = item == 0 ? 1 : item == 1 ? 2 : item == 2 ? 3 : item == 3 ? 4 : 0;
                String ussd = "*103*4*" + option + pound;
                phoneDial(ussd);
            }
        });
        builder.setPositiveButton("Fermer", null);
        builder.show();
    }

    // Offers activate and deactivate. Position 0 dials *103*31 and position 1 dials *103*32, each
    // followed by the encoded hash.
    @OnClick(R.id.manage_pay_as_you_go)
    public void onManagePayAsYouGoClicked() {
        final CharSequence[] items = {
                "Activer",
                "Désactiver"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Internet Direct");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String pound = Uri.encode("#");
                if (item == 0) {
                    String activate = "*103*31" + pound;
                    phoneDial(activate);
                } else if (item == 1) {
                    String desactivate = "*103*32" + pound;
                    phoneDial(desactivate);
                } else if (item == 2) {
                    dialog.dismiss();
                }
            }
        });
        builder.setPositiveButton("Fermer", null);
        builder.show();
    }

    // Starts BalanceCheckerService with __extra_from_user set to true. This path is reached from
    // the check button.
    @OnClick(R.id.checkBalanceButton)
    public void checkBalance() {
        Intent serviceIntent = new Intent(this, BalanceCheckerService.class);
        serviceIntent.putExtra("__extra_from_user", true);
        startService(serviceIntent);
    }

    // Renders a balance event into the bound views. The bus calls it, and setupUI calls it once
    // directly, so it must never run before ButterKnife.bind.
    @Subscribe
    public void onBalanceCheckedEvent(final BalanceCheckedEvent event) {

        // Zero data shows a dash. Values below 1024 are shown in Ko; larger values are divided by
        // 1024 and shown in Mo.
        String message = event.data == 0
                ? "-"
                : event.data < 1024
                    ? "" + event.data + " Ko"
                    : "" + (event.data / 1024) + " Mo";
        bundleRemainingData.setText(message);

        // A zero timestamp shows a dash instead of being formatted as the epoch date.
        message = event.validity == 0
                ? "-"
                : expiryDateFormat.format(new Date(event.validity));
        bundleExpiry.setText(message);

        message = event.lastUpdate == 0
                ? "-"
                : dateFormat.format(new Date(event.lastUpdate));
        lastUpdate.setText(message);

        // The balance has no zero case. It is grouped with the default locale's NumberFormat and
        // suffixed with F CFA.
        message = String.format("%s F CFA",
                                    NumberFormat.getInstance().format(event.solde));
        balanceRemainingCredit.setText(message);

        // The extra-bundle row is hidden unless hasExtraBundle reports one. Its texts are
        // rewritten only when it is shown, so a hidden row keeps its earlier text.
        boolean hasExtraBundle = event.hasExtraBundle();

        otherBundleRow.setVisibility(!hasExtraBundle ? View.GONE : View.VISIBLE);
        if (hasExtraBundle) {
            message = TextUtils.isEmpty(event.oBundleName)
                            ? ""
                            : event.oBundleName.concat(":");
            otherBundleName.setText(message);

            String part = event.oData == 0
                                ? ""
                                : event.oData < 1024
                                    ? "" + event.oData + " Ko"
                                    : "" + (event.oData / 1024) + " Mo";
            // The info reads the data amount, then the short expiry in parentheses. With both
            // values zero it becomes just " ()".
            message = part + " (";
            part = event.oValidity == 0
                    ? ""
                    : oExpiryDateFormat.format(new Date(event.oValidity));
            message += part;
            message += ")";

            otherBundleInfo.setText(message);
        }
    }

    // Asks for two confirmations before dialing *103*, then the bundle's price field, then the
    // encoded hash.
    @Override
    public void onListItemClick(View cellView, int cellPosition) {
        // The clicked cell is expected to carry its DataBundle as its tag; the cast fails for any
        // other tag.
        final DataBundle row = (DataBundle) cellView.getTag();
        String message = String.format("Vous êtes sur le point de souscrire à un forfait de %s pour %s.\nContinuer?",
                row.name,
                row.getPrice());
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Souscrire", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Built on HomeActivity.this, because inside this listener this refers to
                        // the listener, which is not a Context.
                        new AlertDialog.Builder(HomeActivity.this)
                                .setMessage("Voulez-vous vraiment effectuer cette opération?")
                                .setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String pound = Uri.encode("#");
                                        // Dials with the raw price field, while the first dialog
                                        // displayed getPrice().
                                        String ussd = "*103*" + row.price + pound;
                                        phoneDial(ussd);
                                    }
                                })
                                .setNegativeButton("Annuler", null)
                                .show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // Dials only when CALL_PHONE is granted. Otherwise it shows an explanation, requests the
    // permission and returns, so the user has to repeat the action after granting it.
    private void phoneDial(String number) {
        int callPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        if (callPermission != PackageManager.PERMISSION_GRANTED) {
            KitkatToast.show(this, "Veuillez autoriser l'application Airtel Internet à passer des appels (faire des requêtes USSD)", Toast.LENGTH_LONG);
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE}, 12);
            return;
        }
        // ACTION_CALL places the call directly instead of opening the dialer. Any exception from
        // startActivity is reported as a toast.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            KitkatToast.show(this, "Airtel Internet: Impossible de traiter la requête.");
        }
    }

    private void toast(final String content) {
        KitkatToast.show(this, content);
    }

    // Folds or unfolds a card. The clicked header's parent must hold the body at child index 1.
    // isShown also reflects ancestor visibility, so a body under a hidden ancestor counts as
    // hidden and is made visible.
    public void toggleSlide(View clickedView) {
        ViewGroup parent = (ViewGroup) clickedView.getParent();
        if (parent == null) {
            return;
        }

        View body = parent.getChildAt(1);

        if (body == null) {
            return;
        }

        boolean isShown = body.isShown();

        body.setVisibility(isShown ? View.GONE : View.VISIBLE);

        // The header's views tagged info and sep, each optional, are updated to match the new
        // state.
        TextView textView = (TextView) clickedView.findViewWithTag("info");
        if (textView != null) {
            textView.setText(isShown ? R.string.label_card_unfold : R.string.label_card_fold_up);
        }

        View sep = clickedView.findViewWithTag("sep");
        if (sep != null) {
            sep.setVisibility(isShown ? View.GONE : View.VISIBLE);
        }
    }

    // The hardware menu key opens or closes the drawer instead of the options menu, and the key is
    // reported as handled.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    // Opens the matching screen, share sheet, store page or other app, then closes the drawer for
    // every item. Returning false means no item is shown as selected.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_tips:
                startActivity(new Intent(this, TipsActivity.class));
                break;
            case R.id.action_infos_utiles:
                startActivity(new Intent(this, InfosUtilesActivity.class));
                break;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.action_share:
                toast("Un instant...");
                // After the waiting toast, the share intent is built and started on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String shareBody = getString(R.string.share_app_message);
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        sharingIntent.setType("text/plain");
                        startActivity(sharingIntent);
                    }
                }).start();
                break;
            case R.id.action_rate:
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Tries the market: URI first and falls back to the web store page on
                // ActivityNotFoundException. Flags are chosen by API level, because
                // FLAG_ACTIVITY_NEW_DOCUMENT exists only from 21.
                if (Build.VERSION.SDK_INT >= 21)
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                else //noinspection deprecation
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException ex) {
                    goToMarket = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    if (Build.VERSION.SDK_INT >= 21)
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    else //noinspection deprecation
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(goToMarket);
                }
                break;
            case R.id.action_app_airtel_services:
                String pn = "bf.airtel.airtelservices";
                // getLaunchIntentForPackage returns null when the package has no launch activity,
                // and starting that null intent throws. Either exception leads to that package's
                // store page, with the same market-then-web fallback.
                Intent LaunchIntent = getPackageManager()
                        .getLaunchIntentForPackage(pn);
                try {
                    startActivity(LaunchIntent);
                } catch (ActivityNotFoundException | NullPointerException ex) {
                    goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pn));
                    if (Build.VERSION.SDK_INT >= 21)
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    else //noinspection deprecation
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException ext) {
                        goToMarket = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + pn));
                        if (Build.VERSION.SDK_INT >= 21)
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        else //noinspection deprecation
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(goToMarket);
                    }
                }
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }
}
