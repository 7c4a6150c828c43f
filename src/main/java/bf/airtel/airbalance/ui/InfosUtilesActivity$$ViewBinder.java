/*
 * Attaches two views of the inflated layout to the activity's click methods. ButterKnife calls
 * bind after the layout is set, and both ids must be present, since findRequiredView fails on a
 * missing one. Clicks go through DebouncingOnClickListener, whose class-wide enabled flag can
 * swallow a click that follows another too closely.
 */
package bf.airtel.airbalance.ui;

import android.view.View;

import bf.airtel.airbalance.R;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Connects InfosUtilesActivity's click methods to the inflated layout.
 */
public class InfosUtilesActivity$$ViewBinder<T extends InfosUtilesActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string only names the binding in the error raised when the id is missing
        // from the layout.
        view = finder.findRequiredView(source, R.id.service_client, "method 'onServiceClientClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onServiceClientClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.manage_pay_as_you_go, "method 'onManagePayAsYouGoClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onManagePayAsYouGoClicked();
            }
        });
    }

    /**
     * bind stores nothing on the target, so unbind has nothing to release; the listeners stay on
     * the views.
     */
    @Override
    public void unbind(T target) {
    }
}
