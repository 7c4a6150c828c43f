/*
 * Screen of useful shortcuts built on the animated base activity, with an up button in its
 * toolbar. ButterKnife binds the click handlers after the layout is set: one opens the dialer
 * prefilled with a short service number, the other shows a two-item dialog whose choices place a
 * USSD call to turn the pay-as-you-go option on or off. Activities started here go through the
 * base class startActivity, so they get the open animation.
 */
package bf.airtel.airbalance.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import bf.airtel.airbalance.R;

import butterknife.ButterKnife;
import butterknife.OnClick;

public class InfosUtilesActivity extends AnimatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infos_utiles);
        // bind must follow setContentView so the annotated click targets exist in the inflated
        // layout.
        ButterKnife.bind(this);
        setupUI();
    }

    private void setupUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is only enabled when a bar is
        // present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @OnClick(R.id.service_client)
    public void onServiceClientClicked() {
        String URI = "tel:121";
        // ACTION_DIAL only fills in the dialer and waits for the user, unlike the ACTION_CALL used
        // in the dialog below.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(URI));
        startActivity(intent);
    }

    @OnClick(R.id.manage_pay_as_you_go)
    public void onManagePayAsYouGoClicked() {
        CharSequence[] option = {"Activer", "Désactiver"};

        AlertDialog.Builder alertdialog_menu = new AlertDialog.Builder(this);
        alertdialog_menu.setTitle("Internet Direct");
        alertdialog_menu.setItems(option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String ussd;
                // The '#' is percent-encoded because Uri.parse would otherwise treat it as the
                // start of a fragment and drop it from the number.
                String pound = Uri.encode("#");
                // Indexes follow the order of the option array: 0 is "Activer", 1 is "Désactiver".
                if (item == 0) {
                    ussd = "*103*31" + pound;
                    // ACTION_CALL dials at once and needs the CALL_PHONE permission to be granted.
                    Intent i = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                    startActivity(i);
                } else if (item == 1) {
                    ussd = "*103*32" + pound;
                    Intent i = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                    startActivity(i);
                } else if (item == 2) {
                    dialog.dismiss();
                }
            }
        });
        // With a null listener the button just closes the dialog.
        alertdialog_menu.setPositiveButton("Fermer", null);
        alertdialog_menu.show();
    }
}
