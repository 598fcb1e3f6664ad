/*
 * Publishes the module's ObjectStore, a MapObjectStore built fresh by provideObjectStore, as a
 * Factory. Because it is a Provider<ObjectStore>, it can serve as MainControllerFactory's
 * objectStoreProvider.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.operation.ObjectStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * The factory type and the ObjectStore it produces are different things. get() delegates to
 * the module every time.
 */
public final class FormatterFactoryFactory implements Factory<ObjectStore> {
    private final ApplicationModule module;

    public FormatterFactoryFactory(ApplicationModule module) {
        this.module = module;
    }

    public static FormatterFactoryFactory create(ApplicationModule module) {
        return new FormatterFactoryFactory(module);
    }

    /**
     * Static path that get() also uses; it calls provideObjectStore and throws
     * NullPointerException with this message if that returns null.
     */
    public static ObjectStore provideFormatterFactory(ApplicationModule module) {
        ObjectStore objectStore = module.provideObjectStore();
        Preconditions.checkNotNull(objectStore, "Cannot return null from a non-@Nullable @Provides method");
        return objectStore;
    }

    @Override
    public ObjectStore get() {
        return provideFormatterFactory(module);
    }
}
