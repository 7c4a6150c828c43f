package bf.airtel.airbalance.ui;

import static bf.airtel.airbalance.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import bf.airtel.airbalance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void showsStoredBalanceAndTheBundlesOfTheDataFile() {
        RuntimeEnvironment.getApplication().getSharedPreferences("__Balance", Context.MODE_PRIVATE).edit()
                .putLong("__balance_remaining_credit", 750)
                .putLong("__bundle_data_remaining", 2048)
                .putLong("__bundle_validity", 1767225600000L - 3600000L) // 01 Jan 2026, 00:00 in UTC+1
                .commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("750 F CFA", text(home, R.id.label_balance_remaining_credit));
        assertEquals("2 Mo", text(home, R.id.label_bundle_remaining_data));
        assertEquals("-", text(home, R.id.label_last_update));
        RecyclerView classic = (RecyclerView) home.findViewById(R.id.list_forfaits_classic);
        RecyclerView daily = (RecyclerView) home.findViewById(R.id.list_forfaits_jour);
        assertEquals(3, classic.getChildCount());
        assertEquals("Forfait 10 Go", text(classic.getChildAt(2), R.id.offer));
        assertEquals(3, daily.getChildCount());
        assertEquals("Pass Jour 50 Mo", text(daily.getChildAt(0), R.id.offer));
    }
}
