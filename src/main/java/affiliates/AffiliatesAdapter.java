package affiliates;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.content.OrderedItem;

import java.util.ArrayList;

/**
 * Lists the affiliates (TV providers) a user can sign in through, one row of text per item. A tap
 * on a row hands its item to the listener. items may be replaced from outside, followed by
 * notifyDataSetChanged().
 */
public final class AffiliatesAdapter extends RecyclerView.Adapter<AffiliatesAdapter.AffiliateHolder> {

    /**
     * Receives the affiliate the user tapped.
     */
    public interface Listener {
        void selectAffiliate(OrderedItem item);
    }

    public ArrayList<OrderedItem> items;
    public final Listener listener;

    public AffiliatesAdapter(ArrayList<OrderedItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public AffiliateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new AffiliateHolder(row);
    }

    @Override
    public void onBindViewHolder(AffiliateHolder holder, int position) {
        OrderedItem item = items.get(position);
        holder.item = item;
        ((TextView) holder.itemView).setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * One row; it remembers the item it shows so a tap reports that item.
     */
    public final class AffiliateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public OrderedItem item;

        public AffiliateHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (item != null && listener != null) {
                listener.selectAffiliate(item);
            }
        }
    }
}
