/*
 * Lists the server's groups so the user can choose which to sync, while capping the summed meter
 * count of the choice. createLoader builds a GroupsLoader. Off the main thread, it checks
 * connectivity, fetches groups through an incremental SyncSession using syncCallbacks, and reads
 * the sync ids of locally stored Group rows. It returns items sorted by name, with stored groups
 * preselected. onItemsLoaded then reports either the loader's error or confirmation to the host.
 * The host owns the running selected total, which onListItemClick and updateSelectedCount use to
 * recompute checkable flags.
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
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.mapper.UrlBuilder;
import com.selvomex.readyapp.server.dto.GroupData;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncSession;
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
 * List of server groups to sync. Groups already stored locally start selected, and the summed
 * meter count of the selection is capped at AppConfig.maxMeasurePointCount.
 */
public class SyncSelectGroupsFragment extends SelectableListFragment<GroupData> {
    /**
     * Kept after createLoader so that onItemsLoaded can read the error the loader recorded.
     */
    private GroupsLoader loader;

    /**
     * Implemented by the host activity, which onAttach casts the context to. getSelectedSize must
     * return the meter count of the current selection, because onListItemClick starts from it.
     */
    interface SyncSelectGroupsListener {
        void onGroupsError(Exception error);
        void onGroupsConfirmed();
        int getSelectedSize();
        void onSelectionChanged();
        void onLimitExceeded();
    }

    /**
     * Becomes true only after a load that finished without a loader error; a failed load leaves it
     * false.
     */
    private boolean groupsSelected = false;
    private SyncSelectGroupsListener listener;

    SyncFactory syncManager;

    /**
     * This injected PersistenceManager is used both for the stored device_name and as the database
     * the loader queries for Group rows.
     */
    PersistenceManager preferences;

    public static SyncSelectGroupsFragment newInstance() {
        return new SyncSelectGroupsFragment();
    }

    public SyncSelectGroupsFragment() {
        // Required empty public constructor
    }

