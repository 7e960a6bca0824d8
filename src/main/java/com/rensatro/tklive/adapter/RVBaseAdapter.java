/*
 * Keeps a list of items and reports each change to RecyclerView with the matching notify call, so
 * subclasses only create and bind holders. getItemCount reads the same list, and clickListener is
 * stored for subclasses to use.
 */
package com.rensatro.tklive.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.common.ItemClickListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RVBaseAdapter<VH extends RecyclerView.ViewHolder, E>
        extends RecyclerView.Adapter<VH>  {

    protected List<E> items = new ArrayList<>();
    protected ItemClickListener<E> clickListener;

    public <T extends E> void addAll(Collection<T> collection) {
        if (collection != null) {
            // start is the old size, so adding 3 to 5 items notifies positions 5 to 7.
            int start = items.size();
            items.addAll(collection);
            notifyItemRangeInserted(start, collection.size());
        }

    }

    /**
     * A null collection leaves the list empty.
     */
    public <T extends  E> void replaceAll(Collection<T> collection) {
        items.clear();
        if (collection != null) {
            items.addAll(collection);
        }

        notifyDataSetChanged();
    }

    public <T extends E> void addItem(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void removeItemAt(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }

    }

    public void removeItem(E e) {
        int index = items.indexOf(e);
        if (index >= 0) {
            removeItemAt(index);
        }

    }

    public E getItem(int index) {
        // An index out of range returns null instead of throwing.
        if (index >= items.size() || index < 0) {
            return null;
        }
        return items.get(index);
    }

    /**
     * Returns the backing list itself; changes made through it send no notification.
     */
    public List<E> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(ItemClickListener<E> listener) {
        this.clickListener = listener;
    }

}
