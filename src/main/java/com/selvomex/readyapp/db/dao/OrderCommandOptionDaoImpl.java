/*
 * Binds the base ORMLite DAO to OrderCommandOption rows over the given connection. No operation is
 * overridden, so deletes do not cascade.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.OrderCommandOption;

import java.sql.SQLException;

/**
 * OrderCommandOption DAO
 */
public class OrderCommandOptionDaoImpl extends BaseDaoImpl<OrderCommandOption, Integer> implements OrderCommandOptionDao {
    public OrderCommandOptionDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, OrderCommandOption.class);
    }
}
