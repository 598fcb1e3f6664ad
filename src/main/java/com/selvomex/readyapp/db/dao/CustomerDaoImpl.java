package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Meter;

import java.sql.SQLException;

/**
 * Customer DAO whose delete and deleteById first clear customer_id on the meters that name the
 * customer.
 */
public class CustomerDaoImpl extends BaseDaoImpl<Customer, Integer> implements CustomerDao {

    private final MeterDao mMeterDao;

    public CustomerDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Customer.class);
        // Meter's table mapping must name a DAO class implementing MeterDao, or this assignment
        // throws ClassCastException.
        mMeterDao = DaoManager.createDao(connectionSource, Meter.class);
    }

    private void cascadeDelete(int customerId) throws SQLException {
        // Set customer to null on all related meters, in one update statement: MeterDao.update
        // would also rewrite their child rows.
        UpdateBuilder<Meter, Integer> updateBuilder = mMeterDao.updateBuilder();
        updateBuilder.updateColumnValue("customer_id", null).where().eq("customer_id", new SelectArg(customerId));
        updateBuilder.update();
    }

    /**
     * The meter lookup runs first, so a null customer throws NullPointerException before any
     * delete.
     */
    @Override
    public int delete(Customer customer) throws SQLException {
        cascadeDelete(customer.id);
        return super.delete(customer);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        if (id != null) {
            cascadeDelete(id);
        }
        return super.deleteById(id);
    }
}
