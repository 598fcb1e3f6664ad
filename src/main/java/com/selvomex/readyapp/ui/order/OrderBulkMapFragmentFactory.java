package com.selvomex.readyapp.ui.order;

import com.selvomex.readyapp.ui.OrderBulkMapFragmentAmap;

class OrderBulkMapFragmentFactory {
    /**
     * Always creates OrderBulkMapFragmentAmap, and callers see only the abstract type.
     */
    public OrderBulkMapFragment createFragment() {
        return new OrderBulkMapFragmentAmap();
    }
}
