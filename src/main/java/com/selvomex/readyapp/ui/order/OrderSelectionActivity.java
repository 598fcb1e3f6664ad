/*
 * Lets the user pick one imported order and opens OrderBulkActivity with its id, closing itself.
 * The list fragment loads orders not created on the app, newest start time first, caps selection
 * at one item, and enables the next button only when exactly one item is selected, re-checking
 * after the load and after each click.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import androidx.loader.content.Loader;

import javax.inject.Inject;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.SelectableListFragment;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.util.DateFormatter;
import com.selvomex.readyapp.util.UiUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrderSelectionActivity extends BaseActivity {

    OrderListFragment orderListFragment;
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_selection);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), OrderBulkActivity.class);
                // getSelectedOrderId reads the first selected item, which relies on the button
                // being enabled only with exactly one selection.
                i.putExtra("EXTRA_ORDER_ID", orderListFragment.getSelectedOrderId());
                startActivity(i);
                // Closing here keeps this screen out of the back stack once the bulk order starts.
                finish();
            }
        });

        orderListFragment = new OrderListFragment();
        UiUtils.replaceFragment(getSupportFragmentManager(), R.id.fragment_container, orderListFragment);
    }

    public static class OrderListFragment extends SelectableListFragment<Order> {

        @Inject
        PersistenceManager databaseHelper;

        private int getSelectedOrderId() {
            return getSelectedItems().get(0).getId();
        }

        private void updateNextButton() {
            OrderSelectionActivity activity = (OrderSelectionActivity) getActivity();
            // Casts the host to OrderSelectionActivity, so this fragment works only inside that
            // activity.
            activity.nextButton.setEnabled(getSelectedItems().size() == 1);
        }

        @Override
        protected Loader<List<SelectableListFragment.ListItem<Order>>> createLoader() {
            return new OrderListLoader(databaseHelper);
        }

        @Override
        protected void onItemsLoaded() {
            updateNextButton();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            headlineView.setText(R.string.select_order);
            // Caps the selection at one order, matching the single id sent in the intent.
            selectionLimit = 1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Injection happens after super.onCreate; databaseHelper is read when createLoader
            // builds the loader.
            super.onCreate(savedInstanceState);
            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            updateNextButton();
        }

        private static class OrderListLoader extends AbstractListLoader<SelectableListFragment.ListItem<Order>> {

            OrderListLoader(PersistenceManager databaseHelper) {
                super(databaseHelper);
            }

            @Override
            public List<SelectableListFragment.ListItem<Order>> queryItems() throws SQLException {

                // In ORMLite, orderBy with false sorts descending, so the latest start_time comes
                // first; orders with created_on_app set are left out.
                List<Order> orders = database.getTypedDao(Order.class).queryBuilder()
                        .orderBy("start_time", false)
                        .where()
                        .eq("created_on_app", false)
                        .query();

                List<SelectableListFragment.ListItem<Order>> items = new ArrayList<>(orders.size());
                for (Order order : orders) {
                    SelectableListFragment.ListItem<Order> item = new SelectableListFragment.ListItem<>();
                    item.value = order;
                    item.id = order.id;
                    item.name = order.name;
                    // The start time is shown as the subtext, formatted for the loader's context.
                    item.subText = DateFormatter.formatDateTime(getContext(), order.startTimeUtc);
                    item.iconResId = -1;
                    item.count = -1;
                    item.locked = true;

                    items.add(item);
                }
                return items;
            }
        }
    }
}
