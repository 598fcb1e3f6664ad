/*
 * Lists all groups for selection and converts the chosen ones into a list of cached meters.
 * onCreate injects databaseHelper and meterRepository, which createLoader hands to GroupLoader.
 * The loader sorts groups by name, attaches per-group meter counts from the relation table, and
 * prepends two synthetic entries: 'All meters', marked by dirty set to true, and 'Ungrouped
 * meters', marked by deleted set to true. getFilteredMeters reads those two flags back from the
 * selection to decide which meters to return. Item clicks notify the activity when it implements
 * GroupSelectionListener.
 */
package com.selvomex.readyapp.ui;

import androidx.loader.content.Loader;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import com.google.common.collect.Ordering;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class GroupPickerFragment extends SelectableListFragment<Group>
{
    @Inject PersistenceManager databaseHelper;
    @Inject MeterRepository meterRepository;

    public interface GroupSelectionListener {
        void onSelectionChanged();
    }

    private static class GroupLoader extends AbstractListLoader<ListItem<Group>> {
        private MeterRepository meterRepository;

        public GroupLoader(PersistenceManager databaseHelper, MeterRepository meterRepository) {
            super(databaseHelper);
            this.meterRepository = meterRepository;
        }

        /**
         * The sort key is the name after TextUtils2.zeroPadNumbers, compared with the default
         * locale's Collator rather than by raw string order.
         */
        private com.google.common.base.Function<Group,String>  sortKeyExtractor = new com.google.common.base.Function<Group, String>() {
            @Override
            public String apply(Group group) {
                return TextUtils2.zeroPadNumbers(group.name);
            }
        };

        @Override
        public List<ListItem<Group>> queryItems() throws SQLException {
            // Load all groups, sorted by name for the current locale
            QueryBuilder builder = database.getQueryBuilder(Group.class);
            List<Group> groups = database.queryWithBuilder(Group.class, builder);
            // sortedCopy returns a new list, so groups is reassigned rather than sorted in place.
            groups = Ordering.from(Collator.getInstance(Locale.getDefault())).onResultOf(sortKeyExtractor).sortedCopy(groups);

            // Meter count per group from the group/meter relation table
            builder = database.getQueryBuilder(GroupMeterRelation.class);
            // The raw query returns one String[] per group id that has relation rows: index 0 is
            // the group id and index 1 its count, both parsed with Integer.parseInt.
            builder.selectRaw("group_id, COUNT(*)");
            builder.groupBy("group_id");
            List<String[]> queryResults = builder.queryRaw().getResults();

            // Count meters for each group
            Map<Integer, Integer> countOfGroupIds = new HashMap<>(groups.size());
            for (String[] rs : queryResults) {
                countOfGroupIds.put(Integer.parseInt(rs[0]), Integer.parseInt(rs[1]));
            }


            // Two extra slots hold the synthetic entries that precede the real groups.
            List<ListItem<Group>> items = new ArrayList<>(groups.size() + 2);

            // Add the 'All meters' group item
            ListItem<Group> allListItem = new ListItem<>();
            Group allMeters = new Group();
            String allMeterName = allMeters.name = getContext().getString(R.string.all_meters);
            // dirty is the marker getFilteredMeters uses to recognise this entry and return every
            // meter.
            allMeters.dirty = true;
            allListItem.value = allMeters;
            allListItem.id = allMeters.id;
            allListItem.name = allMeterName;
            allListItem.locked = true;
            allListItem.count = meterRepository.countMeters();
            allListItem.iconResId = R.drawable.ic_allmeters;
            items.add(allListItem);

            // Add the 'Ungrouped meters' group item
            ListItem<Group> ungroupedListItem = new ListItem<>();
            Group ungroupedMeters = new Group();
            String ungroupedMetersName = ungroupedMeters.name = getContext().getString(R.string.ungrouped_meters);
            // deleted is the marker getFilteredMeters uses to recognise this entry and add meters
            // without any group relation.
            ungroupedMeters.deleted = true;
            ungroupedListItem.value = ungroupedMeters;
            ungroupedListItem.id = ungroupedMeters.id;
            ungroupedListItem.name = ungroupedMetersName;
            ungroupedListItem.count = meterRepository.countUngroupedMeters();
            ungroupedListItem.iconResId = R.drawable.ic_ungroupedmeters;
            items.add(ungroupedListItem);

            // And the groups...
            for (Group group : groups) {
                ListItem<Group> item = new ListItem<>();
                item.value = group;
                item.id = group.id;
                item.name = group.name;
                // Groups with no relation rows are missing from the map and show a count of 0.
                Integer count = countOfGroupIds.get(group.id);
                item.count = count != null ? count : 0;
                item.iconResId = R.drawable.ic_group;
                items.add(item);
            }
            return items;
        }
    }

    @Override protected Loader<List<ListItem<Group>>> createLoader() {
        return new GroupLoader(databaseHelper, meterRepository);
    }

    /**
     * Returns meters in repository order. Selecting 'All meters' returns every meter and ignores
     * the rest of the selection. Otherwise a meter is kept when it belongs to a selected group or,
     * with 'Ungrouped meters' selected, when it has no row in the relation table. Example: group 7
     * holds meters 1 and 2, the relation table also maps meter 3, and the repository has meters 1
     * to 5; selecting group 7 and 'Ungrouped meters' yields 1, 2, 4, 5.
     */
    public List<CachedMeter> getFilteredMeters() throws SQLException {
        List<Integer> selectedGroupIds = new ArrayList<>();

        boolean containsDeletedGroupItem = false;
        boolean displayMetersNeedingSync = false;

        for (Group group : getSelectedItems()) {
            // The 'All meters' and 'Ungrouped meters' items are not real groups
            if(group.dirty) {
                displayMetersNeedingSync = true;
                // break ends the scan of the selection, since the full list makes the other
                // choices irrelevant.
                break;
            } else if(group.deleted) {
                containsDeletedGroupItem = true;
            } else {
                selectedGroupIds.add(group.id);
            }
        }

        List<CachedMeter> meters = null;

        if(displayMetersNeedingSync) {
            meters = meterRepository.getMeters();
        } else {
            meters = new ArrayList<>();
            // Make a list of the meters that has at least one of the selected groups
            List<Integer> metersFromGroups = new ArrayList<>();
            List<Integer> metersUngrouped = new ArrayList<>();

            // Query to see if any of the meters has any of the selected groups
            // and add the meter ids to the list
            QueryBuilder builder = databaseHelper.getQueryBuilder(GroupMeterRelation.class);
            builder.selectColumns("meter_id");
            builder.where().in("group_id", selectedGroupIds);
            List<String[]> queryResults = builder.queryRaw().getResults();
            // A meter in several selected groups appears more than once here, but the result is
            // built by walking allMeters, so each repository entry is added at most once.
            for (String[] rs : queryResults) {
                metersFromGroups.add(Integer.parseInt(rs[0]));
            }

            // With the 'Ungrouped meters' item selected, collect every meter that belongs to a group
            if(containsDeletedGroupItem) {
                // Unfiltered, this query lists every grouped meter id; the meters missing from it
                // are the ungrouped ones.
                builder = databaseHelper.getQueryBuilder(GroupMeterRelation.class);
                builder.selectColumns("meter_id");
                queryResults = builder.queryRaw().getResults();
                for (String[] rs : queryResults) {
                    metersUngrouped.add(Integer.parseInt(rs[0]));
                }
            }


            // Get the meters from our cache
            List<CachedMeter> allMeters = meterRepository.getMeters();

            // Keep the meters in one of the selected groups, or in no group when 'Ungrouped meters' is selected
            for(CachedMeter meter : allMeters) {
                if (metersFromGroups.contains(meter.meterId))
                {
                    meters.add(meter);
                }
                else if(containsDeletedGroupItem && !metersUngrouped.contains(meter.meterId)) {
                    meters.add(meter);
                }
            }
        }

        return meters;
    }

    @Override protected void onItemsLoaded() {

    }

    @Override public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The listener is told only when getActivity() implements GroupSelectionListener.
        if(getActivity() instanceof GroupSelectionListener) {
            ((GroupSelectionListener) getActivity()).onSelectionChanged();
        }
    }
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        headlineView.setText(R.string.choose_groups);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App)getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

}
