package com.selvomex.readyapp.injection;

/**
 * Injection target named by AppInjector. It holds no injected members, so injecting it sets
 * nothing.
 */
public class DependencyHolder {
}
