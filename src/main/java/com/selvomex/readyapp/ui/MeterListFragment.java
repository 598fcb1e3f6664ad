/*
 * Shows the meters from MeterRepository in a searchable list and reports count changes and
 * selections to a MeterListListener. A MeterLoader runs in the background, reads the cached
 * meters, keeps those whose type is in the optional type list and adds address numbers and
 * customer names; onLoadFinished wraps the result in a new MeterAdapter. Each change of the search
 * text either resets the adapter to its full list or runs MeterFilter, which scores and sorts the
 * matches off the main thread. A barcode scan, gated by the camera permission, either selects a
 * cached meter directly or puts the code into the search box. The list position is saved in
 * onPause and onSaveInstanceState and reapplied after each load.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.ui.readabledevice.ReadableDevice;
import com.selvomex.readyapp.ui.readabledevice.ReadableDeviceHelper;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.CodeParser;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;
import app.util.PermissionHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the cached meters that need syncing, optionally limited to the types passed in the
 * arguments, with text search and barcode lookup. The Context or getParentFragment() must implement
 * MeterListListener.
 */
public class MeterListFragment extends ListFragment {
    private static final String TAG = "MeterListFragment";
    /**
     * Id of the single loader; initLoader, onLoaderReset and the LoaderManager lookups must all
     * use this value so they address the same loader.
     */
    private static final int LOADER_METERS = 110;

    /**
     * Replaced by a new adapter on every finished load and set to null in onDestroy, so every use
     * outside the adapter has to expect a missing or newer instance.
     */
    private MeterAdapter meterAdapter;
    private SearchView searchView;
    private ImageButton searchButton;
    private TextView emptyView;
    /**
     * Written in onSaveInstanceState and read back in onActivityCreated; a scrollIndex of -1 means there is no position to
     * restore.
     */
    private int scrollIndex;
    /**
     * Pixel offset of the first visible row's top edge below the list's top padding; it is passed
     * with scrollIndex to setSelectionFromTop.
     */
    private int scrollTop;
    /**
     * Read from the arguments and passed to MeterLoader.
     */
    private boolean showStockMeters;
    /**
     * Read from the "supported_meter_types" argument; a null or empty list makes MeterLoader keep
     * meters of every type.
     */
    private List<String> supportedMeterTypes;
    /**
     * Read by createLoader, so it must be set between onCreate and onActivityCreated;
     * MeterListBinder writes this field.
     */
    public MeterRepository meterRepository;

    /**
     * Passed to the MeterLoader constructor; MeterListBinder writes this field.
     */
    public PersistenceManager dbHelper;


    /**
     * Caches a row's child views so that bindView can fill a recycled row without calling
     * findViewById again.
     */
    private static class MeterViewHolder {
        TextView addressView;
        TextView serialNumberView;
        ImageView gatewayIcon;
        TextView gatewayNumberView;
        TextView customerNumberView;
        TextView customerNameView;

    }

    /**
     * Shows displayedMeters, which starts as the same list object as allMeters and is later
     * replaced by a filter result or reset to allMeters.
     */
    private class MeterAdapter extends BaseAdapter implements Filterable {
        List<ReadableDevice> displayedMeters; //the filtered items to be shown
        final List<ReadableDevice> allMeters; //full set of read meters, never modified
        final LayoutInflater inflater;
        MeterFilter meterFilter;

        /**
         * Both fields point to the loader's list, so no copy is made; the filter builds new lists
         * and never changes this one.
         */
        MeterAdapter(List<ReadableDevice> meters) {
            allMeters = meters;
            displayedMeters = meters;
            inflater = getActivity().getLayoutInflater();
        }

        /**
         * Returns zero when the loader handed over no list.
         */
        @Override
        public int getCount() {
            if (displayedMeters == null) {
                return 0;
            }
            return displayedMeters.size();
        }

        @Override
        public Filter getFilter() {
            if (meterFilter == null) {
                meterFilter = new MeterFilter();
            }
            return meterFilter;
        }

        @Override
        public Object getItem(int position) {
            //must return the smallest unit that holds the necessary data
            return displayedMeters.get(position);
        }

        /**
         * Every row reports id -1, so the id given to onListItemClick carries no information, and
         * the click handler looks the meter up by position.
         */
        @Override
        public long getItemId(int position) {
            return -1;
        }

