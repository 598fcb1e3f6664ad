package com.selvomex.readyapp.ui.order;

class OrderBulkMapFragmentFactory {
    /**
     * Always creates the Google Maps fragment (ui.OrderBulkMapFragment), and callers see only the abstract type.
     */
    public OrderBulkMapFragment createFragment() {
        return new com.selvomex.readyapp.ui.OrderBulkMapFragment();
    }
}
