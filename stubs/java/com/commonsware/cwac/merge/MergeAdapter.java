/*
 * Stand-in for the CWAC MergeAdapter library, which no registry serves. It shows the adapters and
 * views added to it one after another as one list: each position maps to one piece, and a view
 * added on its own is a single row that is not enabled.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<Object> pieces = new ArrayList<Object>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    private static int sizeOf(Object piece) {
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
    }

    /** The piece holding the position and the position inside it. */
    private Object[] locate(int position) {
        for (Object piece : pieces) {
            int size = sizeOf(piece);
            if (position < size) {
                return new Object[] { piece, position };
            }
            position -= size;
        }
        // Past the last row this stub throws, while the CWAC MergeAdapter returns null from
        // getItem and getView.
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += sizeOf(piece);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object[] at = locate(position);
        return at[0] instanceof ListAdapter ? ((ListAdapter) at[0]).getItem((Integer) at[1]) : at[0];
    }

    @Override
    public long getItemId(int position) {
        // This returns the merged position, while the CWAC MergeAdapter passes on the id from the
        // adapter that owns the row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int types = 0;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) {
                types += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(1, types);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Object piece : pieces) {
            int size = sizeOf(piece);
            if (piece instanceof ListAdapter) {
                ListAdapter adapter = (ListAdapter) piece;
                if (position < size) {
                    int type = adapter.getItemViewType(position);
                    return type < 0 ? type : offset + type;
                }
                offset += adapter.getViewTypeCount();
            } else if (position < size) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
            position -= size;
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object[] at = locate(position);
        return at[0] instanceof ListAdapter
                ? ((ListAdapter) at[0]).getView((Integer) at[1], convertView, parent)
                : (View) at[0];
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object[] at = locate(position);
        return at[0] instanceof ListAdapter && ((ListAdapter) at[0]).isEnabled((Integer) at[1]);
    }
}
