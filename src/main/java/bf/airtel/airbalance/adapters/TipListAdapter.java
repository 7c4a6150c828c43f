/*
 * Lists InternetTip entries as title and content rows, reusing the help_faq_item layout. Tips are
 * held by reference and replaced through setInternetTips with a full redraw. A click on a row
 * passes the row view and its bind-time position to an optional handler.
 */
package bf.airtel.airbalance.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.models.InternetTip;

import java.util.ArrayList;
import java.util.List;

public class TipListAdapter extends RecyclerView.Adapter<TipListAdapter.ViewHolder>{

    public interface ListItemClickHandler{
        void onListItemClick(View view, int position);
    }

    /**
     * Held by reference; changes made outside the adapter need setInternetTips or a notify call
     * before they appear.
     */
    private List<InternetTip> mInternetTips;
    private ListItemClickHandler mClickHandler = null;

    public TipListAdapter(List<InternetTip> tips){
        mInternetTips = tips;
    }

    public TipListAdapter(){
        this(new ArrayList<InternetTip>());
    }


    public void setInternetTips(List<InternetTip> tips) {
        this.mInternetTips = tips;
        this.notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Shares the FAQ layout, so that layout must keep views with the title and content ids
        // that ViewHolder looks up.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.help_faq_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        updateViewsContent(holder, position);
        // The listener is rebuilt on every bind, so a recycled view reports the position it was
        // most recently bound to.
        setupClickEvents(holder, position);
    }

    private void setupClickEvents(final ViewHolder holder, final int position) {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked at click time, so a missing handler makes clicks do nothing.
                if(mClickHandler != null){
                    mClickHandler.onListItemClick(holder.masterView, position);
                }
            }
        };

        holder.masterView.setOnClickListener(mOnClickListener);
    }

    private void updateViewsContent(ViewHolder holder, int position) {
        try{
            // Only an out-of-range index is caught; any other exception during binding propagates.
            InternetTip row = mInternetTips.get(position);

            holder.title.setText(row.title);
            holder.content.setText(row.content);
        }catch (IndexOutOfBoundsException e){

        }
    }

    @Override
    public int getItemCount() {
        return mInternetTips.size();
    }

    public ListItemClickHandler getListItemClickHandler() {
        return mClickHandler;
    }

    public void setListItemClickHandler(ListItemClickHandler clickHandler) {
        this.mClickHandler = clickHandler;
    }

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
}
