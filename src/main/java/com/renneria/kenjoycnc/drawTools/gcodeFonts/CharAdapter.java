/*
 * Feeds a list or grid of glyph cells from CharItem objects stored by character in allItems.
 * setFilter derives filteredItems, which getCount, getItem and getView read by position. Every
 * bulk change goes through setFilter again, so the visible set stays in step and the view is told
 * to redraw. Each cell shows the item's path, drawn by a PathView at the adapter's scale, beside
 * the character itself.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;

import java.util.List;

public class CharAdapter extends BaseAdapter {
    /**
     * Ordered by character code, not by insertion or by filter-text order; positions index into
     * this array.
     */
    private SparseArray<CharItem> filteredItems = new SparseArray<>();
    private SparseArray<CharItem> allItems = new SparseArray<>();
    private String filterText = null;
    private Context context;
    private int scale;

    public CharAdapter(Context context) {
        this.context = context;
    }

    /**
     * Frees each item's cached path and empties allItems; reapplying the saved filter then leaves
     * the list empty until items are added again.
     */
    public void refresh() {
        for (int i = 0; i < allItems.size(); i++) {
            allItems.valueAt(i).release();
        }
        allItems.clear();
        setFilter(filterText);
    }

    /**
     * Only cells bound after this call use the new scale; nothing here notifies the view.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Does not refresh filteredItems or notify the view, unlike addItems. A second item with the
     * same character replaces the first.
     */
    public void addItem(CharItem item) {
        allItems.append(item.character, item);
    }

    public void setFilter(String text) {
        filterText = text;
        if (!TextUtils.isEmpty(text)) {
            // collect the distinct characters of the filter text
            SparseIntArray set = new SparseIntArray();
            for (int i = text.length() - 1; i >= 0; i--) {
                char ch = text.charAt(i);
                // The 0 default marks an absent key, so a repeated character is added once.
                if (set.get(ch, 0) == 0) {
                    set.append(ch, 1);
                }
            }
            filteredItems.clear();
            // SparseIntArray keeps its keys sorted, so filter text "cab" lists a, b, c in that
            // order; characters with no stored item are skipped.
            for (int i = 0; i < set.size(); i++) {
                char key = (char) set.keyAt(i);
                CharItem item = allItems.get(key);
                if (item != null) {
                    filteredItems.append(key, item);
                }
            }
        } else {
            // A clone, so items added later by addItem stay hidden until setFilter runs again.
            filteredItems = allItems.clone();
        }
        notifyDataSetChanged();
    }

    public void addItems(List<CharItem> newItems) {
        for (CharItem item : newItems) {
            allItems.append(item.character, item);
        }
        setFilter(filterText);
    }

    public boolean containsChar(char ch) {
        return allItems.get(ch, null) != null;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_char_item, parent, false);
            holder = new Holder();
            holder.pathView = (PathView) convertView.findViewById(R.id.pathView);
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        CharItem item = (CharItem) getItem(position);
        // Stores the item's current display position on the item; this changes whenever the filter
        // changes.
        item.index = position;
        holder.pathView.setPath(item.getPath(), scale);
        holder.textView.setText(String.valueOf(item.character));
        return convertView;
    }

    class Holder {
        private PathView pathView;
        private TextView textView;
    }
}
