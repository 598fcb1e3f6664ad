/*
 * Static setters that give an InfocodeListFragment its database helper and meter repository by
 * writing the fragment's package-visible fields directly; each call overwrites the field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;

/**
 * Sets the fields InfocodeListFragment reads once onActivityCreated has injected it.
 */
public final class InfocodeListFragmentInjector {
    public static void injectDatabaseHelper(InfocodeListFragment instance, PersistenceManager databaseHelper) {
        instance.databaseHelper = databaseHelper;
    }

    public static void injectMeterDao(InfocodeListFragment instance, MeterRepository meterDao) {
        instance.meterDao = meterDao;
    }
}
