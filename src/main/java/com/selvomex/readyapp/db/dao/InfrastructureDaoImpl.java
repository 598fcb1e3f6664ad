/*
 * Keeps an infrastructure row and its Location2 row in step. Create and update save the attached
 * location before the infrastructure row, and delete removes the referenced location first. The
 * location lookup reads location_id from the stored infrastructure row, so it must run while that
 * row still holds its old value.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location2;

import app.util.AppLog;

import java.sql.SQLException;

public class InfrastructureDaoImpl extends BaseDaoImpl<Infrastructure, Integer> implements InfrastructureDao {

    private static final String TAG = "InfrastructureDaoImpl";
    private final Location2Dao mLocation2Dao;

    public InfrastructureDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Infrastructure.class);
        mLocation2Dao = DaoManager.createDao(connectionSource, Location2.class);
    }

    /**
     * A subquery selects this infrastructure's location_id, and Location2 rows whose _id is in it
     * are deleted; for example, infrastructure 7 with location_id 12 removes location 12. If the
     * row is missing or has no location, nothing is deleted or logged.
     */
    private void cascadeDelete(int infrastructureId) throws SQLException {
        QueryBuilder<Infrastructure, Integer> infrastructureQB = queryBuilder();

        infrastructureQB.selectColumns("location_id").where().eq("_id", infrastructureId);
        DeleteBuilder<Location2, Integer> deleteBuilder = mLocation2Dao.deleteBuilder();
        deleteBuilder.where().in("_id", infrastructureQB);
        int rows = deleteBuilder.delete();

        if (rows > 0)
            AppLog.logInfo(TAG, "Deleted " + rows + " locations for infrastructure: " + infrastructureId);
    }

    @Override
    public int create(Infrastructure data) throws SQLException {
        if (data.location != null) {
            if (data.location.getId() > 0) {
                mLocation2Dao.update(data.location);
            } else {
                mLocation2Dao.create(data.location);
            }
        }
        return super.create(data);
    }

    @Override
    public int delete(Infrastructure infrastructure) throws SQLException {
        cascadeDelete(infrastructure.id);
        return super.delete(infrastructure);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }

    @Override
    public Infrastructure queryForId(Integer id) throws SQLException {
        return super.queryForId(id);
    }

    @Override
    public int update(Infrastructure data) throws SQLException {
        if (data.location != null) {
            if (data.location.id == 0) {
                mLocation2Dao.create(data.location);
            } else {
                mLocation2Dao.update(data.location);
            }
        } else {
            if (data.syncState > 0) {
                cascadeDelete(data.id);
            }
        }
        return super.update(data);
    }
}
