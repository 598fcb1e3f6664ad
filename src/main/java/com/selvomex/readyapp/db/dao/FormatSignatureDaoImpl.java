/*
 * Deleting a format signature first removes every DataRecordDb row whose format_signature_id
 * matches, then removes the signature itself. Both delete and deleteById go through the same
 * cascade step, which uses a DataRecordDb DAO built on the same connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.DataRecordDb;
import com.selvomex.readyapp.db.model.FormatSignatureDb;

import java.sql.SQLException;

public class FormatSignatureDaoImpl extends BaseDaoImpl<FormatSignatureDb, Integer> implements FormatSignatureDao {

    private final DataRecordDao mDataRecordDao;

    public FormatSignatureDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FormatSignatureDb.class);
        mDataRecordDao = DaoManager.createDao(connectionSource, DataRecordDb.class);
    }

    /**
     * Issues one prepared DELETE on the data record table. It runs before the parent delete so
     * that no record is left pointing at a removed signature.
     */
    private void cascadeDelete(int formatSignatureId) throws SQLException {
        DeleteBuilder<DataRecordDb, Integer> dataRecordDbDeleteBuilder = mDataRecordDao.deleteBuilder();
        dataRecordDbDeleteBuilder.where().eq("format_signature_id", formatSignatureId);
        PreparedDelete<DataRecordDb> preparedDelete = dataRecordDbDeleteBuilder.prepare();
        mDataRecordDao.delete(preparedDelete);
    }

    @Override
    public int delete(FormatSignatureDb formatSignatureDb) throws SQLException {
        cascadeDelete(formatSignatureDb.id);
        // The returned count covers only the signature row, not the data records removed above.
        return super.delete(formatSignatureDb);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }
}
