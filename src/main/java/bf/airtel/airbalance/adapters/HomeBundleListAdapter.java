/*
 * Shows DataBundle offers as rows with price, name and validity, plus a subscribe button per row.
 * It is bound like the help list, but only the button is clickable. Each row view is tagged with
 * its DataBundle, so a click handler that receives the row view can read the offer from the tag
 * instead of indexing the list.
 */
package bf.airtel.airbalance.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.models.DataBundle;

import java.util.ArrayList;
import java.util.List;

public class HomeBundleListAdapter extends RecyclerView.Adapter<HomeBundleListAdapter.ViewHolder>{

    public interface ListItemClickHandler{
        void onListItemClick(View view, int position);
    }

    private List<DataBundle> mDataBundles;
    private ListItemClickHandler mClickHandler = null;

    public HomeBundleListAdapter(List<DataBundle> bundles){
        mDataBundles = bundles;
    }

    public HomeBundleListAdapter(){
        this(new ArrayList<DataBundle>());
    }


    /**
     * Replaces the list reference and redraws every row; the list is not copied.
     */
    public void setDataBundles(List<DataBundle> packages) {
        this.mDataBundles = packages;
        this.notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_bundle_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        updateViewsContent(holder, position);
        setupClickEvents(holder, position);
    }

    private void setupClickEvents(final ViewHolder holder, final int position) {
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mClickHandler != null){
                    // The handler receives the whole row view, which carries the bundle tag, not
                    // the button that was pressed.
                    mClickHandler.onListItemClick(holder.masterView, position);
                }
            }
        };

        // Only the subscribe button gets the listener, so tapping elsewhere on the row does
        // nothing.
        holder.subscribe.setOnClickListener(mOnClickListener);
    }

    private void updateViewsContent(ViewHolder holder, int position) {
        try{
            DataBundle bundle = mDataBundles.get(position);

            // getPrice groups digits by the default locale and adds " F", so a price of 2500 shows
            // as "2,500 F" in an English locale.
            holder.price.setText(bundle.getPrice());
            holder.offer.setText(bundle.name);
            holder.validity.setText(bundle.validity);

            // The tag is reset on every bind, so a recycled row carries the bundle it currently
            // shows.
            holder.masterView.setTag(bundle);
        }catch (IndexOutOfBoundsException e){

        }
    }

    @Override
    public int getItemCount() {
        return mDataBundles.size();
    }

    public ListItemClickHandler getListItemClickHandler() {
        return mClickHandler;
    }

    public void setListItemClickHandler(ListItemClickHandler clickHandler) {
        this.mClickHandler = clickHandler;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View masterView;

        TextView price;
        TextView offer;
        TextView validity;
        Button subscribe;


        public ViewHolder(View v) {
            super(v);

            this.masterView = v;

            this.offer = (TextView) v.findViewById(R.id.offer);
            this.price = (TextView) v.findViewById(R.id.price);
            this.validity = (TextView) v.findViewById(R.id.validity);
            // The subscribe button must exist in home_bundle_list_item, because setupClickEvents
            // calls a method on it during every bind.
            this.subscribe = (Button) v.findViewById(R.id.subscribe);
        }
    }
}
