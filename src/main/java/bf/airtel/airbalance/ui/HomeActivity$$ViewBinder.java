/*
 * Connects HomeActivity's bound fields and click handlers to the views in its layout when
 * ButterKnife.bind(this) runs after setContentView. bind looks up each id through the Finder,
 * casts the view to the field's type where needed, and attaches click listeners that call the
 * activity's handler methods. unbind clears the view fields again.
 */
package bf.airtel.airbalance.ui;

import android.view.View;
import android.widget.TextView;

import bf.airtel.airbalance.R;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

@SuppressWarnings("unchecked")
public class HomeActivity$$ViewBinder<T extends HomeActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // One variable is reused for every lookup. Each required lookup throws if the id is absent
        // from the layout, and the quoted description names the field or method in the error
        // message.
        View view;
        view = finder.findRequiredView(source, R.id.label_balance_remaining_credit, "field 'balanceRemainingCredit'");
        target.balanceRemainingCredit = finder.castView(view, R.id.label_balance_remaining_credit, "field 'balanceRemainingCredit'");
        view = finder.findRequiredView(source, R.id.label_bundle_remaining_data, "field 'bundleRemainingData'");
        target.bundleRemainingData = finder.castView(view, R.id.label_bundle_remaining_data, "field 'bundleRemainingData'");
        view = finder.findRequiredView(source, R.id.label_bundle_expiry, "field 'bundleExpiry'");
        target.bundleExpiry = finder.castView(view, R.id.label_bundle_expiry, "field 'bundleExpiry'");
        view = finder.findRequiredView(source, R.id.label_last_update, "field 'lastUpdate'");
        target.lastUpdate = finder.castView(view, R.id.label_last_update, "field 'lastUpdate'");
        view = finder.findRequiredView(source, R.id.balance_remaining_credit_row, "field 'balanceRemainingCreditRow'");
        // Row fields are declared as plain View, so the found view is stored without a cast.
        target.balanceRemainingCreditRow = view;
        view = finder.findRequiredView(source, R.id.other_bundle_row, "field 'otherBundleRow'");
        target.otherBundleRow = view;
        view = finder.findRequiredView(source, R.id.other_bundle_name, "field 'otherBundleName'");
        target.otherBundleName = finder.castView(view, R.id.other_bundle_name, "field 'otherBundleName'");
        view = finder.findRequiredView(source, R.id.other_bundle_info, "field 'otherBundleInfo'");
        target.otherBundleInfo = finder.castView(view, R.id.other_bundle_info, "field 'otherBundleInfo'");
        view = finder.findRequiredView(source, R.id.manage_internet_bandwidth, "method 'onManageInternetBandwidthClicked'");
        // The debouncing listener ignores a click that arrives before it re-enables itself on a
        // later main-thread pass. Its enabled flag is shared by all such listeners, so a quick
        // second tap on any of the three buttons is dropped.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onManageInternetBandwidthClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.checkBalanceButton, "method 'checkBalance'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.checkBalance();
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

    @Override
    public void unbind(T target) {
        // Only the view fields are cleared. The click listeners attached in bind stay on their
        // views.
        target.balanceRemainingCredit = null;
        target.bundleRemainingData = null;
        target.bundleExpiry = null;
        target.lastUpdate = null;
        target.balanceRemainingCreditRow = null;
        target.otherBundleRow = null;
        target.otherBundleName = null;
        target.otherBundleInfo = null;
    }
}
