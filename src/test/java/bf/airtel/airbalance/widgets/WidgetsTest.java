package bf.airtel.airbalance.widgets;

import static bf.airtel.airbalance.TestSupport.idle;
import static bf.airtel.airbalance.TestSupport.latestToast;
import static bf.airtel.airbalance.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.TestSupport;
import bf.airtel.airbalance.events.BalanceCheckedEvent;
import bf.airtel.airbalance.services.BalanceCheckerService;
import bf.airtel.airbalance.ui.HomeActivity;
import bf.airtel.airbalance.utils.OttoBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static void drag(View widget, int dx, int dy) {
        widget.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        widget.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy));
        idle();
        widget.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10 + dx, 10 + dy));
        idle();
    }

    @Test
    public void floatingWidgetShowsActiveDataAndClosesWhenDroppedOnTheTarget() {
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).edit().putLong("__bundle_data_remaining", 5120).commit();
        ServiceController<FloatingWidget> controller = Robolectric.buildService(FloatingWidget.class).create();
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View widget = windows.get(windows.size() - 1);
        assertEquals(android.text.format.Formatter.formatShortFileSize(app, 5120 * 1024), text(widget, android.R.id.text1));
        OttoBus.getIt().post(new BalanceCheckedEvent(5120, 0, 0, 0, 1024, 0, "Bonus", null));
        assertEquals(android.text.format.Formatter.formatShortFileSize(app, 1024 * 1024), text(widget, android.R.id.text1));

        // Dropped away from the close target it stays; dropped on it, it turns itself off.
        drag(widget, 0, 200);
        assertTrue(app.getSharedPreferences("__Settings", Context.MODE_PRIVATE).getBoolean("__show_floating_widget", true));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        drag(widget, 30, -240);
        assertFalse(app.getSharedPreferences("__Settings", Context.MODE_PRIVATE).getBoolean("__show_floating_widget", true));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void floatingWidgetWithoutOverlayPermissionTurnsItselfOffAndAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        FloatingWidget widget = Robolectric.buildService(FloatingWidget.class).create().get();
        assertFalse(app.getSharedPreferences("__Settings", Context.MODE_PRIVATE).getBoolean("__show_floating_widget", true));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:bf.airtel.airbalance", asked.getDataString());
        assertTrue(latestToast().startsWith("Veuillez autoriser l'application à afficher le widget flottant"));
        assertTrue(shadowOf(widget).isStoppedBySelf());
    }

    @Test
    public void homeWidgetShowsTheBalanceAndItsButtonsCheckAndOpen() {
        long validity = 1924905600000L, oValidity = 1925078400000L;
        app.getSharedPreferences("__Balance", Context.MODE_PRIVATE).edit()
                .putLong("__bundle_data_remaining", 2048).putLong("__bundle_validity", validity)
                .putLong("__last_update", System.currentTimeMillis())
                .putString("__other_bundle_name", "Bonus").putLong("__other_bundle_remaining_data", 500)
                .putLong("__other_bundle_validity", oValidity).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(HomeAppWidget.class, R.layout.home_app_widget);
        View view = shadowOf(manager).getViewFor(id);

        assertEquals("2 Mo", text(view, R.id.appwidget_data_remaining_text));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(validity)), text(view, R.id.appwidget_validity_text));
        assertFalse(text(view, R.id.appwidget_last_update_text).isEmpty());
        assertEquals(View.VISIBLE, view.findViewById(R.id.other_bundle_row).getVisibility());
        assertEquals("Bonus:", text(view, R.id.other_bundle_name));
        assertEquals("500 Ko (" + new SimpleDateFormat("dd/MM").format(new Date(oValidity)) + ")", text(view, R.id.other_bundle_info));

        view.findViewById(R.id.checkBalanceButton).performClick();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(BalanceCheckerService.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra(BalanceCheckerService.EXTRA_FROM_USER, false));
        view.findViewById(R.id.appwidget).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        HomeAppWidget.updateAppWidget(app, manager, id, new BalanceCheckedEvent(512, 0, 0));
        view = shadowOf(manager).getViewFor(id);
        assertEquals("512 Ko", text(view, R.id.appwidget_data_remaining_text));
        assertEquals(View.GONE, view.findViewById(R.id.other_bundle_row).getVisibility());
    }
}
