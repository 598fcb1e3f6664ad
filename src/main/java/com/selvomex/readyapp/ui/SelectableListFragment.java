/*
 * Base list fragment whose rows can be selected, under an optional limit. A subclass supplies a
 * Loader through createLoader(); onActivityCreated starts it under id 0, and onLoadFinished wraps
 * the resulting ListItem list in a SelectableListAdapter, restores the saved scroll position,
 * recounts selectedCount and calls onItemsLoaded(). Clicks go through onListItemClick, which flips
 * ListItem.selected according to selectionLimit and the locked flag, then refreshes the adapter.
 * The adapter keeps the loaded list itself, so getItems(), getSelectedItems() and
 * getSelectedCount() read the same ListItem objects that clicks change, and they return empty
 * results or zero until a load has finished.
 */
package com.selvomex.readyapp.ui;

import androidx.loader.content.Loader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.R;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableListFragment<T> extends ListFragment {

    /**
     * -1 means the default no_items_found text; otherwise a string resource id shown when the load
     * returns no items.
     */
    protected int emptyTextResId = -1;
    /**
     * -1 means no limit, 1 means single selection where each new pick clears the others, and N
     * above 1 caps how many rows can be selected at once.
     */
    protected int selectionLimit = -1;
    /**
     * Number of selected rows (not the sum of their counts); recomputed after each load and each
     * click, and compared with selectionLimit.
     */
    protected int selectedCount = 0;
    protected TextView headlineView;
    protected TextView emptyView;
    protected SelectableListAdapter listAdapter;
    /**
     * When false, selected rows keep their count text and never show the check mark.
     */
    protected boolean showCheckMarks = true;

    /**
     * First visible position to restore after a load; -1 means none.
     */
    protected int scrollIndex;

    /**
     * Copies each item's value into a new list, in adapter order; an empty list before any load
     * has finished.
     */
    public List<T> getItems() {
        List<T> l = new ArrayList<T>();
        if (hasAdapter()) {
            for (ListItem<T> item : listAdapter.items) {
                l.add(item.value);
            }
        }
        return l;
    }

    /**
     * Returns the adapter's own list, so changes to it change the rows; listAdapter is null until
     * the first onLoadFinished, so call it only after that.
     */
    public List<ListItem<T>> getItemList() {
        return listAdapter.items;
    }

    public List<T> getSelectedItems() {
        List<T> l = new ArrayList<T>();

        if (hasAdapter()) {
            for (ListItem<T> item : listAdapter.items) {
                if (item.selected) {
                    l.add(item.value);
                }
            }
        }

        return l;
    }

    /**
     * Sums ListItem.count over the selected rows, which differs from selectedCount: two selected
     * items with counts 2 and 5 give 7 here but a selectedCount of 2.
     */
    public int getSelectedCount() {
        int count = 0;

        if (hasAdapter()) {
            for (ListItem<?> item : listAdapter.items) {
                if (item.selected) {
                    count += item.count;
                }
            }
        }

        return count;
    }

    public boolean hasAdapter() {
        return listAdapter != null;
    }

    /**
     * Needs listAdapter, so it is usable only after a load has finished.
     */
    public void notifyAdapterChanged() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        headlineView = (TextView) rootView.findViewById(R.id.listHeadline);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without saved state this is -1, so the first load does not scroll.
        scrollIndex = savedInstanceState == null ? -1 : savedInstanceState.getInt("scrollIndex");

        // If a loader with id 0 already exists, initLoader reuses it instead of calling
        // onCreateLoader again.
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<List<ListItem<T>>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<ListItem<T>>>() {

        @Override
        public Loader<List<ListItem<T>>> onCreateLoader(int i, Bundle bundle) {
            // Turns on the activity's indeterminate progress indicator, which onLoadFinished turns
            // off.
            getActivity().setProgressBarIndeterminateVisibility(true);
            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<List<ListItem<T>>> vListLoader, List<ListItem<T>> vs) {
            getActivity().setProgressBarIndeterminateVisibility(false);

            // A new adapter is built for every load result; the selected, locked and checkable
            // flags come from the loaded items themselves.
            listAdapter = new SelectableListAdapter(vs);
            SelectableListFragment.this.setListAdapter(listAdapter);

            if (vs.size() == 0) {
                // Only the text is set here; ListFragment shows the android.R.id.empty view in
                // place of an empty list.
                emptyView.setText(emptyTextResId == -1 ? R.string.no_items_found : emptyTextResId);
            }

            // Restores the position saved under "scrollIndex" in onSaveInstanceState.
            if (scrollIndex > -1) {
                getListView().setSelection(scrollIndex);
            }

            // Recounted from the loaded items, so rows that arrive preselected count toward
            // selectionLimit.
            selectedCount = getSelectedItems().size();

            onItemsLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<ListItem<T>>> vListLoader) {
            // Re-registers these callbacks under loader id 0, the same as onActivityCreated.
            LoaderManager.getInstance(SelectableListFragment.this).initLoader(0, null, this);
        }
    };

    /**
     * Called from onCreateLoader; the list the loader delivers becomes the adapter's item list
     * without copying.
     */
    protected abstract Loader<List<ListItem<T>>> createLoader();

    /**
     * Called last in onLoadFinished, after the adapter is set, the scroll is restored and
     * selectedCount is updated.
     */
    protected abstract void onItemsLoaded();

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Remember the first visible list position
        int index = getListView().getFirstVisiblePosition();
        // The key must match the one read in onActivityCreated.
        outState.putInt("scrollIndex", index);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The holder stored by createView; it lets the clicked row be restyled at once.
        ListItemHolder holder = (ListItemHolder) view.getTag();

        // Position indexes the adapter's list directly, so the row and the item match as long as
        // the list is unchanged.
        ListItem<T> item = listAdapter.items.get(position);

        // If the number of selected items is less than requested, allow user to select more
        if (selectionLimit == -1  || item.selected || selectionLimit == 1 || selectedCount < selectionLimit) {
            // A toggle is allowed when there is no limit, when deselecting, when clicking any
            // item in single mode, or while below the limit. For example, with a limit of 3 and 3
            // selected, clicking an unselected unlocked item does nothing.
            item.selected = !item.selected;
        }

        // Selecting a locked item, or any item in single selection mode,
        // deselects all other items
        if ((selectionLimit == 1 || item.locked) && item.selected) {
            // Uncheck others
            for (ListItem l : listAdapter.items) {
                // Clears every other row, locked or not, so the clicked item is left as the only
                // selection.
                if (l != item && l.selected) {
                    l.selected = false;
                }
            }
        } else {
            // Restyles the clicked row immediately; the notifyDataSetChanged below rebinds all
            // visible rows as well.
            updateItemView(holder, position, item.selected, item.checkable);

            // Otherwise deselect the other locked items
            for (ListItem<T> l : listAdapter.items) {
                // Even when the click did not toggle, such as an unselected row clicked at the
                // limit, other locked rows are cleared here. With both branches, after any click a
                // selected locked item is the only selected item.
                if (l != item && l.locked) {
                    l.selected = false;
                }
            }
        }

        // Recounted from the items rather than adjusted by one, because the loops above may have
        // cleared several rows.
        selectedCount = getSelectedItems().size();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the row background by position and selection, then sets the count, check mark and lock
     * icon visibility and the enabled state from the selected, checkable and showCheckMarks flags.
     */
    protected void updateItemView(final ListItemHolder holder, final int position, final boolean selected, final boolean checkable) {

        // The check mark's parent must be a LinearLayout, or this cast throws ClassCastException;
        // that parent gets the background and the enabled state.
        LinearLayout layout = (LinearLayout) holder.checkMark.getParent();

        // Position 0 gets the top drawables and every other row the middle ones.
        if (position == 0) {
            if (selected) {
                layout.setBackgroundResource(R.drawable.list_item_top_selected);
            } else {
                layout.setBackgroundResource(R.drawable.list_item_top);
            }
        } else {
            if (selected) {
                layout.setBackgroundResource(R.drawable.list_item_middle_selected);
            } else {
                layout.setBackgroundResource(R.drawable.list_item_middle);
            }
        }

        // For a selected row with showCheckMarks on, the count is hidden; a non-checkable row then
        // shows the check mark and a checkable row shows the lock icon.
        holder.countText.setVisibility(selected && showCheckMarks ? View.GONE : View.VISIBLE);
        holder.checkMark.setVisibility(selected && !checkable && showCheckMarks ? View.VISIBLE : View.GONE);
        holder.lockIcon.setVisibility(selected && checkable ? View.VISIBLE : View.GONE);

        // Rows whose checkable flag is true are disabled and drawn at 0.6 alpha together with all
        // their children; other rows are enabled at full alpha.
        setEnabledRecursive(layout, !checkable);
    }

    /**
     * Walks the view tree depth-first, applying the same alpha and enabled state to the view and
     * every descendant.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
        view.setAlpha(enabled ? 1f : 0.6f);
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setEnabledRecursive(child, enabled);
            }
        }
    }

    protected class SelectableListAdapter extends BaseAdapter {

        /**
         * The loader's list itself, not a copy; clicks change its items in place.
         */
        final List<ListItem<T>> items;
        final LayoutInflater inflater;

        public SelectableListAdapter(List<ListItem<T>> items) {
            this.items = items;
            this.inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses ListItem.id, which is 0 unless the loader sets it.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(parent, position);
            }

            bindView(convertView, position);

            return convertView;
        }

        public View createView(ViewGroup parent, int position) {
            View v = inflater.inflate(R.layout.listitem_generic, parent, false);
            ListItemHolder holder = new ListItemHolder();
            holder.iconView = (ImageView) v.findViewById(R.id.listItemIcon);
            holder.nameText = (TextView) v.findViewById(R.id.listItemName);
            holder.subText = (TextView) v.findViewById(R.id.listItemSubText);
            holder.countText = (TextView) v.findViewById(R.id.listItemCount);
            holder.checkMark = (ImageView) v.findViewById(R.id.listItemCheckMark);
            // The tag holds the position the row was created for; bindView does not update it when
            // the row is reused.
            holder.checkMark.setTag(position);
            holder.lockIcon = (ImageView) v.findViewById(R.id.listItemLock);
            holder.lockIcon.setTag(position);

            v.setTag(holder);

            return v;
        }

        public void bindView(View v, int position) {
            ListItem<T> item = items.get(position);
            ListItemHolder holder = (ListItemHolder) v.getTag();

            updateItemView(holder, position, item.selected, item.checkable);

            // -1, the ListItem default, hides the icon.
            if (item.iconResId != -1) {
                //noinspection deprecation
                holder.iconView.setImageDrawable(getResources().getDrawable(item.iconResId));
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }

            if (item.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);
                holder.subText.setText(item.subText);
            } else {
                holder.subText.setVisibility(View.GONE);
            }

            holder.nameText.setText(item.name);

            // -1 shows an empty count; the field defaults to 0, so an item that should show no
            // count must set -1 explicitly.
            if (item.count == -1) {
                holder.countText.setText("");
            } else {
                holder.countText.setText(String.valueOf(item.count));
            }
        }
    }

    protected static class ListItemHolder {
        ImageView iconView;
        TextView nameText;
        TextView subText;
        ImageView checkMark;
        TextView countText;
        ImageView lockIcon;
    }

    /**
     * Plain data for one row, filled by the subclass's loader; selected, locked and checkable are
     * read and written by the click and binding code above.
     */
    public static class ListItem<T> {
        public String name;
        public String subText;
        public T value;
        public int iconResId = -1;
        public boolean selected;
        public boolean locked;
        public boolean checkable;
        public int count;
        public long id;
    }
}
