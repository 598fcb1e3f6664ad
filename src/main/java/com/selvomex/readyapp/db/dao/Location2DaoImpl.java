/*
 * ORMLite DAO for Location2. Its delete and deleteById pass straight to BaseDaoImpl, so removing a
 * location touches no other table.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Location2;

import java.sql.SQLException;

public class Location2DaoImpl extends BaseDaoImpl<Location2, Integer> implements Location2Dao {

    public Location2DaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Location2.class);
    }

    /**
     * Removes only the Location2 row; infrastructure rows that refer to it are left as they are.
     */
    @Override
    public int delete(Location2 data) throws SQLException {
        return super.delete(data);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        return super.deleteById(id);
    }
}
