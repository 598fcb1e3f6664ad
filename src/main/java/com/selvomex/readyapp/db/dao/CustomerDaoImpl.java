package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Meter;

import java.sql.SQLException;
import java.util.List;

/**
 * Customer DAO whose delete(Customer) first loads the meters with a matching customer_id.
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
        // Set customer to null on all related meters
        List<Meter> meters = mMeterDao.queryBuilder().where().eq("customer_id", customerId).query();
        for (Meter m : meters) {
            m.customer = null;
        }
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
        return super.deleteById(id);
    }
}
