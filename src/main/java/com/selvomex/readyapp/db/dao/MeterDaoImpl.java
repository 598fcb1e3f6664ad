/*
 * Persists Meter rows with their presentation properties and device inventory, and clears every
 * row that points at a meter before the meter itself is deleted. create inserts the meter and then
 * its child lists. update rewrites the meter and replaces both child sets by delete-then-insert.
 * queryForId copies the loaded foreign collections into the plain list fields that create and
 * update read. Each related table has its own DAO on the same connection source, and
 * getMetersInGroup builds its query through the group relation table.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.db.model.PresentationProperty;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MeterDaoImpl extends BaseDaoImpl<Meter, Integer> implements MeterDao {

    static final String TAG = "MeterDaoImpl";
    /**
     * Helper DAOs for the tables whose rows refer to a meter, used for cascade deletes, child
     * inserts and the group query.
     */
    private final PresentationPropertyDao mPresentationPropertyDao;
    private final MeterOrderStatusDao mMeterOrderStatusDao;
    private final GroupMeterRelationDao mGroupMeterRelationDao;
    private final DeviceInventoryDao mDeviceInventoryDao;
    private final OrderMeterRelationDao mOrderMeterRelationDao;
    private final OrderCommandStatusDao mOrderCommandStatusDao;

    public MeterDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, Meter.class);
        mPresentationPropertyDao = DaoManager.createDao(conn, PresentationProperty.class);
        mMeterOrderStatusDao = DaoManager.createDao(conn, MeterOrderStatus.class);
        mGroupMeterRelationDao = DaoManager.createDao(conn, GroupMeterRelation.class);
        mDeviceInventoryDao = DaoManager.createDao(conn, DeviceInventory.class);
        mOrderMeterRelationDao = DaoManager.createDao(conn, OrderMeterRelation.class);
        mOrderCommandStatusDao = DaoManager.createDao(conn, OrderCommandStatus.class);
    }

    /**
     * Removes dependent rows from six tables, one prepared DELETE per table keyed by the meter id.
     * It runs before the meter row is removed, and a table with no matching rows simply deletes 0.
     */
    private void cascadeDelete(int meterId) throws SQLException {

        // Delete MeterOrderStatus where MeterOrderStatus.meter = meterId
        DeleteBuilder<MeterOrderStatus, Integer> deleteMeterOrderStatus = mMeterOrderStatusDao.deleteBuilder();
        deleteMeterOrderStatus.where().eq("meter_id", meterId);
        int deletedMeterOrderStatus = mMeterOrderStatusDao.delete(deleteMeterOrderStatus.prepare());
        // Only a non-zero count is logged, so deleting a meter without order statuses writes no
        // log line.
        if (deletedMeterOrderStatus > 0) {
            AppLog.logInfo(TAG, "Deleted " + deletedMeterOrderStatus + " MeterOrderStatus for meter: " + meterId);
        }

        DeleteBuilder<OrderCommandStatus, Integer> deleteOrderCommandStatus = mOrderCommandStatusDao.deleteBuilder();
        // Order command status and order-meter relation rows are matched on a column named meter;
        // the other tables use meter_id.
        deleteOrderCommandStatus.where().eq("meter", meterId);
        mOrderCommandStatusDao.delete(deleteOrderCommandStatus.prepare());

        // Delete OrderMeterRelation where OrderMeterRelation.meter = meterId
        DeleteBuilder<OrderMeterRelation, Integer> deleteOrderMeterRelation = mOrderMeterRelationDao.deleteBuilder();
        deleteOrderMeterRelation.where().eq("meter", meterId);
        mOrderMeterRelationDao.delete(deleteOrderMeterRelation.prepare());

        // Delete GroupMeterRelation where GroupMeterRelation.meter = meterId
        DeleteBuilder<GroupMeterRelation, Integer> deleteGroupMeterRelationStatus = mGroupMeterRelationDao.deleteBuilder();
        deleteGroupMeterRelationStatus.where().eq("meter_id", meterId);
        mGroupMeterRelationDao.delete(deleteGroupMeterRelationStatus.prepare());

        // Delete PresentationProperty where PresentationProperty.meter = meterId
        DeleteBuilder<PresentationProperty, Integer> deletePresentationProperty = mPresentationPropertyDao.deleteBuilder();
        deletePresentationProperty.where().eq("meter_id", meterId);
        mPresentationPropertyDao.delete(deletePresentationProperty.prepare());

        // Delete DeviceInventory where DeviceInventory.meter = meterId
        deleteDeviceInventory(meterId);
    }

    /**
     * Sets each entry's meter back-reference before inserting it, so its foreign key holds this
     * meter's id. A null list inserts nothing. It must run after the meter row has its id.
     */
    private void createDeviceInventory(Meter meter) throws SQLException {
        List<DeviceInventory> deviceInventoryList = meter.deviceInventoryList;
        if (deviceInventoryList != null) {
            for (DeviceInventory deviceInventory : deviceInventoryList) {
                deviceInventory.meter = meter;
                mDeviceInventoryDao.create(deviceInventory);
            }
        }
    }

    /**
     * Same pattern as device inventory, but writes through the DAO passed in; create passes the
     * shared presentation property DAO.
     */
    private void createPresentationProperties(PresentationPropertyDao dao, Meter meter) throws SQLException {
        List<PresentationProperty> presentationPropertyList = meter.presentationPropertyList;
        if (presentationPropertyList != null) {
            for (PresentationProperty presentationProperty : presentationPropertyList) {
                presentationProperty.meter = meter;
                dao.create(presentationProperty);
            }
        }
    }

    private void deleteDeviceInventory(int meterId) throws SQLException {
        // Delete associated DeviceInventory
        DeleteBuilder<DeviceInventory, Integer> deleteDeviceInventory = mDeviceInventoryDao.deleteBuilder();
        deleteDeviceInventory.where().eq("meter_id", meterId);
        mDeviceInventoryDao.delete(deleteDeviceInventory.prepare());
    }

    /**
     * Replaces the stored set: every row for the meter id is deleted, then the current list is
     * inserted. Three stored entries and a two-item list leave two rows, and a null list leaves
     * none.
     */
    private void updateDeviceInventory(Meter meter) throws SQLException {
        deleteDeviceInventory(meter.id);

        List<DeviceInventory> deviceInventoryList = meter.deviceInventoryList;
        if (deviceInventoryList != null) {
            for (DeviceInventory deviceInventory : deviceInventoryList) {
                deviceInventory.meter = meter;
                mDeviceInventoryDao.create(deviceInventory);
            }
        }
    }

    /**
     * Same delete-then-insert replacement for presentation properties, keyed by meter_id, so the
     * stored rows match meter.presentationPropertyList after the update.
     */
    private void updatePresentationProperties(PresentationPropertyDao dao, Meter meter) throws SQLException {
        // Delete existing PresentationProperties
        DeleteBuilder<PresentationProperty, Integer> deletePresentationProperty = dao.deleteBuilder();
        deletePresentationProperty.where().eq("meter_id", meter.id);
        dao.delete(deletePresentationProperty.prepare());

        // Insert new
        List<PresentationProperty> presentationPropertyList = meter.presentationPropertyList;
        if (presentationPropertyList != null) {
            for (PresentationProperty presentationProperty : presentationPropertyList) {
                presentationProperty.meter = meter;
                dao.create(presentationProperty);
            }
        }
    }

    /**
     * Builds but does not run a query for a group's meters. A subquery selects meter_id from group
     * relations with the given group_id, and the outer query keeps meters whose _id is in that
     * set. An unknown group matches no meters.
     */
    public PreparedQuery<Meter> getMetersInGroup(int id) throws SQLException {
        QueryBuilder<GroupMeterRelation, Integer> qm = mGroupMeterRelationDao.queryBuilder();
        qm.selectColumns("meter_id");
        qm.where().eq("group_id", id);

        QueryBuilder<Meter, Integer> q = this.queryBuilder();
        q.where().in("_id", qm);
        return q.prepare();
    }

    @Override
    public int create(Meter data) throws SQLException {
        // The meter is inserted first so it has its id before children are written with it as
        // their back-reference. The value returned is the base create's row count.
        int resultId = super.create(data);
        createPresentationProperties(mPresentationPropertyDao, data);
        createDeviceInventory(data);
        return resultId;
    }

    @Override
    public int delete(Meter data) throws SQLException {
        cascadeDelete(data.id);
        return super.delete(data);
    }

    @Override
    public int deleteById(Integer integer) throws SQLException {
        cascadeDelete(integer);
        return super.deleteById(integer);
    }

    @Override
    public Meter queryForId(Integer integer) throws SQLException {
        // A missing id returns null. Otherwise the foreign collections are copied into new lists,
        // because create and update read those list fields.
        Meter meter = super.queryForId(integer);
        if (meter == null) {
            return null;
        }
        meter.presentationPropertyList = new ArrayList<>(meter.presentationProperties);
        meter.deviceInventoryList = new ArrayList<>(meter.deviceInventory);
        return meter;
    }

    @Override
    public int update(Meter data) throws SQLException {
        // Returns the base update's row count; child replacement runs whatever that count is.
        int resultId = super.update(data);
        updatePresentationProperties(mPresentationPropertyDao, data);
        updateDeviceInventory(data);
        return resultId;
    }
}
