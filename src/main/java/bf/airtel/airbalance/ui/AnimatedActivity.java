/*
 * Base activity that gives every screen deriving from it an open animation when it starts another
 * activity and a close animation when it finishes, goes back or navigates up. Each start or finish
 * path calls the framework method first and only then animIn or animOut, because
 * overridePendingTransition applies to the transition that was just requested. Up navigation
 * targets the class from getParentActivity, which a subclass can change through the parentActivity
 * field, a launch Intent extra, or an override.
 */
package bf.airtel.airbalance.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import bf.airtel.airbalance.R;

/**
 * Apply an open-close animation to activity transitions
 * @see R.anim#activity_open_enter
 * @see R.anim#activity_open_exit
 * @see R.anim#activity_close_enter
 * @see R.anim#activity_close_exit
 */
public class AnimatedActivity extends AppCompatActivity {

    /**
     * Key of the launch Intent extra that can replace the up-navigation target; the value must be
     * a Class stored as a Serializable extra, since it is read back with a cast.
     */
    public static final String PARENT_ACTIVITY_FLAG = "__fromLauncher";
    /**
     * Fallback up target used when the launch Intent carries no such extra; subclasses may
     * reassign it.
     */
    protected Class parentActivity = HomeActivity.class;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the action-bar home (up) button is handled here; every other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpTo(this, new Intent(this, getParentActivity()));
            animOut();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animOut();
    }

    /** Close activtiy */
    private void animOut() {
        // Must run after the finish or back call it follows, so the close animations replace the
        // default exit transition.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        animIn();
    }

    /** open activity */
    private void animIn() {
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        animIn();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        animIn();
    }

    /** Get parent activity. Use  {@link #PARENT_ACTIVITY_FLAG} extra from launch Intent first */
    protected Class getParentActivity() {
        Intent intent = getIntent();
        // A missing extra yields null and falls through to the field; an extra of another type
        // would throw ClassCastException here.
        Class parentClass = (Class) intent.getSerializableExtra(PARENT_ACTIVITY_FLAG);
        if (parentClass == null) parentClass = parentActivity;
        return parentClass;
    }

    @Override
    public void finish() {
        super.finish();
        animOut();
    }
}
