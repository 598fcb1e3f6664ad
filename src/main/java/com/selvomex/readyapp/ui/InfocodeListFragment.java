/*
 * Lists active meters that carry info codes and lets the user narrow the list by code through
 * checkable options-menu items. A loader fills the adapter with every active meter. When the menu
 * changes, or after loading while some item is unchecked, a Filter re-queries the repository on a
 * worker thread and keeps meters whose measure points carry a code in activeInfoCodes. Menu ids 0
 * to n-1 stand for the n stored high-priority codes, and id n stands for all remaining codes
 * together. mUncheckedMenuItems holds the unchecked ids; it is saved in the state bundle and
 * replayed into activeInfoCodes in onCreate and into the menu checks in onCreateOptionsMenu.
 */
package com.selvomex.readyapp.ui;

import androidx.loader.app.LoaderManager;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.meter.alarm.InfoCode;
import app.meter.alarm.InfoCodeEntry;
import app.meter.alarm.InfoCodeUtil;
import app.util.AppLog;

import androidx.loader.content.Loader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfocodeListFragment extends androidx.fragment.app.ListFragment {

    /**
     * Not assigned in this class; both are read only after onCreate has called inject(this).
     */
    PersistenceManager databaseHelper;
    MeterRepository meterDao;

    private TextView emptyView;
    /**
     * Date format taken from the device's settings, used for each row's last-read date.
     */
    private final java.text.DateFormat dateFormat = DateFormat.getDateFormat(App.getInstance());
    private InfocodeListAdapter listAdapter;

    /**
     * Menu ids whose items are unchecked, in the order they were unchecked; this is the only menu
     * state written to the saved bundle.
     */
    private List<Integer> mUncheckedMenuItems = new ArrayList<>();
    /**
     * Codes whose meters the filter keeps. It starts as every InfoCode, high-priority ones first,
     * and is edited by onOptionsItemSelected.
     */
    private List<InfoCode> activeInfoCodes;
    /**
     * Maps each menu id built in onCreateOptionsMenu to its code; InfoCode.Unknown marks the item
     * that stands for all other codes.
     */
    private HashMap<Integer, InfoCode> mMenuItemInfoCodes = new HashMap<>();
    /**
     * First visible row to restore after loading, or -1 when there is no saved state.
     */
    private int scrollIndex;
    /**
     * Every InfoCode not in the stored high-priority list; the last menu item checks or unchecks
     * these as one group.
     */
    private List<InfoCode> otherInfoCodes = new ArrayList<>();
    private List<InfoCode> highPriorityInfoCodes = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        this.scrollIndex = (state == null) ? -1 : state.getInt("scrollIndex");
        int LOADER_ID = 110;
        // After recreation, initLoader reuses the existing loader with this id instead of creating
        // a new one.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logInfo("InfocodeListFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // When getContext() is null the rest is skipped, so activeInfoCodes stays null and both code lists
        // stay empty.
        if (getContext() == null) {
            return;
        }
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        setHasOptionsMenu(true);

        activeInfoCodes = new ArrayList<>();

        // add high priority info codes
        String strHighPriorityInfoCodes = this.databaseHelper.getSecureString(
                "high_priority_info_codes", AppConfig.alarmNames);
        // Codes parsed from the stored setting become separate menu items, in parse order.
        for (InfoCode infoCode : InfoCodeUtil.parse(strHighPriorityInfoCodes)) {
            highPriorityInfoCodes.add(infoCode);
        }

        // add all other info codes
        for (InfoCode infoCode : InfoCode.values()) {
            // The membership test keeps the two lists disjoint, so each code belongs to exactly
            // one menu item.
            if (!highPriorityInfoCodes.contains(infoCode)) {
                otherInfoCodes.add(infoCode);
            }
        }

        // High-priority codes come first in the active list.
        activeInfoCodes.addAll(highPriorityInfoCodes);
        activeInfoCodes.addAll(otherInfoCodes);

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState. Unchecked ids {1, 3} are saved
            // as length 2, "mUncheckedMenuItems0" = 1 and "mUncheckedMenuItems1" = 3.
            int size = savedInstanceState.getInt("mSelectedMenuItemsLength", 0);
            for (int i = 0; i < size; i++) {
                mUncheckedMenuItems.add(savedInstanceState.getInt("mUncheckedMenuItems" + i));
            }

            for (Integer id : mUncheckedMenuItems) {
                // Example with three high-priority codes: ids 0 to 2 each remove their single
                // code, id 3 removes the whole other group, and larger ids are ignored.
                if (id < highPriorityInfoCodes.size()) {
                    activeInfoCodes.remove(highPriorityInfoCodes.get(id));
                } else if (id == highPriorityInfoCodes.size()) {
                    activeInfoCodes.removeAll(otherInfoCodes);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The first visible row is saved so onLoadFinished can scroll back to it.
        outState.putInt("scrollIndex", this.getListView().getFirstVisiblePosition());

        // Save checked items in menu
        int size = mUncheckedMenuItems.size();
        outState.putInt("mSelectedMenuItemsLength", size);
        for (int i = 0; i < size; i++) {
            outState.putInt("mUncheckedMenuItems" + i, mUncheckedMenuItems.get(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_infocode_list, container, false);
        // Kept so the empty-list message can be set after loading and after filtering.
        emptyView = (TextView) root.findViewById(android.R.id.empty);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        // Ids restart at 0 on every rebuild, so they stay aligned with the saved unchecked ids.
        mMenuItemInfoCodes.clear();
        int menuId = 0;
        int menuIndex = 0;

        for (InfoCode infoCode : highPriorityInfoCodes) {
            try {
                // The code is mapped before its item is added. If building the label throws,
                // menuId is not advanced, and the next code is put under the same id, replacing
                // this entry.
                mMenuItemInfoCodes.put(menuId, infoCode);
                MenuItem menuItem = menu
                        .add(0, menuId, menuIndex, RegisterFormatter.alarmLabel(infoCode, this.getContext()))
                        .setCheckable(true)
                        .setChecked(true)
                        .setOnMenuItemClickListener(menuItemClickListener);

                if (mUncheckedMenuItems.contains(menuId)) {
                    // Items are created checked, and onOptionsItemSelected flips the check. This call
                    // therefore leaves a restored item unchecked, so the menu matches
                    // mUncheckedMenuItems.
                    onOptionsItemSelected(menuItem);
                }

                menuId++;
                menuIndex++;
            } catch (IllegalArgumentException ex) {
                AppLog.logError("InfocodeListFragment", "Unknown info code", ex);
            }
        }

        // Add Unknown item at the end
        mMenuItemInfoCodes.put(menuId, InfoCode.Unknown);
        MenuItem unknownInfoCodeItem = menu
                .add(0, menuId, menuIndex, R.string.other)
                .setCheckable(true)
                .setChecked(true)
                .setOnMenuItemClickListener(menuItemClickListener);
        if (mUncheckedMenuItems.contains(menuId)) {
            onOptionsItemSelected(unknownInfoCodeItem);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Kept boxed as Integer so the remove call below removes by value; an int argument
            // would call remove(int index) instead.
            Integer menuId = menuItem.getItemId();

            // Tracks unchecked ids only; the check state and activeInfoCodes are updated in
            // onOptionsItemSelected. Returning false lets the click go on to the regular menu item handling.
            if (mUncheckedMenuItems.contains(menuId)) {
                mUncheckedMenuItems.remove(menuId);
            } else {
                mUncheckedMenuItems.add(menuId);
            }

            if (getActivity() == null) {
                return false;
            }

            // Reopen the options menu after the checkbox state changes
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().openOptionsMenu();
                            }
                        }
                    },
                    100);
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ids built in onCreateOptionsMenu are handled here; any other id goes to the
        // superclass.
        if (mMenuItemInfoCodes.containsKey(item.getItemId())) {
            item.setChecked(!item.isChecked());

            InfoCode infoCode = mMenuItemInfoCodes.get(item.getItemId());
            // The Unknown item adds or removes the whole other group, and any other item adds or
            // removes its one code. Removing a code that is already absent changes nothing, so
            // replays from onCreateOptionsMenu after onCreate's restore leave the list as it is.
            if (infoCode.equals(InfoCode.Unknown)) {
                if (item.isChecked()) {
                    activeInfoCodes.addAll(otherInfoCodes);
                } else {
                    activeInfoCodes.removeAll(otherInfoCodes);
                }
            } else {
                if (item.isChecked()) {
                    activeInfoCodes.add(infoCode);
                } else {
                    activeInfoCodes.remove(infoCode);
                }
            }

            // Rebuilds the shown list from the new selection.
            applyFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyFilter() {
        AppLog.logInfo("InfocodeListFragment", "applyFilter");
        // There is no adapter before the first load; onLoadFinished calls this again once the list
        // exists, if any item is unchecked.
        if (listAdapter == null) {
            return;
        }

        // The constraint text is ignored, and getFilter copies activeInfoCodes. The listener gets
        // the result count, so 4 meters give a title ending in " (4)" and 0 meters give the bare
        // title.
        listAdapter.getFilter().filter("", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (getActivity() == null) {
                    return;
                }
                if (count == 0) {
                    ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.title_activity_infocode));
                } else {
                    ((BaseActivity) getActivity()).setActionBarTitle(
                            getString(R.string.title_activity_infocode) + " (" + count + ")");
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's current list, which is the filtered one once a filter
        // has run.
        CachedMeter meter = listAdapter.meters.get(position);
        Intent intent = new Intent(getActivity(), MeterViewActivity.class);
        // The serial number, not meterId, is passed as meter_id.
        intent.putExtra("meter_id", meter.serialNumber);
        this.startActivity(intent);
    }

    private final LoaderManager.LoaderCallbacks<List<CachedMeter>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<CachedMeter>>() {
        @Override
        public Loader<List<CachedMeter>> onCreateLoader(int id, Bundle args) {
            if (getActivity() != null) {
                // The progress spinner shown here is hidden again in onLoadFinished.
                getActivity().setProgressBarIndeterminateVisibility(true);
            }

            return new InfocodeListLoader(databaseHelper, meterDao);
        }

        @Override
        public void onLoadFinished(Loader<List<CachedMeter>> loader, List<CachedMeter> itemList) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }

            // A new adapter replaces the old one, so a filter created on the previous adapter is
            // dropped with it.
            listAdapter = new InfocodeListAdapter(itemList);
            InfocodeListFragment.this.setListAdapter(listAdapter);

            // With no meters the empty view gets its message and the title carries no count;
            // otherwise, for example, 12 meters add " (12)" to the title.
            if (itemList.size() == 0) {
                emptyView.setText(R.string.no_infocode_found);
                ((BaseActivity) getActivity()).setActionBarTitle(
                        InfocodeListFragment.this.getString(R.string.title_activity_infocode));
            } else {
                ((BaseActivity) getActivity())
                        .setActionBarTitle(InfocodeListFragment.this.getString(R.string.title_activity_infocode)
                                + " (" + itemList.size() + ")");
            }

            if (scrollIndex > -1) {
                getListView().setSelection(scrollIndex);
            }

            // The loaded list holds every active meter, so a restored selection with unchecked
            // items has to be applied again.
            if (!mUncheckedMenuItems.isEmpty()) {
                applyFilter();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<CachedMeter>> loader) {
            if (listAdapter != null) {
                // An empty list rather than null keeps getCount working while the loader is reset.
                listAdapter.meters = new ArrayList<>();
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The adapter that shows the items in the view
     */
    private class InfocodeListAdapter extends BaseAdapter implements Filterable {
        List<CachedMeter> meters;
        final LayoutInflater inflater;
        InfocodeListFilter infocodeListFilter;

        InfocodeListAdapter(List<CachedMeter> meters) {
            // Holds the loader's list until publishResults replaces it with filtered results.
            this.meters = meters;
            // The inflater stays null when getActivity() is null at construction. In that case
            // createItemView returns null.
            inflater = getActivity() != null ? getActivity().getLayoutInflater() : null;
        }

        public View createItemView(ViewGroup parent, final int position) {
            if (inflater == null) {
                return null;
            }
            final View root = inflater.inflate(R.layout.listitem_infocode, parent, false);

            // initialize the view holder
            ViewHolder holder = new ViewHolder();
            holder.addressView = (TextView) root.findViewById(R.id.meter_address);
            holder.dateView = (TextView) root.findViewById(R.id.infocode_date);
            holder.infoCodeView = (TextView) root.findViewById(R.id.infocode_text);
            holder.iconView = (ImageView) root.findViewById(R.id.infocode_icon);
            // The position tag is set only when the view is created, so a recycled view keeps the
            // position it was first built for.
            holder.addressView.setTag(position);
            root.setTag(holder);

            return root;
        }

        @Override
        public int getCount() {
            return meters.size();
        }

        @Override
        public Filter getFilter() {
            if (infocodeListFilter == null) {
                infocodeListFilter = new InfocodeListFilter();
            }
            // A new copy of activeInfoCodes is handed over on each call, so menu changes made
            // while a filter runs don't touch the list it reads.
            infocodeListFilter.selectedInfoCodes = new ArrayList<>(activeInfoCodes);
            return infocodeListFilter;
        }

        @Override
        public Object getItem(int position) {
            return meters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the meters' meterId values, not their positions.
            return meters.get(position).meterId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled views already carry a ViewHolder tag, so only new views are built.
            if (v == null) {
                v = createItemView(parent, position);
            }
            bindView(v, position);
            return v;
        }

        public void bindView(View view, int position) {
            // Activity detached -> return
            if (getActivity() == null) {
                return;
            }

            CachedMeter meter = meters.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();

            // Falls back to the serial number when the formatted address is null or blank.
            if (!TextUtils2.isNullOrBlank(meter.getFormattedAddress())) {
                holder.addressView.setText(meter.getFormattedAddress());
            } else {
                holder.addressView.setText(meter.serialNumber);
            }

            // A meter without a last-read date gets an empty date text.
            holder.dateView.setText(meter.lastRead != null ? dateFormat.format(meter.lastRead) : "");

            boolean infocodeIsHighPriority = false;
            // The red icon depends on this fixed set of four codes, not on the stored
            // high-priority list; the loop stops at the first match.
            for (InfoCodeEntry mp : meter.measurePoints) {
                if (mp.infoCode == InfoCode.ReverseFlow
                        || mp.infoCode == InfoCode.Reverse
                        || mp.infoCode == InfoCode.FlowMeterV1WrongFlowDirection
                        || mp.infoCode == InfoCode.FlowMeterV2WrongFlowDirection) {
                    infocodeIsHighPriority = true;
                    break;
                }
            }

            Drawable bgIcon = androidx.core.content.res.ResourcesCompat.getDrawable(
                    getResources(),
                    infocodeIsHighPriority
                            ? R.drawable.ic_infocode_red_grey
                            : R.drawable.ic_infocode_yellow_grey,
                    getActivity().getTheme());
            holder.iconView.setBackground(bgIcon);

            holder.infoCodeView.setText(TextUtils2.joinFlagDescriptions(meter.measurePoints));
            holder.infoCodeView.setSelected(true);

            // Even positions get the plain background and odd ones the alternate, so rows 0, 2 and
            // 4 are plain.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_item_sub);
            } else {
                view.setBackgroundResource(R.drawable.list_item_sub_alternate);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so bindView avoids repeated lookups.
     */
    private static class ViewHolder {
        TextView addressView;
        TextView dateView;
        TextView infoCodeView;
        ImageView iconView;
    }

    private class InfocodeListFilter extends Filter {
        // Copied on the main thread by getFilter before each request, so the worker thread reads a stable list.
        private volatile List<InfoCode> selectedInfoCodes;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on Filter's worker thread and queries the repository again, instead of
            // narrowing the adapter's current list.
            FilterResults results = new FilterResults();
            List<CachedMeter> filteredSearch = new ArrayList<>();
            // Read once into a local, so the whole pass uses one list.
            List<InfoCode> selectedInfoCodes = this.selectedInfoCodes;

            try {
                for (CachedMeter meter : meterDao.getActiveMeters()) {
                    for (InfoCodeEntry entry : meter.measurePoints) {
                        // Only show infocodes selected by the user
                        if (selectedInfoCodes.contains(entry.infoCode)) {
                            // Each meter is added once; after its first matching entry the inner
                            // loop stops.
                            if (!filteredSearch.contains(meter)) {
                                filteredSearch.add(meter);
                                break;
                            }
                        }
                    }
                }
                results.values = filteredSearch;
                results.count = filteredSearch.size();
            } catch (SQLException ex) {
                // On a database error values stays null, which makes publishResults leave the list
                // unchanged.
                AppLog.logError("InfocodeListFragment", "Error finding meters with info codes", ex);
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence s, FilterResults results) {
            if (results.values == null) {
                return;
            }
            if (results.count == 0) {
                emptyView.setText(R.string.no_infocode_found);
            }
            // Runs on the main thread; the adapter's list is replaced wholesale by the filtered
            // one.
            listAdapter.meters = (List<CachedMeter>) results.values;
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Supplies the full active-meter list for the initial load, with no info-code filtering.
     */
    private static class InfocodeListLoader extends AbstractListLoader<CachedMeter> {
        private MeterRepository meterDao;

        InfocodeListLoader(PersistenceManager databaseHelper, MeterRepository meterDao) {
            super(databaseHelper);
            this.meterDao = meterDao;
        }

        @Override
        public List<CachedMeter> queryItems() throws SQLException {
            return meterDao.getActiveMeters();
        }
    }
}
