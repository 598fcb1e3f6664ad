/*
 * DAO for Location rows that holds a Meter DAO on the same connection source. Its delete and
 * deleteById hand straight to BaseDaoImpl without touching meters.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;

import java.sql.SQLException;
import java.util.List;

public class LocationDaoImpl extends BaseDaoImpl<Location, Integer> implements LocationDao {

    private final MeterDao mMeterDao;

    public LocationDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Location.class);
        mMeterDao = DaoManager.createDao(connectionSource, Meter.class);
    }

    /**
     * Queries the meters whose location_id equals the given id, then clears locationId and
     * location on each loaded Meter object.
     */
    private void cascadeDelete(int locationId) throws SQLException {
        // Set location to null on all related meters
        List<Meter> meters = mMeterDao.queryBuilder().where().eq("location_id", locationId).query();
        for (Meter m : meters) {
            m.locationId = null;
            m.location = null;
        }
    }

    @Override
    public int delete(Location location) throws SQLException {
        return super.delete(location);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        return super.deleteById(id);
    }
}
