/*
 * Static setters that assign the edit fragment's package-private dependency fields from outside
 * the instance. Each call overwrites one field, and all three must be set before the fragment
 * loads its draft or saves.
 */
package com.selvomex.readyapp.ui.infrastructure;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.infrastructure.InfrastructureStore;
import com.selvomex.readyapp.cache.InfrastructureProvider;

public final class InfrastructureEditFragmentInjector {

    public static void setSaver(
            InfrastructureEditFragment instance,
            InfrastructureStore saver) {
        instance.saver = saver;
    }

    public static void setDatabase(
            InfrastructureEditFragment instance,
            PersistenceManager database) {
        instance.database = database;
    }

    public static void setRepository(
            InfrastructureEditFragment instance,
            InfrastructureProvider repository) {
        instance.repository = repository;
    }
}
