/*
 * Screen that lets the user pick items from a list passed in its arguments and hands the picks
 * back to the hosting activity. The outer fragment reads header, max selection and item list from
 * saved state or arguments, passes them to a nested SelectionListFragment child, and wires a
 * select button (RESULT_OK with the picks) and a cancel button. The child loads ListItem wrappers
 * through SelectionLoader and, on each click, recomputes which items are forced on and which are
 * locked. A ListItem whose checkable flag is true counts as locked and ignores clicks.
 */
package com.selvomex.readyapp.ui;

import androidx.loader.content.Loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.RegisterSelectActivity.SelectableItem;

import java.util.ArrayList;
import java.util.List;

public class RegisterSelectFragment extends Fragment {

    /**
     * The list shown inside the outer fragment; it reads its header, limit and items from the
     * arguments the outer fragment builds.
     */
    public static class SelectionListFragment extends SelectableListFragment<SelectableItem> {

        private ArrayList<SelectableItem> selectedObjects;
        /**
         * Items locked by the last limit check, so clearLocks can release them on the next click.
         */
        private ArrayList<ListItem<SelectableItem>> lockedItems;
        /**
         * The outer fragment's select button, enabled only while something is selected.
         */
        private View footerView;
        private String header = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            header = args.getString("extra_header");
            // selectionLimit is a field of the base class, filled from "extra_max_selection".
            selectionLimit = args.getInt("extra_max_selection");
            selectedObjects = args.getParcelableArrayList("extra_object_list");
        }

        public void setFooterView(View view) {
            this.footerView = view;
        }


        @Override
        public void onListItemClick(ListView l, final View v, int position, long id) {
            ListItem<SelectableItem> currentItem;
            // Items are found by id, not position; the long id is cast to int to match ListItem
            // ids.
            currentItem = this.findItemById((int) id);
            if (currentItem == null) return;
            // ignore clicks on locked items
            if (currentItem.checkable) return;
            super.onListItemClick(l, v, position, id);
            // Order matters: locks from the previous limit check are cleared first, forced items
            // are recomputed from the new selection, the button is updated, and only then are
            // items locked again if the limit is still reached.
            this.clearLocks();
            this.applySelection(
                    l, v, getSelectedIds(this.getItemList())
            );
            this.updateSelectButton(getSelectedItems().size());
            this.lockItemsIfLimitReached();


        }


        /**
         * Only unselected items are unlocked; a locked item that is selected keeps its lock.
         */
        private void clearLocks() {
            if (this.lockedItems != null && this.lockedItems.size()>0) {
                for (ListItem<SelectableItem> item : this.lockedItems) {
                    if (!item.selected && item.checkable) item.checkable = false;
                }
            }
        }

        private int countChecked() {
            int count = 0;
            for (ListItem<SelectableItem> item : this.getItemList()) {
                if (item.selected) count++;
            }
            return count;
        }

        private void lockItemsIfLimitReached() {
            // The limit here is a fixed 12 checked items: at 12, every unselected item is locked
            // and recorded in lockedItems, so further picks are blocked until a selected item is
            // cleared.
            if (countChecked() >= 12 ) {
                List<ListItem<SelectableItem>> listItems = this.getItemList();
                this.lockedItems = new ArrayList<>();
                for (ListItem<SelectableItem> item : listItems) {
                    if (!item.selected) {
                        item.checkable = true;
                        this.lockedItems.add(item);
                    }
                }
            }
        }

        private ListItem<SelectableItem> findItemById(int item_id) {
            for (ListItem<SelectableItem> item : this.getItemList()) {
                if (item.id == item_id) return item;
            }
            return null;
        }

        /**
         * Returns the index only for an item that is not yet selected; -1 for a missing or already
         * selected item, so toggleItem never passes a selected item to the base click handler.
         */
        private int indexOfUncheckedItem(int item_id) {
            List<ListItem<SelectableItem>> items = this.getItemList();
            for (int i=0; i < items.size(); i++) {
                if (items.get(i).id == item_id) {
                    // only toggle unselected items
                    if (!items.get(i).selected) {
                        return i;
                    }
                }
            }
            return -1;
        }

