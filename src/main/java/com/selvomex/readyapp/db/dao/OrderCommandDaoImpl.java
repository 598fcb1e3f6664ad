/*
 * Binds the base ORMLite DAO to OrderCommand rows; creates, queries, updates and deletes keep the
 * library behaviour unchanged.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.OrderCommand;

import java.sql.SQLException;

public class OrderCommandDaoImpl extends BaseDaoImpl<OrderCommand, Integer> implements OrderCommandDao {
    public OrderCommandDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, OrderCommand.class);
    }
}
