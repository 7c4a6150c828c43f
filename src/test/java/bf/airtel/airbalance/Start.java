/*
 * Drives the whole app once inside an emulated Android. main runs this class through JUnit so the
 * Robolectric runner can set up the runtime, with native graphics and a 411 by 891 dp screen from
 * the qualifiers. launch starts OperatorServer from the stubs directory and builds HomeActivity
 * through its full lifecycle. It then pumps the main looper until background replies land, prints
 * the visible texts of the window and any open dialog, and renders the window into a PNG. The
 * server is stopped in finally whatever happens.
 */
package bf.airtel.airbalance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bf.airtel.airbalance.ui.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import operator.OperatorServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (not a test): Robolectric stands in for the device. Runs the stand-in operator
 * server, launches the launcher activity, prints the texts the screen shows and writes
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore is what lets the Robolectric runner build the Android
        // environment. Each failure's stack trace is printed, and the exit code is 0 only when
        // everything passed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The server logs straight to standard output, so its requests appear among the printed
        // screen texts.
        OperatorServer server = OperatorServer.start(10000, new File("stubs"), System.out);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Gives the update check and the content fetch time to come back.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
                // Each pass runs the due main-looper work and then sleeps 30 ms. With at most 100
                // passes that is about 3 seconds, cut short as soon as any dialog has been
                // created.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            // One more pass runs whatever was posted during the last sleep.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = home.getWindow().getDecorView();
            System.out.println("== " + home.getTitle());
            print(screen);
            // A dialog has its own window outside the activity's view tree, so it is printed from
            // its own decor view. getLatestDialog may return a dismissed dialog, hence the
            // isShowing check.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog");
                print(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/home.png");
            // try-with-resources closes the stream even if compress throws. The target directory
            // must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first and prints every non-empty text, with buttons in brackets: a
     * button reading OK prints [OK].
     */
    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so a hidden branch is skipped
        // as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()).toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
