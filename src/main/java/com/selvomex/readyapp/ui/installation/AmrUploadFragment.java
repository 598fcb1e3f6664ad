/*
 * Prepares a meter for removal with four update handlers: AMR configuration, meter read,
 * presentation-register read, and turning off the RF radio. The isMeterAmi flag is passed through
 * newInstance and read back in onCreate. In startUpdate it decides whether the inherited update
 * flow runs or the handlers are queued and started directly as post-update handlers for the
 * configured unit.
 */
package com.selvomex.readyapp.ui.installation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.meter.AmrConfigurationUpdateHandler;
import com.selvomex.readyapp.meter.ReadMeterUpdateHandler;
import com.selvomex.readyapp.meter.ReadPresentationRegistersUpdateHandler;
import com.selvomex.readyapp.meter.TurnOffRfRadioUpdateHandler;
import com.selvomex.readyapp.meter.UpdateHandler;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class AmrUploadFragment extends AmiAmrUploadFragment {

    /**
     * Set only in onCreate from the arguments; startUpdate reads it, so it holds false until
     * onCreate has run.
     */
    private boolean isMeterAmi;

    public static AmrUploadFragment newInstance(boolean isMeterAmi, ParcelableSettings configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Missing configuration");
        }

        AmrUploadFragment uploadFragment = new AmrUploadFragment();

        Bundle args = new Bundle();
        // putSerializable stores the flag as a boxed Boolean, which getBoolean in onCreate reads
        // back as a plain boolean.
        args.putSerializable("IS_METER_AMI", isMeterAmi);
        args.putParcelable("configuration", configuration);
        uploadFragment.setArguments(args);

        return uploadFragment;
    }

    @Override
    List<UpdateHandler> getConfigurations() {
        AppLog.logInfo("AmrUploadFragment", "Using AmrConfigurationUpdateHandler");
        AppLog.logInfo("AmrUploadFragment", "Using ReadMeterUpdateHandler");
        AppLog.logInfo("AmrUploadFragment", "Using ReadPresentationRegistersUpdateHandler");
        AppLog.logInfo("AmrUploadFragment", "Using TurnOffRfRadioUpdateHandler");
        List<UpdateHandler> updateHandlers = new ArrayList<>();
        updateHandlers.add(new AmrConfigurationUpdateHandler());
        updateHandlers.add(new ReadMeterUpdateHandler(databaseHelper, meterRepository));
        updateHandlers.add(new ReadPresentationRegistersUpdateHandler(deviceRepository));
        updateHandlers.add(new TurnOffRfRadioUpdateHandler());

        return updateHandlers;
    }

    @Override
    public void startUpdate() {
        // When true, the inherited startUpdate runs. When false, the handlers from
        // getConfigurations are queued first and then started as post-update handlers for
        // configuration.unit with 512.
        if (isMeterAmi) {
            super.startUpdate();
        } else {
            updateController.queueHandlers(getConfigurations());
            updateController.startPostUpdateHandlers(configuration.unit, 512);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The containsKey guard makes a fragment built without newInstance fail here. Without it,
        // getBoolean would quietly return false and pick the non-AMI path.
        if (args == null || !args.containsKey("IS_METER_AMI")) {
            throw new IllegalStateException("missing arguments");
        }

        isMeterAmi = args.getBoolean("IS_METER_AMI");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before delegating, so the inherited onCreateView already sees this title.
        title = getString(R.string.preparing_meter_for_removal);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
