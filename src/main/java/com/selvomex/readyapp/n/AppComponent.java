/*
 * Gives the injection contract a component type while adding nothing to AppInjector.
 */
package com.selvomex.readyapp.n;

public interface AppComponent extends AppInjector {
}
