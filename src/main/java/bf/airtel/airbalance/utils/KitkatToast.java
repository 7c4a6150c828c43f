/*
 * Shows a toast that uses the kitkat_toast layout instead of the default look. The message goes
 * into its textView1, and a null context shows nothing.
 */
package bf.airtel.airbalance.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bf.airtel.airbalance.R;

public class KitkatToast {

    public static void show(Context context, String msg) {
        // Defaults the duration to Toast.LENGTH_SHORT.
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        if (context == null) return;

        Context applicationContext = context.getApplicationContext();

        if (applicationContext != null) {
            Toast mToast = new Toast(applicationContext);
            // The view is inflated with the caller's context, while the Toast itself is built on
            // the application context.
            LayoutInflater inflate = LayoutInflater.from(context);
            View v = inflate.inflate(R.layout.kitkat_toast, null);
            TextView mToastTextView = (TextView) v.findViewById(R.id.textView1);
            mToast.setView(v);
            mToast.setDuration(duration);
            mToastTextView.setText(msg);
            mToast.show();
        }
    }


}
