/*
 * Deletes the RegisterValue rows of a meter order status before deleting the status itself,
 * through either delete or deleteById.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;

import java.sql.SQLException;

public class MeterOrderStatusDaoImpl extends BaseDaoImpl<MeterOrderStatus, Integer> implements MeterOrderStatusDao {

    private final RegisterValueDao mRegisterValueDao;

    public MeterOrderStatusDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeterOrderStatus.class);
        mRegisterValueDao = DaoManager.createDao(conn, RegisterValue.class);
    }

    /**
     * One prepared DELETE on meter_order_status_id. It runs first, so no register value is left
     * referring to a removed status; a status without values deletes nothing.
     */
    private void cascadeDelete(int meterOrderStatusId) throws SQLException {
        // Delete RegisterValue where RegisterValue.meter_order_status = meterOrderStatusId
        DeleteBuilder<RegisterValue, Integer> deleteRegisterValue = mRegisterValueDao.deleteBuilder();
        deleteRegisterValue.where().eq("meter_order_status_id", meterOrderStatusId);
        mRegisterValueDao.delete(deleteRegisterValue.prepare());
    }

    @Override
    public int delete(MeterOrderStatus data) throws SQLException {
        cascadeDelete(data.id);
        return super.delete(data);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }

}
