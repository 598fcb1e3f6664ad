/*
 * Mirrors the server's list of meter update packages into the local table and into files in the
 * app's files directory. execute indexes the local rows by sync id. For each server entry it then
 * creates or updates the row, after downloadPackageFile has made sure a file with the matching
 * hash exists. Afterwards it deletes the rows and files the server no longer lists. Cancellation
 * is checked through progressReporter at the start and before each download.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.mapper.UrlBuilder;
import com.selvomex.readyapp.server.dto.MeterUpdatePackageData;
import com.selvomex.readyapp.util.DateUtils;

import app.util.AppLog;
import app.util.DigestHelper;
import meter.base.ByteStringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

public class MeterUpdatePackagesSyncOperation implements SyncOperation {

    private final SyncSession.SyncTask progressReporter;
    private final PersistenceManager database;
    private final ServerApi client;

    public MeterUpdatePackagesSyncOperation(SyncSession.SyncTask progressReporter, PersistenceManager database, ServerApi client) {
        this.progressReporter = progressReporter;
        this.database = database;
        this.client = client;
    }

    @Override
    public void execute() throws ApiStatusException, DataException, IOException, SQLException, ParseException {
        progressReporter.throwIfCancelled();
        Dao<MeterUpdatePackage, Integer> meterUpdatePackageDao = database.getTypedDao(MeterUpdatePackage.class);
        // Every matched entry is removed from this map below, so what remains at the end are the
        // packages the server did not list.
        HashMap<String, MeterUpdatePackage> meterUpdatePackageUriHashMap = new HashMap<>();
        List<MeterUpdatePackage> all = meterUpdatePackageDao.queryForAll();
        for (MeterUpdatePackage meterUpdatePackage : all) {
            meterUpdatePackageUriHashMap.put(meterUpdatePackage.getSyncId(), meterUpdatePackage);
        }

        for (MeterUpdatePackageData meterUpdatePackageData : client.fetchMeterUpdatePackages(progressReporter).meterUpdatePackages) {
            // A server entry matches a local row when the last path segment of its uri equals the
            // row's sync id.
            MeterUpdatePackage entity = meterUpdatePackageUriHashMap.remove(UrlBuilder.lastSegment(meterUpdatePackageData.uri));
            if (entity == null) {
                // add
                entity = DataMapper.toMeterUpdatePackage(meterUpdatePackageData);
                // Worked example: sync id abc with hash 12ff gives abc_12ff.p7b, so a changed hash
                // gives a new file name.
                entity.fileName = entity.syncId + "_" + meterUpdatePackageData.fileHash + ".p7b";
                // The download runs before create, so a failed fetch or a hash mismatch throws
                // before any row exists.
                downloadPackageFile(entity.syncId, entity.fileName, entity.fileHash);
                meterUpdatePackageDao.create(entity);
            } else {
                // update
                entity.name = meterUpdatePackageData.name;
                entity.note = meterUpdatePackageData.note;
                entity.fileType = meterUpdatePackageData.fileType;
                entity.fileHash = meterUpdatePackageData.fileHash;
                entity.uploadTime = meterUpdatePackageData.uploadTime == null ? null : DateUtils.parseDate(meterUpdatePackageData.uploadTime);
                entity.targetCount = meterUpdatePackageData.targetCount;
                // The old name is kept so that the stale file can be deleted once the row points
                // at the new one.
                String oldFileName = entity.fileName;
                entity.fileName = entity.syncId + "_" + meterUpdatePackageData.fileHash + ".p7b";
                // The row is updated only after the file has downloaded and its hash has verified.
                downloadPackageFile(entity.syncId, entity.fileName, entity.fileHash);
                meterUpdatePackageDao.update(entity);
                // When the hash is unchanged the name is unchanged too, and the verified file is
                // kept.
                if (oldFileName != null && !oldFileName.equals(entity.fileName)) {
                    new File(App.getInstance().getFilesDir(), oldFileName).delete();
                }
            }
        }
        // remove the leftovers as they are missing
        for (MeterUpdatePackage meterUpdatePackage : meterUpdatePackageUriHashMap.values()) {
            // delete file
            File file = new File(App.getInstance().getFilesDir(), meterUpdatePackage.fileName);
            // The result of delete is ignored, and the row is deleted whether or not the file
            // existed.
            file.delete();
            // delete db entry
            meterUpdatePackageDao.delete(meterUpdatePackage);
        }
    }

    private void downloadPackageFile(String syncId, String fileName, String fileHash) throws ApiStatusException, DataException, IOException {
        progressReporter.throwIfCancelled();
        // A file that already exists with the expected SHA-256 is reused, so an unchanged package
        // is not fetched again.
        boolean downloadNecessary = true;
        File targetFile = new File(App.getInstance().getFilesDir(), fileName);
        if (targetFile.exists()) {
            boolean shaValid = DigestHelper.verifySha256(fileHash, targetFile);
            if (shaValid) {
                downloadNecessary = false;
            }
        }
        if (downloadNecessary) {
            if (targetFile.exists()) {
                // An existing file whose hash did not match is removed before the new bytes are
                // written.
                targetFile.delete();
            }
            byte[] bytes = ByteStringDecoder.decode(client.fetchMeterUpdatePackageFile(progressReporter, syncId).fileData);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(targetFile);
                output.write(bytes);
            } finally {
                if (output != null) {
                    try {
                        // Errors from close are swallowed. The hash check below still catches bad
                        // content on disk.
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The check runs on the written file. A mismatch deletes the file and throws, which
            // aborts execute before the row is created or updated.
            boolean fileValid = DigestHelper.verifySha256(fileHash, targetFile);
            if (!fileValid) {
                // remove it
                targetFile.delete();
                AppLog.logVerbose("MeterUpdatePackagesSyncOperation", "Invalid fileHash for fileHexData: " + fileName);
                throw new ApiStatusException("Invalid meter update package fileHexData retrieved from server - fileHash mismatch");
            }
        }
    }
}
