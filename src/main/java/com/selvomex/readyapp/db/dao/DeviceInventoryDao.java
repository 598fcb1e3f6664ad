/*
 * ORMLite DAO contract for DeviceInventory rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.DeviceInventory;

public interface DeviceInventoryDao extends Dao<DeviceInventory, Integer> {
}
