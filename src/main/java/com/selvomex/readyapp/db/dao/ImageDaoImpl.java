/*
 * Deleting an image first removes the MeterExchangeImageRelation rows whose image_id matches, then
 * the image row, so no relation is left pointing at a missing image. Both delete paths share this
 * cascade, which uses a relation DAO on the same connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;

import java.sql.SQLException;

public class ImageDaoImpl extends BaseDaoImpl<Image, Integer> implements ImageDao {

    private final MeterExchangeImageRelationDao mMeterExchangeImageRelationDao;

    public ImageDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Image.class);
        mMeterExchangeImageRelationDao = DaoManager.createDao(connectionSource, MeterExchangeImageRelation.class);
    }

    /**
     * One prepared DELETE on the relation table; only link rows go, and the image row itself is
     * removed by the caller afterwards.
     */
    private void cascadeDelete(int imageId) throws SQLException {
        DeleteBuilder<MeterExchangeImageRelation, Integer> deleteBuilder = mMeterExchangeImageRelationDao.deleteBuilder();
        deleteBuilder.where().eq("image_id", imageId);
        PreparedDelete<MeterExchangeImageRelation> preparedDelete = deleteBuilder.prepare();
        mMeterExchangeImageRelationDao.delete(preparedDelete);
    }

    @Override
    public int delete(Image image) throws SQLException {
        cascadeDelete(image.id);
        // Returns only the image row count; the relation rows deleted above are not included.
        return super.delete(image);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }
}