        private void updateSelectButton(int selectedCount) {
            if (footerView != null) {
                // With nothing selected the button is disabled and drawn at 30% opacity.
                footerView.setEnabled(selectedCount > 0);
                this.footerView.setAlpha(selectedCount > 0 ? 1.0f : 0.3f);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            headlineView.setText(header);
        }

        @Override
        protected void onItemsLoaded() {
            this.updateSelectButton(this.getSelectedItems().size());
        }

        @Override
        protected Loader<List<ListItem<SelectableItem>>> createLoader() {
            return new SelectionLoader(getContext(), selectedObjects);
        }

        /**
         * Collects distinct maxSelection values of selected items, skipping negative ones; these
         * values are matched against item ids elsewhere. Example: a selected item with
         * maxSelection 5 and another with 5 give [5], so the item with id 5 is forced on.
         */
        public static List<Integer> getSelectedIds(List<ListItem<SelectableItem>> items) {
            List<Integer> ids = new ArrayList<>();
            for (ListItem<SelectableItem> item : items) {
                if (item.value.maxSelection >= 0 && item.selected && !ids.contains(item.value.maxSelection)) {
                    ids.add(item.value.maxSelection);
                }
            }
            return ids;
        }


        /**
         * Items whose id is in ids become selected and locked; items not in ids that are still
         * locked have their selection flipped and are unlocked, which releases an item once no
         * selected item names it. toggleItem forwards to the base click handler only for items
         * that end up unselected.
         */
        private void applySelection(ListView l, View v, List<Integer > ids) {
            for ( ListItem<SelectableItem> item : this.getItemList() ) {
                if (ids.contains((int) item.id)) {
                    item.selected = true;
                    item.checkable = true;
                    toggleItem(l, v, (int) item.id);
                } else if (item.checkable) {
                    item.selected = !item.selected;
                    item.checkable = false;
                    toggleItem(l, v, (int) item.id);
                }
            }
        }

        /**
         * The index comes from the item list, not the clicked row, so the base handler acts on the
         * item with this id.
         */
        private void toggleItem(ListView l, View v, int itemId) {
            int index = this.indexOfUncheckedItem(itemId);
            if (index >= 0) {
                super.onListItemClick(l, v, index, itemId);
            }
        }

        /**
         * Builds the ListItem wrappers off the main thread from the items given in the arguments.
         */
        private static class SelectionLoader extends androidx.loader.content.AsyncTaskLoader<List<ListItem<SelectableItem>>> {

            private final   ArrayList<SelectableItem> items;

            public SelectionLoader(Context context, ArrayList<SelectableItem> items) {
                super(context);
                this.items = items;
            }


            @Override
            protected void onReset() {
                super.onReset();
                // Resetting cancels any load still running.
                onStopLoading();
            }

            @Override
            protected void onStartLoading() {
                // Loads on every start; no earlier result is kept and delivered instead.
                forceLoad();
            }

            @Override
            protected void onStopLoading() {
                cancelLoad();
            }
            private void markLockedItems(List<Integer> selected, List<ListItem<SelectableItem>> allItems) {
                for (ListItem<SelectableItem> item : allItems) {
                    if (selected.contains((int) item.id)) {
                        item.checkable = true;
                    }
                }
            }

            @Override
            public List<ListItem<SelectableItem>> loadInBackground() {
                List<ListItem<SelectableItem>> listItems= new ArrayList<>();

                for (SelectableItem item : this.items) {
                    ListItem<SelectableItem> listItem = new ListItem<>();
                    listItem.value = item;
                    listItem.id = item.itemId;
                    listItem.name = item.subtitle;
                    listItem.count = -1;
                    listItem.iconResId = -1;
                    // The selected state is copied from the passed item, so earlier picks appear
                    // checked.
                    listItem.selected = item.selected;

                    listItems.add(listItem);
                }

                // The same forcing rule as at click time: items named by a selected item's
                // maxSelection start locked.
                List<Integer> selected = getSelectedIds(listItems);
                if (selected.size()>0) {
                    this.markLockedItems(selected, listItems);
                }

                return listItems;

            }
        }
    }

    protected TextView selectButton;
    private String header = "";
    /**
     * Only read from state and passed on to the child under "extra_max_selection".
     */
    private int maxSelection = 0;
    private ArrayList<SelectableItem> selectedItems;
    private SelectionListFragment selectionFragment;
    protected TextView cancelButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The same three keys as the arguments, so onCreateView can read from either bundle.
        savedInstanceState.putString("extra_header", header);
        savedInstanceState.putInt("extra_max_selection", maxSelection);
        savedInstanceState.putParcelableArrayList( "extra_object_list", selectedItems);
    }

    /**
     * Builds the arguments this fragment expects; the keys match those onCreateView reads.
     */
    public static Bundle createArguments(String header, int maxSelection, ArrayList<? extends Parcelable> selectedItems) {
        Bundle extras = new Bundle();
        extras.putString("extra_header", header);
        extras.putInt("extra_max_selection", maxSelection);
        extras.putParcelableArrayList( "extra_object_list", selectedItems);
        return extras;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_select, container, false);

        // Setup views in our fragment's layout file
        cancelButton = (TextView) view.findViewById(R.id.text_view_cancel);
        selectButton = (TextView) view.findViewById(R.id.text_view_select);
        // deactivate button
        selectButton.setEnabled(false);

        // A new child is created on every view creation and gets its footer before it is added, so
        // its updateSelectButton can enable the select button.
        selectionFragment = new SelectionListFragment();
        selectionFragment.setFooterView(selectButton);
        if (savedInstanceState == null) {
            // On first creation the values come from the arguments; after recreation they come
            // from the state saved in onSaveInstanceState.
            savedInstanceState = getArguments();
        }

        header = savedInstanceState.getString("extra_header");
        maxSelection = savedInstanceState.getInt("extra_max_selection");
        selectedItems = savedInstanceState.getParcelableArrayList( "extra_object_list");
        // The child gets its own bundle holding the three values.
        Bundle extras = new Bundle();
        extras.putString("extra_header", header);
        extras.putInt("extra_max_selection", maxSelection);
        extras.putParcelableArrayList( "extra_object_list", selectedItems);
        selectionFragment.setArguments(extras);

        // Add fragment to this fragment (or replace if it already exists)
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // replace, not add, so a recreated view does not stack a second child in the container.
        transaction.replace(R.id.contentFragment, this.selectionFragment);
        transaction.commit();

        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent res = new Intent();
                ArrayList<SelectableItem> selected = (ArrayList<SelectableItem>) selectionFragment.getSelectedItems();
                // The picks go back under the same key the input list used.
                res.putParcelableArrayListExtra("extra_object_list", selected);
                getActivity().setResult(Activity.RESULT_OK, res);
                getActivity().finish();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent res = new Intent();
                // Cancel returns no data, only RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_CANCELED, res);
                getActivity().finish();
            }
        });

        return view;
    }

}
