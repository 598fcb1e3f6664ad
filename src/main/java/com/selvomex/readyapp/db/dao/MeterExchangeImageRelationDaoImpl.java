/*
 * Deletes the Image a meter-exchange image relation points to whenever that relation is deleted,
 * through either delete or deleteById. The image delete reads the relation table in a subquery, so
 * it must run while the relation row still exists.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;

import java.sql.SQLException;

/**
 * MeterExchangeImageRelation and Image DaoImpl
 */
public class MeterExchangeImageRelationDaoImpl extends BaseDaoImpl<MeterExchangeImageRelation, Integer> implements MeterExchangeImageRelationDao {
    private final ImageDao mImageDao;

    public MeterExchangeImageRelationDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeterExchangeImageRelation.class);
        mImageDao = DaoManager.createDao(conn, Image.class);
    }

    /**
     * Deletes images whose _id is in a subquery selecting image_id from the relation with this
     * _id. Relation 5 pointing at image 12 removes image 12, while a relation id with no row
     * deletes no image.
     */
    private void cascadeDelete(int meterExchangeImageRelationId) throws SQLException {
        QueryBuilder<MeterExchangeImageRelation, Integer> imageRelationQueryBuilder = queryBuilder();
        imageRelationQueryBuilder.selectColumns("image_id");
        imageRelationQueryBuilder.where().eq("_id", meterExchangeImageRelationId);

        DeleteBuilder<Image, Integer> deleteQB = mImageDao.deleteBuilder();
        deleteQB.where().in("_id", imageRelationQueryBuilder);
        mImageDao.delete(deleteQB.prepare());
    }

    @Override
    public int delete(MeterExchangeImageRelation data) throws SQLException {
        cascadeDelete(data.getId());
        return super.delete(data);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }
}
