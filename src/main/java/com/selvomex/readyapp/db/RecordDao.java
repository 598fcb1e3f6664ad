/*
 * Minimal typed DAO: create, update, delete and deleteById each return an int, and getDataClass
 * names the entity type.
 */
package com.selvomex.readyapp.db;

import java.sql.SQLException;

public interface RecordDao<T, ID> {

	int create(T object) throws SQLException;
	int update(T object) throws SQLException;
	int delete(T object) throws SQLException;
	int deleteById(ID id) throws SQLException;

	Class<T> getDataClass();

}
