/*
 * Adapts a growing list of Items to a ListView, keyed by insertion order. Each row is an ItemRow,
 * reused when the recycled view is exactly that class, and shows either just the item's name or
 * the whole item depending on doSimpleList.
 */
package com.lanreno.universal.template.views;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.lanreno.universal.template.models.raw.Item;

import java.util.List;

public class ItemListAdapter  extends BaseAdapter implements ListAdapter {

    /**
     * Keys run 0 to n-1 in insertion order because addItem uses the current size as the key, so a
     * list position is also the key.
     */
    SparseArray<Item> items = new SparseArray<Item>();

    boolean doSimpleList = false;

    public ItemListAdapter() {
    }

    public ItemListAdapter(boolean doSimpleList) {
        this.doSimpleList = doSimpleList;
    }

    public void addItems(List<Item> itemsLoaded){
        for(Item item:itemsLoaded){
            // Null entries are skipped, so positions stay contiguous with no gaps.
            if (item != null) {
                addItem(item);
            }
        }
    }

    public void addItem(Item i){
        items.put(items.size(), i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Item item = items.get(i);
            ItemRow rv = null;
            if (item != null) {
                // A recycled view is reused only when its class is exactly ItemRow; a subclass
                // gets a new row.
                if (view != null && view.getClass().equals(ItemRow.class)){
                    rv = (ItemRow) view;
                } else {
                    rv = new ItemRow(viewGroup.getContext(), null, null);
        }

        if (doSimpleList) {
            rv.configureWithLabel(item.name, true);
        } else {
            rv.configureWithItem(item, true);
        }
            }
            return rv;
    }

}
