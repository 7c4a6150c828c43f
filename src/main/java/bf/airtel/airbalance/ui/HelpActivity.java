/*
 * Builds the help screen by pairing two string-array resources into rows and handing them to a
 * HelpListAdapter inside a vertical RecyclerView. onCreate must set the content view before
 * setupUI looks up the toolbar and the list, or findViewById returns null. The toolbar becomes the
 * action bar with an up arrow.
 */
package bf.airtel.airbalance.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.adapters.HelpListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the help questions and their answers.
 */
public class HelpActivity extends AnimatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupUI();
    }

    private void setupUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Titles and contents are parallel arrays: title i goes with content i.
        String[] titles = getResources().getStringArray(R.array.help_titles);
        String[] contents = getResources().getStringArray(R.array.help_contents);
        List<HelpListAdapter.Row> rows = new ArrayList<HelpListAdapter.Row>();
        // The loop counts titles only. If contents has fewer entries, contents[i] throws
        // ArrayIndexOutOfBoundsException; extra contents are silently left out.
        for (int i = 0; i < titles.length; i++) {
            rows.add(new HelpListAdapter.Row(titles[i], contents[i]));
        }

        RecyclerView listView = (RecyclerView) findViewById(android.R.id.list);
        // This is the support library's LinearLayoutManager from the imports, not the
        // non-scrolling one in the views package, so this list scrolls by itself.
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new HelpListAdapter(rows));
    }
}
