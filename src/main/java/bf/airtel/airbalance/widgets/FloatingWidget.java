/*
 * Shows a draggable overlay bubble that displays the remaining data balance, along with a close
 * target that appears while the bubble is dragged. On creation the service first checks a stored
 * on/off preference and, on Android 6.0 and later, the overlay permission, and stops itself if
 * either check fails. Otherwise it adds both overlay views to the window manager, fills the bubble
 * from saved preferences, and subscribes to the Otto bus for later balance updates. Dropping the
 * bubble onto the close target sets the preference to off and stops the service, and onDestroy
 * removes whatever views were added.
 */
package bf.airtel.airbalance.widgets;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.utils.KitkatToast;
import bf.airtel.airbalance.utils.OttoBus;
import bf.airtel.airbalance.utils.Utils;

import com.squareup.otto.Subscribe;

public class FloatingWidget extends Service {

    private static final String TAG = FloatingWidget.class.getSimpleName();

    /**
     * The draggable bubble; it stays null when onCreate stops early, and onDestroy relies on that.
     */
    private View mWidget;
    /**
     * Drop target for dismissing the bubble; it stays hidden except while a drag is in progress.
     */
    private View mCloseWidget;
    private WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The preference defaults to true, so the bubble shows on first run until it is dismissed.
        SharedPreferences settings = getSharedPreferences("__Settings", MODE_PRIVATE);
        boolean enabled = settings.getBoolean("__show_floating_widget", true);
        if (!enabled) {
            stopSelf();
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                // Setting the preference to off first means a later restart stays stopped until
                // the user turns the widget back on in settings.
                onFloatingClosed();
                KitkatToast.show(this, "Veuillez autoriser l'application à afficher le widget flottant puis réactivez le widget dans les paramètres de l'application.", Toast.LENGTH_LONG);
                // Opens the system overlay-permission screen for this package; NEW_TASK is needed
                // because a Service has no activity task to start from.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopSelf();
                return;
            }
        }

        setupFloatingWidget();
    }

    private void setupFloatingWidget() {
        /** now lets add the view that will be used for closing */
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCloseWidget = inflater.inflate(R.layout.close_floating_widget_layout, null);
        final WindowManager.LayoutParams paramClose = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        paramClose.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // The close target is added now but stays GONE until an ACTION_MOVE event shows it.
        mCloseWidget.setVisibility(View.GONE);
        windowManager.addView(mCloseWidget, paramClose);


        /** now embed the widget view */
        mWidget = inflater.inflate(R.layout.floating_widget_layout, null);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        // Starts at the left edge, 100 pixels below the top, with the offset measured from the
        // TOP|START gravity.
        params.y = 100;
        windowManager.addView(mWidget, params);

        try {
            mWidget.setOnTouchListener(new View.OnTouchListener() {
                // The listener and windowManager share this same params object, so each update
                // here moves the bubble on screen.
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            int width = getResources().getDisplayMetrics().widthPixels;
                            //Initialize the Y and X coordinates of View
                            int Y = initialY + (int) (event.getRawY() - initialTouchY);
                            // The final position is the drag start plus the finger's total raw
                            // displacement, for example initialX 0 plus a drag of +300 gives X
                            // 300.
                            int X = initialX + (int) (event.getRawX() - initialTouchX);
                            // The collision is tested at the bubble's current position, which the
                            // last ACTION_MOVE has already applied.
                            if (checkCloseCollision()) {
                                onFloatingClosed();
                                stopSelf();
                                return false;
                            }
                            //set the nearest side
                            if (X < width / 2) {
                                X = 0;
                            } else {
                                X = width - mWidget.getWidth();
                            }
                            paramsF.x = X;
                            paramsF.y = Y;
                            windowManager.updateViewLayout(mWidget, paramsF);
                            mCloseWidget.setVisibility(View.GONE);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //Calculate the X and Y coordinates of the view.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(mWidget, paramsF);
                            mCloseWidget.setVisibility(View.VISIBLE);
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }

        // Shows the last stored balance at once, before any bus event arrives.
        BalanceCheckedEvent event = Utils.buildBalanceEventFromPreferences(this);
        onBalanceCheckedEvent(event);
        OttoBus.getIt().register(this);
    }

    /**
     * Compares on-screen rectangles. For example, a bubble at (500,1700) of size 100x100 and a
     * close button at (540,1750) overlap, so this returns true. Rect.intersect changes rectWidget
     * in place, but only the boolean it returns is used.
     */
    private boolean checkCloseCollision() {
        final int widgetPos[] = {-1, -1};
        final int closePos[] = {-1, -1};

        mWidget.getLocationOnScreen(widgetPos);
        final View viewClose = mCloseWidget.findViewById(android.R.id.closeButton);
        viewClose.getLocationOnScreen(closePos);

        final Rect rectWidget = new Rect(widgetPos[0], widgetPos[1], widgetPos[0] + mWidget.getWidth(), widgetPos[1] + mWidget.getHeight());
        final Rect rectClose = new Rect(closePos[0], closePos[1], closePos[0] + viewClose.getWidth(), closePos[1] + viewClose.getHeight());
        if (rectWidget.intersect(rectClose)) {
            return true;
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe
    public void onBalanceCheckedEvent(BalanceCheckedEvent event) {
        if (mWidget != null) {
            TextView tv = (TextView) mWidget.findViewById(android.R.id.text1);
            if (tv != null) {
                // Formats the byte count with the platform's short file-size style, such as "1.5
                // MB".
                tv.setText(Formatter.formatShortFileSize(this, event.getActiveDataInBytes()));
            }
        }
    }

    @Override
    public void onDestroy() {

        Log.e(TAG, "onDestroy()");
        try {
            // Registration happens only in setupFloatingWidget, so the early-stop paths reach this
            // point unregistered, and the empty catch absorbs the resulting error.
            OttoBus.getIt().unregister(this);
        } catch (Exception e) {
        }
        // Each view is removed only if it was added, so early-stop paths skip this step.
        if (mWidget != null) windowManager.removeView(mWidget);
        if (mCloseWidget != null) windowManager.removeView(mCloseWidget);
        super.onDestroy();
    }

    private void onFloatingClosed() {
        SharedPreferences settings = getSharedPreferences("__Settings", MODE_PRIVATE);
        // Uses commit so the off flag is written synchronously before stopSelf ends the service.
        settings.edit().putBoolean("__show_floating_widget", false).commit();
    }
}
