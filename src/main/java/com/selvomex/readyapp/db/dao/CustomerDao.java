/*
 * ORMLite DAO contract for Customer rows with Integer primary keys.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Customer;

public interface CustomerDao extends Dao<Customer, Integer> {
}
