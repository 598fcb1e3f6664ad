/*
 * Shows the server's order list so the user can pick orders to sync, with the host activity
 * keeping the running meter total. The nested loader fetches orders over an incremental sync
 * session on a background thread, matches them against the sync ids of locally stored orders,
 * sorts them by name and builds list items. The fragment then reports success or error to the host
 * activity. On each tap it asks the activity for the current selected meter total, refuses
 * additions over the limit, and recomputes each item's checkable flag from the new total. The
 * factory and persistence manager are assigned from outside through SyncSelectOrdersInjector.
 */
package com.selvomex.readyapp.ui.synchronization;

import androidx.loader.content.Loader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.mapper.UrlBuilder;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.server.dto.OrderListItemData;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncSession;
import com.selvomex.readyapp.sync.SyncSession.ProgressTracker;
import com.selvomex.readyapp.sync.SyncSession.SyncListener;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import com.selvomex.readyapp.ui.SelectableListFragment;
import com.selvomex.readyapp.ui.orderloader.SyncListLoader;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.NetworkUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists server orders for sync selection. Orders already stored locally start selected, and the
 * meter total of the selection is kept within AppConfig.maxMeasurePointCount.
 */
public class SyncSelectOrdersFragment extends SelectableListFragment<OrderListItemData> {

    /**
     * Implemented by the host activity, which onAttach enforces; the fragment keeps no meter total
     * of its own, so getSelectedSize is the figure it adds the tapped item's count to or subtracts
     * it from.
     */
    interface SyncSelectOrdersListener {
        /**
         * Orders have been loaded
         */
        void onOrdersLoaded();

        /**
         * Handle error when loading orders
         */
        void onGroupsError(Exception error);

        /**
         * Limit exceeded
         */
        void onLimitExceeded();

        /**
         * Order selection changed.
         */
        void onSelectionUpdated();

        /**
         * Get the current number of meters in the selection to calculate influence
         *
         * @return Selected number of meters
         */
        int getSelectedSize();
    }

    /**
     * Package-private so SyncSelectOrdersInjector can assign it; createLoader passes it on to the
     * loader.
     */
    SyncFactory syncFactory;

    /**
     * Read by the loader to find locally stored orders and by syncCallbacks to fetch the stored
     * device name.
     */
    PersistenceManager databaseHelper;

    private SyncSelectOrdersListener listener;
    /**
     * Kept from createLoader so onItemsLoaded can check the error the loader recorded.
     */
    private OrderListLoader loader;

    /**
     * Set only after a load without error; a failed load leaves it false.
     */
    private boolean loaded = false;

    /**
     * Create a new instance
     *
     * @return The new orders sync fragment
     */
    public static SyncSelectOrdersFragment newInstance() {
        return new SyncSelectOrdersFragment();
    }

    /**
     * Marks as checkable each unselected item whose count plus influence exceeds
     * AppConfig.maxMeasurePointCount; selected items always get false. With a limit of 100 and
     * influence 80, an unselected item of 30 meters gives 110, so checkable is true, while one of
     * 20 gives 100 and false.
     */
    private static void updateSelectable(final List<ListItem<OrderListItemData>> list, final int influence) {
        for (final ListItem<OrderListItemData> item : list) {
            item.checkable = !item.selected && item.count + influence > AppConfig.maxMeasurePointCount;
        }
    }

    @Override
    protected Loader<List<ListItem<OrderListItemData>>> createLoader() {
        // Builds a new loader on each call and keeps the reference; the task handed over is
        // syncCallbacks.
        return (loader = new OrderListLoader(getContext(), syncFactory, syncCallbacks, databaseHelper));
    }

    @Override
    protected void onItemsLoaded() {
        // A failed load still delivers items (the empty list from loadInBackground), so the stored
        // error is checked first and loaded stays false.
        if ((loader != null) && (loader.error != null)) {
            listener.onGroupsError(loader.error);
            return;
        }

        loaded = true;
        listener.onOrdersLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getContext().getApplicationContext();
        app.getAppDatabase().inject(this);
    }

    /**
     * This will re-calculate the number of selectable items based on the selected items and their
     * influence values
     *
     * @param influence The influence values
     */
    public void recalculateSelectable(final int influence) {
        // Before the adapter exists there are no items to update, so the call is ignored.
        if (!hasAdapter()) {
            return;
        }

        // Influence is the caller's current selected meter total; the adapter is then notified so
        // the changed checkable flags are redrawn.
        updateSelectable(getItemList(), influence);
        notifyAdapterChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment no longer refers to the detached activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sync_select_orders,
                container, false);

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        showCheckMarks = false;
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The hosting activity must implement SyncSelectOrdersListener; any other context
            // fails attachment with a ClassCastException.
            listener = (SyncSelectOrdersListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ISyncSelectOrdersFragmentListener");
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        List<ListItem<OrderListItemData>> list = getItemList();
        ListItem<OrderListItemData> item = list.get(position);

        // Starts from the activity's selected meter total and adjusts it by the tapped item's
        // count.
        int newInfluence = listener.getSelectedSize();

        if (!isSelected(item)) {
            newInfluence += item.count;

            // Example: a total of 90, an item count of 20 and a limit of 100 give 110, so the item
            // stays unselected and the activity is told the limit was hit.
            if (newInfluence > AppConfig.maxMeasurePointCount) {
                listener.onLimitExceeded();
                return;
            }

            // The superclass handles the toggle only after the limit check passes.
            super.onListItemClick(listView, view, position, id);

        } else {
            // Deselecting lowers the total, so no limit check is needed.
            newInfluence -= item.count;

            super.onListItemClick(listView, view, position, id);
        }

        // The activity is notified first, then checkable flags are recomputed from the adjusted
        // total; unlike recalculateSelectable, the adapter is not notified here.
        listener.onSelectionUpdated();
        updateSelectable(list, newInfluence);
    }

