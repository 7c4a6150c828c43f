/*
 * Opens InfosUtilesActivity and checks its two actions: the customer-service row starts
 * ACTION_DIAL for "tel:121", which only fills in the dialer, and the second entry of the
 * pay-as-you-go list starts ACTION_CALL with the same "*103*32%23" code that HomeActivity uses for
 * that entry.
 */
package bf.airtel.airbalance.ui;

import static bf.airtel.airbalance.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfosUtilesActivityTest {

    @Test
    public void serviceClientDialsAndInternetDirectCalls() throws Exception {
        TestSupport.reset();
        InfosUtilesActivity activity = Robolectric.buildActivity(InfosUtilesActivity.class).setup().get();

        activity.findViewById(R.id.service_client).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:121", dial.getDataString());

        // Idles so the dial click's queued work is done before the list dialog is opened.
        idle();
        activity.findViewById(R.id.manage_pay_as_you_go).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The call is read right after the item click, so it must be started during that click.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*103*32%23", call.getDataString());
    }
}
