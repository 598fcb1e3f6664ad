/*
 * Maintains the order-to-meter relation rows for an order. It reuses the generic one-to-many
 * updater and only supplies how a relation record is built.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.sync.ItemIndex;
import com.selvomex.readyapp.db.sync.MultipleOneToManyModelUpdater;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.mapper.UrlBuilder;

import java.sql.SQLException;

class OrderMeterRelationSyncOperation
        extends MultipleOneToManyModelUpdater<Order, OrderMeterRelation, Meter> {
    OrderMeterRelationSyncOperation(ItemIndex<OrderMeterRelation, Meter> itemIndex,
            ExistingObjectsMap<Meter> existingObjects, RecordDao<OrderMeterRelation, Integer> cache) {
        super(itemIndex, existingObjects, cache);
    }

    @Override
    public void update(Order order, String serialNumber) throws UnknownIdException, SQLException {
        // The lookup key is the last segment of serialNumber. Meters not present in
        // existingObjects are skipped silently instead of being passed on to the base update.
        if (existingObjects.containsKey(UrlBuilder.lastSegment(serialNumber)))
            super.update(order, serialNumber);
    }

    @Override
    protected OrderMeterRelation createRecord(int orderId, int meterId) {
        // Order and Meter are stubs holding just their ids, which is enough to fill the two
        // references of the relation row.
        OrderMeterRelation relation = new OrderMeterRelation();
        relation.order = new Order();
        relation.order.id = orderId;
        relation.meter = new Meter();
        relation.meter.id = meterId;
        return relation;
    }
}
