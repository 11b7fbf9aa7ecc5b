// Stands in for the unserved li.xiangyang UI library: a list adapter that leaves row filling to the caller.
package li.xiangyang.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows the items of a list (read live, so notifyDataSetChanged picks up changes) in rows
 * inflated from one layout; the formater fills each row. The selected item, if any, is flagged to
 * the formater and its row gets the selected background (0: rows keep their layout's own).
 */
public class CommonListAdapter<T> extends BaseAdapter {

    public interface ViewFormater<T> {
        void formatItemView(CommonListAdapter<T> adapter, T item, View itemView, int position, boolean isSelected);
    }

    private final Context context;
    private final List<? extends T> items;
    private final T selectedItem;
    private final int layoutId;
    private final int selectedBackground;
    private final ViewFormater<T> formater;

    public CommonListAdapter(Context context, List<? extends T> items, T selectedItem, int layoutId,
                             int selectedBackground, ViewFormater<T> formater) {
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
        this.layoutId = layoutId;
        this.selectedBackground = selectedBackground;
        this.formater = formater;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutId, parent, false);
        T item = getItem(position);
        boolean isSelected = selectedItem != null && selectedItem.equals(item);
        if (selectedBackground != 0) {
            // Recycled rows are reset, so only the selected item's row carries the background.
            view.setBackgroundResource(isSelected ? selectedBackground : 0);
        }
        formater.formatItemView(this, item, view, position, isSelected);
        return view;
    }
}
