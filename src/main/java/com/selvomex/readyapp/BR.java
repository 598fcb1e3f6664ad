package com.selvomex.readyapp;

/**
 * Property ids of the data bindings, as the data-binding compiler would generate them. 0 means
 * every property of an observable changed.
 */
public class BR {
    public static final int _all = 0;
}
