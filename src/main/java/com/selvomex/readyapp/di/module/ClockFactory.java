/*
 * Wraps ApplicationModule.provideSetMeterRadioManager behind Factory.get, with create and the
 * constructor as two equal ways to build the wrapper.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.meter2.SetMeterRadioManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies SetMeterRadioManager from ApplicationModule.provideSetMeterRadioManager. The module is its only
 * state.
 */
public final class ClockFactory implements Factory<SetMeterRadioManager> {
    private final ApplicationModule module;

    public ClockFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ClockFactory create(ApplicationModule module) {
        return new ClockFactory(module);
    }

    /**
     * Static so the module method can be reached without a factory; a null result throws
     * NullPointerException instead of being returned.
     */
    public static SetMeterRadioManager provideClock(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideSetMeterRadioManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SetMeterRadioManager get() {
        // Nothing is cached, so two get calls give whatever two module calls give.
        return provideClock(module);
    }
}
