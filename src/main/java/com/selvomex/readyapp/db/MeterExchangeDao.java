/*
 * Queries over meter exchange records: the latest one, all ids and a count. Each method receives
 * the PersistenceManager to query through plus an integer id.
 */
package com.selvomex.readyapp.db;

import com.selvomex.readyapp.db.model.MeterExchange;

import java.sql.SQLException;
import java.util.List;

public interface MeterExchangeDao {
	MeterExchange getLatestExchange(PersistenceManager persistenceManager, int id) throws SQLException;
	List<Integer> getExchangeIds(PersistenceManager persistenceManager, int meterId) throws SQLException;
	int countExchanges(PersistenceManager persistenceManager, int meterId) throws SQLException;
}
