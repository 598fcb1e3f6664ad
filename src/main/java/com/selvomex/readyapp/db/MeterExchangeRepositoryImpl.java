/*
 * Reads a meter exchange and the rows linked to it, using the PersistenceManager passed into each
 * call; the class keeps no state of its own. getLatestExchange and getExchangeIds load the
 * exchange through the plain typed DAO and then decrypt its fields in place. getExchangeIds
 * follows the exchange's old and new meter readings to their order status rows and from there to
 * order execution ids with a nested query, and countExchanges counts images reached through the
 * exchange-image relation table.
 */
package com.selvomex.readyapp.db;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MeterExchangeRepositoryImpl implements MeterExchangeDao {

    @Override
    public MeterExchange getLatestExchange(PersistenceManager persistence, int meterExchangeId) throws SQLException {
        // With PersistenceManager2, decryptFields does nothing on a null record, so an unknown id
        // returns null instead of throwing.
        MeterExchange latestMeterExchange = persistence.getTypedDao(MeterExchange.class).queryForId(meterExchangeId);
        // Decrypt fields for further references
        persistence.decryptFields(latestMeterExchange);
        return latestMeterExchange;
    }

    @Override
    public List<Integer> getExchangeIds(PersistenceManager persistence, int meterExchangeId) throws SQLException {
        List<Integer> exchangeOrderIds = new ArrayList<>();

        MeterExchange meterExchange = persistence.getTypedDao(MeterExchange.class).queryForId(meterExchangeId);
        // Decrypt fields for further references
        persistence.decryptFields(meterExchange);
        // Holds the ids of the old and new readings; a reading that is not set is skipped, so the
        // list has zero, one or two entries.
        List<Integer> orderStatusIds = new ArrayList<>();
        if (meterExchange.oldMeterReading != null) orderStatusIds.add(meterExchange.oldMeterReading.getId());
        if (meterExchange.newMeterReading != null) orderStatusIds.add(meterExchange.newMeterReading.getId());

        // With neither reading set, no query runs and the empty list is returned.
        if (orderStatusIds.size() > 0) {
            // Select order_exection_id for each OrderStatus
            QueryBuilder orderCommandStatusQuery = persistence.getQueryBuilder(MeterOrderStatus.class);
            orderCommandStatusQuery.selectColumns("order_exection_id").where().in("_id", orderStatusIds);
            // Select ID columns from all OrderExecutions matching the OrderStatus
            QueryBuilder orderExecutionListQuery = persistence.getQueryBuilder(OrderExecution.class);
            orderExecutionListQuery.selectColumns("_id");
            // Passing a QueryBuilder to in() nests it as a subquery, giving SQL of the form _id IN
            // (SELECT order_exection_id FROM ... WHERE _id IN (...)), so one query resolves both
            // steps.
            orderExecutionListQuery.where().in("_id", orderCommandStatusQuery);

            // Only the _id column is selected, so each returned OrderExecution has just its id
            // filled, which is all this loop reads.
            List<OrderExecution> orderExecutions = persistence.getTypedDao(OrderExecution.class).query(orderExecutionListQuery.prepare());
            for (OrderExecution orderExecution : orderExecutions) {
                exchangeOrderIds.add(orderExecution.getId());
            }
        }

        return exchangeOrderIds;
    }

    @Override
    public int countExchanges(PersistenceManager persistence, int meterExchangeId) throws SQLException {
        // Select image_id for each MeterExchange
        QueryBuilder meterExchangeImageRelationQuery = persistence.getTypedDao(MeterExchangeImageRelation.class).queryBuilder();
        meterExchangeImageRelationQuery.selectColumns("image_id");
        meterExchangeImageRelationQuery.where().eq("meter_exchange_id", meterExchangeId);
        // Select number of Images matching the found image_ids
        QueryBuilder<Image, Integer> imageListQueryBuilder = persistence.getTypedDao(Image.class).queryBuilder();
        imageListQueryBuilder.where().in("_id", meterExchangeImageRelationQuery);
        // Images are counted only where a relation row for this exchange points at an existing
        // image, e.g. relations to image ids 4 and 7 where only 4 still exists give 1. countOf
        // returns a long, which is narrowed to int.
        return (int) imageListQueryBuilder.countOf();
    }

}
