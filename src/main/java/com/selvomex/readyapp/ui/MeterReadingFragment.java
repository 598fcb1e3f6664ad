/*
 * Shows the meters of the active order as an expandable list grouped by street, and keeps that
 * list, its progress display and the order's run state in step with reading events.
 * onActivityCreated starts loader 100, whose MeterGroupLoader builds one LoadResult per street
 * from the active order. onLoadFinished wraps the groups in a new MeterListAdapter, sorts them,
 * and restores the saved scroll and expansion state. onResume registers an OrderEventHandler and
 * runs OrderStartTask, which may reload the list, resume the order or warn about a lost
 * connection, and then starts reorderRunnable. Read meters are removed from the adapter and
 * counted per street in streetCount; reorderRunnable turns those counts into group ranks stored in
 * orderManager.attemptCounts, so a later load keeps them.
 */
package com.selvomex.readyapp.ui;

import androidx.loader.app.LoaderManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ContextMenu;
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

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.error.UnsupportedException;
import com.selvomex.readyapp.orderexecution.OrderExecutionListener;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionSession;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.ui.orderloader.LoadResult;
import com.selvomex.readyapp.ui.selection.MeterSelectionListener;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.AppPreferences;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;

import androidx.loader.content.Loader;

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

/**
 * The host context must implement MeterSelectionListener, which receives progress, subtitle and
 * range updates; forwardToActivity also casts the host to MeterReadingActivity.
 */
