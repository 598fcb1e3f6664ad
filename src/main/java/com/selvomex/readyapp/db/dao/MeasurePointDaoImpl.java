/*
 * Stores MeasurePoint rows, and before a point is deleted removes its Location, its Customer and,
 * when no other point shares it, its Meter. Points without a meter are never inserted, and an
 * update of such a point turns into a delete. The helper DAOs built in the constructor all use the
 * given connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.MeasurePoint;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.List;

public class MeasurePointDaoImpl extends BaseDaoImpl<MeasurePoint, Integer> implements MeasurePointDao {
    private static final String TAG = "MeasurePointDaoImpl";

    private final MeasurePointDao mMeasurePointDao;
    private final MeterDaoImpl mMeterDao;
    private final CustomerDaoImpl mCustomerDao;
    private final LocationDao mLocationDao;

    public MeasurePointDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeasurePoint.class);
        mMeasurePointDao = DaoManager.createDao(conn, MeasurePoint.class);
        mMeterDao = new MeterDaoImpl(conn);
        mCustomerDao = new CustomerDaoImpl(conn);
        mLocationDao = DaoManager.createDao(conn, Location.class);
    }

    /**
     * Runs before the base delete, while the point's row still exists and can be loaded by id to
     * find its linked rows.
     */
    private void cascadeDelete(int measurePointId) throws SQLException {
        QueryBuilder<MeasurePoint, Integer> query = mMeasurePointDao.queryBuilder();
        List<MeasurePoint> meterList = query.where().idEq(measurePointId).query();
        // Acts only when exactly one row matches; an unknown id gives an empty list and nothing is
        // deleted.
        if (meterList != null && meterList.size() == 1) {
            final MeasurePoint measurePoint = meterList.get(0);
            Location location = measurePoint.location;
            if (location != null) {
                mLocationDao.deleteById(location.getId());
            }
            Customer customer = measurePoint.customer;
            if (customer != null) {
                mCustomerDao.deleteById(customer.getId());
            }
            if (measurePoint.meter != null) {
                // Counts other points on the same meter, excluding this one. The meter, with its
                // own cascade, goes only at a count of 0: a meter shared by points 4 and 7
                // survives deleting point 4.
                long otherMeasurePointWithTheMeter = mMeasurePointDao.queryBuilder().where().eq("meter_id", measurePoint.meter.getId()).
                        and().ne("_id", measurePointId).countOf();
                AppLog.logDebug(TAG, "otherMeasurePointWithTheMeter=" + otherMeasurePointWithTheMeter);
                if (otherMeasurePointWithTheMeter == 0) {
                    mMeterDao.deleteById(measurePoint.meter.getId());
                }
            }
        }
    }

    @Override
    public int create(MeasurePoint data) throws SQLException {
        // A point without a meter is not inserted, and 0 is returned in place of a row count.
        if (data.meter == null) {
            return 0;
        }
        return super.create(data);
    }

    @Override
    public int delete(MeasurePoint data) throws SQLException {
        cascadeDelete(data.id);
        return super.delete(data);
    }

    @Override
    public int deleteById(Integer integer) throws SQLException {
        cascadeDelete(integer);
        return super.deleteById(integer);
    }

    @Override
    public int update(MeasurePoint data) throws SQLException {
        // The negated count tells callers the row was removed, not updated; one deleted row gives
        // -1. This delete also runs the cascade.
        if (data.meter == null) {
            // No meter -> not linked to meter -> delete
            return delete(data) * -1;
        }
        return super.update(data);
    }
}
