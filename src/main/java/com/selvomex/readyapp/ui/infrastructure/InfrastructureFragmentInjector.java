package com.selvomex.readyapp.ui.infrastructure;

import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;

/**
 * Assigns the package-private dependency fields; both must be set before the fragment's view is
 * created.
 */
public final class InfrastructureFragmentInjector {

    public static void setDeviceRepository(InfrastructureTestingFragment fragment, InfrastructureProvider deviceRepository) {
        fragment.deviceRepository = deviceRepository;
    }

    public static void setInfrastructureUpdater(InfrastructureTestingFragment fragment, InfrastructureUpdater infrastructureUpdater) {
        fragment.infrastructureUpdater = infrastructureUpdater;
    }
}
