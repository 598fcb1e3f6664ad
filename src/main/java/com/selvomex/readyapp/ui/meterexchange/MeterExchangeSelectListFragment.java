/*
 * Shows two lists of meter exchanges: open ones, whose state is not 4, and completed ones, whose
 * state is 4. Both are loaded from the database through a chain of loaders. onResume restarts the
 * open-list loader, and when that loader finishes it starts or restarts the completed-list loader,
 * so the two lists always refresh in that order. Every loaded exchange has its old and new meters
 * looked up in the meter repository by serial number. The first visible row of each list is kept
 * across recreation, and tapping a row opens the approve screen for an open exchange or the
 * receipt screen for a completed one.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;

import java.sql.SQLException;
import java.util.List;

import app.util.AppLog;

public class MeterExchangeSelectListFragment extends Fragment {

	/**
	 * Loader IDs. onCreateLoader and onLoadFinished use them to tell the two lists apart.
	 */
	private static final int LOADER_NEW_LIST = 170;
	private static final int LOADER_COMPLETED_LIST = 180;
	private static final String TAG = "MeterExchangeSelectListFragment";

	/**
	 * Filled in by injection in onCreate. Both loaders read it, so injection must happen before
	 * onResume starts them.
	 */
	PersistenceManager database;

	MeterRepository cachedMeters;

	private ListView newExchangesList;
	private TextView emptyNewExchangesText;
	private ListView completedExchangesList;
	private TextView emptyCompletedExchangesText;
	/**
	 * Row to scroll to after each load. A value of -1 means there is no saved position, so no
	 * selection is set.
	 */
	private int newScrollIndex = -1;
	private int completedScrollIndex = -1;

	@Override
	public void onResume() {
		super.onResume();
		// restartLoader throws away any earlier result, so the open list is queried again each
		// time the fragment resumes. The completed list follows from onLoadFinished.
		LoaderManager.getInstance(this).restartLoader(LOADER_NEW_LIST, null, loaderCallbacks);
	}

    /**
     * Fills oldSite and newSite on each exchange with the repository's meter for its serial
     * number. A missing meter leaves the field null and is only logged, so rows may carry a null
     * site. An empty list does nothing.
     */
    private static void linkCachedMeters(List<MeterExchange> items, MeterRepository cachedMeters) {
        for (MeterExchange item : items) {
            item.oldSite = cachedMeters.getMeterBySerialNumber(item.oldMeterSerialNumber);
            if (item.oldSite == null) {
                AppLog.logInfo(TAG, "Could not find old cachedMeter with serial: " + item.oldMeterSerialNumber);
            }
            item.newSite = cachedMeters.getMeterBySerialNumber(item.newMeterSerialNumber);
            if (item.newSite == null) {
                AppLog.logInfo(TAG, "Could not find new cachedMeter with serial: " + item.newMeterSerialNumber);
            }
        }
    }

	/**
	 * Runs on the loader's thread. It selects every exchange whose state is not 4 and links its
	 * cached meters before returning.
	 */
	private static class NewExchangesLoader extends AbstractListLoader<MeterExchange> {

        private final MeterRepository cachedMeters;

        public NewExchangesLoader(PersistenceManager helper, MeterRepository cachedMeters) {
			super(helper);
            this.cachedMeters = cachedMeters;
		}

		@Override
		public List<MeterExchange> queryItems() throws SQLException {
			QueryBuilder<MeterExchange, Integer> subBuilder = database.getTypedDao(MeterExchange.class).queryBuilder();
			Where<MeterExchange,Integer> where = subBuilder.where();
			where.ne("state", 4);
			List<MeterExchange> items = database.queryList(MeterExchange.class, subBuilder.prepare());
            MeterExchangeSelectListFragment.linkCachedMeters(items, cachedMeters);
			return items;
		}
	}

	/**
	 * Works like NewExchangesLoader but keeps only exchanges whose state equals 4.
	 */
	private static class CompletedExchangesLoader extends AbstractListLoader<MeterExchange> {

        private final MeterRepository cachedMeters;

        public CompletedExchangesLoader(PersistenceManager helper, MeterRepository cachedMeters) {
            super(helper);
            this.cachedMeters = cachedMeters;
        }

        @Override
        public List<MeterExchange> queryItems() throws SQLException {
            QueryBuilder<MeterExchange, Integer> subBuilder = database.getTypedDao(MeterExchange.class).queryBuilder();
            Where<MeterExchange,Integer> where = subBuilder.where();
            where.eq("state", 4);
            List<MeterExchange> items = database.queryList(MeterExchange.class, subBuilder.prepare());
            MeterExchangeSelectListFragment.linkCachedMeters(items, cachedMeters);
            return items;
        }
    }

	private final LoaderManager.LoaderCallbacks<List<MeterExchange>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MeterExchange>>() {

		@Override
		public Loader<List<MeterExchange>> onCreateLoader(int id, Bundle args) {
			// Shows the activity's progress spinner until a load finishes.
			getActivity().setProgressBarIndeterminateVisibility(true);
			if (id == LOADER_NEW_LIST) {
				return new NewExchangesLoader(database, cachedMeters);
			} else {
				return new CompletedExchangesLoader(database, cachedMeters);
			}
		}

		@Override
		public void onLoadFinished(Loader<List<MeterExchange>> loader, List<MeterExchange> data) {

			if (loader.getId() == LOADER_NEW_LIST) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				MeterExchangeAdapter adapter = new MeterExchangeAdapter(getActivity()
						.getLayoutInflater(), data);
				newExchangesList.setAdapter(adapter);

				// With no rows, the placeholder text is shown. Otherwise it is made INVISIBLE
				// rather than GONE, so it still keeps its layout space.
				if (data.size() == 0) {
					emptyNewExchangesText.setVisibility(View.VISIBLE);
					emptyNewExchangesText
							.setText(R.string.no_meter_exchanges_found);
				} else {
					emptyNewExchangesText.setVisibility(View.INVISIBLE);
				}
				// Reapplies the saved position after each new adapter is set, because replacing
				// the adapter resets the list.
				if (newScrollIndex > -1) {
					newExchangesList.setSelection(newScrollIndex);
				}

				// Chains the second load. initLoader is used the first time; after that
				// restartLoader forces a fresh query. This keeps the completed list from being
				// served a stale cached result.
				Loader<List<MeterExchange>> completedLoader = LoaderManager.getInstance(MeterExchangeSelectListFragment.this)
						.getLoader(LOADER_COMPLETED_LIST);
				if (completedLoader == null) {
					LoaderManager.getInstance(MeterExchangeSelectListFragment.this).initLoader(LOADER_COMPLETED_LIST,
							null, loaderCallbacks);
				} else {
					LoaderManager.getInstance(MeterExchangeSelectListFragment.this).restartLoader(LOADER_COMPLETED_LIST,
							null, loaderCallbacks);
				}

			} else if (loader.getId() == LOADER_COMPLETED_LIST) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				MeterExchangeAdapter adapter = new MeterExchangeAdapter(getActivity()
						.getLayoutInflater(), data);
				completedExchangesList.setAdapter(adapter);

				if (data.size() == 0) {
					emptyCompletedExchangesText.setVisibility(View.VISIBLE);
					emptyCompletedExchangesText
							.setText(R.string.no_meter_exchanges_found);
				} else {
					emptyCompletedExchangesText.setVisibility(View.INVISIBLE);
				}
				if (completedScrollIndex > -1) {
					completedExchangesList.setSelection(completedScrollIndex);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<MeterExchange>> loader) {
			// On any reset, this only re-creates the open-list loader. The completed list comes
			// back through the chain in onLoadFinished.
			LoaderManager.getInstance(MeterExchangeSelectListFragment.this).initLoader(LOADER_NEW_LIST, null, this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// On first creation there is no bundle and both indexes stay -1. After recreation they
		// take the values saved in onSaveInstanceState.
		newScrollIndex = savedInstanceState == null ? -1 : savedInstanceState
				.getInt("scrollIndexNew");
		completedScrollIndex = savedInstanceState == null ? -1
				: savedInstanceState.getInt("scrollIndexCompleted");
		((App) getContext().getApplicationContext())
				.getAppDatabase().inject(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Reads the list views directly, so it assumes onCreateView has already run.
		super.onSaveInstanceState(outState);
		// Stores the first visible row of each list under the keys read back in onCreate.
		outState.putInt("scrollIndexNew",
				newExchangesList.getFirstVisiblePosition());
		outState.putInt("scrollIndexCompleted",
				completedExchangesList.getFirstVisiblePosition());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_meter_exchange_select_list,
				container, false);

		// New exchanges list
		newExchangesList = (ListView) rootView
				.findViewById(R.id.list_meter_exchanges);
		newExchangesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows without a tag are ignored. For a tagged row, the exchange is read from the
				// holder's descriptionView tag. A tag of another type causes a ClassCastException,
				// which is logged and the tap is ignored.
				Object itemTag = view.getTag();
				if (itemTag != null) {

					try {
						MeterExchangeAdapter.ItemViewHolder itemViewHolder = (MeterExchangeAdapter.ItemViewHolder) itemTag;
						MeterExchange item = (MeterExchange) itemViewHolder.descriptionView
								.getTag();
						// Open exchanges go to the approve flow, identified by the exchange's id.
						Intent intent = MeterExchangeActivity.createApproveIntent(getActivity(),
								item.getId());
						startActivity(intent);
					} catch (ClassCastException e) {
						AppLog.logVerbose(TAG,
								"Object was not a Meter Exchange");
					}

				}
			}
		});
		emptyNewExchangesText = (TextView) rootView
				.findViewById(R.id.empty_meter_exchanges);

		// Completed exchanges list
		completedExchangesList = (ListView) rootView
				.findViewById(R.id.list_meter_exchanges_completed);
		completedExchangesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Object itemTag = view.getTag();
				if (itemTag != null) {

					try {
						MeterExchangeAdapter.ItemViewHolder itemViewHolder = (MeterExchangeAdapter.ItemViewHolder) itemTag;
						MeterExchange item = (MeterExchange) itemViewHolder.descriptionView
								.getTag();
						// Completed exchanges open the receipt screen instead of the approve
						// screen.
						Intent intent = MeterExchangeActivity.createReceiptIntent(getActivity(),
								item.getId());
						startActivity(intent);
					} catch (ClassCastException e) {
						AppLog.logVerbose(TAG,
								"Object was not a Meter Exchange");
					}

				}
			}
		});
		emptyCompletedExchangesText = (TextView) rootView
				.findViewById(R.id.empty_meter_exchanges_completed);

		return rootView;
	}
}