    /**
     * Passed to the loader for sync.getGroups. Most methods do nothing; it never reports
     * cancellation or an error. getDeviceId returns the Android ID, and getDeviceName the stored
     * "device_name" or null.
     */
    SyncSession.SyncTask syncCallbacks = new SyncSession.SyncTask() {

        @Override
        public void start() {
        }

        @Override
        public SyncSession.ProgressTracker getProgress() {
            // Returns a new tracker built with 1 on every call, and setProgress discards any
            // tracker passed to it.
            return new SyncSession.ProgressTracker(1);
        }

        @Override
        public String getDeviceId() {
            return AndroidUtils.getAndroidId(getContext().getContentResolver());
        }

        @Override
        public void clearListeners() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public String getDeviceName() {
            return preferences.getSecureString("device_name", null);
        }

        @Override
        public Exception getError() {
            return null;
        }

        @Override
        public void addListener(com.selvomex.readyapp.sync.SyncSession.SyncListener listener) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setProgress(com.selvomex.readyapp.sync.SyncSession.ProgressTracker progress) {
        }

        @Override
        public void setDeviceName(String deviceName) {
        }

        @Override
        public void throwIfCancelled() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // syncManager and preferences are filled by injection right after super.onCreate.
        // createLoader and syncCallbacks read them, so they must be set before either runs.
        super.onCreate(savedInstanceState);

        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

    /**
     * Turns the fetched groups into ListItems. Failures are stored in the inherited error field
     * rather than thrown to the caller.
     */
    private static class GroupsLoader extends SyncListLoader<ListItem<GroupData>> {

        PersistenceManager database;

        GroupsLoader(Context context, SyncFactory syncManager, SyncSession.SyncTask syncListener, PersistenceManager database) {
            super(context, syncManager, syncListener);
            this.database = database;
        }

        /**
         * Sorts a copy of the server groups and marks as selected each group already stored
         * locally. It sums those counts and passes the sum to updateEnabledState, so the first
         * checkable flags match the preselection; for example, stored groups of sizes 40 and 25
         * give a starting total of 65.
         */
        private List<ListItem<GroupData>> buildItems(GroupsData groups, List<String> groupIdsInDatabase) {
            List<ListItem<GroupData>> ret = new ArrayList<>();

            List<GroupData> sorted = com.google.common.collect.Ordering.from(Collator.getInstance(Locale.getDefault()))
                    .onResultOf(sortKeyExtractor)
                    .sortedCopy(groups.getItems());

            int totalMeterCount = 0;

            for (GroupData group : sorted) {
                ListItem<GroupData> item = new ListItem<>();
                item.value = group;
                item.name = group.name;
                item.count = group.size;

                item.iconResId = R.drawable.ic_group;
                item.selected = isGroupSynced(groupIdsInDatabase, group);

                if (item.selected) {
                    totalMeterCount += item.count;
                }

                ret.add(item);
            }

            updateEnabledState(ret, totalMeterCount);

            return ret;
        }

        private boolean isGroupSynced(List<String> groupIdsInDatabase, GroupData group) {
            // A group counts as synced when the last segment of its URI equals
            // the sync id of a stored Group.
            String id = UrlBuilder.lastSegment(group.uri);
            return groupIdsInDatabase.contains(id);
        }

        /**
         * On SQLException the error is logged and the ids collected so far are returned, so the
         * load still succeeds. If the query itself failed, no group starts selected.
         */
        private List<String> getSyncedGroupIds() {
            List<String> ids = new ArrayList<>();
            try {
                QueryBuilder builder = database.getQueryBuilder(Group.class);
                List<Group> syncedGroups = database.queryWithBuilder(Group.class, builder);

                for (Group group : syncedGroups) {
                    ids.add(group.getSyncId());
                }
            } catch (SQLException e) {
                AppLog.logError("SyncSelectGroupsFragment", "Error getting existing groups", e);
            }

            return ids;
        }

        @Override
        public List<ListItem<GroupData>> loadInBackground() {
            GroupsData groups;
            SyncSession sync = syncRequest.createIncrementalSession();

            try {
                // Without connectivity, a CommandException goes to the catch below, like any other
                // fetch failure.
                if (!NetworkUtils.isNetworkConnected(App.getInstance())) {
                    throw new CommandException("No network connectivity available");
                }
                groups = sync.getGroups(syncListener);
            } catch (Exception e) {
                // The exception is saved in error and an empty list is returned; onItemsLoaded
                // then calls onGroupsError instead of confirming.
                error = e;
                e.printStackTrace();
                return new ArrayList<>();
            }

            List<String> groupIdsInDatabase = getSyncedGroupIds();
            return buildItems(groups, groupIdsInDatabase);
        }

        /**
         * This is the sort key for buildItems: the name passed through TextUtils2.zeroPadNumbers.
         * Keys are compared with the default-locale Collator rather than by raw character codes.
         */
        private com.google.common.base.Function<GroupData, String> sortKeyExtractor = new com.google.common.base.Function<GroupData, String>() {
            @Override
            public String apply(GroupData obj) {
                return TextUtils2.zeroPadNumbers(obj.name);
            }
        };

    }

    /**
     * Recomputes checkable for every item. Selected items always get false. An unselected item
     * gets true only when its count plus selectedMeterCount exceeds AppConfig.maxMeasurePointCount.
     * With a limit of 100 and 80 selected, a count of 30 gives true and a count of 20 gives false.
     */
    private static void updateEnabledState(List<ListItem<GroupData>> itemList, int selectedMeterCount) {
        for (ListItem<GroupData> item : itemList) {
            item.checkable = (!item.selected && (item.count + selectedMeterCount) > com.selvomex.readyapp.AppConfig.maxMeasurePointCount);
        }
    }

    @Override
    protected Loader<List<ListItem<GroupData>>> createLoader() {
        // Each call replaces the stored loader, so onItemsLoaded reads the error of the most
        // recent one.
        loader = new GroupsLoader(getContext(), syncManager, syncCallbacks, preferences);
        return loader;
    }

    public boolean isGroupsSelected() {
        return groupsSelected;
    }

    /**
     * The host calls this with its current selected total. Without an adapter there are no items
     * yet, and the call does nothing.
     */
    public void updateSelectedCount(int selectedMeterCount) {
        if (hasAdapter()) {
            updateEnabledState(getItemList(), selectedMeterCount);
            notifyAdapterChanged();
        }
    }

    @Override
    protected void onItemsLoaded() {
        // A null loader is treated as a successful load.
        if ((loader != null) && (loader.error != null)) {
            listener.onGroupsError(loader.error);
        } else {
            groupsSelected = true;
            listener.onGroupsConfirmed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sync_select_groups, container, false);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        showCheckMarks = false;

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host listener so it is not held after onDetach().
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement SyncSelectGroupsListener; otherwise attaching fails
            // with a ClassCastException whose message starts with the context's string form.
            listener = (SyncSelectGroupsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ISyncSelectGroupsFragmentListener");
        }
    }

    /**
     * Check if items can be checked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Starts from the host's selected total and applies the tap. Selecting adds the item's
        // count, and if the result exceeds AppConfig.maxMeasurePointCount the tap is refused with
        // onLimitExceeded. Deselecting always goes ahead and subtracts the count. With a limit of
        // 100 and a host total of 80, tapping an unselected 30 gives 110 and is refused, while an
        // unselected 20 gives 100 and is toggled.
        List<ListItem<GroupData>> itemList = getItemList();
        ListItem<GroupData> item = itemList.get(position);

        int selectedMeterCount = listener.getSelectedSize();

        if (!isSelected(item)) {
            selectedMeterCount += item.count;

            if (selectedMeterCount > com.selvomex.readyapp.AppConfig.maxMeasurePointCount) {
                listener.onLimitExceeded();
                // Returning here skips the toggle, onSelectionChanged and the refresh of checkable
                // flags.
                return;
            } else {
                super.onListItemClick(l, v, position, id);
            }
        } else {
            selectedMeterCount -= item.count;
            super.onListItemClick(l, v, position, id);
        }

        // The host is told only after super has toggled the item. The checkable flags are then
        // recomputed from the total adjusted here, not one read again from the host.
        listener.onSelectionChanged();
        updateEnabledState(itemList, selectedMeterCount);
    }

    private boolean isSelected(ListItem<GroupData> item) {
        return (item != null) && item.selected;
    }
}
