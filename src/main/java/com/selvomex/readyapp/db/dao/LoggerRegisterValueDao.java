/*
 * ORMLite DAO contract for LoggerRegisterValue rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;

public interface LoggerRegisterValueDao extends Dao<LoggerRegisterValue, Integer> {
}
