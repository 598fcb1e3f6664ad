/*
 * Keeps mbus frame format signatures in the database and supplies them to PacketAssembler.
 * loadSignatures reads all stored signatures with their data records, turns them into Telegram
 * objects, loads them into the assembler cache and registers this object as a frame listener. From
 * then on, onFrame stores each frame whose encoded raw data is not yet in the table, along with
 * its data records, inside a savepoint. unregister removes the listener again. The database field
 * has to be set before either method runs; the constructor asks the app database to inject it.
 */
package com.selvomex.readyapp.orderexecution;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.model.DataRecordDb;
import com.selvomex.readyapp.db.model.FormatSignatureDb;

import app.util.AppLog;
import mbus.usb.PacketAssembler;
import meter.decode.values.DataRecord;
import meter.decode.values.Telegram;
import meter.base.ByteStringDecoder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores mbus frame format signatures in the database and loads them into the packet assembler.
 */
public class FormatSignatureManager implements PacketAssembler.FrameListener {

    private static final String TAG = "FormatSignatureManager";

    /**
     * Package-private so that FormatSignatureManagerInjector can set it.
     */
    PersistenceManager database;

    /**
     * The context must be the App instance itself, otherwise the cast throws ClassCastException.
     */
    public FormatSignatureManager(Context context) {
        final App application = (App) context;
        application.getAppDatabase().inject(this);
    }

    /**
     * An exception before loadCache means nothing is loaded and no listener is added; the error is
     * only logged.
     */
    public void loadSignatures() {
        try {

            final List signatures = database.getTypedDao(FormatSignatureDb.class).queryForAll();
            if (signatures != null) {
                final List<Telegram> knownSignatures = new ArrayList<Telegram>();
                for (FormatSignatureDb signature : (List<FormatSignatureDb>) signatures) {
                    final List<DataRecord> records = toDataRecords(signature.dataRecords);
                    // The stored checksum string is turned back into bytes with ByteStringDecoder
                    // and paired with its records.
                    knownSignatures.add(new Telegram(ByteStringDecoder.decode(signature.signatureChecksum), records));
                }

                PacketAssembler.loadCache(knownSignatures);
                PacketAssembler.addListener(this);
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "Error initializing format signatures from database", e);
        }
    }

    public void unregister() {
        PacketAssembler.removeListener(this);
    }

    /**
     * Rebuilds records in the collection's order, mapping dataBytesCount, dib and vib onto the
     * DataRecord constructor.
     */
    private List<DataRecord> toDataRecords(ForeignCollection<DataRecordDb> dataRecords) {
        final List<DataRecord> records = new ArrayList<>();
        for (DataRecordDb record : dataRecords) {
            records.add(new DataRecord(record.dataBytesCount, record.dib, record.vib));
        }
        return records;
    }

    /**
     * A signature already stored under the same encoded raw data is skipped. A new one is written
     * first, then each record is linked to it, all inside one savepoint, so an SQLException rolls
     * the whole set back instead of leaving a signature with only some of its records.
     */
    @Override
    public void onFrame(Telegram telegram) {
        try {
            final List list = database.getTypedDao(FormatSignatureDb.class).queryForEq("format_signature_id", ByteStringDecoder.encode(telegram.rawData));
            if (list == null || list.size() <= 0) {
                final ConnectionSource dbh = database.getHelper().getConnectionSource();
                final DatabaseConnection connection = dbh.getReadWriteConnection(null);
                final Savepoint save = connection.setSavePoint("CREATE_SIGNATURE");
                try {
                    final FormatSignatureDb signature = new FormatSignatureDb();
                    signature.signatureChecksum = ByteStringDecoder.encode(telegram.rawData);
                    database.getDao(FormatSignatureDb.class).create(signature);
                    final RecordDao<DataRecordDb, Integer> dao = database.getDao(DataRecordDb.class);
                    for (DataRecord r : telegram.records) {
                        final DataRecordDb dr = new DataRecordDb();
                        dr.formatSignature = signature;
                        // Field mapping mirrors toDataRecords: dataFieldCode goes to
                        // dataBytesCount, difBytes to dib, and vifBytes to vib.
                        dr.dataBytesCount = r.dataFieldCode;
                        dr.dib = r.difBytes;
                        dr.vib = r.vifBytes;
                        dao.create(dr);
                    }
                    connection.commit(save);
                } catch (SQLException e) {
                    connection.rollback(save);
                    AppLog.logError(TAG, "Error initializing format signatures from database", e);
                }
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "Error initializing format signatures from database", e);
        }
    }

}