    private boolean isSelected(final ListItem<OrderListItemData> item) {
        // A null item counts as not selected.
        return item != null && item.selected;
    }


    /**
     * Task handed to the loader. It never reports an error or cancellation, and its progress is a
     * fixed one-step tracker. Only the device id (the Android ID) and the device name (stored
     * "device_name", or null) carry data.
     */
    SyncTask syncCallbacks = new SyncTask() {

        @Override
        public void clearListeners() {

        }

        @Override
        public void addListener(SyncListener listener) {

        }

        @Override
        public void cancel() {

        }

        @Override
        public Exception getError() {
            return null;
        }

        @Override
        public ProgressTracker getProgress() {
            return new ProgressTracker(1);
        }

        @Override
        public String getDeviceId() {
            return AndroidUtils.getAndroidId(getContext().getContentResolver());
        }

        @Override
        public String getDeviceName() {
            return databaseHelper.getSecureString("device_name", null);
        }

        @Override
        public void setProgress(ProgressTracker progress) {

        }

        @Override
        public void setDeviceName(String deviceName) {

        }

        @Override
        public void start() {

        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void throwIfCancelled() {

        }
    };


    /**
     * Loads on a background thread through SyncListLoader; syncRequest, syncListener and error
     * come from that superclass.
     */
    private static class OrderListLoader extends SyncListLoader<ListItem<OrderListItemData>> {

        private PersistenceManager databaseHelper;


        OrderListLoader(Context context, SyncFactory syncFactory, SyncTask callbacks, PersistenceManager helper) {
            super(context, syncFactory, callbacks);
            databaseHelper = helper;
        }

        /**
         * Collects the sync id of each locally stored Order; on SQLException it logs and returns
         * the ids gathered so far, often none, so fewer or no items start selected.
         */
        private List<String> getExistingSyncIds() {
            List<String> ids = new ArrayList<>();
            try {
                QueryBuilder query = databaseHelper.getQueryBuilder(Order.class);
                List<Order> groups = databaseHelper.queryWithBuilder(Order.class, query);

                for (Order g : groups) {
                    ids.add(g.getSyncId());
                }

            } catch (SQLException e) {
                AppLog.logError("SyncSelectOrdersFragment", "Error getting existing orders", e);
            }
            return ids;
        }

        private boolean isOrderInList(final List<String> ids, final OrderListItemData group) {
            // Server orders are matched by the last segment of orderId, as given by
            // UrlBuilder.lastSegment, against local sync ids.
            String id = UrlBuilder.lastSegment(group.orderId);
            return ids.contains(id);
        }

        private List<ListItem<OrderListItemData>> toListItems(OrderListData data, final List<String> existingOrderIds) {
            // The Collator follows the default locale's ordering rules; names pass through
            // zeroPadNumbers only for the sort key, while item.name keeps the raw name.
            Collator collator = Collator.getInstance(Locale.getDefault());
            com.google.common.base.Function<OrderListItemData, String> toName = new com.google.common.base.Function<OrderListItemData, String>() {
                @Override
                public String apply(OrderListItemData input) {
                    return TextUtils2.zeroPadNumbers(input.name);
                }
            };
            //order list alphabetically
            List<OrderListItemData> orderList = com.google.common.collect.Ordering.from(collator).onResultOf(toName).sortedCopy(data.getItems());
            List<ListItem<OrderListItemData>> list = new ArrayList<>();

            // Sums the meters of preselected orders; two locally stored orders with counts 40 and
            // 30 give 70, which then sets every item's checkable flag.
            int influence = 0;
            for (OrderListItemData order : orderList) {
                ListItem<OrderListItemData> item = new ListItem<>();
                item.value = order;
                item.name = order.name;
                item.count = order.metersInOrder;
                item.iconResId = R.drawable.ic_group;
                item.selected = isOrderInList(existingOrderIds, order);

                if (item.selected) {
                    influence += item.count;
                }

                list.add(item);
            }

            updateSelectable(list, influence);

            return list;
        }

        @Override
        public List<ListItem<OrderListItemData>> loadInBackground() {
            // An incremental session is created here only to fetch the order list.
            final SyncSession session = syncRequest.createIncrementalSession();
            final OrderListData data;

            try {
                // Without a network the CommandException takes the same path as a server failure.
                if (!NetworkUtils.isNetworkConnected(App.getInstance())) {
                    throw new CommandException("No network connectivity available");
                }
                data = session.getOrders(syncListener);
            } catch (Exception e) {
                // Any failure is stored in error and an empty list returned; onItemsLoaded then
                // reports the error instead of marking the list loaded.
                error = e;
                e.printStackTrace();
                return new ArrayList<>();
            }

            // The local query runs only once the server list has arrived.
            final List<String> syncIds = getExistingSyncIds();
            return toListItems(data, syncIds);
        }
    }
}