public class MeterReadingFragment extends Fragment {
    /**
     * Ids of expanded groups as returned by getGroupId, which are group positions. They are
     * captured in onSaveInstanceState and onStop and applied in onStart and onLoadFinished.
     */
    private long[] mExpandedIds;
    private MeterSelectionListener meterReadingListener;
    private MeterListAdapter adapter;
    private int last = 0;
    private int itemposition = 0;
    private ExpandableListView meterList;
    /**
     * The list view's own saved state. onLoadFinished applies it once and then sets it to null, so
     * a later reload does not apply it again.
     */
    private Parcelable state = null;
    /**
     * Maps a street name to the number of meters read on that street since the last reorder pass.
     * The onMeterRead runnable increments it and reorderRunnable empties it on each pass.
     */
    private ConcurrentHashMap<String, Integer> streetCount = new ConcurrentHashMap<>();
    private OrderExecutionListener orderListener;
    private Drawable down;
    private Drawable up;
    /**
     * These five package-private fields are filled by the inject call in onCreate and stay null if
     * onCreate returns early.
     */
    ReaderManager manager;
    LoginManager permissionChecker;
    PersistenceManager database;
    OrderExecutionManager orderManager;
    MeterRepository meterResolver;
    /**
     * Seconds between reorder passes; onCreate replaces the default with the
     * streets_update_interval_seconds setting when one exists.
     */
    private int updateInterval = 5;
    /**
     * Highest number of streets promoted in one reorder pass, read from streets_to_update.
     */
    private int max = 1;
    /**
     * Lowest number of reads since the previous pass that a street needs before it can be
     * promoted, read from streets_minimum_occurence. With max 1 and min 1, only the street with
     * the most reads is promoted, and only if it has at least one read.
     */
    private int min = 1;
    /**
     * When true, groups are ordered by rank, highest first, before title; the value comes from
     * AppPreferences in onActivityCreated and is toggled from the options menu.
     */
    private boolean sort = true;
    // Highest sort rank handed out to a street group so far
    private static int count = 1;
    /**
     * Every call to initLoader or restartLoader in this class uses id 100 with these callbacks.
     */
    private final LoaderManager.LoaderCallbacks<List<LoadResult>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<LoadResult>>(){

        @Override
        public Loader<List<LoadResult>> onCreateLoader(int id, Bundle args) {
            // The loader takes the database and orderManager references held when it is created,
            // so it gets null ones if injection was skipped.
            return new MeterGroupLoader(database, orderManager);
        }

        @Override
        public void onLoadFinished(Loader<List<LoadResult>> loader, List<LoadResult> data) {

            // Each finished load builds a new adapter over the new group list, so title-based
            // expansion state saved in the old adapter is not carried over.
            adapter = new MeterListAdapter(data);
            adapter.sortGroups();
            meterList.setAdapter(adapter);
            if (state != null) {
                meterList.onRestoreInstanceState(state);
            }
            state = null;

            // last is the first visible flat position, and itemposition is that row's top offset
            // in pixels, as captured in onSaveInstanceState.
            meterList.setSelectionFromTop(last, itemposition);

            // Stored ids are group positions, so groups are re-expanded by position in the newly
            // sorted list and not by street.
            expandGroups(mExpandedIds);

            // Redraws the list after the adapter is set and the groups are expanded.
            adapter.notifyDataSetChanged();


        }

        @Override
        public void onLoaderReset(Loader<List<LoadResult>> loader) {
            // Starts loader 100 again with these same callbacks whenever the current loader is
            // reset.
            LoaderManager.getInstance(MeterReadingFragment.this).initLoader(100, null, this);
        }
    };
    Handler handler = new Handler();
    // Periodically moves the streets with the most new reads to the top of the list
    Runnable reorderRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.logInfo("MeterReadingList", "Reordering meter list for reading");
            // Counts the promotions made in this pass so the loop can stop at max.
            int updated = 0;
            // sortByCount with false orders streets by read count, highest first. The map is
            // cleared right away, so each pass only sees reads made since the previous pass;
            // streets that are not promoted lose their counts.
            Map<String, Integer> sortedCounts = sortByCount(streetCount, false);
            streetCount.clear();
            for (Map.Entry<String, Integer> entry : sortedCounts.entrySet()) {
                if (updated >= max) {
                    break;
                }
                // With min 2, a street that had one read in this interval is skipped, and its
                // single read is dropped because streetCount was already cleared.
                if (entry.getValue().intValue() >= min) {
                    // indexOfGroup returns -1 when the street's group has already been removed;
                    // getGroup(-1) logs and returns null, so the null check below skips it.
                    int position = adapter.indexOfGroup(entry.getKey());
                    LoadResult group = (LoadResult) adapter.getGroup(position);
                    if (group != null) {
                        // Each promotion takes the next value of the shared counter, so it
                        // outranks all earlier promotions. Example: count is 3 and streets A (5
                        // reads) and B (3 reads) are promoted in that order; A gets 4 and B gets
                        // 5, so B sorts above A when sort is on.
                        int rank = group.count = ++count;
                        updated++;
                        // Storing the rank by street title lets MeterGroupLoader restore it on the
                        // next load.
                        orderManager.attemptCounts.put(group.title, rank);
                    }
                }
            }
            // Groups are collapsed by title before the sort and expanded again after it, because
            // sorting changes every group's position.
            if (updated > 0) {
                adapter.saveCollapsedGroups();
                adapter.sortGroups();
                adapter.notifyDataSetChanged();
                adapter.restoreExpandedGroups();
            }
            // The runnable reschedules itself and keeps running until onPause removes it.
            // updateInterval is in seconds, so the default of 5 waits 5000 ms.
            handler.postDelayed(this, updateInterval * 1000);
        }
    };

    private void forwardToActivity(int readCount, int failedCount, ArrayList<String> meterIds) {
        // The cast assumes the host is a MeterReadingActivity; when the fragment is detached,
        // getActivity() is null and the result is dropped.
        MeterReadingActivity activity = (MeterReadingActivity)getActivity();

        if(activity != null) {
            activity.showReadingResult(readCount, failedCount, meterIds);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement MeterSelectionListener fails immediately. Every
        // later use of the listener is null-checked, because onDetach clears it.
        if (!(context instanceof MeterSelectionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnMeterReadingListener");
        }
        this.meterReadingListener = (MeterSelectionListener)context;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Clearing the listener stops later callbacks, such as those posted to the main looper,
        // from reaching an activity that is gone.
        this.meterReadingListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getContext() is null, injection is skipped and database, orderManager and the other injected
        // fields stay null.
        if (getContext() == null) {
            AppLog.logTrace("MeterReadingList", "no context to inject from");
            return;
        }

        App app = (App) getContext().getApplicationContext();
        // inject must run before the settings reads below, which use this.database.
        app.getAppDatabase().inject(this);
        this.setHasOptionsMenu(true);
        // Each setting falls back to the field's current default when the database has no value
        // for it.
        this.updateInterval = this.database.getIntOrDefault("streets_update_interval_seconds", this.updateInterval);
        this.max = this.database.getIntOrDefault("streets_to_update", this.max);
        this.min = this.database.getIntOrDefault("streets_minimum_occurence", this.min);
        // bindGroupView uses up for expanded groups and down for collapsed ones.
        this.up = this.getResources().getDrawable(R.drawable.ic_arrowup);
        this.down = this.getResources().getDrawable(R.drawable.ic_arrowdown);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The values are written to the bundle and also kept in fields, so a reload in this same
        // instance can use them.
        this.mExpandedIds = this.collectExpandedGroupIds();
        outState.putLongArray("ExpandedIds", this.mExpandedIds);
        state = this.meterList.onSaveInstanceState();
        outState.putParcelable("listState", this.state);
        this.last = this.meterList.getFirstVisiblePosition();
        outState.putInt("listPosition", this.last);
        View v = this.meterList.getChildAt(0);
        // Child 0 is the first row on screen; when the list has no rows, the offset is 0.
        this.itemposition = v == null?0:v.getTop();
        outState.putInt("itemPosition", this.itemposition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(100, null, this.mLoaderCallbacks);
        if (savedInstanceState != null) {
            // These restored values are used when the loader delivers its data in onLoadFinished.
            state = savedInstanceState.getParcelable("listState");
            this.last = savedInstanceState.getInt("listPosition");
            this.itemposition = savedInstanceState.getInt("itemPosition");
            this.mExpandedIds = savedInstanceState.getLongArray("ExpandedIds");
        }
        // The flag is read here, before the options menu is built, so onCreateOptionsMenu shows
        // the saved choice.
        this.sort = AppPreferences.isSortLastReadStreetFirst();
        // meterList is already set, because onCreateView runs before this callback.
        registerForContextMenu(this.meterList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_readmeters_list, container, false);
        this.meterList = (ExpandableListView)view.findViewById(R.id.meter_reading_list);
        this.meterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Tapping a meter opens MeterViewActivity with the meter's id under the meter_id
                // extra, and the click counts as handled.
                OrderMeter meter = (OrderMeter)MeterReadingFragment.this.adapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent(MeterReadingFragment.this.getActivity(), MeterViewActivity.class);
                intent.putExtra("meter_id", meter.getId());
                MeterReadingFragment.this.startActivity(intent);
                return true;
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_latest_read_streets_first) {
            // Checkable options items do not change their own checked state, so the handler flips
            // it and then reads it back as the new sort choice.
            item.setChecked(!item.isChecked());
            this.sort = item.isChecked();
            AppPreferences.setSortLastReadStreetFirst(this.sort);
            if (this.adapter != null) {
                // Uses the same collapse, sort, redraw and re-expand sequence as reorderRunnable,
                // so expanded streets stay expanded after the change.
                this.adapter.saveCollapsedGroups();
                this.adapter.sortGroups();
                this.adapter.notifyDataSetChanged();
                this.adapter.restoreExpandedGroups();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_reading_list, menu);
        MenuItem item = menu.findItem(R.id.sort_latest_read_streets_first);
        // Shows the current sort choice as the item's checked state.
        item.setChecked(this.sort);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu items are only added when AndroidUtils.hasTestData reports test data
        // for the activity.
        if (!AndroidUtils.hasTestData(this.getActivity())) {
            return;
        }

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // Packed position type 1 is ExpandableListView.PACKED_POSITION_TYPE_CHILD, so only meter
        // rows get the mark-as-read item, which has id 1.
        if (type == 1) {
            menu.setHeaderTitle(this.getString(com.selvomex.readyapp.R.string.meter_context_menu_title));
            menu.add(0, 1, 0, this.getString(com.selvomex.readyapp.R.string.mark_as_read));
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
        int groupPos = 0;
        int childPos = 0;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // For a group row, groupPos and childPos stay 0, so meter is the first child of the first
        // group.
        if (type == 1) {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        }

        OrderMeter meter = (OrderMeter)this.adapter.getChild(groupPos, childPos);
        switch (item.getItemId()) {
            case 1: {
                OrderExecutionSession order = this.orderManager.getActiveOrder();
                // Item 1 records a simulated read for the active order, using the meter that
                // meterResolver finds by this row's id as its serial number.
                OrderExecutionUtil.saveSimulatedMeterRead(this.orderManager, this.database, this.meterResolver, order, this.meterResolver.getMeterBySerialNumber(meter.getId()));
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is created on every call. The one registered earlier was removed in onPause.
        this.orderListener = new OrderEventHandler();
        if (this.orderManager != null) {
            this.orderManager.addListener(this.orderListener);
        }
        // A new task runs on every resume; each one shows a progress dialog and may schedule
        // reorderRunnable again.
        new OrderStartTask().execute(new Boolean[0]);
        this.updateSubtitle();
    }

    @Override
    public void onPause() {

        // Removing the callbacks stops the reorder loop that OrderStartTask started. The listener
        // is removed without a null check on orderManager, unlike in onResume.
        this.handler.removeCallbacks(this.reorderRunnable);
        this.orderManager.removeListener(this.orderListener);
        super.onPause();
    }

    private void updateSubtitle() {
        if (this.meterReadingListener != null) {
            // The subtitle shows the serial currently being read, or is cleared when there is
            // none.
            String meterId = this.orderManager.getCurrentSerial();
            if (meterId != null) {
                this.meterReadingListener.showMessage(meterId);
            } else {
                this.meterReadingListener.onCleared();
            }

        }
    }

    /**
     * Collects getGroupId for every expanded group. Because ids are positions, a list with groups
     * 0 and 2 expanded returns [0, 2].
     */
    private long[] collectExpandedGroupIds() {
        ExpandableListView listView = this.meterList;
        ExpandableListAdapter adapter = this.adapter;
        if (adapter != null) {
            int count = adapter.getGroupCount();
            ArrayList<Long> ids = new ArrayList<>();

            for(int i = 0; i < count; ++i) {
                if (listView.isGroupExpanded(i)) {
                    long groupId = adapter.getGroupId(i);
                    ids.add(Long.valueOf(groupId));
                }
            }

            return toLongArray(ids);
        } else {
            // Returns null when no adapter is loaded yet. onStart then expands nothing.
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Expands the groups recorded in onStop or restored from the bundle once the fragment is
        // visible again.
        if (this.mExpandedIds != null) {
            this.expandGroups(this.mExpandedIds);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Captured on stop so that onStart can expand the same groups when the fragment comes
        // back.
        this.mExpandedIds = this.collectExpandedGroupIds();
    }

    private void expandGroups(long[] expandedIds) {
        // The ids are stored even when no adapter or list exists yet, so a later onLoadFinished
        // can apply them.
        this.mExpandedIds = expandedIds;
        if (expandedIds != null) {
            ExpandableListView listView = this.meterList;
            ExpandableListAdapter adapter = this.adapter;
            if (adapter != null && listView != null) {
                for(int i = 0; i < adapter.getGroupCount(); ++i) {
                    long groupId = adapter.getGroupId(i);
                    // Each group is checked against the whole id array with a linear scan.
                    boolean shouldExpand = containsId(expandedIds, groupId);
                    if (shouldExpand) {
                        try {
                            listView.expandGroup(i);
                        } catch (NullPointerException ignored) {
                        }
                    }
                }

            }
        }
    }

    private static long[] toLongArray(List<Long> list) {
        // Unboxes the ids into a primitive array that fits Bundle.putLongArray.
        long[] ret = new long[list.size()];

        int i = 0;

        for(Iterator<Long> iterator = list.iterator(); iterator.hasNext(); ++i) {
            Long e = iterator.next();
            ret[i] = e.longValue();
        }

        return ret;
    }

    /**
     * Linear search; returns false for an empty array.
     */
    private static boolean containsId(long[] expandedIds, long id) {
        long[] ids = expandedIds;
        int length = expandedIds.length;

        for(int i = 0; i < length; ++i) {
            long expandedId = ids[i];
            if (expandedId == id) {
                return true;
            }
        }

        return false;
    }

    private void setGroupBackground(View view, int position) {
        // The first group uses the top background and every later group uses the middle one.
        if (position == 0) {
            view.setBackgroundResource(R.drawable.list_item_top);
        } else {
            view.setBackgroundResource(R.drawable.list_item_middle);
        }

    }

    /**
     * Copies the entries into a list, sorts them by value, and rebuilds a LinkedHashMap so
     * iteration follows that order. Collections.sort is stable, so equal counts keep their input
     * order. With ascending false, {A=2, B=5} comes back as B, A.
     */
    private static Map<String, Integer> sortByCount(Map<String, Integer> countMap, final boolean ascending) {
        List list = new LinkedList(countMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {



            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return ascending?(o1.getValue()).compareTo(o2.getValue()):(o2.getValue()).compareTo(o1.getValue());
            }
        });
        Map result = new LinkedHashMap();
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }
    private void setChildBackground(View view, int position) {
        // Child backgrounds alternate by position: even rows use list_item_sub and odd rows use
        // list_item_sub_alternate.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_sub);
        } else {
            view.setBackgroundResource(R.drawable.list_item_sub_alternate);
        }

    }

    /**
     * Sends the order's read count and total meter count to the host.
     */
    private void updateProgress(OrderExecutionSession order) {
        if(this.meterReadingListener != null) {
            int readCount = order.getReadCount();
            int meterCount = order.getMeterCount();
            this.meterReadingListener.onSelectionChanged(readCount, meterCount);
        }

    }

    /**
     * A static nested class, so the loader holds no reference to the fragment; it gets the order
     * state through the orderManager passed to its constructor.
     */
    private static class MeterGroupLoader extends AbstractListLoader<LoadResult> {
        private OrderExecutionManager orderManager;

        MeterGroupLoader(PersistenceManager db, OrderExecutionManager orderManager) {
            super(db);
            this.orderManager = orderManager;
        }

        @Override
        public List<LoadResult> queryItems() {
            OrderExecutionSession order = this.orderManager.getActiveOrder();
            // With no active order, the loader returns an empty list and the adapter shows no
            // groups.
            if(order == null) {
                return new ArrayList();
            } else {
                // Whether C2 is enabled is passed on to choose which meters the order returns.
                List<OrderMeter> metersInOrder = order.getMeters(this.orderManager.isC2Enabled());
                AppLog.logInfo("MeterReadingList", "metersInOrder: " + metersInOrder);
                Collections.sort(metersInOrder, OrderMeter.ORDER_COMPARATOR);
                HashMap<String, List<OrderMeter>> grouped_items = new HashMap<>();
                String prevDisplayName = null;
                int retry = 1;
                OrderMeter prevOrderMeter = null;
                Iterator<OrderMeter> meterIterator = metersInOrder.iterator();

                while(meterIterator.hasNext()) {
                    OrderMeter meter = meterIterator.next();
                    // Retry numbers are given only to meters whose display name equals the
                    // previous meter's. Names X, X, X, Y give retry counts 1, 2 and 3 to the three
                    // Xs and none to Y. A blank name never matches, and a single meter never gets
                    // a retry count.
                    if(!TextUtils2.isNullOrBlank(meter.getDisplayName()) && meter.getDisplayName().equals(prevDisplayName)) {
                        if(retry == 1) {
                            // On the first repeat, the previous meter, which started the run, is
                            // numbered 1 before this meter gets 2.
                            prevOrderMeter.setRetryCount(retry);
                            ++retry;
                        }

                        meter.setRetryCount(retry);
                        ++retry;
                    } else {
                        prevDisplayName = meter.getDisplayName();
                        retry = 1;
                    }

                    String name;
                    if(meter.getStreetName() != null && meter.getStreetName().length() != 0) {
                        name = meter.getStreetName();
                    } else {
                        // Meters with no street name are put in one group titled with the
                        // unsorted_meters string.
                        name = this.getContext().getString(R.string.unsorted_meters);
                    }

                    // Meters keep their sorted order within each street group, because they are
                    // appended in iteration order.
                    if(grouped_items.containsKey(name)) {
                        List<OrderMeter> meters = (List)grouped_items.get(name);
                        if(meters != null) {
                            meters.add(meter);
                        }
                    } else {
                        ArrayList<OrderMeter> meters1 = new ArrayList();
                        meters1.add(meter);
                        grouped_items.put(name, meters1);
                    }

                    prevOrderMeter = meter;
                }

                // HashMap key order is arbitrary; the adapter's sortGroups sets the final group
                // order.
                List groupNames = new ArrayList(grouped_items.keySet());
                ArrayList result = new ArrayList(grouped_items.size());
                Iterator nameIterator = groupNames.iterator();

                while(nameIterator.hasNext()) {
                    String groupName = (String)nameIterator.next();
                    List groupMeters = (List)grouped_items.get(groupName);
                    LoadResult group = new LoadResult();
                    group.title = groupName;
                    // A rank saved by reorderRunnable is put back on its group, and the shared
                    // counter is raised to at least that rank. Example: attemptCounts holds
                    // {Main=7} while count is 3; count becomes 7, so the next promotion gets 8 and
                    // outranks Main.
                    if(this.orderManager.attemptCounts != null) {
                        Integer count1 = this.orderManager.attemptCounts.get(groupName);
                        if(count1 != null) {
                            group.count = count1.intValue();
                            if(count1.intValue() > MeterReadingFragment.count) {
                                MeterReadingFragment.count = count1.intValue();
                            }
                        }
                    }

                    group.setItems((ArrayList)groupMeters);
                    result.add(group);
                }

                return result;
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * following AsyncTask's contract.
     */
    private class OrderStartTask extends AsyncTask<Boolean, Void, Void> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setTitle(com.selvomex.readyapp.R.string.start_order_in_progress);
            this.progressDialog.setMessage(getString(com.selvomex.readyapp.R.string.please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();
        }

        protected Void doInBackground(Boolean... params) {
            // The listener is registered in onResume and removed in onPause. orderManager is null when
            // injection was skipped in onCreate.
            if(orderManager != null) {
                // The result is discarded; onPostExecute calls getActiveOrder again on the main
                // thread.
                orderManager.getActiveOrder();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AndroidUtils.dismissDialog(this.progressDialog);
            // orderManager is used here without the null check that doInBackground makes.
            OrderExecutionSession order = orderManager.getActiveOrder();
            if(order != null) {
                MeterReadingFragment.this.updateProgress(order);
                // The list is reloaded only when the order already has reads and isAdded() holds.
                if(order.getReadCount() > 0 && isAdded()) {
                    LoaderManager.getInstance(MeterReadingFragment.this).restartLoader(100, null, mLoaderCallbacks);
                }

                // If the order can resume but no BCU device is connected and low power mode is
                // off, the connection-lost dialog is shown, and the order is neither resumed nor
                // reordered.
                if(orderManager.isCanResume() && !manager.isConnectedTo(ConnectDeviceType.BCU) && !AppConfig.isLowPowerMode) {
                    DialogManager.show(MeterReadingFragment.this.getActivity(), DialogManager.DialogType.BCU_CONNECTION_LOST);
                } else if(!DialogManager.isShowing(DialogManager.DialogType.READING_PAUSED)) {
                    // Resuming is skipped while the reader is busy, but the reorder loop still
                    // starts.
                    if(!orderManager.isReaderBusy()) {
                        try {
                            orderManager.resumeOrder();
                        } catch (AppException e) {
                            AppLog.logTrace("MeterReadingList", "Not possible to resume order after reconnect:" + e);
                        } catch (UnsupportedException e) {
                            AppLog.logTrace("MeterReadingList", "Not possible to resume order after reconnect:" + e);
                        }
                    }

                    // The first reorder pass runs one second later and then repeats every
                    // updateInterval seconds.
                    MeterReadingFragment.this.handler.postDelayed(MeterReadingFragment.this.reorderRunnable, 1000L);
                }
            } else {
                // With no active order, the results of the most recently finished order are sent
                // to the host; its notification count is passed as the failed count.
                OrderExecutionSession order1 = OrderExecutionUtil.getLatestFinishedOrder(MeterReadingFragment.this.database, MeterReadingFragment.this.meterResolver);
                if(order1 != null) {
                    ArrayList failedMeters = new ArrayList(order1.getFailedMeterIds());
                    MeterReadingFragment.this.forwardToActivity(order1.getReadCount(), order1.getNotificationCount(), failedMeters);
                }
            }

            if(getActivity() != null && isAdded()) {
                // The options menu is rebuilt only while the fragment is still attached to an
                // activity.
                getActivity().invalidateOptionsMenu();
            }

        }
    }

    /**
     * Callbacks that touch the host or the adapter post to the main looper, so they can be called
     * from any thread. onConnectionLost, onConnectionRestored and onOrderStopped act on the
     * calling thread.
     */
    private class OrderEventHandler implements OrderExecutionListener {

        public void onOrderPaused(OrderExecutionSession order) {
        }

        public void onConnectionRestored(OrderExecutionSession order) {
            DialogManager.dismiss(DialogManager.DialogType.BCU_CONNECTION_LOST);
        }

        public void onOrderStarted(OrderExecutionSession order) {
        }

        public void onConnectionLost(OrderExecutionSession order) {
            DialogManager.show(MeterReadingFragment.this.getActivity(), DialogManager.DialogType.BCU_CONNECTION_LOST);
        }

        public void onOrderResumed(OrderExecutionSession order) {
        }

        public void onOrderStopped(OrderExecutionSession order) {
            // When the order stops, its read count, notification count and failed meter ids go to
            // the host activity.
            ArrayList failedMeters = new ArrayList(order.getFailedMeterIds());
            MeterReadingFragment.this.forwardToActivity(order.getReadCount(), order.getNotificationCount(), failedMeters);
        }

        public void onMeterReadStarted( final String serial) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if(MeterReadingFragment.this.meterReadingListener != null) {
                        MeterReadingFragment.this.meterReadingListener.showMessage(serial);
                    }

                }
            });
        }

        public void onMeterReadEnded(String serial) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if(MeterReadingFragment.this.meterReadingListener != null) {
                        MeterReadingFragment.this.meterReadingListener.onCleared();
                    }

                }
            });
        }

        public void onMeterFailed(OrderMeter failedMeter) {
            // A failed meter first clears the subtitle; if it is marked failed, it is then handled
            // like a read meter, so it leaves the list.
            this.onMeterReadEnded(failedMeter.getId());
            if(failedMeter.isFailed()) {
                this.onMeterRead(failedMeter);
            }

        }

        public void onProgress(final int telegramCount, final int orderMeterFrameCount, final int waitingFullFrameCount) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if(MeterReadingFragment.this.meterReadingListener != null) {
                        MeterReadingFragment.this.meterReadingListener.onRangeChanged(telegramCount, orderMeterFrameCount, waitingFullFrameCount);
                    }

                }
            });
        }

        public void onMeterRead( final OrderMeter meter) {
            // Events that arrive while the fragment has no activity are ignored.
            if(MeterReadingFragment.this.getActivity() == null) {
                return;
            }

            // The session is fetched on the calling thread and captured for the main-thread
            // update.
            final OrderExecutionSession session = orderManager.getActiveOrder();
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if(session != null) {
                        MeterReadingFragment.this.updateProgress(session);
                    }

                    if(adapter != null) {
                        // With C2 enabled, a meter that has extra text stays in the list and is
                        // only redrawn.
                        if(orderManager.isC2Enabled() && meter.ensureExtraText()) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // removeMeter returns true only when the meter's group became empty
                            // and was removed; a removed street is not counted for reordering.
                            boolean groupRemoved = adapter.removeMeter(meter);
                            if(!groupRemoved) {
                                String name = meter.getStreetName();
                                // Meters without a street name are not counted, so the unsorted
                                // group is never promoted.
                                if(name != null && name.length() > 0) {
                                    Integer count1 = streetCount.get(name);
                                    if(count1 != null) {
                                        count1 = Integer.valueOf(count1.intValue() + 1);
                                    } else {
                                        count1 = Integer.valueOf(1);
                                    }

                                    streetCount.put(name, count1);
                                }
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Holds the loader's group list, sorts it in place and shrinks it as meters are read;
     * collapsedGroups holds group titles between saveCollapsedGroups and restoreExpandedGroups.
     */
    private class MeterListAdapter extends BaseExpandableListAdapter {
        final List<LoadResult> groups;
        final LayoutInflater inflater;
        List<String> collapsedGroups;

        MeterListAdapter(List<LoadResult> groups) {
            this.groups = groups;
            this.inflater = MeterReadingFragment.this.getActivity().getLayoutInflater();
        }

        void sortGroups() {
            final Locale locale = Locale.getDefault();
            Collections.sort(this.groups, new Comparator<LoadResult>() {



                @Override
                public int compare(LoadResult lhs, LoadResult rhs) {
                    // With sort on, the higher rank comes first; equal ranks, or sort off, fall
                    // back to lowercase titles in the default locale. Groups with ranks 4 and 2
                    // order 4 first, and groups with equal ranks order alphabetically.
                    if(sort) {
                        int compare = rhs.count - lhs.count;
                        if(compare != 0) {
                            return compare;
                        }
                    }

                    return lhs.title.toLowerCase(locale).compareTo(rhs.title.toLowerCase(locale));
                }
            });
        }

        /**
         * Removes the meter from the first group whose list contains it. If that group still has
         * meters, hasMore is set so its count label is highlighted on the next bind. If it is now
         * empty, the group is removed with the collapse and re-expand sequence around the change.
         */
        boolean removeMeter(OrderMeter meter) {
            if(this.groups == null) {
                AppLog.logTrace("MeterReadingList", "mGroups list was null");
                return false;
            } else {
                LoadResult emptyGroup = null;
                Iterator iterator = this.groups.iterator();

                while(iterator.hasNext()) {
                    LoadResult group = (LoadResult)iterator.next();
                    // Matching uses the list's contains, so it depends on OrderMeter equality.
                    if(group.getItems().contains(meter)) {
                        group.getItems().remove(meter);
                        if(group.getItems().size() == 0) {
                            emptyGroup = group;
                        } else {
                            group.hasMore = true;
                        }
                        break;
                    }
                }

                if(emptyGroup != null) {
                    this.saveCollapsedGroups();
                    this.groups.remove(emptyGroup);
                    this.notifyDataSetChanged();
                    this.restoreExpandedGroups();
                    return true;
                } else {
                    this.notifyDataSetChanged();
                    return false;
                }
            }
        }

        /**
         * Expands each title recorded by saveCollapsedGroups at its new index, then clears the
         * list so it is used once. A title with no group left returns -1 and is skipped. Any
         * exception is logged and not thrown on.
         */
        void restoreExpandedGroups() {
            try {
                if(this.collapsedGroups == null) {
                    return;
                }

                Iterator iterator = this.collapsedGroups.iterator();

                while(iterator.hasNext()) {
                    String groupName = (String)iterator.next();
                    int idx = this.indexOfGroup(groupName);
                    if(idx > -1 && MeterReadingFragment.this.meterList != null) {

                        MeterReadingFragment.this.meterList.expandGroup(idx);
                    }
                }
                this.collapsedGroups = null;
            } catch (Exception e) {
                AppLog.logTrace("MeterReadingList", "Error restoring expanded state for list: " + e);
            }
        }

        /**
         * Linear search by exact title; returns -1 when no group has that title.
         */
        int indexOfGroup(String groupName) {
            for(int i = 0; i < this.groups.size(); ++i) {
                if(this.groups.get(i).title.equals(groupName)) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Records the titles of groups whose loaded flag is set, which bindGroupView sets from the
         * expanded state, and collapses those groups, so that expanded state follows titles and
         * not positions after groups move.
         */
        void saveCollapsedGroups() {
            this.collapsedGroups = new ArrayList();
            Iterator iterator = this.groups.iterator();

            while(iterator.hasNext()) {
                LoadResult group = (LoadResult)iterator.next();
                if(group.loaded) {
                    this.collapsedGroups.add(group.title);
                    MeterReadingFragment.this.meterList.collapseGroup(MeterReadingFragment.this.adapter.indexOfGroup(group.title));
                }
            }

        }

        /**
         * Returns null for a missing group item list or a child position beyond the list's end.
         */
        public Object getChild(int groupPosition, int childPosition) {
            if(this.groups == null) {
                return null;
            } else {
                LoadResult group = this.groups.get(groupPosition);
                if(group == null) {
                    return null;
                } else {
                    ArrayList meters = group.getItems();
                    if(meters == null) {
                        return null;
                    } else {
                        return meters.size() > childPosition?meters.get(childPosition):null;
                    }
                }
            }
        }

        /**
         * Child ids are their positions within the group.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return (long)childPosition;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Recycled views are reused and only rebound; a new view is inflated only when there
            // is none to reuse.
            if(convertView == null) {
                convertView = this.createChildView(parent);
            }

            this.bindChildView(convertView, groupPosition, childPosition);
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            if(this.groups == null) {
                return 0;
            } else {
                LoadResult group = this.groups.get(groupPosition);
                if(group == null) {
                    return 0;
                } else {
                    ArrayList meters = group.getItems();
                    return meters == null?0:meters.size();
                }
            }
        }

        public Object getGroup(int groupPosition) {
            if(groupPosition >= 0 && this.groups != null && groupPosition < this.groups.size()) {
                return this.groups.get(groupPosition);
            } else {
                AppLog.logTrace("MeterReadingList", "Group not found: " + groupPosition);
                return null;
            }
        }

        public int getGroupCount() {
            return this.groups.size();
        }

        /**
         * Group ids are positions, which is why stored expansion ids refer to positions.
         */
        public long getGroupId(int groupPosition) {
            return (long)groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = this.createGroupView(parent, groupPosition);
            }

            this.bindGroupView(convertView, groupPosition, isExpanded);
            return convertView;
        }

        View createGroupView(ViewGroup parent, int groupPosition) {
            // The arrow's tag is set to the position at creation time, and recycled views keep
            // that tag.
            View view = this.inflater.inflate(R.layout.listitem_meter_group, parent, false);
            MeterReadingFragment.GroupViewHolder holder = new MeterReadingFragment.GroupViewHolder();
            holder.description = (TextView)view.findViewById(R.id.meter_description);
            holder.countLabel = (TextView)view.findViewById(R.id.meter_count);
            holder.arrowIcon = (ImageView)view.findViewById(R.id.image_arrow_icon);
            holder.arrowIcon.setTag(Integer.valueOf(groupPosition));

            holder.statusIcon = (ImageView)view.findViewById(R.id.image_status_icon);
            // Without any reading permission, the status icon shows the info-code image.
            if(!MeterReadingFragment.this.permissionChecker.isAnyReadingEnabled()) {
                holder.statusIcon.setImageResource(R.drawable.ic_info_code);
            }

            view.setTag(holder);
            return view;
        }

        void bindGroupView(View view, int groupPosition, boolean isExpanded) {
            if(view == null) {
                throw new IllegalArgumentException("Missing view");
            } else {
                LoadResult group = (LoadResult)this.getGroup(groupPosition);
                if(group == null) {
                    AppLog.logTrace("MeterReadingList", "ReadingExpandListGroup not found: " + groupPosition);
                } else {
                    // Recording the expanded state here is what saveCollapsedGroups later reads.
                    group.loaded = isExpanded;
                    MeterReadingFragment.GroupViewHolder holder = (MeterReadingFragment.GroupViewHolder)view.getTag();
                    boolean c2Available = false;
                    // The status icon is shown only when the active order has an orderExecution
                    // and at least one meter in the group has extra text.
                    if(MeterReadingFragment.this.orderManager != null && MeterReadingFragment.this.orderManager.getActiveOrder() != null && MeterReadingFragment.this.orderManager.getActiveOrder().orderExecution != null) {
                        Iterator iterator = group.getItems().iterator();

                        while(iterator.hasNext()) {
                            Object item = iterator.next();
                            if(item instanceof OrderMeter) {
                                OrderMeter orderMeter = (OrderMeter)item;
                                if(orderMeter.ensureExtraText()) {
                                    c2Available = true;
                                    break;
                                }
                            }
                        }
                    }

                    MeterReadingFragment.this.setGroupBackground(view, groupPosition);
                    if(c2Available) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusIcon.setVisibility(View.GONE);
                    }

                    if(isExpanded) {
                        holder.arrowIcon.setImageDrawable(MeterReadingFragment.this.up);
                    } else {
                        holder.arrowIcon.setImageDrawable(MeterReadingFragment.this.down);
                    }

                    holder.description.setText(group.title);
                    // The count label shows how many meters are left in the group.
                    holder.countLabel.setText(String.valueOf(group.getItems().size()));
                    TextView countLabel = holder.countLabel;
                    Resources resources;
                    int colorId;
                    // A group that just lost a meter is drawn in the updated color for one bind;
                    // hasMore is reset below, so the next redraw uses the normal color.
                    if(group.hasMore) {
                        resources = MeterReadingFragment.this.getResources();
                        colorId = R.color.list_info_text_updated;
                    } else {
                        resources = MeterReadingFragment.this.getResources();
                        colorId = R.color.list_info_text;
                    }
                    countLabel.setTextColor(resources.getColor(colorId));

                    group.hasMore = false;
                }
            }
        }

        View createChildView(ViewGroup parent) {
            View view = this.inflater.inflate(R.layout.listitem_meter_item, parent, false);
            MeterReadingFragment.ChildViewHolder holder = new MeterReadingFragment.ChildViewHolder();
            holder.description = (TextView)view.findViewById(R.id.meter_description);
            holder.statusIcon = (ImageView)view.findViewById(R.id.image_status_icon);
            // Same permission rule for the status icon as in group rows.
            if(!MeterReadingFragment.this.permissionChecker.isAnyReadingEnabled()) {
                holder.statusIcon.setImageResource(R.drawable.ic_info_code);
            }

            view.setTag(holder);
            return view;
        }

        void bindChildView(View view, int groupPosition, int childPosition) {
            // A null child is logged, and the recycled view keeps its previous content.
            OrderMeter meter = (OrderMeter)this.getChild(groupPosition, childPosition);
            if(meter == null) {
                AppLog.logVerbose("MeterReadingList", "Failed to get child");
            } else {
                MeterReadingFragment.ChildViewHolder holder = (MeterReadingFragment.ChildViewHolder)view.getTag();
                MeterReadingFragment.this.setChildBackground(view, childPosition);
                // The row shows the display name, or the meter id when the name is null or empty.
                if(meter.getDisplayName() != null && meter.getDisplayName().length() != 0) {
                    holder.description.setText(meter.getDisplayName());
                } else {
                    holder.description.setText(meter.getId());
                }

                // The status icon is shown only when the active order has an orderExecution and
                // this meter has extra text.
                if(MeterReadingFragment.this.orderManager != null && MeterReadingFragment.this.orderManager.getActiveOrder() != null && MeterReadingFragment.this.orderManager.getActiveOrder().orderExecution != null) {
                    if(meter.ensureExtraText()) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.statusIcon.setVisibility(View.GONE);
                }
            }

        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Stored as the row view's tag, so a rebind does not need to look up the child views again.
     */
    private static class GroupViewHolder {
        TextView description;
        TextView countLabel;
        ImageView arrowIcon;
        ImageView statusIcon;
    }

    /**
     * Holder for meter rows, stored as the view tag in createChildView.
     */
    private static class ChildViewHolder {
        TextView description;
        ImageView statusIcon;
    }
}
