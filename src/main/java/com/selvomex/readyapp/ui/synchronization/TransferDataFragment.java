/*
 * Runs one sync and shows its progress, keeping the running task, the completion flag and the
 * error message in static fields so that a recreated fragment reattaches to the same task instead
 * of starting another. The activity intent's requestCode chooses the session type and the array of
 * step labels: 3 gives a preview session with image labels, 4 a plain session with receipt labels,
 * and any other value a session for the given groups and orders. The sync listener writes results
 * into the static state, redraws through updateViews and sets the activity result. cancelSync or
 * onCancel clears that state so the next instance starts over.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncSession;
import com.selvomex.readyapp.util.ErrorMessages;

import app.util.AppLog;

public class TransferDataFragment extends Fragment
{
  /**
   * Static, so it outlives any one fragment instance; null when there is no failure to show.
   */
  private static String errorMessage;
  /**
   * True after finish or failure until cancelSync or onCancel resets it; while it is true, a new
   * fragment shows the stored result and starts no sync.
   */
  private static boolean completed;
  /**
   * The task shared across instances; null when none is running.
   */
  private static SyncSession.SyncTask currentSync;

  SyncFactory syncFactory;
  private ViewGroup rootView;
  private TextView statusText;
  private TextView detailsText;
  private TextView actionText;
  private TextView debugText;
  private ProgressBar progressBar;
  private ProgressBar indeterminateProgressBar;
  private Button closeButton;
  /**
   * Stays -1 when the intent has no requestCode extra, which selects the send/receive path
   * everywhere.
   */
  private int requestCode = -1;
  /**
   * Points to one of the three label arrays below, chosen in onActivityCreated, and is indexed by
   * the sync's current step.
   */
  private int[] actionTextIds = null;
  /**
   * The index is the progress step; the entry at index 1 is never shown, because updateActionText
   * replaces step 1 with the connection message.
   */
  private final int[] syncTextIds = { R.string.reading, R.string.reading, R.string.meter_info, R.string.readings, R.string.orders, R.string.orders, R.string.infrastructure_updates, R.string.mtu_configurations_updates, R.string.changes, R.string.meter_gateway_relations, R.string.meter_gateway_relations, R.string.mtu_infocodes, R.string.group, R.string.gateway, R.string.group, R.string.meter_info, R.string.stock_meter, R.string.frequency_license, R.string.meter_update, R.string.orders, R.string.orders, R.string.orders, R.string.infrastructures, R.string.mtu_configurations, R.string.meter_gateway_relations, R.string.meter_gateway_relations };
  /**
   * Used for requestCode 3; steps from 3 upward fall back to the label at index 0.
   */
  private final int[] imageTextIds = { R.string.images, R.string.images, R.string.title_activity_meter_exchange };
  private final int[] receiptTextIds = { R.string.download_receipt, R.string.download_receipt, R.string.download_receipt };

  final SyncSession.SyncListener syncListener = new SyncSession.SyncListener()
  {
    @Override
    public void onCancel(SyncSession.SyncTask task)
    {
      // Clears the shared state so the next fragment starts a fresh sync, then finishes with
      // result 0 carrying the task's error message; a cancelled task has none.
      TransferDataFragment.currentSync = null;
      TransferDataFragment.completed = false;
      Intent data = new Intent();
      data.putExtra("ErrorMessage", task.getError() == null ? null : task.getError().getMessage());
      if (TransferDataFragment.this.getActivity() == null) return;
      TransferDataFragment.this.getActivity().setResult(Activity.RESULT_CANCELED, data);
      TransferDataFragment.this.getActivity().finish();
    }

    @Override
    public void onProgress(SyncSession.SyncTask task, SyncSession.ProgressTracker progress)
    {
      // Progress is applied only when isAdded() is true and the views exist; otherwise it is just
      // logged.
      if ((TransferDataFragment.this.isAdded()) && (progress != null) && (TransferDataFragment.this.progressBar != null) && (TransferDataFragment.this.indeterminateProgressBar != null) && (TransferDataFragment.this.debugText != null)) {
        TransferDataFragment.this.updateActionText(progress.getCurrentStep());
        TransferDataFragment.this.progressBar.setProgress(progress.getPercent());
        TransferDataFragment.this.indeterminateProgressBar.setProgress(progress.getStepValue());
        // The numeric step value is shown only in debug builds and only while it lies strictly
        // between 0 and 100.
        if ((AppConfig.isDebugBuild) && (progress.getStepValue() > 0) && (progress.getStepValue() < 100))
        {
          TransferDataFragment.this.debugText.setVisibility(View.VISIBLE);
          TransferDataFragment.this.debugText.setText(String.valueOf(progress.getStepValue()));
        } else {
          TransferDataFragment.this.debugText.setVisibility(View.GONE);
        }
      } else {
        AppLog.logTrace("TransferDataFragment", "Failed to report progress, since it was not initialized");
      }
    }

    @Override
    public void onFailure(SyncSession.SyncTask task)
    {
      // The failure is stored statically before updateViews, so this view and any later instance
      // show the finished state. Result 1 is set without finishing.
      TransferDataFragment.completed = true;
      // The stored text comes from ErrorMessages for display, while the result intent carries the
      // raw exception message.
      TransferDataFragment.errorMessage = ErrorMessages.fromException(task.getError(), App.getInstance()).message;
      TransferDataFragment.currentSync = null;
      TransferDataFragment.this.updateViews();
      Intent data = new Intent();
      data.putExtra("ErrorMessage", task.getError().getMessage());
      if (TransferDataFragment.this.getActivity() == null) return;
      // Failure uses result code 1 and leaves the activity open so the user can read the error and
      // close it.
      TransferDataFragment.this.getActivity().setResult(1, data);
    }

    @Override
    public void onFinish(SyncSession.SyncTask task)
    {
      // Success: no error is recorded. Only request codes 2 and 4 also cancel and finish.
      TransferDataFragment.errorMessage = null;
      TransferDataFragment.completed = true;
      TransferDataFragment.currentSync = null;
      TransferDataFragment.this.updateViews();
      if (TransferDataFragment.this.getActivity() == null) return;
      TransferDataFragment.this.getActivity().setResult(Activity.RESULT_OK);
      // For other request codes the activity stays open on the completed view until the close
      // button is pressed.
      if ((TransferDataFragment.this.requestCode != 2) && (TransferDataFragment.this.requestCode != 4)) return;
      // currentSync is already null here, so this only resets completed, on another thread,
      // letting the next instance start a fresh sync.
      TransferDataFragment.this.cancelSync();
      if ((TransferDataFragment.this.isAdded()) && (TransferDataFragment.this.getActivity() != null)) TransferDataFragment.this.getActivity().finish();
    }
  };
  public GroupsData groups;
  public OrderListData orderList;
  public boolean ordersOnly;
  /**
   * Renders from the static state and does nothing while isAdded() is false. Status texts depend on
   * requestCode: 3 for meter exchange, 4 for receipt, anything else for send/receive.
   */
  private void updateViews() {
    if (!isAdded()) return;
    // The completed state takes precedence over progress; errorMessage decides between the failure
    // texts and the success texts.
    if (completed) {
      this.closeButton.setVisibility(View.VISIBLE);
      if (errorMessage != null) {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.debugText.setVisibility(View.GONE);
        this.indeterminateProgressBar.setVisibility(View.INVISIBLE);
        if (this.requestCode == 3)
          this.statusText.setText(R.string.meter_exchange_failed);
        else if (this.requestCode == 4)
          this.statusText.setText(R.string.download_receipt_failed);
        else {
          this.statusText.setText(R.string.sending_receiving_data_failed);
        }
        this.detailsText.setText(errorMessage);
        this.actionText.setVisibility(View.GONE);
        this.closeButton.setText(R.string.ok);
        this.closeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_checkmark, 0, 0, 0);
      } else {
        this.progressBar.setProgress(100);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.debugText.setVisibility(View.GONE);
        this.indeterminateProgressBar.setProgress(100);
        this.indeterminateProgressBar.setVisibility(View.INVISIBLE);
        if (this.requestCode == 3)
          this.statusText.setText(R.string.meter_exchange_complete);
        else if (this.requestCode == 4)
          this.statusText.setText(R.string.download_receipt_complete);
        else {
          this.statusText.setText(R.string.sending_receiving_data_complete);
        }
        this.detailsText.setVisibility(View.GONE);
        this.actionText.setVisibility(View.GONE);
        this.closeButton.setText(R.string.ok);
        this.closeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_checkmark, 0, 0, 0);
      }
    } else if ((currentSync != null) && (currentSync.getProgress() != null)) {
      updateActionText(currentSync.getProgress().getCurrentStep());
      this.progressBar.setProgress(currentSync.getProgress().getPercent());
      int debugProgress = currentSync.getProgress().getStepValue();
      this.indeterminateProgressBar.setProgress(debugProgress);
      if ((AppConfig.isDebugBuild) && (debugProgress > 0) && (debugProgress < 100)) {
        this.debugText.setVisibility(View.VISIBLE);
        this.debugText.setText(String.valueOf(debugProgress));
      } else {
        this.debugText.setVisibility(View.GONE);
      }
      // Codes 2 and 4 hide the close button while running; for other codes its visibility is left
      // as the layout set it.
      if ((this.requestCode == 2) || (this.requestCode == 4))
        this.closeButton.setVisibility(View.GONE);
    }
  }

  private void updateActionText(int currentStep)
  {
    // Steps past the end of the array show the label at index 0: with the receipt labels (length
    // 3), step 5 shows download_receipt. Step 1 always shows the connection message.
    if (currentStep >= this.actionTextIds.length) {
      this.actionText.setText(String.format(getString(R.string.syncing_data), new Object[] { getString(this.actionTextIds[0]) }));
    } else if (currentStep == 1)
      this.actionText.setText(getString(R.string.establishing_connection));
    else
      this.actionText.setText(String.format(getString(R.string.syncing_data), new Object[] { getString(this.actionTextIds[currentStep]) }));
  }

  public void cancelSync()
  {
    // The listener is detached and the sync cancelled on a new thread so the caller is not
    // blocked, and a late result cannot mark it completed. completed is reset so the next
    // creation starts a new sync.
    new Thread()
    {
      @Override
      public void run()
      {
        if (TransferDataFragment.currentSync != null)
        {
          TransferDataFragment.currentSync.addListener(null);
          TransferDataFragment.currentSync.cancel();
          TransferDataFragment.currentSync = null;
        }
        TransferDataFragment.completed = false;
      }
    }
    .start();
  }

  @Override
  public void onResume()
  {
    // Views are refreshed before the superclass resume, so state that changed while paused is
    // shown at once.
    updateViews();
    super.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    App app = (App)getContext().getApplicationContext();
    app.getAppDatabase().inject(this);

    // The request code is read from the activity's intent, not from fragment arguments.
    if (getActivity().getIntent().hasExtra("requestCode"))
      this.requestCode = getActivity().getIntent().getExtras().getInt("requestCode");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // There are three cases. With no task and no result, a new sync starts. A running task gets
    // this listener attached. A completed sync with no task does nothing here, and updateViews
    // shows the stored result.
    if ((currentSync == null) && (!completed)) {
      SyncSession session = null;
      if (this.requestCode == 3) {
        session = this.syncFactory.createPreviewSession();
        this.actionTextIds = this.imageTextIds;
      } else if(requestCode == 4) {
        session = this.syncFactory.createSession();
        this.actionTextIds = this.receiptTextIds;
      } else {
        session = this.syncFactory.createSessionFor(this.groups, this.orderList, ordersOnly);
        this.actionTextIds = this.syncTextIds;
      }

      // The task returned by startSync is kept statically so later instances can reattach to it.
      currentSync = session.startSync(this.syncListener);
    } else if (currentSync != null) {
      // Uses the array saved in onSaveInstanceState, or picks it by requestCode, so the step labels match the running sync.
      if (savedInstanceState != null) this.actionTextIds = savedInstanceState.getIntArray("actionTexts");
      if (this.actionTextIds == null)
        this.actionTextIds = this.requestCode == 3 ? this.imageTextIds : (this.requestCode == 4 ? this.receiptTextIds : this.syncTextIds);
      currentSync.addListener(this.syncListener);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saved so that a recreated fragment reattaching to a running sync keeps the same step labels.
    outState.putIntArray("actionTexts", this.actionTextIds);
    super.onSaveInstanceState(outState);
  }

  public static TransferDataFragment newInstance(GroupsData groups, OrderListData orders, boolean ordersOnly)
  {
    TransferDataFragment fragment = new TransferDataFragment();
    // Set as plain fields; they are read only when onActivityCreated starts a new send/receive
    // sync.
    fragment.groups = groups;
    fragment.orderList = orders;
    fragment.ordersOnly = ordersOnly;

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.rootView = ((ViewGroup)inflater.inflate(R.layout.fragment_transfer_data, container, false));
    this.statusText = ((TextView)this.rootView.findViewById(R.id.sync_status));
    this.detailsText = ((TextView)this.rootView.findViewById(R.id.sync_status_details));
    this.actionText = ((TextView)this.rootView.findViewById(R.id.sync_status_action));
    this.progressBar = ((ProgressBar)this.rootView.findViewById(R.id.progress_sync));

    this.debugText = ((TextView)this.rootView.findViewById(R.id.sync_status_action_debug));
    this.debugText.setVisibility(AppConfig.isDebugBuild ? View.VISIBLE : View.GONE);
    this.indeterminateProgressBar = ((ProgressBar)this.rootView.findViewById(R.id.indeterminate_sync_progress_bar));
    this.closeButton = ((Button)this.rootView.findViewById(R.id.btn_close));
    this.closeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The sync is cancelled before the activity finishes; after completion, cancelSync only
        // resets completed.
        TransferDataFragment.this.cancelSync();
        TransferDataFragment.this.getActivity().finish();
      }
    });
    return this.rootView;
  }
}
