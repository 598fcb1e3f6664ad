/*
 * DAO for LoggerRegisterValue whose create inserts a value only when no row already has the same
 * meter_id, logger_type, logger_id and obis_code.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;

import java.sql.SQLException;

public class LoggerRegisterValueDaoImpl extends BaseDaoImpl<LoggerRegisterValue, Integer> implements LoggerRegisterValueDao {

    public LoggerRegisterValueDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, LoggerRegisterValue.class);
    }

    @Override
    public int create(LoggerRegisterValue data) throws SQLException {

        // Only create the value if no identical entry exists yet
        QueryBuilder<LoggerRegisterValue, Integer> loggerRegQb = queryBuilder();
        Where<LoggerRegisterValue, Integer> loggerRegWhere = loggerRegQb.where();
        loggerRegWhere.eq("meter_id", data.meterId).
                and().eq("logger_type", data.loggerType)
                .and().eq("logger_id", data.loggerId)
                .and().eq("obis_code", data.obisCode);
        // If no row matches, the base insert runs and its row count is returned. A match returns 0
        // and leaves data unsaved; for example, a second value with the same four keys is dropped
        // even when its other fields differ.
        if (loggerRegQb.queryForFirst() == null)
            return super.create(data);
        return 0;
    }
}
