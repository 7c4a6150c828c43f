/*
 * Lets the tests drive the app the way the system would. It clears process-wide static state
 * before each test, pumps the main looper until a condition holds, builds incoming SMS broadcasts
 * and runs services through create and start. waitFor is the common building block: it alternates
 * looper passes with short sleeps so work on other threads can post back to the main thread, and
 * runService relies on it to wait for an IntentService's worker.
 */
package bf.airtel.airbalance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bf.airtel.airbalance.utils.DataUtils;
import bf.airtel.airbalance.utils.OttoBus;

import butterknife.internal.DebouncingOnClickListener;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Helpers shared by the tests. */
public final class TestSupport {

    /**
     * Robolectric keeps static state from one test to the next: clears the bus's subscribers and
     * DataUtils' cache, which would otherwise still point at an earlier test's application, and
     * re-enables ButterKnife's click debouncing, which an earlier test's last click may have left off.
     */
    public static void reset() throws Exception {
        // Reflection writes the private static flag directly, since it is class-wide rather than
        // per listener.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        // Otto's Bus keeps its subscribers and producers in these two maps. Clearing them in place
        // keeps OttoBus.getIt() returning the same bus object while dropping every registration
        // from earlier tests.
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            Field field = OttoBus.getIt().getClass().getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(OttoBus.getIt())).clear();
        }
        // Writing null to the private static field drops the earlier instance.
        Field instance = DataUtils.class.getDeclaredField("mDataUtils");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, so time spent inside idle and inside the condition
        // counts toward the 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            // The condition is checked after each looper pass, so one that already holds returns
            // after a single pass without sleeping.
            if (condition.call()) return;
            // The 20 ms pause lets worker threads and the HTTP server make progress between
            // passes.
            Thread.sleep(20);
        }
        // fail throws AssertionError, which ends the test with the waited-for description.
        fail("Timed out waiting for " + what);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast (KitkatToast's own view), or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // This works only for toasts whose view contains R.id.textView1. It returns null when no
        // toast has been shown since ShadowToast was last reset.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.textView1)).getText().toString();
    }

    /** The text of the TextView with that id in an activity or a view. */
    public static String text(Object root, int id) {
        // Any root that is not an Activity is cast to View, so another type throws
        // ClassCastException, and an id not found under the root gives a NullPointerException.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** An SMS_RECEIVED broadcast carrying one SMS-DELIVER PDU from an alphanumeric sender. */
    public static Intent smsReceived(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        byte[] address = packSeptets(sender);
        // The length counts semi-octets of packed 7-bit text. For the 8-character "Internet" that
        // is (8*7+3)/4 = 14: 56 bits is 14 four-bit nibbles, and the +3 rounds a partial nibble
        // up.
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address, GSM 7-bit
        pdu.write(address, 0, address.length);
        pdu.write(0x00); // protocol identifier
        // Data coding 0x08 selects UCS-2, which is why the body is encoded as UTF-16BE and the
        // user data length below counts bytes, two per character.
        pdu.write(0x08); // UCS-2 text
        // A fixed time stamp, so the same sender and body always give the same PDU.
        pdu.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low 8 bits, so the length is right only for bodies of up to
        // 127 UTF-16 units.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        // The format extra "3gpp" is the one SmsReceiver's API 23+ branch passes to createFromPdu.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /**
     * Packs 7-bit characters into bytes lowest bits first. Each character's low 7 bits go above
     * the bits already buffered, and every full byte is flushed. For "AB" (0x41, 0x42), the buffer
     * becomes 0x41 with 7 bits, then 0x41 | 0x42<<7 = 0x2141 with 14 bits: 0x41 is written, 0x21
     * is left with 6 bits and written at the end.
     */
    private static byte[] packSeptets(String ascii) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, buffer = 0;
        for (char c : ascii.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        // A final partial byte keeps its remaining bits low, with zeros above.
        if (bits > 0) out.write(buffer & 0xFF);
        return out.toByteArray();
    }

    /** The next service the app started, or null. */
    public static Intent nextStartedService() {
        // Each call removes one intent from Robolectric's queue of started services, which is why
        // the tests loop on it to drain earlier starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Starts a service the way Android does (create, then onStartCommand); an IntentService then
     * handles the intent on its own worker thread, and this waits until it has stopped itself.
     */
    public static <T extends Service> T runService(Class<T> type, Intent intent) throws Exception {
        // create then startCommand with no flags and start id 1, on the same instance, as the
        // system would.
        final ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Only IntentService subclasses are awaited. Other services return right after
        // onStartCommand, and the caller must wait for any work they hand to other threads.
        if (controller.get() instanceof android.app.IntentService) {
            waitFor(type.getSimpleName() + " to finish", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // isStoppedBySelf becomes true when the service calls stopSelf, which an
                    // IntentService does once it has handled the intent.
                    return shadowOf(controller.get()).isStoppedBySelf();
                }
            });
        }
        return controller.get();
    }
}
