/*
 * Assigns the installation-mode presenter, meter repository and reader manager to
 * DeviceCheckInstallationModeFragment's package-private fields, so these static setters must stay
 * in that fragment's package.
 */
package com.selvomex.readyapp.ui.devicecheck;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;

public final class InstallationModeFragmentInjector
{
    public static void injectPresenter(DeviceCheckInstallationModeFragment fragment, InstallationModeManager presenter)
    {
        fragment.presenter = presenter;
    }

    public static void injectMeterRepository(DeviceCheckInstallationModeFragment fragment, MeterRepository meterRepository)
    {
        fragment.meterRepository = meterRepository;
    }

    /**
     * Read only in onResume, to check the BTO or BCU link before registering with the presenter.
     */
    public static void injectReaderManager(DeviceCheckInstallationModeFragment fragment, ReaderManager readerManager)
    {
        fragment.readerManager = readerManager;
    }
}
