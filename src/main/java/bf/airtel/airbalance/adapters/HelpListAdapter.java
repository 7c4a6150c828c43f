/*
 * Feeds a RecyclerView with title and content rows, each drawn in the help_faq_item layout. The
 * row list is held by reference and replaced through setRows, which redraws every row. Each bind
 * attaches a click listener to the whole row that forwards the row view and its position to an
 * optional handler.
 */
package bf.airtel.airbalance.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bf.airtel.airbalance.R;

import java.util.ArrayList;
import java.util.List;

public class HelpListAdapter extends RecyclerView.Adapter<HelpListAdapter.ViewHolder>{

    public interface ListItemClickHandler{
        void onListItemClick(View view, int position);
    }

    /**
     * Kept by reference, not copied, so changing the list outside the adapter without calling
     * setRows or a notify method leaves the screen out of step with the data.
     */
    private List<Row> mRows;
    private ListItemClickHandler mClickHandler = null;

    public HelpListAdapter(List<Row> rows){
        mRows = rows;
    }

    public HelpListAdapter(){
        this(new ArrayList<Row>());
    }


    public void setRows(List<Row> rows) {
        this.mRows = rows;
        this.notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.help_faq_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        updateViewsContent(holder, position);
        // Each bind attaches a new listener, replacing the one set when this recycled view showed
        // another position, so a click reports the row the view shows now.
        setupClickEvents(holder, position);
    }

    private void setupClickEvents(final ViewHolder holder, final int position) {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler is read when the click happens, so setting or clearing it after rows
                // are bound still takes effect.
                if(mClickHandler != null){
                    // The position is the value captured at bind time; it is not looked up again
                    // when the click happens.
                    mClickHandler.onListItemClick(holder.masterView, position);
                }
            }
        };

        holder.masterView.setOnClickListener(mOnClickListener);
    }

    private void updateViewsContent(ViewHolder holder, int position) {
        // Only an out-of-range index is caught. In that case the views keep whatever text they
        // held before, and no exception is thrown.
        try{
            Row row = mRows.get(position);

            holder.title.setText(row.title);
            holder.content.setText(row.content);
        }catch (IndexOutOfBoundsException e){

        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    public ListItemClickHandler getListItemClickHandler() {
        return mClickHandler;
    }

    public void setListItemClickHandler(ListItemClickHandler clickHandler) {
        this.mClickHandler = clickHandler;
    }

    /**
     * Caches the view lookups once per inflated row, so binding does not call findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View masterView;

        TextView title;
        TextView content;


        public ViewHolder(View v) {
            super(v);

            this.masterView = v;

            this.title = (TextView) v.findViewById(R.id.title);
            this.content = (TextView) v.findViewById(R.id.content);
        }
    }

    public static class Row{
        public String title;
        public String content;

        public Row(String title, String content){
            this.title = title;
            this.content = content;
        }
    }
}
