/*
 * Deletes meter exchanges together with their image relations and receipts. Each of the four
 * delete entry points first clears the dependent rows for every affected exchange id, then calls
 * the base delete. Image relations are deleted one row at a time through their own DAO, while
 * receipts go in one bulk DELETE.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;
import com.selvomex.readyapp.db.model.Receipt;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class MeterExchangeDaoImpl extends BaseDaoImpl<MeterExchange, Integer> implements MeterExchangeDao {
    private final MeterExchangeImageRelationDao mMeterExchangeImageRelationDao;
    private final ReceiptDao mReceiptDao;

    public MeterExchangeDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeterExchange.class);
        mMeterExchangeImageRelationDao = DaoManager.createDao(conn, MeterExchangeImageRelation.class);
        mReceiptDao = DaoManager.createDao(conn, Receipt.class);
    }

    /**
     * Relations are loaded and deleted one at a time, so each one passes through the relation
     * DAO's single-row delete rather than a bulk statement.
     */
    private void cascadeDelete(int meterExchangeId) throws SQLException {
        // Delete the relation between Images and MeterExchange
        QueryBuilder<MeterExchangeImageRelation, Integer> meterExchangeImageRelationQb = mMeterExchangeImageRelationDao.queryBuilder();
        meterExchangeImageRelationQb.where().eq("meter_exchange_id", meterExchangeId);

        List<MeterExchangeImageRelation> deleteList = mMeterExchangeImageRelationDao.query(meterExchangeImageRelationQb.prepare());
        for (MeterExchangeImageRelation delete : deleteList) {
            mMeterExchangeImageRelationDao.delete(delete);
        }

        //cascade delete receipt

        DeleteBuilder<Receipt, Integer> deleteQB = mReceiptDao.deleteBuilder();
        // Receipts for the exchange go in one prepared DELETE; when none match, nothing is
        // deleted.
        deleteQB.where().eq("meter_exchange_id", meterExchangeId);
        mReceiptDao.delete(deleteQB.prepare());
    }

    @Override
    public int deleteIds(Collection<Integer> ids) throws SQLException {
        // Cascades for every id before the base bulk delete; an empty collection runs no cascades
        // and deletes no rows.
        for (Integer id : ids) {
            cascadeDelete(id);
        }
        return super.deleteIds(ids);
    }

    @Override
    public int delete(MeterExchange data) throws SQLException {
        cascadeDelete(data.id);
        return super.delete(data);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }

    @Override
    public int delete(Collection<MeterExchange> datas) throws SQLException {
        // Each object's id drives its own cascade before the base deletes the whole collection.
        for (MeterExchange meterExchange : datas) {
            cascadeDelete(meterExchange.getId());
        }
        return super.delete(datas);
    }

}
