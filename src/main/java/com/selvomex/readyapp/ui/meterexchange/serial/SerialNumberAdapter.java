/*
 * Backs a drop-down of serial numbers that narrows as the user types. The constructor snapshots
 * the starting list into filteredItems, and the custom filter scores and sorts that snapshot on
 * each query. publishResults then rewrites the list the adapter displays. Because every query
 * starts from the snapshot, deleting typed characters brings back entries that an earlier query
 * removed.
 */
package com.selvomex.readyapp.ui.meterexchange.serial;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.selvomex.readyapp.util.ScoredItem;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SerialNumberAdapter extends ArrayAdapter<String> {

    /**
     * The same list object handed to the super constructor, so clearing and refilling it changes
     * what the adapter shows.
     */
    private List<String> items;
    /**
     * Copy of the starting items that is only read afterwards, so replaceItems clearing items
     * cannot lose the source data.
     */
    private List<String> filteredItems;
    private SerialNumberFilter serialFilter;

    public SerialNumberAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.items = objects;
        filteredItems = new ArrayList<>(items.size());
        filteredItems.addAll(items);
        serialFilter = new SerialNumberFilter();
    }

    @Override
    public Filter getFilter() {
        return serialFilter;
    }

    /**
     * Replace the internal items in the adapter
     */
    protected void replaceItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }


    /**
     * A null or empty constraint keeps every item; otherwise only items containing it, ignoring
     * case, are kept. For example "ab" keeps "XAB1" and drops "CD2". The kept items are ordered by
     * ScoredItem.BY_SCORE and returned as a new list.
     */
    public static List<String> filterBySimilarity(CharSequence constraint, List<String> filteredItems) {
        List<String> finalResult = new ArrayList<>();
        String filterPattern = constraint != null? constraint.toString().toLowerCase(Locale.getDefault()): null;
        List<ScoredItem> scoredItems = new ArrayList<>();

        // Add all potential items
        for (String item : filteredItems) {
            if (filterPattern == null || filterPattern.length() == 0) {
                scoredItems.add(new ScoredItem(item, ScoredItem.matchScore(item.toLowerCase(Locale.getDefault()), "", 1)));
            } else {
                if (item.toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                    scoredItems.add(new ScoredItem(item, ScoredItem.matchScore(item.toLowerCase(Locale.getDefault()), filterPattern, 1)));
                }
            }
        }

        // Sort the result set
        Collections.sort(scoredItems, ScoredItem.BY_SCORE);

        // Use the result
        for (ScoredItem scoredItem : scoredItems) {
            finalResult.add(scoredItem.label);
        }
        return finalResult;
    }


    private class SerialNumberFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Filter all the items by similarity
            List<String> finalResult = filterBySimilarity(constraint, filteredItems);

            AppLog.logInfo("SerialNumberAdapter", String.format(Locale.getDefault(), "Filtering had %d and was reduced to %d", filteredItems.size(), finalResult.size()));
            results.values = finalResult;
            results.count = finalResult.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; the list it receives is newly built,
            // so replaceItems clearing items does not empty it.
            replaceItems((List<String>) results.values);
        }
    }
}
