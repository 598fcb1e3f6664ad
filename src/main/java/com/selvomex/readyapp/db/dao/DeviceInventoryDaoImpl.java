/*
 * ORMLite DAO for DeviceInventory with no overrides, so every query, create and delete comes
 * straight from BaseDaoImpl.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.DeviceInventory;

import java.sql.SQLException;

public class DeviceInventoryDaoImpl extends BaseDaoImpl<DeviceInventory, Integer> implements DeviceInventoryDao {

    public DeviceInventoryDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DeviceInventory.class);
    }
}
