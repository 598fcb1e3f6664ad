/*
 * Downloads the receipt file for one meter exchange and stores it in the local receipt row.
 * execute loads the meter exchange to get its sync id and finds receipt rows by meter_exchange_id.
 * For the first row found, it asks the server for the file in that receipt's culture, decodes the
 * Base64 payload and updates the row. Cancellation is checked after each database step. When there
 * is no receipt row, only a warning is logged and the server is not called.
 */
package com.selvomex.readyapp.sync;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.Receipt;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.ReceiptFileData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import app.util.AppLog;

import java.sql.SQLException;
import java.util.List;

public class ReceiptSyncOperation implements SyncOperation {
    private static final String TAG = "ReceiptSyncOperation";

    private final PersistenceManager database;
    private final SyncTask request;
    private final ServerApi client;
    private final int meterExchangeId;

    public ReceiptSyncOperation(SyncTask request, PersistenceManager dbHelper, ServerApi client,
                                int meterExchangeId) {
        this.request = request;
        this.database = dbHelper;
        this.client = client;
        this.meterExchangeId = meterExchangeId;
    }

    @Override
    public void execute() throws DataException, SQLException {
        request.throwIfCancelled();

        MeterExchange meterExchange = database.getTypedDao(MeterExchange.class).queryForId(meterExchangeId);
        String meterExchangeSyncId = meterExchange.getSyncId();
        request.throwIfCancelled();

        // Get receipt for exchange and decode image
        Dao<Receipt, Integer> receiptDao = database.getTypedDao(Receipt.class);
        QueryBuilder<Receipt, Integer> queryBuilder = receiptDao.queryBuilder();
        // Receipt rows are matched by the exchange's local id, while the server request uses the
        // exchange's sync id.
        queryBuilder.where().eq("meter_exchange_id", meterExchangeId);

        PreparedQuery<Receipt> queryReceipt = queryBuilder.prepare();
        List<Receipt> receipts = receiptDao.query(queryReceipt);
        request.throwIfCancelled();

        if (receipts.size() > 0) {
            // Only the first matching receipt is filled; any other matches are left unchanged.
            Receipt receipt = receipts.get(0);
            ReceiptFileData data = client.fetchReceiptFile(request, meterExchangeSyncId,
                    receipt.culture);
            AppLog.logInfo(TAG, "Received receipt size: " + data.fileData.length());
            // Flag 0 is Base64.DEFAULT. The decoded bytes replace any file data the row held
            // before.
            receipt.fileData = Base64.decode(data.fileData, 0);
            int updated = receiptDao.update(receipt);
            // update returns the number of rows written, so 0 means the row was not stored; that
            // case is only logged.
            if (updated > 0)
                AppLog.logInfo(TAG, "Receipt updated with new data.");
            else
                AppLog.logWarn(TAG, "Failed to update receipt!");
        } else
            AppLog.logWarn(TAG, "No receipt information in database!");
    }
}
