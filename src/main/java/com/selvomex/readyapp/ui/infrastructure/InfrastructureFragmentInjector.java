/*
 * Static setters that let code outside InfrastructureTestingFragment fill its package-private
 * provider and updater fields, which the fragment reads from onCreateView onward.
 */
package com.selvomex.readyapp.ui.infrastructure;

import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;

public final class InfrastructureFragmentInjector {

    public static void setInfrastructureProvider(InfrastructureTestingFragment fragment, InfrastructureProvider infrastructureProvider) {
        fragment.infrastructureProvider = infrastructureProvider;
    }

    public static void setInfrastructureUpdater(InfrastructureTestingFragment fragment, InfrastructureUpdater infrastructureUpdater) {
        fragment.infrastructureUpdater = infrastructureUpdater;
    }
}
