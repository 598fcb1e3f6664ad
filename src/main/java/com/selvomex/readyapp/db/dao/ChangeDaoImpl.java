/*
 * Plain ORMLite DAO for Change with no overrides; BaseDaoImpl builds the table mapping from the
 * Change class.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Change;

import java.sql.SQLException;

public class ChangeDaoImpl extends BaseDaoImpl<Change, Integer> implements ChangeDao {

    public ChangeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Change.class);
    }

}
