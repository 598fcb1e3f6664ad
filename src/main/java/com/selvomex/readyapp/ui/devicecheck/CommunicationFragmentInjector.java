/*
 * Assigns the presenter and meter repository that DeviceServiceCommunicationFragment uses. Because
 * those fields are package-private, these static setters must stay in the fragment's package.
 */
package com.selvomex.readyapp.ui.devicecheck;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.radiosurvey.RadioSurveyManager;

public final class CommunicationFragmentInjector
{

    public static void injectPresenter(DeviceServiceCommunicationFragment fragment, RadioSurveyManager presenter)
    {
        fragment.presenter = presenter;
    }

    public static void injectMeterRepository(DeviceServiceCommunicationFragment fragment, MeterRepository meterRepository)
    {
        fragment.meterRepository = meterRepository;
    }
}
