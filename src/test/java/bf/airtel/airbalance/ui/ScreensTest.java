/*
 * Starts the tips, help and about screens and checks their content: the tips list and the dialog
 * for the tip named in the starting intent, and the help list and about text against the app's
 * string resources.
 */
package bf.airtel.airbalance.ui;

import static bf.airtel.airbalance.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.TestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Tips, Help and About. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void tipsListsEveryTipAndOpensTheOneItWasStartedWith() {
        // The "_tip" extra 1 names the second tip, whose title is also the one expected in row 1
        // of the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipsActivity.class).putExtra("_tip", 1);
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) tips.findViewById(android.R.id.list);
        assertEquals(3, list.getChildCount());
        assertEquals("Mises à jour par Wi-Fi", text(list.getChildAt(1), R.id.title));

        // The tip's dialog is shown only after a delay, so 200 ms of main-looper time is run
        // before the latest dialog is fetched.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Mises à jour par Wi-Fi", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void helpAndAboutShowTheirContent() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView list = (RecyclerView) help.findViewById(android.R.id.list);
        // The expected row count and texts come from the resource arrays, so the test follows the
        // arrays' length instead of a fixed number.
        String[] titles = help.getResources().getStringArray(R.array.help_titles);
        assertEquals(titles.length, list.getChildCount());
        assertEquals(titles[0], text(list.getChildAt(0), R.id.title));
        assertEquals(help.getResources().getStringArray(R.array.help_contents)[0], text(list.getChildAt(0), R.id.content));

        // The about text is read as the second child of the toolbar's parent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_text), ((TextView) ((android.view.ViewGroup)
                about.findViewById(R.id.toolbar).getParent()).getChildAt(1)).getText().toString());
    }
}
