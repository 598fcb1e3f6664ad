/*
 * Shows the current order's pending and failed meters, grouped by street, in an expandable list
 * and keeps the list current while readings run. MeterGroupLoader builds one LoadResult per
 * street, plus an unsorted group, from OrderManager data. onLoadFinished wraps the results in a
 * MeterGroupAdapter, sorts them, and restores scroll position and expanded groups. While the
 * fragment is resumed, readingCallback removes each finished meter from its group and counts
 * finished meters per street in meterAdded. When the reader reports hasSingleSupportedBcu, the
 * meterReorder runnable periodically moves the busiest street to the top. Expanded groups are kept
 * by group id across stop, start and saved state, and by title across re-sorts.
 */
package com.selvomex.readyapp.ui.order;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.util.AppLog;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.callbacks.UiCallback;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.ui.MeterViewActivity;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.ui.orderloader.LoadResult;
import com.selvomex.readyapp.util.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderBulkListFragment extends Fragment {
    private final static String TAG = "OrderBulkListFragment";
    /**
     * Set through OrderBulkListInjector. It supplies pending and failed meters and per-meter
     * status, and it carries readingCallback while the fragment is resumed.
     */
    public OrderManager orderManager;
    PersistenceManager database;
    ReaderManager reader;
    private OrderBulkListListener listener;
    private ExpandableListView listView;
    /**
     * False from onActivityCreated until the first onLoadFinished; while false, the reading
     * callbacks and captureExpandedIds do nothing.
     */
    private boolean listReady;
    /**
     * Position and pixel offset of the first visible row, saved in onSaveInstanceState and passed
     * to setSelectionFromTop after each load.
     */
    private int savedGroupPosition = 0;
    private int savedItemOffset = 0;
    private Parcelable savedListState = null;
    private MeterGroupAdapter adapter;
    /**
     * Street name mapped to the number of meters finished there since the last reorder pass;
     * meterReorder clears it on each pass.
     */
    private ConcurrentHashMap<String, Integer> meterAdded = new ConcurrentHashMap<String,Integer>();
    /**
     * Seconds between reorder passes; the runnable reposts itself after INTERVAL * 1000 = 5000 ms.
     */
    private final int INTERVAL = 5;
    /**
     * At most this many streets are promoted per reorder pass.
     */
    private final int MAX_GROUPS = 1;
    /**
     * A street needs at least this many finished meters since the last pass to be promoted.
     */
    private final int MIN_READINGS = 1;
    /**
     * Group ids of expanded groups. Because getGroupId returns the position, these are positions
     * at the time of capture.
     */
    private long[] expandedIds;
    private Drawable arrowUp = null;
    private Drawable arrowDown = null;

    interface OrderBulkListListener {
        void onShowMapRequested();
    }

    /**
     * Loader id 160 is used for every init and restart. Each finished load replaces the adapter
     * with a new one built on the loaded groups.
     */
    private final LoaderManager.LoaderCallbacks<List<LoadResult>> meterGroupsLoader = new LoaderManager.LoaderCallbacks<List<LoadResult>>() {
        @Override
        public Loader<List<LoadResult>> onCreateLoader(int id, Bundle args) {
            return new MeterGroupLoader(database, orderManager);
        }

        @Override
        public void onLoadFinished(Loader<List<LoadResult>> loader, List<LoadResult> results) {
            adapter = new MeterGroupAdapter(results);
            adapter.sortGroups();
            listView.setAdapter(adapter);
            // Restore the saved list view state only once, then drop it so later reloads use only
            // the saved position.
            if (savedListState != null) {
                listView.onRestoreInstanceState(savedListState);
            }
            savedListState = null;
            listView.setSelectionFromTop(savedGroupPosition, savedItemOffset);
            // Expands groups by saved id. Ids are positions, so each one expands whichever group
            // sits at that position after this sort.
            restoreExpandedGroups(expandedIds);
            adapter.notifyDataSetChanged();
            // From here on, reading callbacks may change the adapter.
            listReady = true;
        }

        @Override
        public void onLoaderReset(Loader<List<LoadResult>> loader) {
            // Uses the same loader id, 160, as refreshData and onActivityCreated.
            LoaderManager.getInstance(OrderBulkListFragment.this).initLoader(160, null, OrderBulkListFragment.this.meterGroupsLoader);
        }
    };

    /**
     * Static promotion counter, shared by all instances and never reset. Each promotion gives a
     * group a count one higher than the last. sortGroups orders by count, highest first, so the
     * most recently promoted street comes first. For example, the first promotion sets count 2,
     * the next sets 3.
     */
    private static int sequence = 1;

    Handler handler = new Handler();
    // Periodically moves the customer groups with the most new readings to the top.
    Runnable meterReorder = new Runnable() {
        @Override
        public void run() {
            AppLog.logInfo(TAG, "Reordering meter list for update");
            int count = 0;
            // Sort streets by finished count, highest first, then clear the counts so meters
            // finished after this point are counted in the next pass.
            Map<String,Integer> sortedMap = sortByValue(meterAdded, false);
            meterAdded.clear();
            Iterator<Map.Entry<String, Integer>> ait = sortedMap.entrySet().iterator();
            while (ait.hasNext() && count < MAX_GROUPS) {
                Map.Entry<String, Integer> e = ait.next();
                // With MAX_GROUPS 1 and MIN_READINGS 1, only the street with the most finished
                // meters is promoted, provided at least one was finished.
                if (e.getValue() >= MIN_READINGS) {
                    int index = adapter.indexOfGroup(e.getKey());
                    // indexOfGroup returns -1 for an unknown title, and getGroup returns null for
                    // it, so the street is skipped.
                    LoadResult group = (LoadResult) adapter.getGroup(index);
                    if (group != null) {
                        group.count = ++sequence;
                        count++;
                    }
                }
            }
            // Re-sorting moves groups to new positions. Expanded groups are noted by title and
            // collapsed first, then re-expanded by title once the new order is drawn.
            if (count > 0) {
                adapter.recordExpandedGroups();
                adapter.sortGroups();
                adapter.notifyDataSetChanged();
                adapter.restoreExpandedState();
            }
            // Reposts itself, so the loop runs until onPause removes it.
            handler.postDelayed(this, INTERVAL * 1000);
        }
    };

    /**
     * Registered in onResume and removed in onPause; only onMeterDone and onMeterFailed act.
     */
    UiCallback readingCallback = new UiCallback() {
        @Override
        public void onOrderLoaded(final boolean success) {
        }

        @Override
        public void onOrderFinished() {
        }

        @Override
        public void onProgress(boolean indeterminate, int progress, int total) {
        }

        @Override
        public void onMeterRetryable(String serialNumber) {

        }

        @Override
        public void onMeterStarted(String serialNumber) {

        }

        @Override
        public void onMeterDone(String serialNumber) {
            if (adapter != null && listReady) {
                // removeMeter returns true only when the meter's group became empty and was
                // dropped; in that case the street is not counted. For example, finishing one of
                // three meters on a street leaves two, returns false, and adds 1 to that street's
                // count.
                boolean isListUpToDate = adapter.removeMeter(orderManager.getMeter(serialNumber));
                if (!isListUpToDate) {
                    // Meters without a street name sit in the unsorted group, which is never
                    // promoted.
                    if (orderManager.getMeter(serialNumber).meterData.streetName != null && orderManager.getMeter(serialNumber).meterData.streetName.length() > 0) {
                        Integer oldCount = meterAdded.get(orderManager.getMeter(serialNumber).meterData.streetName);
                        meterAdded.put(orderManager.getMeter(serialNumber).meterData.streetName, (oldCount != null ? oldCount + 1 : 1));
                    }
                }
            }
        }

        @Override
        public void onMeterFailed(String serialNumber) {
            if (adapter != null && listReady) {
                // Only redraws, so the failed status icons on rows and groups update.
                adapter.refresh();
            }
        }
    };

    public void refresh() {
        refreshData();
    }

    /**
     * Reloads groups and schedules a reorder pass only when meters are pending. The options menu
     * is invalidated in every case.
     */
    private void refreshData() {
        if (orderManager.getPendingCount() > 0) {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(160, null, meterGroupsLoader);
            }
            if (reader.hasSingleSupportedBcu()) {
                // The first reorder pass runs after 1 s and later passes every INTERVAL seconds.
                handler.postDelayed(meterReorder, 1000);
            }
        }
        if (getActivity() != null && isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns null before the first load finishes, and an empty array when no group is expanded.
     * For example, with groups 0 and 2 expanded it returns [0, 2].
     */
    private long[] captureExpandedIds() {
        long[] ids = null;
        ExpandableListView listView = this.listView;
        ExpandableListAdapter listAdapter = this.adapter;
        if (!this.listReady) return ids;
        if (listAdapter != null) {
            int n = listAdapter.getGroupCount();
            ArrayList<Long> _ids = new ArrayList<Long>();
            for (int i = 0; i < n; i++) {
                if (listView.isGroupExpanded(i)) {
                    _ids.add(listAdapter.getGroupId(i));
                }
            }
            ids = toLongArray(_ids);
        }
        return ids;
    }

    private void loadArrowIconsLegacy() {
        arrowUp = getResources().getDrawable(R.drawable.ic_arrowup);
        arrowDown = getResources().getDrawable(R.drawable.ic_arrowdown);
    }

    /**
     * The theme-aware getDrawable overload, called only on Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadArrowIcons() {
        arrowUp = getResources().getDrawable(R.drawable.ic_arrowup, null);
        arrowDown = getResources().getDrawable(R.drawable.ic_arrowdown, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Stops both meter callbacks and the reorder loop, so neither touches the adapter while
     * paused.
     */
    @Override
    public void onPause() {
        orderManager.removeListener(readingCallback);
        handler.removeCallbacks(meterReorder);
        super.onPause();
    }

    /**
     * Registers the callback before reloading, so meters that finish during the load still reach
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        orderManager.addListener(readingCallback);
        refreshData();
    }

    /**
     * Re-expands the groups recorded in onStop, using the adapter that is still in place.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (expandedIds != null) restoreExpandedGroups(expandedIds);
    }

    @Override
    public void onStop() {
        super.onStop();
        expandedIds = captureExpandedIds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) this.getContext().getApplicationContext()).getAppDatabase().inject(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadArrowIcons();
        } else {
            loadArrowIconsLegacy();
        }
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onActivityCreated: "expandedIds", "listState",
        // "listPosition" and "itemPosition".
        super.onSaveInstanceState(outState);
        // Group ids, list state, first visible position and its pixel offset are saved to the
        // bundle and also kept in fields for the next onLoadFinished.
        expandedIds = captureExpandedIds();
        outState.putLongArray("expandedIds", expandedIds);
        savedListState = listView.onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        savedGroupPosition = listView.getFirstVisiblePosition();
        outState.putInt("listPosition", savedGroupPosition);
        View firstChild = listView.getChildAt(0);
        // Top offset of the first visible row, usually zero or negative when it is partly scrolled
        // off; 0 when the list has no rows.
        savedItemOffset = firstChild == null ? 0 : firstChild.getTop();
        outState.putInt("itemPosition", savedItemOffset);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved values read below are applied only when onLoadFinished runs.
        LoaderManager.getInstance(this).initLoader(160, null, meterGroupsLoader);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("listState");
            savedGroupPosition = savedInstanceState.getInt("listPosition");
            savedItemOffset = savedInstanceState.getInt("itemPosition");
            expandedIds = savedInstanceState.getLongArray("expandedIds");
        }
        listReady = false;
        // Relies on onCreateView having set listView.
        registerForContextMenu(listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bulk_order_list, parent, false);
        this.listView = (ExpandableListView) view.findViewById(R.id.meter_reading_list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Opens MeterViewActivity for the tapped meter. Request code 1001 is started from the
            // activity, so the activity receives the result.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                OrderMeter meterHolder = (OrderMeter) adapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent(getActivity(), MeterViewActivity.class);
                intent.putExtra("meter_id", meterHolder.serialNumber);
                intent.putExtra("order_id", orderManager.order.order.getId());
                getActivity().startActivityForResult(intent, 1001);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_orders_bulk_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forwards the map request to the host activity that onAttach checked.
        if (item.getItemId() == R.id.show_map_view) {
            this.listener.onShowMapRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Alternates row backgrounds: even child positions use list_item_sub, odd ones use
     * list_item_sub_alternate.
     */
    private void applyItemBackground(View view, int childPosition) {
        if (childPosition % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_sub);
        } else {
            view.setBackgroundResource(R.drawable.list_item_sub_alternate);
        }
    }

    /**
     * The first group gets the top background and every other group gets the middle one.
     */
    private void applyGroupBackground(View convertView, int groupPosition) {
        if (groupPosition == 0) {
            convertView.setBackgroundResource(R.drawable.list_item_top);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_middle);
        }
    }

    private void restoreExpandedGroups(final long[] expandedIds) {
        // Keeps the ids even when nothing can be expanded yet, so onStart or a later load can
        // apply them.
        this.expandedIds = expandedIds;
        if (expandedIds != null) {
            final ExpandableListView exList = listView;
            final ExpandableListAdapter adapter = this.adapter;
            if (adapter != null && exList != null) {
                for (int i = 0, n = adapter.getGroupCount(); i < n; ++i) {
                    if (containsId(expandedIds, adapter.getGroupId(i))) {
                        try {
                            // A NullPointerException from expandGroup is swallowed, and the
                            // remaining groups are still tried.
                            exList.expandGroup(i);
                        } catch (NullPointerException e) {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the entries, sorts them by value and returns a LinkedHashMap that keeps that order.
     * For example, {A=1, B=3} in descending order gives B, then A. The sort is stable, so equal
     * values keep the input map's iteration order.
     */
    private static Map<String, Integer> sortByValue(Map<String, Integer> map, final boolean ascending) {
        List<Map.Entry<String, Integer>> entries = new LinkedList<Map.Entry<String, Integer>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> first, Map.Entry<String, Integer> second) {
                if (ascending) {
                    return first.getValue().compareTo(second.getValue());
                }
                return second.getValue().compareTo(first.getValue());
            }
        });
        Map<String, Integer> sorted = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /**
     * Linear scan; ids must not be null.
     */
    private static boolean containsId(long[] ids, long id) {
        for (long candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unboxes the list into a primitive array of the same size and order.
     */
    private static long[] toLongArray(List<Long> list) {
        long[] result = new long[list.size()];
        Iterator<Long> iterator = list.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            result[i] = iterator.next();
            i++;
        }
        return result;
    }

    private static class ChildViewHolder {
        TextView description;
        ImageView statusIcon;
    }

    private static class GroupViewHolder {
        TextView description;
        TextView count;
        ImageView arrowIcon;
        ImageView statusIcon;
    }

    /**
     * Group titles are held in LoadResult.title: either a street name or the unsorted label.
     * Titles are the only key that survives re-sorting.
     */
    private class MeterGroupAdapter extends BaseExpandableListAdapter {
        /**
         * The list produced by the loader. It is sorted and shrunk in place, so the loader's
         * result list changes too.
         */
        final List<LoadResult> groups;
        final LayoutInflater inflater;
        /**
         * Titles of expanded groups, set by recordExpandedGroups and used and cleared by
         * restoreExpandedState; null when nothing is waiting to be restored.
         */
        List<String> expandedGroupTitles;

        public MeterGroupAdapter(List<LoadResult> groups) {
            this.groups = groups;
            // Needs the fragment to be attached to an activity.
            this.inflater = getActivity().getLayoutInflater();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getItems().get(childPosition);
        }

        /**
         * Exact, case-sensitive title match; returns the first index, or -1 when no group has that
         * title.
         */
        public int indexOfGroup(String title) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).title.equals(title)) return i;
            }
            return -1;
        }

        /**
         * Child ids are positions within the group, not meter identities.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Inflates a row and stores its views in a holder in the view tag, so binding a recycled
         * row skips the lookups.
         */
        View createChildView(ViewGroup parent, int position) {
            View convertView = inflater.inflate(R.layout.listitem_meter_item, parent, false);
            ChildViewHolder holder = new ChildViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.meter_description);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_status_icon);
            convertView.setTag(holder);
            return convertView;
        }

        void bindChildView(View convertView, int groupPosition, int childPosition) {
            OrderMeter meter = (OrderMeter) getChild(groupPosition, childPosition);
            ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
            applyItemBackground(convertView, childPosition);
            // Status comes from OrderManager's current record for the serial number, not from the
            // loaded copy.
            if (orderManager.getMeter(meter.serialNumber).isFailed()) {
                holder.statusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.statusIcon.setVisibility(View.GONE);
            }
            // Falls back to the serial number when the meter has no address.
            if (meter.meterData.address == null || meter.meterData.address.length() == 0) {
                holder.description.setText(meter.serialNumber);
            } else {
                holder.description.setText(meter.meterData.getFullAddress());
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createChildView(parent, childPosition);
            }
            bindChildView(convertView, groupPosition, childPosition);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getItems().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null for positions out of range, such as the -1 that indexOfGroup gives for
            // an unknown title.
            return (groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids equal positions, so an id saved before a re-sort refers to whichever group is at
            // that position afterwards.
            return groupPosition;
        }

        View createGroupView(ViewGroup parent, int position) {
            View convertView = inflater.inflate(R.layout.listitem_meter_group, parent, false);
            GroupViewHolder holder = new GroupViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.meter_description);
            holder.count = (TextView) convertView.findViewById(R.id.meter_count);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.image_arrow_icon);
            // The arrow's tag holds the position the view was first created for, and it is not
            // updated on rebind.
            holder.arrowIcon.setTag(position);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_status_icon);
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createGroupView(parent, groupPosition);
            }
            bindGroupView(convertView, groupPosition, isExpanded);
            return convertView;
        }

        /**
         * Treats a group as expanded when its loaded flag is set; bindGroupView sets that flag to
         * the expanded state at the group's last draw. Each such group is collapsed at its current
         * position before groups are re-sorted or removed, and restoreExpandedState then
         * re-expands them by title.
         */
        void recordExpandedGroups() {
            this.expandedGroupTitles = new ArrayList<String>();
            for (LoadResult group : groups) {
                if (group.loaded) {
                    this.expandedGroupTitles.add(group.title);
                    if (listView != null && listReady) {
                        int index = adapter.indexOfGroup(group.title);
                        listView.collapseGroup(index);
                    }
                }
            }
        }

        /**
         * Orders by count, highest first, then by title lowercased in the default locale. For
         * example, two groups with equal counts titled "Oak" and "elm" sort as elm, then Oak.
         */
        void sortGroups() {
            final Locale defaultLocale = Locale.getDefault();
            Collections.sort(groups, new Comparator<LoadResult>() {
                @Override
                public int compare(LoadResult a, LoadResult b) {
                    int byItemCount = b.count - a.count;
                    if (byItemCount != 0) return byItemCount;
                    String aDescription = a.title.toLowerCase(defaultLocale);
                    String bDescription = b.title.toLowerCase(defaultLocale);
                    if (aDescription.equals(bDescription)) {
                        return 0;
                    }
                    return aDescription.compareTo(bDescription);
                }
            });
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Removes the meter from the first group that contains it. If that group becomes empty,
         * the group is dropped with its expanded state carried over by title, and the method
         * returns true. Otherwise the group is flagged with hasMore so its count is drawn in the
         * updated colour, and the method returns false; it also returns false when no group
         * contains the meter.
         */
        boolean removeMeter(OrderMeter meterHolder) {
            LoadResult removeGroup = null;
            Iterator<LoadResult> iterator = groups.iterator();
            while (iterator.hasNext()) {
                LoadResult group = iterator.next();
                if (group.getItems().contains(meterHolder)) {
                    group.getItems().remove(meterHolder);
                    if (group.getItems().size() == 0) {
                        removeGroup = group;
                    } else {
                        group.hasMore = true;
                    }
                    break;
                }
            }
            if (removeGroup != null) {
                recordExpandedGroups();
                groups.remove(removeGroup);
                notifyDataSetChanged();
                restoreExpandedState();
                return true;
            } else {
                notifyDataSetChanged();
            }
            return false;
        }

        /**
         * Re-expands each recorded title that still exists and skips titles that are gone. Any
         * exception is only logged, and in that case the recorded titles are kept.
         */
        void restoreExpandedState() {
            try {
                if (this.expandedGroupTitles == null) return;
                for (String title : this.expandedGroupTitles) {
                    int index = indexOfGroup(title);
                    if (index > -1 && listView != null) {
                        listView.expandGroup(index);
                    }
                }
                this.expandedGroupTitles = null;
            } catch (Exception ex) {
                AppLog.logTrace(TAG, "Error restoring expanded state for list: " + ex);
            }
        }

        void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Binding also writes group.loaded, which recordExpandedGroups reads later. The error icon
         * shows when any meter in the group is failed in OrderManager.
         */
        void bindGroupView(View convertView, int groupPosition, boolean isExpanded) {
            LoadResult group = (LoadResult) getGroup(groupPosition);
            group.loaded = isExpanded;
            GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
            boolean isMeterError = false;
            for (Object item : group.getItems()) {
                OrderMeter meter = (OrderMeter) item;
                if (orderManager.getMeter(meter.serialNumber).isFailed()) {
                    isMeterError = true;
                    break;
                }
            }
            applyGroupBackground(convertView, groupPosition);
            if (isMeterError) {
                holder.statusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.statusIcon.setVisibility(View.GONE);
            }
            if (isExpanded) {
                holder.arrowIcon.setImageDrawable(arrowUp);
            } else {
                holder.arrowIcon.setImageDrawable(arrowDown);
            }
            holder.description.setText(group.title);
            holder.count.setText(String.valueOf(group.getItems().size()));
            // hasMore is reset right after it is drawn, so the updated colour lasts only until the
            // group's next bind.
            holder.count.setTextColor(group.hasMore ? getResources().getColor(R.color.list_info_text_updated) : getResources().getColor(R.color.list_info_text));
            group.hasMore = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OrderBulkListListener, or attaching fails with a
        // RuntimeException.
        if (!(context instanceof OrderBulkListListener)) {
            throw new RuntimeException(context.toString() + " must implement OrderBulkListListener");
        }
        this.listener = (OrderBulkListListener) context;
    }

    /**
     * Static class, so the loader holds no reference to the fragment; getContext here is the
     * loader's context.
     */
    private static class MeterGroupLoader extends AbstractListLoader<LoadResult> {
        private OrderManager manager;

        MeterGroupLoader(PersistenceManager database, OrderManager orderManager) {
            super(database);
            this.manager = orderManager;
        }

        @Override
        public List<LoadResult> queryItems() {
            List<OrderMeter> meters = manager.getPendingMeters();
            List<OrderMeter> failedMeters = manager.getFailedMeters();
            // Pending meters and failed meters are merged into one list, then sorted, so that equal
            // addresses end up next to each other.
            meters.addAll(failedMeters);
            // Merges failed meters into the pending list, then sorts so meters with the same full
            // address become neighbours.
            Collections.sort(meters, OrderMeter.COMPARATOR);
            HashMap<String, List<OrderMeter>> groupMap = new HashMap<String, List<OrderMeter>>();
            // Local counter, separate from the static promotion counter.
            int sequence = 1;
            String lastStreet = null;
            OrderMeter lastMeter = null;
            for (OrderMeter meter : meters) {
                // Numbers meters that share a non-blank full address with the meter just before
                // them. For three adjacent meters at the same address: the first starts the run
                // with sequence 1; the second makes the first append 1 and itself append 2; the
                // third appends 3. A meter alone at its address, or with a blank address, gets no
                // suffix.
                if (TextUtils2.isNullOrBlank(meter.meterData.getFullAddress()) || !meter.meterData.getFullAddress().equals(lastStreet)) {
                    lastStreet = meter.meterData.getFullAddress();
                    sequence = 1;
                } else {
                    if (sequence == 1) {
                        lastMeter.meterData.appendSuffix(sequence);
                        sequence++;
                    }
                    meter.meterData.appendSuffix(sequence);
                    sequence++;
                }
                // A null or empty street name puts the meter in the unsorted group.
                String meterGroup = (meter.meterData.streetName == null || meter.meterData.streetName.length() == 0 ? getContext().getString(R.string.unsorted_meters) : meter.meterData.streetName);
                if (groupMap.containsKey(meterGroup)) {
                    groupMap.get(meterGroup).add(meter);
                } else {
                    List<OrderMeter> group = new ArrayList<OrderMeter>();
                    group.add(meter);
                    groupMap.put(meterGroup, group);
                }
                lastMeter = meter;
            }
            // HashMap keys come in no fixed order; sortGroups in onLoadFinished sets the display
            // order.
            List<String> keys = new ArrayList<String>(groupMap.keySet());
            List<LoadResult> loadResults = new ArrayList<LoadResult>(groupMap.size());
            for (String title : keys) {
                @SuppressWarnings("unchecked")
                ArrayList<OrderMeter> items = (ArrayList<OrderMeter>) groupMap.get(title);
                // Only the title and items are set here; counts change only through meterReorder
                // promotions.
                LoadResult loadResult = new LoadResult();
                loadResult.title = title;
                loadResult.setItems(items);
                loadResults.add(loadResult);
            }
            return loadResults;
        }
    }
}