        /**
         * Inflates one row and attaches a MeterViewHolder to it as the view tag, which bindView
         * relies on.
         */
        public View createView(ViewGroup parent, int position) {
            View view = inflater.inflate(R.layout.listitem_meter, parent, false);
            final MeterViewHolder meterViewHolder = new MeterViewHolder();
            meterViewHolder.addressView = (TextView) view.findViewById(R.id.meter_address);
            meterViewHolder.serialNumberView = (TextView) view.findViewById(R.id.serial_number);
            meterViewHolder.gatewayIcon = (ImageView) view.findViewById(R.id.gateway_icon);
            meterViewHolder.gatewayNumberView = (TextView) view.findViewById(R.id.gateway_number);
            meterViewHolder.customerNumberView = (TextView) view.findViewById(R.id.customer_number);
            meterViewHolder.customerNameView = (TextView) view.findViewById(R.id.customer_name);
            // The tag holds the position the row was first inflated for; bindView leaves it
            // unchanged when the row is reused.
            meterViewHolder.serialNumberView.setTag(Integer.valueOf(position));
            view.setTag(meterViewHolder);
            return view;
        }

        /**
         * Reuses convertView when the ListView offers one, so only as many rows are inflated as
         * fit on screen, and every row is bound again for its current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = createView(parent, position);
            }
            bindView(view, position);
            return view;
        }

        /**
         * Fills a row from displayedMeters, so the position is an index into the filtered list.
         * Each optional field hides its view when blank and shows it again otherwise; the explicit
         * VISIBLE calls matter because a recycled row may still carry GONE from an earlier meter.
         */
        public void bindView(View view, int position) {
            //fetch the data object for the current cell
            ReadableDevice device = displayedMeters.get(position);
            MeterViewHolder viewHolder = (MeterViewHolder) view.getTag();
            // The address text is shown only when street is non-blank; otherwise the "address not
            // found" text is used, even if address itself has a value.
            if (device == null || TextUtils2.isNullOrBlank(device.street)) {
                viewHolder.addressView.setText(getString(R.string.address_not_found));
            } else {
                viewHolder.addressView.setText(device.address);
            }
            viewHolder.serialNumberView.setText(device == null ? getString(R.string.unknown) : device.serialNumber);
            if (device == null || TextUtils2.isNullOrBlank(device.type)) {
                viewHolder.gatewayIcon.setVisibility(View.GONE);
                viewHolder.gatewayNumberView.setVisibility(View.GONE);
            } else {
                viewHolder.gatewayIcon.setVisibility(View.VISIBLE);
                viewHolder.gatewayNumberView.setText(device.type);
                viewHolder.gatewayNumberView.setVisibility(View.VISIBLE);
            }
            if (device == null || TextUtils2.isNullOrBlank(device.customerNumber)) {
                viewHolder.customerNumberView.setVisibility(View.GONE);
            } else {
                viewHolder.customerNumberView.setVisibility(View.VISIBLE);
                viewHolder.customerNumberView.setText(device.customerNumber.trim());
            }
            if (device == null || TextUtils2.isNullOrBlank(device.customerName)) {
                viewHolder.customerNameView.setVisibility(View.GONE);
            } else {
                viewHolder.customerNameView.setVisibility(View.VISIBLE);
                viewHolder.customerNameView.setText(device.customerName.trim());
            }
            // Alternates backgrounds by position in the displayed list: rows 0, 2, 4 use
            // list_item_sub and rows 1, 3, 5 the alternate, so the stripes follow the filtered
            // order.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_item_sub);
            } else {
                view.setBackgroundResource(R.drawable.list_item_sub_alternate);
            }
        }

    }

    /**
     * Matches the search text against four fields of each meter and ranks the matches;
     * performFiltering runs on a worker thread and publishResults on the main thread, as the
     * Filter class arranges.
     */
    private class MeterFilter extends Filter {

        /**
         * Dynamically calculates a sort order based on the weight of the entity attribute.
         * Also depends on the matching strength.
         */
        private int calculatePriority(String matchingItem, CharSequence input,
                                      int entityPriority) {
            // An entityPriority of zero would otherwise divide by zero below.
            if (entityPriority < 1) {
                throw new IllegalArgumentException("Priority can't be negative");
            }
            // A lower-weight field gets a smaller base: weight 1 gives 10000, 2 gives 5000 and 3
            // gives 3333 through integer division, so a match in a heavier field outscores any
            // match in a lighter one.
            int base = 10000 / entityPriority;
            if (matchingItem.equals(input.toString())) {
                return base; // exact match
            }
            // For weight 1 an exact match scores 10000 and a prefix match 9900.
            if (matchingItem.startsWith(input.toString())) {
                return base - 100; // partial match
            }
            // For any other match the score falls with the match position; for example, weight 1
            // with the text found at index 3 gives 10000 - 200 - 3 = 9797.
            int substringPriority = matchingItem.indexOf(input.toString());
            return base - 200 - substringPriority;
        }

        //executed on a background thread
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // A fresh list is built on each call, so the list the main thread is currently showing
            // is never changed from this thread.
            FilterResults results = new FilterResults();
            List<ReadableDevice> filteredItems = new ArrayList<>(); //holds the final filtered items
            // filterMeters handles empty queries itself, so a null query is the only case that
            // reaches the else branch and returns every meter.
            if (charSequence != null) {
                String upperCaseSearchString = charSequence.toString().toLowerCase(Locale.getDefault());
                // Fields are tried in a fixed order (serial number, type, address, customer name),
                // and continue makes the first matching field decide the score, so each meter is
                // added at most once.
                for (ReadableDevice item : meterAdapter.allMeters) {
                    // Both sides are lower-cased with the default locale, so this test ignores
                    // case.
                    if (item.serialNumber != null && item.serialNumber.toLowerCase(Locale.getDefault()).contains(upperCaseSearchString)) {
                        //apply item index and save the record that matched the filter
                        item.sortOrder = calculatePriority(item.serialNumber, upperCaseSearchString, 1);
                        filteredItems.add(item);
                        continue;
                    }
                    if (item.type != null && item.type.toLowerCase(Locale.getDefault()).contains(upperCaseSearchString)) {
                        item.sortOrder = calculatePriority(item.type, upperCaseSearchString, 1);
                        filteredItems.add(item);
                        continue;
                    }
                    if (item.address != null && item.address.toLowerCase(Locale.getDefault()).contains(upperCaseSearchString)) {
                        //get the priority with the string that was matched
                        item.sortOrder = calculatePriority(item.address, upperCaseSearchString, 2);
                        filteredItems.add(item);
                        continue;
                    }
                    if (item.customerName != null && item.customerName.toLowerCase(Locale.getDefault()).contains(upperCaseSearchString)) {
                        item.sortOrder = calculatePriority(item.customerName, upperCaseSearchString, 3);
                        filteredItems.add(item);
                    }
                }
            } else {
                // With a null query every meter is copied and then sorted by whatever sortOrder
                // values the items already carry.
                filteredItems.addAll(meterAdapter.allMeters);
            }
            // Sorting with ReadableDevice.sortDescending orders the matches by the scores set
            // above.
            Collections.sort(filteredItems, ReadableDevice.sortDescending);
            results.values = filteredItems;
            results.count = filteredItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A zero count sets the empty view's text, and ListFragment shows that view while the
            // adapter is empty.
            if (filterResults == null || filterResults.count == 0) {
                emptyView.setText(R.string.no_match_found);
            }
            // we now get all the new result in the filterResults variable
            if (meterAdapter != null && filterResults != null) {
                // Swapping the list and notifying the adapter happen here on the main thread, so
                // the ListView never sees a list that is still being built.
                meterAdapter.displayedMeters = (List<ReadableDevice>) filterResults.values;
                meterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Factory loader, creates the background loader to retrieve the datasource.
     */
    private static class MeterLoader extends AbstractListLoader<ReadableDevice> {

        /**
         * The constructor gets it from createLoader, which passes the fragment's meterRepository
         * field.
         */
        private MeterRepository repository;
        private final List<String> supportedTypes = new ArrayList<>();

        /**
         * The filter types are copied, so later changes to the caller's list do not affect a
         * running query.
         */
        MeterLoader(PersistenceManager dbHelper, MeterRepository repository, boolean showStockMeters, List<String> filterTypes) {
            super(dbHelper);
            this.repository = repository;
            if (filterTypes != null) {
                this.supportedTypes.addAll(filterTypes);
            }
        }

        @Override
        public List<ReadableDevice> queryItems() throws SQLException {
            // Runs on the loader's background thread, so the repository and database calls below
            // stay off the main thread.
            List<CachedMeter> cachedMeters = repository.getMeters();
            List<ReadableDevice> selectedMeters = new ArrayList<>();

            // A null repository result gives an empty list, so onLoadFinished always receives a
            // non-null list.
            if (cachedMeters == null) {
                return selectedMeters;
            }

            if (supportedTypes != null && supportedTypes.size() > 0) {
                for (CachedMeter cachedMeter : cachedMeters) {
                    // internalMeterType wins unless it is null or the literal "Unknown"; for
                    // example, an internalMeterType of "Unknown" with a meterType of "X" is
                    // checked as "X".
                    String meterType = (cachedMeter.internalMeterType != null && !"Unknown".equals(cachedMeter.internalMeterType))
                            ? cachedMeter.internalMeterType : cachedMeter.meterType;
                    // Meters whose resolved type is null are kept whatever the filter contains.
                    if (meterType == null || supportedTypes.contains(meterType)) {
                        selectedMeters.add(ReadableDevice.fromRecord(cachedMeter));
                    }
                }
            } else {
                // Without a type filter every cached meter is converted.
                for (CachedMeter cachedMeter : cachedMeters) {
                    selectedMeters.add(ReadableDevice.fromRecord(cachedMeter));
                }
            }

            // Runs on the selected list only, so the address numbering considers only meters that
            // passed the type filter.
            ReadableDeviceHelper.appendIdenticalAddressNumbers(selectedMeters);
            // database is inherited from AbstractListLoader, whose constructor received dbHelper.
            ReadableDeviceHelper.attachCustomerNames(selectedMeters, database);

            return selectedMeters;
        }

    }

    /**
     * Set in onAttach and cleared in onDetach, so every call through it checks for null first.
     */
    private MeterListListener listener;
    /**
     * Kept in a field so initLoader and onLoaderReset hand the LoaderManager the same callbacks
     * object.
     */
    private final LoaderManager.LoaderCallbacks<List<ReadableDevice>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<ReadableDevice>>() {
        @Override
        public Loader<List<ReadableDevice>> onCreateLoader(int i, Bundle bundle) {
            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<List<ReadableDevice>> listLoader, List<ReadableDevice> readableDevice) {
            // Each load builds a new adapter, which discards any earlier filter result and makes
            // displayedMeters the full new list again.
            meterAdapter = new MeterAdapter(readableDevice);
            setListAdapter(meterAdapter);
            if (readableDevice.size() == 0) {
                emptyView.setText(R.string.no_meters_found);
            }

            //fire off a filter on request
            if (searchView == null || searchView.getQuery() == null || searchView.getQuery().length() <= 0) {
                // With no search text the full count is reported; otherwise the current query is
                // applied again so the new data respects it, and the count comes from the filter
                // callback.
                updateCount(readableDevice.size());
            } else {
                filterMeters(searchView.getQuery().toString());
            }

            // scrollIndex is -1 only when nothing has been saved, so a first load keeps the list
            // at the top.
            if (scrollIndex > -1)
                getListView().setSelectionFromTop(scrollIndex, scrollTop);
        }

        @Override
        public void onLoaderReset(Loader<List<ReadableDevice>> loader) {
            // Initialising the same id again with these callbacks makes the LoaderManager create a
            // fresh loader through onCreateLoader.
            LoaderManager.getInstance(MeterListFragment.this).initLoader(LOADER_METERS, null, this); //this will restart the loader in case it didn't exist
        }
    };

    /**
     * Handles a blank query synchronously by pointing the adapter back at allMeters; any other
     * query goes through MeterFilter asynchronously, and its count is reported when the filter
     * finishes.
     */
    private void filterMeters(String query) {
        boolean blankSearch = query == null || query.length() == 0;
        if (blankSearch) {
            // Errors while resetting to the full list, such as a missing adapter, are logged and
            // the blank search is left without effect.
            try {
                meterAdapter.displayedMeters = meterAdapter.allMeters;
                updateCount(meterAdapter.displayedMeters.size());
            } catch (Exception e) { //trap all, invalid state will be caught and ignored, worst case search is ignored
                AppLog.logError(TAG, "Error performing filtering, could not get cached meters", e);
            }
            meterAdapter.notifyDataSetChanged();
            return;
        }
        // The non-blank path returns quietly when no adapter exists yet; onLoadFinished applies
        // the query later from the SearchView text.
        if (meterAdapter == null || meterAdapter.getFilter() == null) {
            return;
        }
        // Filter.filter queues the work, so a fast typist's older queries can be superseded before
        // they publish.
        meterAdapter.getFilter().filter(query, new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int resultCount) {
                updateCount(resultCount);
            }
        });
    }

    /**
     * Sends nothing while the fragment is detached.
     */
    private void updateCount(int updatedCount) {
        if (listener != null) {
            listener.onCountChanged(updatedCount);
        }
    }

    /**
     * Without type arguments supportedMeterTypes stays null, so every meter type is listed.
     */
    public static MeterListFragment newInstance() {
        return newInstanceWithStock(false);
    }

    /**
     * The argument key must match the one read in onCreateView.
     */
    public static MeterListFragment newInstanceWithStock(boolean showStock) {
        MeterListFragment fragment = new MeterListFragment();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_STOCK_METERS_ARG", showStock);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null types list is stored as null and means no type filtering.
     */
    public static MeterListFragment newInstanceWithTypes(boolean showStock, ArrayList<String> types) {
        MeterListFragment fragment = new MeterListFragment();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_STOCK_METERS_ARG", showStock);
        args.putStringArrayList("supported_meter_types", types);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Looks for the listener first on the host Context, then on the parent fragment; for example,
     * a fragment nested in another fragment whose activity is not a listener uses the parent, and
     * it throws when neither is a listener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof MeterListListener) {
            listener = (MeterListListener) activity;
        } else if (this.getParentFragment() == null) {
            throw new RuntimeException(activity.toString() + " must implement MeterListListener");
        } else if (!(this.getParentFragment() instanceof MeterListListener)) {
            throw new RuntimeException(this.getParentFragment().toString() + " must implement MeterListListener");
        } else {
            listener = (MeterListListener) this.getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // createLoader later reads dbHelper and meterRepository, so they must be filled in here,
        // before onActivityCreated calls initLoader.
        super.onCreate(savedInstanceState);
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        // The layout must contain a view with the android.R.id.empty id, which ListFragment shows
        // while the list is empty and which onLoadFinished and publishResults fill with a message.
        View rootView = inflater.inflate(R.layout.fragment_meters, container, false);
        emptyView = rootView.findViewById(android.R.id.empty);
        searchView = rootView.findViewById(R.id.search_view);
        // Called after searchView is assigned because setupSearchView uses it directly.
        setupSearchView();
        searchButton = rootView.findViewById(R.id.id_search_button);

        // The arguments are read before onActivityCreated, whose initLoader call passes them on
        // through createLoader.
        if (getArguments() != null) {
            showStockMeters = getArguments().getBoolean("SHOW_STOCK_METERS_ARG", false);
            supportedMeterTypes = getArguments().getStringArrayList("supported_meter_types");
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing bundle or key yields -1, which tells onLoadFinished to skip restoring the
        // position.
        scrollIndex = savedInstanceState != null ? savedInstanceState.getInt("scroll_index", -1) : -1;
        scrollTop = savedInstanceState != null ? savedInstanceState.getInt("scroll_top", 0) : 0;
        // Every change of the search text filters at once; the meterAdapter check drops input
        // typed before the first load, which onLoadFinished then applies from the SearchView text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (meterAdapter == null) {
                    return true;
                }
                filterMeters(query);
                return true;
            }

            // Submitting only hides the keyboard, because the list is already filtered by the
            // change callback.
            @Override
            public boolean onQueryTextSubmit(String query) {
                AndroidUtils.hideKeyboard(getContext(), searchView);
                searchView.clearFocus();
                return true;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchBarcodeScan();
            }
        });

        // Started after the listeners are set up, so a load that finishes at once can already read
        // the current query.
        initLoader();
    }

    /**
     * Saves the position here too, so that a load finishing after a pause and resume returns to
     * where the user was even without a saved-instance bundle.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // ListFragment's getListView throws IllegalStateException when its content view does
            // not exist; that case is logged and the old values are kept.
            scrollIndex = getListView().getFirstVisiblePosition();
            View view = getListView().getChildAt(0);
            // For example, a first child whose top is at 40 in a list with 16 pixels of top
            // padding gives scrollTop 24.
            scrollTop = (view != null ? view.getTop() - getListView().getPaddingTop() : 0);
        } catch (IllegalStateException e) {
            AppLog.logTrace(TAG, "Failed to save current list position");
        }
    }

    /**
     * Stores the values last captured in onPause so onActivityCreated can read them back after the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated.
        outState.putInt("scroll_index", scrollIndex);
        outState.putInt("scroll_top", scrollTop);
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter makes the null checks in filterMeters and the search listener skip
        // work after destruction.
        this.meterAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The position indexes displayedMeters, so a click on a filtered list selects the meter
        // actually shown in that row.
        ReadableDevice readableDevice = meterAdapter.displayedMeters.get(position);
        selectMeter(readableDevice.serialNumber);
    }

    /**
     * Hides the keyboard before handing the serial number to the listener, so it is not left open
     * over the next screen.
     */
    private void selectMeter(String serialNumber) {
        AndroidUtils.hideKeyboard(getContext(), searchView);
        if (listener != null) {
            listener.onMeterSelected(serialNumber);
        }
    }

    /**
     * Called from onCreateLoader and builds the loader from the injected fields and the fragment
     * arguments.
     */
    public com.selvomex.readyapp.ui.orderloader.AbstractListLoader<ReadableDevice> createLoader() {
        return new MeterLoader(dbHelper, meterRepository, showStockMeters, supportedMeterTypes);
    }

    /**
     * Turning off iconified-by-default keeps the search field expanded instead of collapsed to an
     * icon.
     */
    public void setupSearchView() {
        searchView.setQueryHint(getString(R.string.enter_search_text));
        searchView.setIconifiedByDefault(false);
    }

    /**
     * (Re)start the unique loader.
     */
    public void initLoader() {
        // Reusing an existing loader would only hand back its cached result, so an existing loader
        // is restarted to run a new query.
        Loader<List<ReadableDevice>> loader = LoaderManager.getInstance(this).getLoader(LOADER_METERS);
        if (loader == null) {
            LoaderManager.getInstance(this).initLoader(LOADER_METERS, null, loaderCallbacks);
        } else {
            LoaderManager.getInstance(this).restartLoader(LOADER_METERS, null, loaderCallbacks); //force a new query
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent returnedIntent) {
        // A missing result intent covers cancelled scans as well as other requests.
        if (returnedIntent == null) {
            return;
        }

        // 3 is the barcode scan request
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            // The scan code is expected in the "meter_barcode" extra, and the method returns
            // quietly when it is missing or blank.
            if (returnedIntent.getExtras() == null) {
                return;
            }

            String code = returnedIntent.getExtras().getString("meter_barcode");
            if (TextUtils2.isNullOrBlank(code)) {
                return;
            }
            // Only the code returned by CodeParser is used for the repository lookup and the
            // search text.
            String extractedCode = CodeParser.extractTrailingCode(code);
            //check if the serial number exists in the cached meter set
            CachedMeter cachedMeter = meterRepository.getMeterBySerialNumber(extractedCode);
            if (cachedMeter == null) { // will occur if a wrong or unknown code was read
                // An unknown code goes into the search field without submitting it; the query-text
                // listener then filters the list by it, so the user sees near matches.
                searchView.setQuery(extractedCode, false);
            } else { // it's a valid and previously synced meter
                selectMeter(cachedMeter.serialNumber); // fire off result without typing in search view
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the request launchBarcodeScan passes to PermissionHelper, so a granted camera
        // permission retries the scan that first asked for it.
        if (PermissionHelper.isGranted(requestCode, grantResults, requestCode)) {
            // 2 is the camera permission request
            if (requestCode == 2) {
                launchBarcodeScan();
            }
        }
    }

    /**
     * Request code 3 here must match the check in onActivityResult.
     */
    private void launchBarcodeScan() {
        // Check for camera permission.
        if (!PermissionHelper.requestCameraPermission(this, 2)) {
            // When PermissionHelper returns false the scan is not started; it runs later from
            // onRequestPermissionsResult if code 2 is granted.
            return;
        }

        Intent barcodeScanIntent = new Intent(getActivity(), QRscanActivity.class);
        barcodeScanIntent.putExtra("requestCode", 3);
        startActivityForResult(barcodeScanIntent, 3);
    }

    //--------------------------------------------------------------------------------------------
    //  MeterListListener, typically implemented by the containing activity.
    //--------------------------------------------------------------------------------------------
    public interface MeterListListener {
        /**
         * Will fire when the number of items in the list has changed.
         *
         * @param updatedCount
         */
        void onCountChanged(int updatedCount);

        /**
         * Will fire when a meter was selected from the list.
         *
         * @param serialNumber the meter selected
         */
        void onMeterSelected(String serialNumber);
    }
}
