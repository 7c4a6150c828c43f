/*
 * Shows a fixed about screen from its layout and puts the layout's toolbar in place of the action
 * bar, with an up arrow; there is no other state or behaviour.
 */
package bf.airtel.airbalance.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import bf.airtel.airbalance.R;

/**
 * Tells what the application does.
 */
public class AboutActivity extends AnimatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is set only when a bar exists.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
