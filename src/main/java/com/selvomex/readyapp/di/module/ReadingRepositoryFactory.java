/*
 * Produces a RadioSurveyManager from a PersistenceManager: get pulls the PersistenceManager from
 * databaseProvider and passes it with the module to the static provideRepository, which calls
 * ApplicationModule.provideRadioSurveyManager and throws NullPointerException on a null result.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.radiosurvey.RadioSurveyManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies RadioSurveyManager from ApplicationModule.provideRadioSurveyManager and keeps no instance
 * between calls.
 */
public final class ReadingRepositoryFactory
        implements Factory<RadioSurveyManager> {
    private final ApplicationModule module;

    /**
     * Called only inside get, never in the constructor, so creating the factory fetches nothing.
     */
    private final Provider<PersistenceManager> databaseProvider;

    public ReadingRepositoryFactory(ApplicationModule module,
            Provider<PersistenceManager> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    public static ReadingRepositoryFactory create(ApplicationModule module,
            Provider<PersistenceManager> databaseProvider) {
        return new ReadingRepositoryFactory(module, databaseProvider);
    }

    /**
     * Lets a caller that already holds a PersistenceManager skip the provider and still get the
     * null check.
     */
    public static RadioSurveyManager provideRepository(ApplicationModule instance,
            PersistenceManager database) {
        return Preconditions.checkNotNull(
                instance.provideRadioSurveyManager(database),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RadioSurveyManager get() {
        return provideRepository(module, databaseProvider.get());
    }
}
