/*
 * Binds a list of CarouselItem entries into RecyclerView rows inflated from a layout resource,
 * setting each row's icon and label. The adapter stores the RecyclerView's layout manager when it
 * is attached, and getItemCount uses it to cap a vertical grid at ten items while any other layout
 * shows the whole list. onCreateViewHolder inflates a row, ItemViewHolder looks up its two views
 * once, and onBindViewHolder hands each position to bindItem.
 */
package abdelrahman.wifianalyzerpro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GridItemAdapter extends RecyclerView.Adapter {

    private final int layoutRes;

    public void bindItem(ItemViewHolder holder, int position) {
        // Each element is cast to CarouselItem, so the list must hold only that type or binding
        // throws ClassCastException.
        CarouselItem carouselItem = (CarouselItem) items.get(position);
        holder.icon.setImageResource(carouselItem.getIconRes());
        holder.label.setText(carouselItem.getLabel());
    }

    private ArrayList items;
    private RecyclerView.LayoutManager layoutManager;

    public GridItemAdapter(ArrayList list) {
        // Delegates with a default layout resource id; that layout must contain views with ids
        // imageViewIcon and textViewLabel.
        this(list, 2131493037);
    }

    public GridItemAdapter(ArrayList list, int layoutRes) {
        this.items = list;
        // Only the reference is stored, not a copy, so the adapter reads the caller's list
        // directly.
        this.layoutRes = layoutRes;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so RecyclerView adds the row itself, while the parent still
        // supplies its layout params.
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false));
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;

        public ItemViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            this.label = (TextView) view.findViewById(R.id.textViewLabel);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Until attachment this field is null, so getItemCount falls through to the full list
        // size.
        this.layoutManager = recyclerView.getLayoutManager();
    }

    @Override
    public int getItemCount() {
        RecyclerView.LayoutManager layoutManager = this.layoutManager;
        // When the layout manager is a GridLayoutManager and getOrientation() returns 1, at most 10 items are
        // shown.
        if (layoutManager instanceof GridLayoutManager) {
            if (((GridLayoutManager) layoutManager).getOrientation() == 1) {
                return Math.min(this.items.size(), 10);
            }
        }
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemViewHolder) viewHolder, position);
    }
}
