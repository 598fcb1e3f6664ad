/*
 * Supplies the update step for configuring a meter for AMI: it shows a fixed title and hands the
 * inherited upload flow a list of three update handlers. newInstance stores the required settings
 * in the fragment arguments. getConfigurations then builds the handlers from those settings and
 * from repositories held by the base class.
 */
package com.selvomex.readyapp.ui.installation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.meter.AmiConfigurationUpdateHandler;
import com.selvomex.readyapp.meter.ReadMeterUpdateHandler;
import com.selvomex.readyapp.meter.ReadPresentationRegistersUpdateHandler;
import com.selvomex.readyapp.meter.UpdateHandler;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class AmiUploadFragment extends AmiAmrUploadFragment {

    /**
     * A null configuration is rejected immediately, so a missing setting fails when the fragment
     * is created rather than later while it runs.
     */
    public static AmiUploadFragment newInstance(ParcelableSettings configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Missing configuration");
        }

        AmiUploadFragment uploadFragment = new AmiUploadFragment();

        Bundle args = new Bundle();
        args.putParcelable("configuration", configuration);
        uploadFragment.setArguments(args);

        return uploadFragment;
    }

    @Override
    List<UpdateHandler> getConfigurations() {
        AppLog.logInfo("AmiUploadFragment", "Using AmiConfigurationUpdateHandler");
        AppLog.logInfo("AmiUploadFragment", "Using ReadMeterUpdateHandler");
        AppLog.logInfo("AmiUploadFragment", "Using ReadPresentationRegistersUpdateHandler");

        List<UpdateHandler> updateHandlers = new ArrayList<>();
        // The configuration handler takes its bounds from configuration.minValue and maxValue.
        // Each call builds a fresh list of new handler objects, in the order they are added.
        updateHandlers.add(new AmiConfigurationUpdateHandler(configuration.minValue, configuration.maxValue, true));
        updateHandlers.add(new ReadMeterUpdateHandler(databaseHelper, meterRepository));
        updateHandlers.add(new ReadPresentationRegistersUpdateHandler(deviceRepository));

        return updateHandlers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is assigned before delegating, so it is already set when the inherited
        // onCreateView runs.
        title = getString(R.string.configuring_meter_for_ami);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
