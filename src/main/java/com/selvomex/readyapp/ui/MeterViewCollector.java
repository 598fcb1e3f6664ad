/*
 * Fragment that shows a meter's error message and the order commands attached to it, fed by two
 * loaders. onCreate reads the order and meter ids that newInstance put in the arguments, gets the
 * database injected, then starts both loaders. Each loader's onLoadFinished stores its result and
 * calls refresh, which rebuilds the screen from whatever has arrived so far. The host context must
 * implement ErrorFragmentListener, which onAttach checks, and the retry button forwards to it.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.ui.orderloader.OrderErrorMessageLoader;
import com.selvomex.readyapp.ui.orderloader.OrderStatusLoader;
import com.selvomex.readyapp.util.ErrorMessages2;
import com.selvomex.readyapp.util.Refreshable;
import com.selvomex.readyapp.util.UiUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

public class MeterViewCollector extends Fragment implements Refreshable {
    /**
     * The ids are stored under "order_id" and "meter_id", the same keys onCreate reads back.
     */
    public static MeterViewCollector newInstance(int orderId, int meterId) {
        MeterViewCollector meterViewCollector = new MeterViewCollector();

        Bundle args = new Bundle();
        args.putInt("order_id", orderId);
        args.putInt("meter_id", meterId);
        meterViewCollector.setArguments(args);

        return meterViewCollector;
    }

    /**
     * -1 is also the default onCreate passes to getInt, so it marks an id missing from the
     * arguments.
     */
    private int meterId = -1;
    private int orderId = -1;

    private TextView errorMessageView;
    private Button retryButton;
    private LinearLayout errorsLayout;

    /**
     * Package-private so injector code in this package can assign it; the loaders pass it on, so
     * it must be set before they are created.
     */
    PersistenceManager database;

    /**
     * Both stay null until their loader delivers a result.
     */
    private List<OrderCommandStatus> orderStatuses;
    private ErrorCode meterStatus;

    @Override
    public void onDetach()  {
        super.onDetach();
        this.listener = null;
    }


    @Override
    public void refresh() {
        // Rows are cleared first because refresh runs from onCreateView and from both loader
        // callbacks; without this each call would append a second copy of the rows.
        errorsLayout.removeAllViews();

        // Until the order loader has delivered, nothing is drawn, even if the meter status already
        // arrived; the order callback's later refresh then shows both.
        if (this.orderStatuses == null) {
            return;
        } else {

            // A null status, from a null loader result, shows the "unknown" string instead of a
            // meter message.
            if (meterStatus != null) {
                errorMessageView.setText(

                        ErrorMessages2.getMeterErrorMessage(meterStatus, getContext())
                );
            } else {
                errorMessageView.setText(getString(R.string.unknown));
            }

            if (orderStatuses != null) {
                for (OrderCommandStatus command : this.orderStatuses) {
                    // Each command becomes one row: its label comes from the option topic, its
                    // value is the option name.
                    String label = ErrorMessages2.getCommandLabel(command.orderCommand.optionTopic, getContext());
                    errorsLayout.addView(UiUtils.createTableRow(getActivity(), label, command.orderCommand.optionName));
                }
            }
            // Retry is shown only when at least one command exists; an empty list hides it.
            retryButton.setVisibility(orderStatuses.size() > 0 ?  View.VISIBLE : View.GONE);
        }
    }



    /**
     * The loader is built with the application context and the database and ids as they are when
     * the loader is created.
     */
    LoaderManager.LoaderCallbacks<List<OrderCommandStatus>> orderLoader = new LoaderManager.LoaderCallbacks<List<OrderCommandStatus>>() {
        @Override
        public Loader<List<OrderCommandStatus>> onCreateLoader(int i, Bundle bundle) {
            return new OrderStatusLoader(getActivity().getApplicationContext(), database, orderId, meterId);
        }

        @Override
        public void onLoadFinished(Loader<List<OrderCommandStatus>> loader, List<OrderCommandStatus> data) {
            // The list is replaced whole, then the screen is redrawn from it.
            orderStatuses = data;
            refresh();
        }

        @Override
        public void onLoaderReset(Loader<List<OrderCommandStatus>> loader) {
        }
    };

    LoaderManager.LoaderCallbacks<Integer> meterLoader = new LoaderManager.LoaderCallbacks<Integer>() {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            return new OrderErrorMessageLoader(getActivity().getApplicationContext(), database, orderId, meterId);
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer data) {
            // The integer from the loader is turned into an ErrorCode; a null result leaves the
            // status null.
            meterStatus = data != null ? ErrorCode.fromCode(data) : null;
            refresh();
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meter_view_error, container, false);
        errorsLayout = (LinearLayout) rootView.findViewById(R.id.tableErrors);
        errorMessageView = (TextView) rootView.findViewById(R.id.error_message);
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is set in onAttach and set back to null in onDetach.
                listener.onRetry();
            }
        });
        // Draws whatever data the loaders have already delivered before the view existed.
        refresh();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        Bundle args=getArguments();

        meterId=args.getInt("meter_id",-1);
        orderId =args.getInt("order_id",-1);

        // The two distinct ids keep the loaders apart; initLoader reuses an existing loader with
        // the same id instead of starting a new one.
        LoaderManager.getInstance(this).initLoader(
                /*loaderId*/ ID_ORDER_LOADER,
                /*args*/ null,
                /*loaderCallbacks*/ orderLoader
        );

        LoaderManager.getInstance(this).initLoader(
                /*loaderId*/ ID_METER_LOADER,
                /*args*/ null,
                /*loaderCallbacks*/ meterLoader
        );
    }

    private static final int ID_ORDER_LOADER = 201;
    private static final int ID_METER_LOADER = 202;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive retry clicks.
        if (!(context instanceof ErrorFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement ErrorFragmentListener");
        }
        this.listener = (ErrorFragmentListener) context;
    }

    /**
     * Non-null only between onAttach and onDetach.
     */
    private ErrorFragmentListener listener;

    interface ErrorFragmentListener {
        public void onRetry();
    }


}
