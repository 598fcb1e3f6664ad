/*
 * Lets the user pick meter groups in a `GroupPickerFragment` and starts an order execution for the
 * meters in those groups. The start button runs `StartOrderTask`. On its first run the task may
 * stop early with the map disclaimer. Otherwise `prepareOrder` fills the shared `selectedMeters`
 * list, which the task then passes to `OrderExecutionManager.startOrder`. On the UI thread,
 * `onPostExecute` turns the task's result into a screen change, a dialog or a toast. The C2 menu
 * toggle sets the second argument of `startOrder`.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLog;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.error.AuthException;
import com.selvomex.readyapp.error.ResponseException;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager.OrderExecutionState;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.DialogManager.DialogType;
import com.selvomex.readyapp.util.AndroidUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StartReadingActivity extends BaseActivity implements GroupPickerFragment.GroupSelectionListener
{
	// Dependencies
	MeterRepository meterRepository;
	/**
	 * Set, together with the other dependency fields, by the `inject(this)` call at the top of
	 * `onCreate`.
	 */
	OrderExecutionManager orderManager;
	PersistenceManager database;

	/**
	 * Switched by the `use_c2_reading` menu item and passed unchanged as the second argument of
	 * `startOrder`.
	 */
	private boolean       useC2Reading = false;
	private GroupPickerFragment  groupListFragment;
	private Button        startButton;
	/**
	 * Written by `prepareOrder` and read by `StartOrderTask` right after `prepareOrder` returns
	 * true, so the two calls must stay in that order.
	 */
	private List<CachedMeter> selectedMeters;

	private boolean shouldShowMapDisclaimer()
	{
		// An unset flag counts as true, so the disclaimer is shown until something stores false
		// under this key.
		return database.getBooleanOrDefault("show_map_disclaimer", true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 9864 with `RESULT_OK` is handled here. Any other code, or 9864 with a
		// different result, goes to the superclass.
		if (requestCode == 9864 && resultCode == Activity.RESULT_OK)
		{
			// `prepareOrder` runs only when a BCU is connected and no order is running. Its return
			// value is not used here.
			if (readerManager.isConnectedTo(ConnectDeviceType.BCU) && orderManager.getState() == OrderExecutionState.NO_ORDER_EXECUTION)
			{
				prepareOrder();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Sorts the selected groups into three kinds. A dirty group means every cached meter is used.
	 * A deleted entry means meters that belong to no group are added. A normal group contributes
	 * its id. For example, selecting group 3 plus the deleted entry picks the meters related to
	 * group 3, plus the meters that appear in no `GroupMeterRelation` row at all. Returns false
	 * only when the resulting list is empty.
	 */
	private boolean prepareOrder()
	{
		selectedMeters = new ArrayList<>();
		List<Integer> groupIds = new ArrayList<>();
		boolean removedGroupSelected = false;
		boolean groupDataChanged = false;

		for (Group g : groupListFragment.getSelectedItems())
		{
			// One dirty group is enough to select all meters, so the loop stops and the remaining
			// groups are not checked.
			if (g.dirty) {
				groupDataChanged = true;
				break;
			}
			else if(g.deleted)
				removedGroupSelected = true;
			else {
				groupIds.add(g.id);
			}
		}

		try {

			if (groupDataChanged) {
				selectedMeters = meterRepository.getMeters();
			}
			else
			{
				selectedMeters = new ArrayList<>();
				List<Integer> selectedMeterIds = new ArrayList<>();
				List<Integer> groupMeterIds = new ArrayList<>();
				// Reads only the `meter_id` column of the relation rows whose `group_id` is one of
				// the collected ids. Raw results come back as strings and are parsed to int.
				QueryBuilder<GroupMeterRelation, ?> qb = database.getQueryBuilder(GroupMeterRelation.class);
				qb.selectColumns("meter_id");

				Where where = qb.where();
				where.in("group_id", groupIds);

				GenericRawResults<String[]> rawResults = qb.queryRaw();
				for (String[] resultArray : rawResults.getResults())
					groupMeterIds.add(Integer.parseInt(resultArray[0]));

				if (removedGroupSelected) {
					// This query has no where clause, so it collects the meter id of every
					// relation row. That is the set of meters that belong to some group.
					QueryBuilder<GroupMeterRelation, ?> qbRemoved = database.getQueryBuilder(GroupMeterRelation.class);
					qbRemoved.selectColumns("meter_id");

					GenericRawResults<String[]> rawResults2 = qbRemoved.queryRaw();
					for (String[] resultArray2 : rawResults2.getResults())
						selectedMeterIds.add(Integer.parseInt(resultArray2[0]));
				}

				List<CachedMeter> meters = meterRepository.getMeters();

				// Meters of the selected groups, plus meters that belong to no group when that entry is selected
				for (CachedMeter m : meters) {
					// Both `contains` calls scan lists, so the cost grows with the number of
					// meters times the number of relation rows.
					if (groupMeterIds.contains(m.meterId) || (removedGroupSelected && !selectedMeterIds.contains(m.meterId))) {
						selectedMeters.add(m);
					}
				}

			}

			// An empty selection returns false, and the task turns that into `NoMetersSelected`.
			if (selectedMeters.size() <= 0)
			{
				return false;
			}
		} catch (SQLException e) {
			// A `SQLException` is logged here and not rethrown. Execution then reaches `return
			// true` with `selectedMeters` as it stood when the query failed.
			AppLog.logError("StartReadingActivity", "StartOrder failed - database error ", e);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((App)getApplicationContext()).getAppDatabase().inject(this);

		// Window features must be requested before `setContentView`, which comes a few lines
		// later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start_reading);

		FragmentManager fm = getSupportFragmentManager();
		// After the activity is recreated, the fragment already registered under this tag is
		// reused, so its selection is kept. Otherwise a new one is made.
		Fragment f = fm.findFragmentByTag("group_list_fragment");
		if(f instanceof GroupPickerFragment)
			groupListFragment = (GroupPickerFragment)f;
		else
			groupListFragment = new GroupPickerFragment();

		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is replaced under the same tag, so the lookup above finds it again the next
		// time.
		ft.replace(R.id.contentFragment, groupListFragment, "group_list_fragment");
		ft.commit();
		
		startButton = (Button) findViewById(R.id.btn_start_meter_reading);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing while an order is already executing.
				if(orderManager.getState() != OrderExecutionState.NO_ORDER_EXECUTION)
				{
					return;
				}
				// Passing true lets the task show the map disclaimer.
				startReading(true);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when the feature check passes. Returning true either way still
		// lets the menu show, possibly empty.
		if (MenuFeatureCheck.isEnabled())
			getMenuInflater().inflate(R.menu.activity_start_reading, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.use_c2_reading) {
			// The checkable item is toggled by hand, and its new state is copied into
			// `useC2Reading`.
			item.setChecked(!item.isChecked());
			useC2Reading = item.isChecked();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (groupListFragment != null && startButton != null) {
			// The button is enabled only when at least one group is selected. The same rule is
			// applied again whenever the selection changes.
			startButton.setEnabled(groupListFragment.getSelectedCount() > 0);
		}
	}

	@Override
	public void onSelectionChanged() {
		if (groupListFragment != null)
			startButton.setEnabled(groupListFragment.getSelectedCount() > 0);
	}

	public void startReading(boolean isFirstTime)
	{
		// `isFirstTime` becomes `params[0]` in `doInBackground`.
		new StartOrderTask().execute(isFirstTime);
	}

	/**
	 * Each value is what `StartOrderTask` returns. `onPostExecute` has no case for `Failed`, so
	 * that result only dismisses the progress dialog.
	 */
	private enum StartOrderResult
	{
		NoMetersSelected,
		NoBcuConnection,
		ShowDisclaimer,
		Failed,
		Ok
	}

	private class StartOrderTask extends AsyncTask<Boolean, Void, StartOrderResult> {

		private ProgressDialog progressDialog;

		@Override
		protected StartOrderResult doInBackground(Boolean... params) {
			// An empty selection is reported before the disclaimer check.
			if (groupListFragment.getSelectedCount() <= 0)
				return StartOrderResult.NoMetersSelected;

			// With no argument, the task behaves as a first run.
			boolean isFirstTime = true;

			if(params != null && params.length > 0)
				isFirstTime = params[0];

			// The disclaimer is checked only when `isFirstTime` is true. Calling
			// `startReading(false)` goes straight to preparing the order.
			if (isFirstTime && shouldShowMapDisclaimer())
			{
				return StartOrderResult.ShowDisclaimer;
			}
			else
			{
				try
				{
					if (!prepareOrder())
						return StartOrderResult.NoMetersSelected;
					// Start order:
					database.setInt("last_used_zoom_level", 17);
					// Uses the list that `prepareOrder` just filled.
					orderManager.startOrder(selectedMeters, useC2Reading);

                } catch (SQLException e) {
					AppLog.logError("StartReadingActivity", "StartOrder failed - database error ", e);
					return StartOrderResult.Failed;
				} catch (AuthException e) {
					AppLog.logError("StartReadingActivity", "StartOrder failed - order already in progress ", e);
					return StartOrderResult.Failed;
				} catch (ResponseException e) {
					AppLog.logError("StartReadingActivity", "StartOrder failed - no meters in order", e);
					return StartOrderResult.Failed;
				} catch (AppException e) {
					return StartOrderResult.NoBcuConnection;
                }
			}

			return StartOrderResult.Ok;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is created only when something is selected. Otherwise
			// `progressDialog` stays null when it is handed to `dismissDialog`.
			if (groupListFragment.getSelectedCount() > 0)
			{
				progressDialog = new ProgressDialog(StartReadingActivity.this);
				progressDialog.setTitle(R.string.start_order_in_progress);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(StartOrderResult result) {
			AndroidUtils.dismissDialog(progressDialog);

			try
			{
				switch (result)
				{
					case Ok:
						// This activity finishes, and then the meter reading screen opens.
						finish();
						startActivity(new Intent(StartReadingActivity.this, MeterReadingActivity.class));
						break;
					case NoBcuConnection:
						Bundle bundle = new Bundle();
						// Passes the `close_calling_activity` flag, set to true, to the
						// BCU-connection-lost dialog.
						bundle.putBoolean("close_calling_activity", true);
						DialogManager.show(StartReadingActivity.this, DialogType.BCU_CONNECTION_LOST, bundle);
						break;
					case NoMetersSelected:
						Toast.makeText(StartReadingActivity.this, getText(R.string.no_meters_toast), Toast.LENGTH_SHORT).show();
						break;
					case ShowDisclaimer:
						DialogManager.show(StartReadingActivity.this, DialogType.MAPS_DISCLAIMER);
						break;
				}
			}
			catch (Exception ex)
			{
				// Any exception thrown by these UI actions is logged instead of being rethrown.
				AppLog.logError("StartReadingActivity", "Error finishing startOrderTask", ex);
			}
		}
	}


}
