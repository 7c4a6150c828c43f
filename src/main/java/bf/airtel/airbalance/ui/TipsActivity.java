/*
 * Shows the internet tips from DataUtils as a list in a RecyclerView, under a toolbar with an up
 * button. When the activity is started with a "_tip" extra and the list is not empty, it also
 * shows that tip's title and content in a dialog 200 ms after setup, and uses the first tip when
 * the index does not exist.
 */
package bf.airtel.airbalance.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.adapters.TipListAdapter;
import bf.airtel.airbalance.models.InternetTip;
import bf.airtel.airbalance.utils.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TipsActivity extends AnimatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        setupUI();
    }

    private void setupUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        InputStream is = getResources().openRawResource(R.raw.app_tips);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        try {
            i = is.read();
            while (i != -1) {
                baos.write(i);
                i = is.read();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        List<InternetTip> internetTips = DataUtils.getInstance(TipsActivity.this).getTipsAndTricks();
        // Requiring a non-empty list means the fallback get(0) below cannot fail as well.
        if (getIntent().hasExtra("_tip") && !internetTips.isEmpty()) {
            int tipIndex = getIntent().getIntExtra("_tip", 0);
            InternetTip tip;
            // An index outside the list, such as 5 with three tips or a negative one, throws from
            // get and is replaced by the first tip.
            try {
                tip = internetTips.get(tipIndex);
            } catch (Exception e) {
                tip = internetTips.get(0);
            }
            final AlertDialog dialog = new AlertDialog.Builder(TipsActivity.this)
                    .setTitle(tip.title)
                    .setMessage(tip.content)
                    .setPositiveButton("Fermer", null)
                    .create();

            // The dialog is built now but shown 200 ms later through a new Handler on the main
            // looper, after onCreate has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }, 200);
        }
        // The adapter gets the same list the dialog indexes, so a "_tip" index matches a list
        // position.
        TipListAdapter tipAdapter = new TipListAdapter(internetTips);
        RecyclerView listView = (RecyclerView) findViewById(android.R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(tipAdapter);
    }
}
