/*
 * Uploads every image linked to one meter exchange to the server. execute loads the meter exchange
 * by id and decrypts its fields. It then finds the exchange's images through the relation table
 * with a subquery and hands each one to syncImage, which maps it to a transfer object and sends it
 * under the exchange's sync id. Progress goes through the task's shared tracker: each stage writes
 * a percentage to the current step and later advances to the next step. Cancellation is checked
 * before the lookup, after the query and before each image, and ends execute with a DataException.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.ImageFileData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import app.util.AppLog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class ImageFileSyncOperation implements SyncOperation {
    private static final String TAG = "ImageFileSyncOperation";

    private final PersistenceManager database;
    private final SyncTask request;
    private final ServerApi client;
    /**
     * Local database id of the meter exchange. It is used both to load the exchange and to filter
     * the relation table.
     */
    private final int meterExchangeId;

    public ImageFileSyncOperation(SyncTask request, PersistenceManager dbHelper, ServerApi client,
                                  int meterExchangeId) {
        this.request = request;
        this.database = dbHelper;
        this.client = client;
        this.meterExchangeId = meterExchangeId;
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        AppLog.logInfo(TAG, "Sync images begin");

        checkCancelled();
        // The tracker is read, changed and written back to the task so the new value is published;
        // the same three steps repeat at every progress point.
        SyncSession.ProgressTracker progress = request.getProgress();
        progress.setCurrentValue(10);
        request.setProgress(progress);

        // get the meterExchange
        Dao<MeterExchange, Integer> meterExchangeDao = database.getTypedDao(MeterExchange.class);
        MeterExchange meterExchange = meterExchangeDao.queryForId(meterExchangeId);

        // The fields are decrypted in place before the sync id is read for each upload.
        database.decryptFields(meterExchange);

        progress = request.getProgress();
        progress.setCurrentValue(20);
        request.setProgress(progress);

        // Prepare query builder for images
        // select the imageId from the relation table
        QueryBuilder<MeterExchangeImageRelation, Integer> queryBuilder2 = database.getTypedDao(MeterExchangeImageRelation.class).queryBuilder();
        // This subquery selects only image_id from this exchange's relation rows, and the outer
        // query keeps images whose _id is in that set. An exchange with no relation rows therefore
        // yields an empty list.
        queryBuilder2.selectColumns("image_id");
        queryBuilder2.where().eq("meter_exchange_id", meterExchangeId);

        QueryBuilder<Image, Integer> queryBuilder = database.getTypedDao(Image.class).queryBuilder();
        queryBuilder.where().in("_id", queryBuilder2);

        // Query database for the images of the meter exchange
        List<Image> images = queryBuilder.query();

        checkCancelled();

        progress = request.getProgress();
        progress.setCurrentValue(100);
        request.setProgress(progress);
        // The tracker advances past the lookup step whether or not any images were found.
        request.getProgress().advance();

        // With no images, execute logs and returns without calling the server.
        if (images.isEmpty()) {
            AppLog.logInfo(TAG, "Nothing to sync");
            return;
        }

        for (Image image : images) {
            checkCancelled();
            syncImage(image, meterExchange.getSyncId());
            // Each uploaded image moves the tracker forward one step.
            request.getProgress().advance();
        }
        AppLog.logInfo(TAG, "Sync images end");
    }

    private void syncImage(Image image, String syncId) throws IOException {
        AppLog.logInfo(TAG, "Sync Image " + image.getId() + " begin");
        SyncSession.ProgressTracker progress = request.getProgress();
        progress.setCurrentValue(10);
        request.setProgress(progress);

        // Map image to imageData server object
        ImageFileData fileData = DataMapper.toImageFileData(image);

        progress = request.getProgress();
        progress.setCurrentValue(40);
        request.setProgress(progress);

        AppLog.logInfo(TAG, String.format(Locale.getDefault(), "Sending image: %s for meter exchange: %s", fileData.syncId, syncId));

        // A failed upload throws IOException out of execute, so no later image in the list is
        // sent.
        client.uploadImageFile(request, syncId, fileData);

        progress = request.getProgress();
        progress.setCurrentValue(100);
        request.setProgress(progress);

        AppLog.logInfo(TAG, "Sync Image " + image.getId() + " end");
    }

    /**
     * Converts the task's cancel flag into a DataException so execute unwinds at the next
     * checkpoint.
     */
    private void checkCancelled() throws DataException {
        if (request.isCancelled()) {
            throw new DataException();
        }
    }

}
