/*
 * Wires a NumberVerificationActivity to its layout for ButterKnife: bind looks up each required
 * view by id through the Finder, casts it to the field's type and stores it on the target, then
 * attaches click listeners that forward to the activity's four button methods. unbind clears only
 * the view fields. The quoted strings describe the field or method so that a missing or wrongly
 * typed view produces an error naming the binding that failed.
 */
package bf.airtel.airbalance.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.views.TouchlessViewPager;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class NumberVerificationActivity$$ViewBinder<T extends NumberVerificationActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object the Finder searches, such as the activity itself when reached from
   * ButterKnife.bind(this).
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the id is absent, so every field set
    // below is non-null once bind returns.
    view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
    // castView reports a type mismatch together with the description rather than as a bare
    // ClassCastException.
    target.viewPager = (TouchlessViewPager) finder.castView(view, R.id.view_pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.number, "field 'numberEditText'");
    target.numberEditText = (EditText) finder.castView(view, R.id.number, "field 'numberEditText'");
    view = finder.findRequiredView(source, R.id.code, "field 'codeEditText'");
    target.codeEditText = (EditText) finder.castView(view, R.id.code, "field 'codeEditText'");
    view = finder.findRequiredView(source, R.id.number_to_validate, "field 'numberTextView'");
    target.numberTextView = (TextView) finder.castView(view, R.id.number_to_validate, "field 'numberTextView'");
    view = finder.findRequiredView(source, R.id.progress_wheel_a, "field 'progressWheelA'");
    // The progress wheels are held as plain Views, so no cast is needed.
    target.progressWheelA = view;
    view = finder.findRequiredView(source, R.id.progress_wheel_b, "field 'progressWheelB'");
    target.progressWheelB = view;
    view = finder.findRequiredView(source, R.id.request_code_button, "method 'requestCode'");
    // DebouncingOnClickListener ignores further clicks until the main thread's next pass, so a
    // quick double tap runs requestCode once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.requestCode();
      }
    });
    view = finder.findRequiredView(source, R.id.validate_code_button, "method 'validateCode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.validateCode();
      }
    });
    view = finder.findRequiredView(source, R.id.change_number_button, "method 'changeNumber'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.changeNumber();
      }
    });
    view = finder.findRequiredView(source, R.id.send_code_button, "method 'resendCode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.resendCode();
      }
    });
  }

  /**
   * Dropping the view references keeps a destroyed activity from holding its layout; the listeners
   * set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.viewPager = null;
    target.numberEditText = null;
    target.codeEditText = null;
    target.numberTextView = null;
    target.progressWheelA = null;
    target.progressWheelB = null;
  }
}
