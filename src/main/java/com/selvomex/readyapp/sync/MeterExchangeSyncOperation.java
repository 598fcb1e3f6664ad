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
import com.selvomex.readyapp.server.dto.MeterExchangeData;

import app.util.AppLog;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The purpose of this class is to upload a meter exchange to the server,
 * all of that supported by some progress report.
 */
public class MeterExchangeSyncOperation implements SyncOperation {

    private static final String TAG = "MeterExchangeSyncOperation";

    private final SyncSession.SyncTask progressHolder;
    private final PersistenceManager pm;
    private final ServerApi client;
    private final int step_index;

    /**
     * step_index is used both as the MeterExchange primary key and as meter_exchange_id in the
     * image relation table.
     */
    public MeterExchangeSyncOperation(SyncSession.SyncTask holder, PersistenceManager pm, ServerApi client, int step_index) {
        this.progressHolder = holder;
        this.pm = pm;
        this.client = client;
        this.step_index = step_index;
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        // The cancellation check comes before any database access. The DataException it throws is
        // what the manager treats as cancellation.
        checkCancelled();

        SyncSession.ProgressTracker progress = this.progressHolder.getProgress();
        progress.setCurrentValue(10); // initial info on the sync operation
        this.progressHolder.setProgress(progress);

        // 1. Load the MeterExchange by a given id
        Dao<MeterExchange, Integer> dao = this.pm.getTypedDao(MeterExchange.class);
        // ORMLite returns null when no row has this id. That case is handled after the image
        // count.
        MeterExchange meterExOrg = dao.queryForId(step_index);

        /// create query builder for the image relations
        QueryBuilder<MeterExchangeImageRelation, Integer> relationQb = this.pm.getTypedDao(MeterExchangeImageRelation.class).queryBuilder();
        // Only image_id is selected, so the builder can serve as an IN subquery.
        relationQb.selectColumns("image_id");
        relationQb.where().eq("meter_exchange_id", step_index);

        /// get images count using a query like: SELECT COUNT(*) FROM images WHERE _id IN subquery
        QueryBuilder<Image,Integer> imagesQb = this.pm.getTypedDao(Image.class).queryBuilder();
        imagesQb.where().in("_id", relationQb);

        // countOf returns a long, which is narrowed to int for DataMapper.
        int imagesCount = (int) imagesQb.countOf();

        checkCancelled();

        // With no meter exchange the progress still ends at 100 and advances once, as on the
        // success path, so the overall step count stays aligned.
        if (meterExOrg == null) {
            progress = this.progressHolder.getProgress();
            progress.setCurrentValue(100); // end info on the sync operation after getting image count
            this.progressHolder.setProgress(progress);
            this.progressHolder.getProgress().advance();

            AppLog.logInfo(TAG, "Nothing to sync");
            return;
        }

        // 2. Save the MeterExchange
        pm.decryptFields(meterExOrg);
        
        progress = this.progressHolder.getProgress();
        progress.setCurrentValue(20); // end info on the sync operation after getting meter exchange
        this.progressHolder.setProgress(progress);

        checkCancelled();

        progress = this.progressHolder.getProgress();
        progress.setCurrentValue(40); // end info on the sync operation after getting meter exchange
        this.progressHolder.setProgress(progress);
        // The upload happens inside the manager's savepoint. A failure here rolls back the save
        // above.
        syncMeterExchange(meterExOrg, imagesCount);
        checkCancelled();


        this.progressHolder.getProgress().advance(); // advance progress holder
        AppLog.logInfo(TAG, "Sync MeterExchange end");
    }

    private void syncMeterExchange(MeterExchange meterExOrg, int imagesCount) throws IOException, SQLException {
        AppLog.logInfo(TAG, "Sync MeterExchange " + meterExOrg.syncId + " begin");
        SyncSession.ProgressTracker progress = this.progressHolder.getProgress();
        progress.setCurrentValue(50); // progress for building the data
        this.progressHolder.setProgress(progress);

        MeterExchangeData exchangeData = DataMapper.toMeterExchangeData(meterExOrg, imagesCount);
        AppLog.logInfo(TAG, "Created JSON data for MeterExchange");

        progress = this.progressHolder.getProgress();
        progress.setCurrentValue(60); // progress for the upload
        this.progressHolder.setProgress(progress);

        this.client.uploadMeterExchanges(this.progressHolder, exchangeData);

        progress = this.progressHolder.getProgress();
        progress.setCurrentValue(80); // progress for success response
        this.progressHolder.setProgress(progress);

        // The manager compares the latest exchange's state against 4 to stop syncing further
        // clients.
        meterExOrg.state = 4; // completed

        progress = this.progressHolder.getProgress();
        progress.setCurrentValue(90); // progress for updated state
        this.progressHolder.setProgress(progress);

        // The update runs after the upload. If it fails, the manager's rollback reverts local
        // state even though the server has already accepted the upload.
        pm.getDao(MeterExchange.class).update(meterExOrg);

        progress = this.progressHolder.getProgress();
        progress.setCurrentValue(100); // progress for processing response data
        this.progressHolder.setProgress(progress);
        AppLog.logInfo(TAG, "Sync MeterExchange " + meterExOrg.syncId + " end");
    }

    /**
     * Cancellation is signalled as DataException, which the manager logs as a cancelled transfer
     * rather than an error.
     */
    private void checkCancelled() throws DataException {
        if (this.progressHolder.isCancelled()) {
            throw new DataException();
        }
    }
}
