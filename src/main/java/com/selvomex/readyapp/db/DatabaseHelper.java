/*
 * Creates, upgrades and resets the app's SQLite schema through ORMLite, and loads the
 * format-string tables from a raw SQL resource. A new database gets every table created in
 * onCreate. An older one goes through onUpgrade, which reloads the format strings and then runs
 * one step per schema version, in order, up to the version given to the constructor. Each step
 * changes tables through ORMLite, TableMigrator or raw SQL. Several steps copy or rewrite rows
 * with cursor loops and ContentValues. The PersistenceManager passed in is the shared state beside
 * the database: it supplies the cipher for encrypting and decrypting stored values, and it holds
 * sync sequence numbers and a unit preference that some steps reset or rewrite.
 */
package com.selvomex.readyapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Change;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.DataRecordDb;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.FormatSignatureDb;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Location2;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.MeasurePoint;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.db.model.PresentationProperty;
import com.selvomex.readyapp.db.model.Receipt;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.reading.calc.LoggerValues;
import com.selvomex.readyapp.sync.RegisterMobileManagerImpl;
import com.selvomex.readyapp.util.SimpleDateUtils;
import com.selvomex.readyapp.util.TableMigrator;
import com.selvomex.readyapp.util.TextUtils2;
import app.util.AppLog;
import f.b.b.match.ObisCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * Pattern that renders a date as year, month and day digits run together; calculateLoggerTime
     * parses the result as an int to build logger ids for rows that are not non-delta volume
     * readings.
     */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Source of the StringCipher used by the version 11 migration and the key-value store written
     * by the sync-reset and unit-normalising steps; it must be set before any upgrade runs.
     */
    private final PersistenceManager settings;

    /**
     * Passes no cursor factory and schema version 19. The open-helper base calls onCreate for a
     * database with no version and onUpgrade when the stored version is lower than 19.
     */
    public DatabaseHelper(Context context, final String databaseName, PersistenceManager settings) {
        super(context, databaseName, null, 19);
        this.settings = settings;
    }

    /**
     * Upgrade the database 9 -> 10.
     */
    private void upgradeToVersion10(SQLiteDatabase database, ConnectionSource connectionSource) {
        // The whole step runs in one transaction. endTransaction in the finally commits only if
        // setTransactionSuccessful was reached, and any SQLException is logged and rethrown
        // unchecked so the open fails.
        try {
            database.beginTransaction();

            TableMigrator.upgradeTable(database, connectionSource, Meter.class, null);
            // Gives every existing meter measure_point 1 once the column exists. When the 10->11
            // step follows in the same pass, convertMetersToMeasurePoints selects meters whose
            // measure_point is not null, so each of these meters becomes one measure point with
            // syncid "1".
            database.execSQL("UPDATE meter SET measure_point = 1;");
            TableMigrator.upgradeTable(database, connectionSource, MeterOrderStatus.class, null);
            // The IfNotExists variants let the step pass when a table is already there, instead of
            // failing the upgrade.
            TableUtils.createTableIfNotExists(connectionSource, MeterExchange.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, MeterExchangeImageRelation.class);
            TableUtils.createTableIfNotExists(connectionSource, Receipt.class);

            database.setTransactionSuccessful();

            AppLog.logInfo(TAG, "Database upgraded to version 10");

        } catch (SQLException e) {
            AppLog.logError(TAG, "Can't upgrade database to version 10", e);
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Upgrade the database 10 -> 11.
     * Create and populate a MeasurePoint table for existing meters.
     */
    private void upgradeToVersion11(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Catches Exception rather than only SQLException, so failures from the cipher or the
        // cursor loops below are also logged and rethrown, and the transaction is rolled back.
        try {
            database.beginTransaction();

            // MeterExchange is upgraded before migrateMeterExchanges, which writes customer and
            // location columns into meterExchange rows; those columns have to be in the table by
            // then.
            TableMigrator.upgradeTable(database, connectionSource, Group.class, null);
            TableMigrator.upgradeTable(database, connectionSource, MeterExchange.class, null);

            // The measure_point table must exist before convertMetersToMeasurePoints inserts into
            // it.
            TableUtils.createTableIfNotExists(connectionSource, MeasurePoint.class);

            // Both row migrations read the meter table (measure_point, location_id, syncid) before
            // rebuildMeterTable replaces it.
            convertMetersToMeasurePoints(database);

            migrateMeterExchanges(database, connectionSource);

            rebuildMeterTable(database, connectionSource);

            // drop meter_property table
            try {
                // A failed DROP, for example when the table is absent, is swallowed so the rest of
                // the transaction can still commit.
                database.execSQL("DROP TABLE meter_property");
            } catch (Exception e) {
                AppLog.logTrace(TAG, "Unable to drop meter_property table, ignoring.");
            }

            database.setTransactionSuccessful();

            AppLog.logInfo(TAG, "Database upgraded to version 11");
        } catch (Exception e) {
            AppLog.logError(TAG, "Can't upgrade database to version 11", e);
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rewrites each meterExchange row in place. Both serial numbers are encrypted, and the
     * customer and location columns are filled from the meter whose syncid equals the lookup
     * serial. The lookup uses the plaintext serials read before encryption. For example, a row in
     * state 4 with old serial A and new serial B takes its customer and location from the meter
     * with syncid B; in any other state it uses A. If no meter matches, only the encrypted serials
     * are written, because both helpers then return empty ContentValues.
     */
    private void migrateMeterExchanges(SQLiteDatabase database, ConnectionSource connectionSource) {
        Cursor query = database.rawQuery("SELECT * FROM meterExchange", null);
        if(query != null) {
            try {
                if(query.moveToFirst()) {
                    int count = query.getCount();
                    if(count > 0) {
                        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Upgrading %d meter exchanges", count));

                        // The cipher is fetched once and reused for every row, including inside
                        // loadLocationValues.
                        StringCipher cipher = settings.getCipher();

                        do {
                            // encrypt meter exchange's meter serial numbers
                            int id = query.getInt(query.getColumnIndexOrThrow("_id"));
                            String oldSerialNumber = query.getString(query.getColumnIndexOrThrow("old_meter_serial_number"));
                            String newSerialNumber = query.getString(query.getColumnIndexOrThrow("new_meter_serial_number"));
                            int state = query.getInt(query.getColumnIndexOrThrow("state"));

                            ContentValues cv = new ContentValues();
                            cv.put("old_meter_serial_number", cipher.encrypt(oldSerialNumber));
                            cv.put("new_meter_serial_number", cipher.encrypt(newSerialNumber));

                            // update customer info based on serial number
                            // in state 4 the new serial number is used for the customer info lookup
                            String serialNumberForLookup = state == 4 ? newSerialNumber : oldSerialNumber;
                            // putAll copies only the keys the lookup found, so a missing customer
                            // leaves the row's existing customer columns untouched.
                            cv.putAll(loadCustomerInfo(database, serialNumberForLookup));

                            // update location data
                            cv.putAll(loadLocationValues(database, cipher, serialNumberForLookup));

                            // Matches the row by its _id, read before any columns were changed.
                            database.update("meterExchange", cv, "_id = ?", new String[] { String.valueOf(id) });
                        } while (query.moveToNext());
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when an encrypt or update call
                // throws partway through the loop.
                if(query != null) {
                    query.close();
                }
            }
        }
    }

    /**
     * Builds two parallel lists in which position i of newCols is filled from position i of
     * oldCols. The two lists must stay the same length and order. meter_type_name is copied twice,
     * into internal_meter_type and into meter_type. Any other column of the new table is left to
     * its SQL default, and any old column not listed is not carried over.
     */
    private void rebuildMeterTable(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException {
        // Maps each column of the new meter table to the old column its data is copied from
        List<String> newCols = new ArrayList<String>();
        List<String> oldCols = new ArrayList<String>();

        newCols.add("_id");
        oldCols.add("_id");

        newCols.add("syncid");
        oldCols.add("syncid");

        newCols.add("version");
        oldCols.add("version");

        newCols.add("encryption_key");
        oldCols.add("encryption_key");

        newCols.add("internal_meter_type");
        oldCols.add("meter_type_name");

        newCols.add("serial_number");
        oldCols.add("serial_number");

        newCols.add("gateway_serial_number");
        oldCols.add("gateway_serial_number");

        newCols.add("customer_id");
        oldCols.add("customer_id");

        newCols.add("location_id");
        oldCols.add("location_id");

        newCols.add("updatedLatitude");
        oldCols.add("updatedLatitude");

        newCols.add("updatedLongitude");
        oldCols.add("updatedLongitude");

        newCols.add("device_type");
        oldCols.add("device_type");

        newCols.add("modified");
        oldCols.add("modified");

        newCols.add("location_modified");
        oldCols.add("location_modified");

        newCols.add("measure_point");
        oldCols.add("measure_point");

        newCols.add("meter_type");
        oldCols.add("meter_type_name");

        // Yields "INSERT INTO new_meter (_id,syncid,...) SELECT _id,syncid,... from temp_meter",
        // so it relies on upgradeTable holding the old rows in temp_meter and the new layout in
        // new_meter when it runs this statement.
        String insertStatement = String.format("INSERT INTO new_meter (%s) SELECT %s from temp_meter", TableMigrator.join(newCols, ","), TableMigrator.join(oldCols, ","));

        // Unlike the other upgradeTable calls, which pass null, this one passes the custom column
        // mapping.
        TableMigrator.upgradeTable(database, connectionSource, Meter.class, insertStatement);
    }

    private void upgradeToVersion13(SQLiteDatabase database, ConnectionSource connectionSource) {
        // The inner finally ends the transaction before the outer catch runs, so the rollback
        // happens before the error is logged and rethrown.
        try {
            database.beginTransaction();

            try {
                TableUtils.createTableIfNotExists(connectionSource, OrderCommandOption.class);
                TableUtils.createTableIfNotExists(connectionSource, Order.class);
                TableUtils.createTableIfNotExists(connectionSource, OrderMeterRelation.class);
                TableUtils.createTableIfNotExists(connectionSource, OrderCommand.class);
                TableUtils.createTableIfNotExists(connectionSource, OrderCommandStatus.class);
                TableUtils.createTableIfNotExists(connectionSource, FrequencyLicense.class);
                // OrderExecution is upgraded before disableC2Readings, which sets its
                // c2_readings_enabled column.
                TableMigrator.upgradeTable(database, connectionSource, OrderExecution.class, null);
                disableC2Readings(database);
                TableMigrator.upgradeTable(database, connectionSource, InfoCodeDb.class, null);
                TableUtils.createTableIfNotExists(connectionSource, DeviceInventory.class);
                // Meter is upgraded before applyConsumptionTypes and markMetersElectronicallyRead,
                // which write the consumption_type and electronically_read columns.
                TableMigrator.upgradeTable(database, connectionSource, Meter.class, null);
                applyConsumptionTypes(database);
                markMetersElectronicallyRead(database);
                // Touches logger_register_value and register_value, which earlier steps and
                // onCreate already provide.
                normalizeVolumeUnits(database);
                TableMigrator.upgradeTable(database, connectionSource, MeterOrderStatus.class, null);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 13", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeToVersion14(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.beginTransaction();

            try {
                TableMigrator.upgradeTable(database, connectionSource, Order.class, null);
                // Every existing order gets is_user_canceled 0 right after the column is added.
                // The table name is quoted because ORDER is an SQL keyword.
                database.execSQL("UPDATE 'order' SET is_user_canceled = 0");

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 14", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeToVersion15(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.beginTransaction();

            try {
                // Only adds the two new tables; no existing rows change.
                TableUtils.createTableIfNotExists(connectionSource, Location2.class);
                TableUtils.createTableIfNotExists(connectionSource, Infrastructure.class);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 15", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeToVersion16(SQLiteDatabase database, ConnectionSource connectionSource) {
        // No catch is needed because nothing here declares java.sql.SQLException. A failing
        // execSQL throws Android's unchecked SQLException, and the finally rolls the transaction
        // back without marking it successful.
        database.beginTransaction();

        try {
            // Rewrites the code only in register_value; logger_register_value rows keep the old
            // code.
            replaceObisCode(database, "0.1.96.50.0.255", "8.1.173.0.0.255");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void upgradeToVersion17(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.beginTransaction();

            try {
                TableUtils.createTableIfNotExists(connectionSource, MTUConfiguration.class);
                TableUtils.createTableIfNotExists(connectionSource, Change.class);
                TableUtils.createTableIfNotExists(connectionSource, MeterDataPointSelvomexUniqueIdentificationUpdate.class);
                TableUtils.createTableIfNotExists(connectionSource, MeterDataPointSelvomexUniqueIdentification.class);
                TableUtils.createTableIfNotExists(connectionSource, MTUInfoCode.class);
                TableUtils.createTableIfNotExists(connectionSource, MtuMeterMap.class);

                TableMigrator.upgradeTable(database, connectionSource, Gateway.class, null);

                // Existing gateways take their syncid as the value of the new serial_number
                // column.
                database.execSQL("UPDATE Gateway SET serial_number = syncid");

                // Resets the stored gateway delta-sync sequence number to 0 in settings. Settings
                // are not part of the SQLite transaction, so a rollback does not undo this. The
                // 17->18 step writes the same key again as a long.
                settings.setInt("delta_sync_update_seq_no_gateway", 0);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 17", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Serves as the 17->18 step; it changes no table and only stores 0 for the gateway sequence
     * number.
     */
    private void resetGatewaySyncSeqNo(SQLiteDatabase database, ConnectionSource connectionSource) {
        settings.setLong("delta_sync_update_seq_no_gateway", 0L);
    }

    private void upgradeToVersion19(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.beginTransaction();

            try {
                TableMigrator.upgradeTable(database, connectionSource, OrderCommandOption.class, null);
                // Each copy runs before the replace that follows it; the other way round, the copy
                // would overwrite the replaced value.
                database.execSQL("UPDATE order_command_option SET device_inventory_filter = device_type_filter");
                // Only rows whose filter is exactly the old literal get the new pattern; all other
                // filters keep the copied value. In the Java literal "\\w" becomes \w in the SQL
                // text.
                database.execSQL("UPDATE order_command_option SET device_inventory_filter = '^250[1-4]\\w{4}-7030\\w{4}$' WHERE device_inventory_filter = '^7030.*'");
                // OrderCommand gets the same copy-then-replace on its own option_ columns, so
                // commands already built from an option carry the same filter as the option.
                TableMigrator.upgradeTable(database, connectionSource, OrderCommand.class, null);
                database.execSQL("UPDATE order_command SET option_device_inventory_filter = option_device_type_filter");
                database.execSQL("UPDATE order_command SET option_device_inventory_filter = '^250[1-4]\\w{4}-7030\\w{4}$' WHERE option_device_inventory_filter = '^7030.*'");

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 19", e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate called");

        try {
            TableUtils.createTable(connectionSource, FormatSignatureDb.class);
            TableUtils.createTable(connectionSource, DataRecordDb.class);
            TableUtils.createTable(connectionSource, InfoCodeDb.class);
            TableUtils.createTable(connectionSource, Group.class);
            TableUtils.createTable(connectionSource, GroupMeterRelation.class);
            TableUtils.createTable(connectionSource, Meter.class);
            TableUtils.createTable(connectionSource, MeterOrderStatus.class);
            TableUtils.createTable(connectionSource, OrderExecution.class);
            TableUtils.createTable(connectionSource, RegisterValue.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Customer.class);
            TableUtils.createTable(connectionSource, Gateway.class);
            TableUtils.createTable(connectionSource, MeterUpdatePackage.class);
            TableUtils.createTable(connectionSource, LoggerRegisterValue.class);
            TableUtils.createTable(connectionSource, PresentationProperty.class);
            TableUtils.createTable(connectionSource, DeviceInventory.class);
            TableUtils.createTable(connectionSource, MeterExchange.class);
            TableUtils.createTable(connectionSource, Image.class);
            TableUtils.createTable(connectionSource, MeterExchangeImageRelation.class);
            TableUtils.createTable(connectionSource, Receipt.class);
            TableUtils.createTable(connectionSource, MeasurePoint.class);
            TableUtils.createTable(connectionSource, OrderCommandOption.class);
            TableUtils.createTable(connectionSource, Order.class);
            TableUtils.createTable(connectionSource, OrderMeterRelation.class);
            TableUtils.createTable(connectionSource, OrderCommand.class);
            TableUtils.createTable(connectionSource, OrderCommandStatus.class);
            TableUtils.createTable(connectionSource, FrequencyLicense.class);
            TableUtils.createTable(connectionSource, Location2.class);
            TableUtils.createTable(connectionSource, Infrastructure.class);
            TableUtils.createTable(connectionSource, MTUConfiguration.class);
            TableUtils.createTable(connectionSource, Change.class);
            TableUtils.createTable(connectionSource, MeterDataPointSelvomexUniqueIdentificationUpdate.class);
            TableUtils.createTable(connectionSource, MeterDataPointSelvomexUniqueIdentification.class);
            TableUtils.createTable(connectionSource, MTUInfoCode.class);
            TableUtils.createTable(connectionSource, MtuMeterMap.class);

            // Has to come after the FormatSignatureDb and DataRecordDb tables exist, because
            // reloadFormatStrings first deletes from them.
            reloadFormatStrings(database);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the upgrade step of each version from oldVersion up to newVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The open-helper base runs this inside its own transaction, so each step's transaction
        // nests in it. A RuntimeException from any step rolls back every step of this pass and
        // leaves the stored version unchanged.
        AppLog.logDebug(TAG, "onUpgrade called. oldVersion=" + oldVersion + ", newVersion=" + newVersion);

        // reload the format strings before migrating
        reloadFormatStrings(database);

        // Value v runs the step that takes the schema from v to v+1. For example, oldVersion 15
        // and newVersion 19 visit 15, 16, 17 and 18, which call upgradeToVersion16,
        // upgradeToVersion17, resetGatewaySyncSeqNo and upgradeToVersion19. Values with no case,
        // such as 0 or 19 and above, do nothing.
        for (int version = oldVersion; version < newVersion; version++) {
            switch (version) {
                case 1:
                    upgradeToVersion2(database, connectionSource);
                    break;
                case 2:
                    upgradeToVersion3(database, connectionSource);
                    break;
                case 3:
                    upgradeToVersion4(database, connectionSource);
                    break;
                case 4:
                    upgradeToVersion5(database, connectionSource);
                    break;
                case 5:
                    upgradeToVersion6(database, connectionSource);
                    break;
                case 6:
                    upgradeToVersion7(database, connectionSource);
                    break;
                case 7:
                    upgradeToVersion8(database, connectionSource);
                    break;
                case 8:
                    upgradeToVersion9(database, connectionSource);
                    break;
                case 9:
                    upgradeToVersion10(database, connectionSource);
                    break;
                case 10:
                    upgradeToVersion11(database, connectionSource);
                    break;
                case 11:
                    // 11->12 changes no table; it only resets the measure point sequence number in
                    // settings.
                    resetMeasurePointSeqNo();
                    break;
                case 12:
                    upgradeToVersion13(database, connectionSource);
                    break;
                case 13:
                    upgradeToVersion14(database, connectionSource);
                    break;
                case 14:
                    upgradeToVersion15(database, connectionSource);
                    break;
                case 15:
                    upgradeToVersion16(database, connectionSource);
                    break;
                case 16:
                    upgradeToVersion17(database, connectionSource);
                    break;
                case 17:
                    resetGatewaySyncSeqNo(database, connectionSource);
                    break;
                case 18:
                    upgradeToVersion19(database, connectionSource);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Upgrade the database 1 -> 2.
     * Rebuilds register_value with read out source, read time, delta flag and readout sequence index columns.
     */
    private void upgradeToVersion2(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs before the transaction and outside SQLite, so a later failure in this step does not
        // undo it.
        RegisterMobileManagerImpl.clearSettings(settings);

        try {
            database.beginTransaction();
            try {
                try {
                    // Makes sure register_value exists so the rename below has a table to move;
                    // any error here is ignored.
                    TableUtils.createTableIfNotExists(connectionSource, RegisterValue.class);
                } catch (Exception e) {
                    // Ignore
                }
                // Rename the table, change structure, copy all data before dropping the old table
                database.execSQL("ALTER table register_value RENAME TO temp_register_value");
                // The old table has just been renamed away, so this creates register_value fresh
                // with the current layout, which is then renamed to new_register_value to free the
                // name again.
                TableUtils.createTableIfNotExists(connectionSource, RegisterValue.class);
                database.execSQL("ALTER table register_value RENAME TO new_register_value");

                // Copy over all data from the old table
                database.execSQL("INSERT INTO new_register_value (value,meter_order_status_id,obis_code,unit,_id,read_out_source,read_time,is_delta,readout_sequence_index) " +
                        "SELECT value,meter_order_status_id,obis_code,unit,_id, 0,'NA', 'false', 0 " +
                        "from temp_register_value");

                database.execSQL("DROP table temp_register_value");
                // Once the old copy is dropped, the rebuilt table takes back the name
                // register_value.
                database.execSQL("ALTER table new_register_value RENAME TO register_value");

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 2", e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Upgrade the database 2 -> 3.
     */
    private void upgradeToVersion3(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Uses TableMigrator with no custom statement. These single-table steps open no
            // transaction of their own.
            TableMigrator.upgradeTable(database, connectionSource, Location.class, null);
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 3", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrade the database 3 -> 4.
     */
    private void upgradeToVersion4(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableMigrator.upgradeTable(database, connectionSource, Meter.class, null);
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 4", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrade the database 4 -> 5.
     */
    private void upgradeToVersion5(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableMigrator.upgradeTable(database, connectionSource, RegisterValue.class, null);
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 5", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrade the database 5 -> 6.
     */
    private void upgradeToVersion6(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableMigrator.upgradeTable(database, connectionSource, Location.class, null);
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 6", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrade the database 6 -> 7.
     * Upgrades the meter table and creates the Gateway table.
     */
    private void upgradeToVersion7(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableMigrator.upgradeTable(database, connectionSource, Meter.class, null);
            // Plain createTable fails if a Gateway table already exists, which aborts the upgrade
            // through the rethrow below.
            TableUtils.createTable(connectionSource, Gateway.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 7", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrade the database 7 -> 8.
     * Rebuilds register_value, converting the old rows with the db_upgrade_8_convert_registervalues script.
     */
    private void upgradeToVersion8(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.beginTransaction();
            try {
                // Same rename-create-rename sequence as the 1->2 step, so both the old rows and
                // the new layout are present while the conversion script runs.
                database.execSQL("ALTER table register_value RENAME TO temp_register_value");
                TableUtils.createTableIfNotExists(connectionSource, RegisterValue.class);
                database.execSQL("ALTER table register_value RENAME TO new_register_value");
                // The script runs between the renames and the drop, so it sees temp_register_value
                // and the empty new_register_value; any row it does not copy is lost when
                // temp_register_value is dropped.
                executeSqlScript(App.getInstance(), database, R.raw.db_upgrade_8_convert_registervalues);
                database.execSQL("DROP table temp_register_value");
                database.execSQL("ALTER table new_register_value RENAME TO register_value");

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't upgrade database to ver. 8", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrade the database 8 -> 9.
     * Remaps obis codes and moves logger readings from register_value to logger_register_value.
     */
    private void upgradeToVersion9(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.beginTransaction();

            try {
                // Remapping runs before the register rows are read, so the copied logger rows
                // already carry the new codes.
                remapObisCodes(database);

                TableUtils.createTable(connectionSource, MeterUpdatePackage.class);
                TableUtils.createTable(connectionSource, LoggerRegisterValue.class);
                TableUtils.createTable(connectionSource, PresentationProperty.class);

                // Both maps are keyed by meter_order_status._id and are filled from the same rows
                // of that table.
                Map<Integer, Integer> meterIdMap = loadMeterIdMap(database);
                AppLog.logInfo(TAG, String.format(Locale.getDefault(), "Generated meterIdMap with %d entries.", meterIdMap.size()));

                Map<Integer, Integer> orderExecutionIdMap = loadOrderExecutionIdMap(database);
                AppLog.logInfo(TAG, String.format(Locale.getDefault(), "Generated orderExecutionIdMap with %d entries.", orderExecutionIdMap.size()));

                // Selects every row whose read_out_source is not "0", the same condition the
                // delete below uses. Ascending read_time means earlier readings are inserted
                // first, so when a later row fails to insert it is the one counted as a duplicate.
                Cursor cursor = database.rawQuery(
                        "SELECT * FROM register_value WHERE read_out_source <> ? ORDER BY read_time ASC",
                        new String[]{"0"});

                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    List<LoggerRegisterRow> newRows = null;

                    if (count > 0) {
                        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Converting %d entries from RegisterValues to LoggerRegisterValues", count));
                        newRows = new ArrayList<LoggerRegisterRow>(count);
                        int missingMeterIds = 0;
                        int missingOrderExecutionIds = 0;

                        do {
                            LoggerRegisterRow registerRow = new LoggerRegisterRow();
                            int meterOrderStatusId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_order_status_id"));

                            // A row whose status id has no entry is skipped. continue in a
                            // do-while jumps to the moveToNext condition, so the loop still
                            // advances.
                            if (meterIdMap.containsKey(meterOrderStatusId)) {
                                registerRow.meterId = meterIdMap.get(meterOrderStatusId);
                            } else {
                                missingMeterIds += 1;
                                continue;
                            }

                            registerRow.loggerType = LoggerType.DayLogger;
                            registerRow.obisCode = cursor.getString(cursor.getColumnIndexOrThrow("obis_code"));
                            // Removes every "Z" from the stored read time before it is parsed and
                            // stored as logger_time.
                            registerRow.readTime = cursor.getString(cursor.getColumnIndexOrThrow("read_time")).replace("Z", "");
                            registerRow.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                            registerRow.unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
                            registerRow.originValue = cursor.getString(cursor.getColumnIndexOrThrow("origin_value"));
                            registerRow.originScale = cursor.getInt(cursor.getColumnIndexOrThrow("origin_scale"));
                            registerRow.originUnit = cursor.getString(cursor.getColumnIndexOrThrow("origin_unit"));
                            // is_delta is read as an integer; any non-zero value counts as true.
                            registerRow.isDelta = cursor.getInt(cursor.getColumnIndexOrThrow("is_delta")) != 0;

                            if (orderExecutionIdMap.containsKey(meterOrderStatusId)) {
                                registerRow.orderExecutionId = orderExecutionIdMap.get(meterOrderStatusId);
                            } else {
                                missingOrderExecutionIds += 1;
                                continue;
                            }

                            // The logger id is derived from the read time and, for non-delta
                            // volume rows, also from origin_value; see calculateLoggerTime.
                            registerRow.loggerId = calculateLoggerTime(registerRow);
                            newRows.add(registerRow);
                        } while (cursor.moveToNext());
                        cursor.close();

                        if (missingMeterIds > 0) {
                            AppLog.logVerbose(TAG, String.format(Locale.getDefault(), "%d missing meterIds", missingMeterIds));
                        }

                        if (missingOrderExecutionIds > 0) {
                            AppLog.logVerbose(TAG, String.format(Locale.getDefault(), "%d missing orderExecution.id", missingOrderExecutionIds));
                        }
                    } else {
                        AppLog.logDebug(TAG, "There is no RegisterValues to migrate!");
                        cursor.close();
                    }

                    // newRows stays null only when the cursor had no rows; in that case nothing is
                    // inserted or deleted.
                    if (newRows != null) {
                        int duplicates = 0;
                        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Starting insert of %d new LoggerRegisterValues.", newRows.size()));
                        for (LoggerRegisterRow row : newRows) {
                            ContentValues cv = new ContentValues();
                            // Column names are written exactly as the table defines them,
                            // including order_exection_id.
                            cv.put("order_exection_id", row.orderExecutionId);
                            cv.put("meter_id", row.meterId);
                            cv.put("logger_type", row.loggerType.toString());
                            cv.put("logger_id", row.loggerId);
                            cv.put("logger_time", row.readTime);
                            cv.put("obis_code", row.obisCode);
                            cv.put("value", row.value);
                            cv.put("unit", row.unit);
                            cv.put("origin_value", row.originValue);
                            cv.put("origin_scale", row.originScale);
                            cv.put("origin_unit", row.originUnit);
                            cv.put("is_delta", row.isDelta);

                            try {
                                // insertOrThrow throws on a failed insert. Each failure is counted
                                // as a duplicate and skipped, and the loop goes on with the next
                                // row.
                                database.insertOrThrow("logger_register_value", null, cv);
                            } catch (Exception e) {
                                duplicates += 1;
                            }
                        }

                        if (duplicates > 0) {
                            AppLog.logVerbose(TAG, String.format(Locale.getDefault(), "%d duplicates removed during migration insert.", duplicates));
                        }

                        AppLog.logInfo(TAG, "Deleting old rows from Registers values");
                        // Deletes every logger-style row from register_value, including those
                        // skipped above for a missing id; those rows are not kept anywhere.
                        int deletedRows = database.delete("register_value", "read_out_source <> ?", new String[]{"0"});

                        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Deleted %d rows from RegisterValues.", deletedRows));

                        // Finds the meter_order_status rows whose order execution now has rows in
                        // logger_register_value.
                        Cursor cursor1 = database.rawQuery("SELECT DISTINCT meter_order_status._id FROM meter_order_status INNER JOIN logger_register_value ON logger_register_value.order_exection_id = meter_order_status.order_exection_id;", null);

                        if (cursor1 != null && cursor1.moveToFirst()) {
                            Map<Integer, Integer> meterOrderStatusIds = new HashMap<Integer, Integer>();

                            do {
                                Integer key = cursor1.getInt(0);

                                if (orderExecutionIdMap.containsKey(key)) {
                                    meterOrderStatusIds.put(key, orderExecutionIdMap.get(key));
                                }
                            } while (cursor1.moveToNext());
                            cursor1.close();

                            List<Integer> migratedOrderExecutionIds = new ArrayList<Integer>();
                            AppLog.logInfo(TAG, "Number of order_execution_id's that now is moved to loggerRegisterValues: " + meterOrderStatusIds.size());

                            // Each distinct order execution id is deleted once, and the delete
                            // removes all status rows of that execution. For example, status ids 5
                            // and 6 both mapped to execution 2 give {5:2, 6:2}, and one delete for
                            // execution 2 removes both rows.
                            for (int orderExecutionId : meterOrderStatusIds.values()) {
                                if (!migratedOrderExecutionIds.contains(orderExecutionId)) {
                                    migratedOrderExecutionIds.add(orderExecutionId);
                                    AppLog.logDebug(TAG, "Deleting obsolete meter_order_status where order_execution_id is: " + orderExecutionId);
                                    deletedRows = database.delete("meter_order_status", "order_exection_id = ?", new String[]{"" + orderExecutionId});
                                    AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Deleted %d rows from meter_order_status.", deletedRows));
                                }
                            }
                        } else if (cursor1 != null) {
                            cursor1.close();
                        }
                    }
                } else {
                    if (cursor == null) {
                        AppLog.logVerbose(TAG, "Failed to read register_value list while upgrading database from 8 to 9");
                    } else {
                        AppLog.logDebug(TAG, "There is no data to upgrade in the database from 8 to 9");
                        cursor.close();
                    }
                }

                // register_value is reshaped only after the loop has read origin_value,
                // origin_scale and origin_unit in their old layout.
                TableMigrator.upgradeTable(database, connectionSource, RegisterValue.class, null);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            AppLog.logInfo(TAG, "Database upgraded to version 9");

        } catch (SQLException e) {
            AppLog.logError(TAG, "Can't upgrade database to version 9", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds one converted reading between the cursor pass and the insert pass. All rows are
     * gathered first, so the cursor is closed before any row is written. toString shows the key
     * fields for logging.
     */
    private static class LoggerRegisterRow {
        public long orderExecutionId;
        public int meterId;
        public LoggerType loggerType;
        public long loggerId;
        public String readTime;
        public String obisCode;
        public String value;
        public String unit;
        public String originValue;
        public int originScale;
        public String originUnit;
        public boolean isDelta;

        @Override
        public String toString() {
            return isDelta + " " + meterId + " " + loggerType + " " + loggerId + " " + obisCode;
        }
    }

    /**
     * Sets the consumption type of each meter from its device type.
     */
    private void applyConsumptionTypes(SQLiteDatabase database) {
        // Each device type appears in only one statement, so the order of the updates does not
        // matter. Meters with any other device_type keep their current consumption_type.
        database.execSQL("UPDATE meter SET consumption_type = 'Heat' WHERE device_type IN ('HeatMeter','HeatMeterInlet')");
        database.execSQL("UPDATE meter SET consumption_type = 'VolumeCold' WHERE device_type IN ('ColdWaterMeter','WaterMeter')");
        database.execSQL("UPDATE meter SET consumption_type = 'VolumeHeat' WHERE device_type IN ('HotWaterMeter','WarmWaterMeter')");
        database.execSQL("UPDATE meter SET consumption_type = 'Cooling' WHERE device_type IN ('CoolingMeterOutlet','CoolingMeterInlet')");
        database.execSQL("UPDATE meter SET consumption_type = 'HeatCooling' WHERE device_type IN ('CombinedHeatCoolingMeter')");
        database.execSQL("UPDATE meter SET consumption_type = 'Pressure' WHERE device_type IN ('PressureMeter')");
        database.execSQL("UPDATE meter SET consumption_type = 'Electricity' WHERE device_type IN ('ElectricityMeter')");
        database.execSQL("UPDATE meter SET consumption_type = 'TemperatureHumidity' WHERE device_type IN ('RoomSensor')");
    }

    /**
     * Rewrites only the exact value 'Ft3', since SQLite compares text case-sensitively by default,
     * so other spellings stay as they are. The preferred-unit setting is changed only when it
     * equals "Ft3"; a missing key reads as "" and is left alone.
     */
    private void normalizeVolumeUnits(SQLiteDatabase database) {
        // replace Ft3 with ft3 in both logger_register_value and register_value
        database.execSQL("UPDATE logger_register_value SET origin_unit = 'ft3' WHERE origin_unit = 'Ft3'");
        database.execSQL("UPDATE logger_register_value SET unit = 'ft3' WHERE unit = 'Ft3'");
        database.execSQL("UPDATE register_value SET origin_unit = 'ft3' WHERE origin_unit = 'Ft3'");
        database.execSQL("UPDATE register_value SET unit = 'ft3' WHERE unit = 'Ft3'");

        if ("Ft3".equals(settings.getStringOrDefault("license_preferred_volume_unit", ""))) {
            settings.setString("license_preferred_volume_unit", "ft3");
        }
    }

    private void markMetersElectronicallyRead(SQLiteDatabase database) {
        // Applies to every meter, with no filter.
        database.execSQL("UPDATE meter SET electronically_read = 1 ");
    }

    /**
     * Finds the customer of the meter whose syncid equals the given serial and returns its name
     * and number as ContentValues keyed by the meterExchange column names. Only the first matching
     * row is used. With no match the ContentValues is empty. The values are copied as stored,
     * without encryption, unlike loadLocationValues.
     */
    private ContentValues loadCustomerInfo(SQLiteDatabase database, String serialNumber) {
        ContentValues cv = new ContentValues();

        Cursor query = database.rawQuery("SELECT customerName, customerNumber FROM customer as c JOIN meter as m ON c._id = m.customer_id WHERE m.syncid = ?", new String[] { serialNumber });
        if(query != null) {
            try {
                if(query.moveToFirst()) {
                    int count = query.getCount();
                    if(count > 0) {
                        String customerName = query.getString(query.getColumnIndexOrThrow("customerName"));
                        String customerNumber = query.getString(query.getColumnIndexOrThrow("customerNumber"));

                        cv.put("customerName", customerName);
                        cv.put("customerNumber", customerNumber);
                    }
                }
            } finally {
                if(query != null) {
                    query.close();
                }
            }
        }

        return cv;
    }

    /**
     * Disables C2 readings
     */
    private void disableC2Readings(SQLiteDatabase database) {
        // Applies to every order execution, with no filter.
        database.execSQL("UPDATE order_execution SET c2_readings_enabled = 0;");
    }

    /**
     * Maps each meter_order_status _id to its meter_id. An empty or unreadable table gives an
     * empty map, and then every register row in the version 9 step is counted as missing.
     */
    private Map<Integer, Integer> loadMeterIdMap(SQLiteDatabase database) {
        Map<Integer, Integer> meterIdMap = new HashMap<Integer, Integer>();
        Cursor cursor = database.rawQuery("SELECT _id, meter_id FROM meter_order_status", null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int statusId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int meterId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_id"));

                meterIdMap.put(statusId, meterId);
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return meterIdMap;
    }

    /**
     * Stores 0 as the measure point delta-sync sequence number; serves as the whole 11->12 step.
     */
    private void resetMeasurePointSeqNo() {
        settings.setLong("delta_sync_update_seq_no_measure_points", 0L);
    }

    /**
     * Maps each meter_order_status _id to its order_exection_id, over the same rows as
     * loadMeterIdMap.
     */
    private Map<Integer, Integer> loadOrderExecutionIdMap(SQLiteDatabase database) {
        Map<Integer, Integer> orderExecutionIdMap = new HashMap<Integer, Integer>();
        Cursor cursor = database.rawQuery("SELECT _id, order_exection_id FROM meter_order_status", null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int statusId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int orderExecutionId = cursor.getInt(cursor.getColumnIndexOrThrow("order_exection_id"));

                orderExecutionIdMap.put(statusId, orderExecutionId);
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return orderExecutionIdMap;
    }

    /**
     * Inserts one measure_point row per meter whose measure_point is set. The syncid is the
     * decimal text of that value, for example 1 becomes "1". location_id is decrypted before it is
     * stored, so measure_point holds it as plain text, and a null location_id stays null. A failed
     * insert throws out of the loop, and upgradeToVersion11 rolls back.
     */
    private void convertMetersToMeasurePoints(SQLiteDatabase database) {
        Cursor query = database.rawQuery("SELECT * FROM meter WHERE measure_point IS NOT NULL", null);

        if(query != null) {
            try {
                if(query.moveToFirst()) {
                    int count = query.getCount();
                    if(count > 0) {
                        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Converting %d meters to measure points", count));

                        do {
                            Long meterId = query.getLong(query.getColumnIndexOrThrow("_id"));
                            Long customerId = query.getLong(query.getColumnIndexOrThrow("customer_id"));
                            // location_id in meter is stored encrypted, as in loadLocationValues.
                            String locationIdEncrypted = query.getString(query.getColumnIndexOrThrow("location_id"));
                            String locationId = locationIdEncrypted != null ? settings.getCipher().decrypt(locationIdEncrypted) : null;
                            String version = query.getString(query.getColumnIndexOrThrow("version"));
                            Long measurePoint = query.getLong(query.getColumnIndexOrThrow("measure_point"));

                            ContentValues cv = new ContentValues();
                            cv.put("meter_id", meterId);
                            cv.put("customer_id", customerId);
                            cv.put("location_id", locationId);
                            cv.put("syncid", String.valueOf(measurePoint));
                            cv.put("version", version);

                            database.insertOrThrow("measure_point", null, cv);
                        } while (query.moveToNext());
                    }
                }
            } finally {
                if(query != null) {
                    query.close();
                }
            }
        }
    }

    /**
     * Resolves a meter by syncid, decrypts its location_id, and then reads that location's
     * address, city, latitude and longitude. Each of the four is encrypted for the meterExchange
     * row, and nulls stay null. The result is empty if the meter is missing, if its location id is
     * null or blank after decryption, or if no location has that id.
     */
    private ContentValues loadLocationValues(SQLiteDatabase database, StringCipher cipher, String serialNumber) {
        ContentValues cv = new ContentValues();

        Cursor query = database.rawQuery("SELECT location_id FROM meter WHERE syncid = ?", new String[] { serialNumber });
        if(query != null) {
            try {
                if(query.moveToFirst()) {
                    int count = query.getCount();
                    if(count > 0) {
                        String locationIdEncrypted = query.getString(query.getColumnIndexOrThrow("location_id"));
                        if(locationIdEncrypted != null) {
                            String locationId = cipher.decrypt(locationIdEncrypted);
                            if(!TextUtils2.isNullOrBlank(locationId)) {
                                Cursor locationsQuery = database.rawQuery("SELECT address, city, latitude, longitude FROM location WHERE _id = ?", new String[] { locationId });
                                if(locationsQuery != null) {
                                    try {
                                        if(locationsQuery.moveToFirst()) {
                                            int locationsCount = locationsQuery.getCount();
                                            if(locationsCount > 0) {
                                                String address = locationsQuery.getString(locationsQuery.getColumnIndexOrThrow("address"));
                                                String city = locationsQuery.getString(locationsQuery.getColumnIndexOrThrow("city"));
                                                String latitude = locationsQuery.getString(locationsQuery.getColumnIndexOrThrow("latitude"));
                                                String longitude = locationsQuery.getString(locationsQuery.getColumnIndexOrThrow("longitude"));

                                                cv.put("address", address != null ? cipher.encrypt(address) : null);
                                                cv.put("city", city != null ? cipher.encrypt(city) : null);
                                                cv.put("latitude", latitude != null ? cipher.encrypt(latitude) : null);
                                                cv.put("longitude", longitude != null ? cipher.encrypt(longitude) : null);
                                            }
                                        }
                                    } finally {
                                        if(locationsQuery != null) {
                                            locationsQuery.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                if(query != null) {
                    query.close();
                }
            }
        }

        return cv;
    }

    /**
     * Drops all tables and re-create them again.
     */
    public void resetDatabase() {
        // Drops with ignoreErrors set to true, so an absent table does not stop the rest. Any
        // exception during the drops or the re-creation is logged and not rethrown.
        try {
            ConnectionSource cs = getConnectionSource();
            TableUtils.dropTable(cs, DataRecordDb.class, true);
            TableUtils.dropTable(cs, FormatSignatureDb.class, true);
            TableUtils.dropTable(cs, Customer.class, true);
            TableUtils.dropTable(cs, Location.class, true);
            TableUtils.dropTable(cs, LoggerRegisterValue.class, true);
            TableUtils.dropTable(cs, RegisterValue.class, true);
            TableUtils.dropTable(cs, OrderExecution.class, true);
            TableUtils.dropTable(cs, MeterOrderStatus.class, true);
            TableUtils.dropTable(cs, PresentationProperty.class, true);
            TableUtils.dropTable(cs, DeviceInventory.class, true);
            TableUtils.dropTable(cs, Meter.class, true);
            TableUtils.dropTable(cs, GroupMeterRelation.class, true);
            TableUtils.dropTable(cs, Group.class, true);
            TableUtils.dropTable(cs, InfoCodeDb.class, true);
            TableUtils.dropTable(cs, Gateway.class, true);
            TableUtils.dropTable(cs, MeterExchange.class, true);
            TableUtils.dropTable(cs, Image.class, true);
            TableUtils.dropTable(cs, MeterExchangeImageRelation.class, true);
            TableUtils.dropTable(cs, Receipt.class, true);
            TableUtils.dropTable(cs, MeasurePoint.class, true);
            TableUtils.dropTable(cs, OrderCommandOption.class, true);
            TableUtils.dropTable(cs, Order.class, true);
            TableUtils.dropTable(cs, OrderMeterRelation.class, true);
            TableUtils.dropTable(cs, OrderCommand.class, true);
            TableUtils.dropTable(cs, OrderCommandStatus.class, true);
            TableUtils.dropTable(cs, FrequencyLicense.class, true);
            TableUtils.dropTable(cs, Infrastructure.class, true);
            TableUtils.dropTable(cs, Location2.class, true);
            TableUtils.dropTable(cs, MTUConfiguration.class, true);
            TableUtils.dropTable(cs, Change.class, true);
            TableUtils.dropTable(cs, MeterDataPointSelvomexUniqueIdentificationUpdate.class, true);
            TableUtils.dropTable(cs, MeterDataPointSelvomexUniqueIdentification.class, true);
            TableUtils.dropTable(cs, MTUInfoCode.class, true);
            TableUtils.dropTable(cs, MtuMeterMap.class, true);
            TableUtils.dropTable(cs, MeterUpdatePackage.class, true);

            // Re-creates each dropped table. Unlike onCreate, LoggerRegisterValue is created right
            // after RegisterValue.
            TableUtils.createTable(cs, FormatSignatureDb.class);
            TableUtils.createTable(cs, DataRecordDb.class);
            TableUtils.createTable(cs, Group.class);
            TableUtils.createTable(cs, GroupMeterRelation.class);
            TableUtils.createTable(cs, Meter.class);
            TableUtils.createTable(cs, MeterOrderStatus.class);
            TableUtils.createTable(cs, OrderExecution.class);
            TableUtils.createTable(cs, RegisterValue.class);
            TableUtils.createTable(cs, LoggerRegisterValue.class);
            TableUtils.createTable(cs, Location.class);
            TableUtils.createTable(cs, Customer.class);
            TableUtils.createTable(cs, InfoCodeDb.class);
            TableUtils.createTable(cs, Gateway.class);
            TableUtils.createTable(cs, PresentationProperty.class);
            TableUtils.createTable(cs, DeviceInventory.class);
            TableUtils.createTable(cs, MeterExchange.class);
            TableUtils.createTable(cs, Image.class);
            TableUtils.createTable(cs, MeterExchangeImageRelation.class);
            TableUtils.createTable(cs, Receipt.class);
            TableUtils.createTable(cs, MeasurePoint.class);
            TableUtils.createTable(cs, OrderCommandOption.class);
            TableUtils.createTable(cs, Order.class);
            TableUtils.createTable(cs, OrderMeterRelation.class);
            TableUtils.createTable(cs, OrderCommand.class);
            TableUtils.createTable(cs, OrderCommandStatus.class);
            TableUtils.createTable(cs, FrequencyLicense.class);
            TableUtils.createTable(cs, Location2.class);
            TableUtils.createTable(cs, Infrastructure.class);
            TableUtils.createTable(cs, MTUConfiguration.class);
            TableUtils.createTable(cs, Change.class);
            TableUtils.createTable(cs, MeterDataPointSelvomexUniqueIdentificationUpdate.class);
            TableUtils.createTable(cs, MeterDataPointSelvomexUniqueIdentification.class);
            TableUtils.createTable(cs, MTUInfoCode.class);
            TableUtils.createTable(cs, MtuMeterMap.class);
            TableUtils.createTable(cs, MeterUpdatePackage.class);

            // Runs on getWritableDatabase rather than a passed-in handle. No delete is needed
            // first because the format tables were just re-created empty.
            executeSqlScriptLenient(App.getInstance(), getWritableDatabase(), R.raw.formatstrings_sql);
        } catch (Exception e) {
            Log.e(TAG, "Error cleaning database", e);
        }
    }

    /**
     * Empties both format tables and removes their rows from sqlite_sequence, which resets the
     * AUTOINCREMENT counters so that reloaded rows are numbered from the start again. The lenient
     * script runner then refills them and stops at the first failing line without throwing.
     */
    private void reloadFormatStrings(SQLiteDatabase database) {
        // remove existing formatstrings
        database.execSQL("delete from data_record;");
        database.execSQL("delete from format_signature;");
        database.execSQL("delete from sqlite_sequence where name='format_signature';");
        database.execSQL("delete from sqlite_sequence where name='data_record';");

        executeSqlScriptLenient(App.getInstance(), database, R.raw.formatstrings_sql);
    }

    private void replaceObisCode(SQLiteDatabase database, String oldObisCode, String newObisCode) {
        String sql = "UPDATE register_value SET obis_code = ? WHERE obis_code = ?";

        // Bind arguments follow placeholder order: the new code for SET, then the old code for
        // WHERE.
        database.execSQL(sql, new String[] { newObisCode, oldObisCode });
    }

    /**
     * Each pair rewrites register_value rows whose code exactly equals the first value into the
     * second. No target in the list is also a source, so the order of the updates does not matter
     * and no row is remapped twice. Two sources may share one target.
     */
    private void remapObisCodes(SQLiteDatabase database) {
        List<Pair<String, String>> remaps = new ArrayList<Pair<String, String>>();

        remaps.add(new Pair<String, String>("8.1.2.5.1.255", "8.1.9.3.0.255"));
        remaps.add(new Pair<String, String>("9.1.2.5.1.255", "9.1.9.3.0.255"));
        remaps.add(new Pair<String, String>("8.1.2.5.1.130", "8.1.9.3.0.255"));
        remaps.add(new Pair<String, String>("9.1.2.5.1.130", "9.1.9.3.0.255"));
        remaps.add(new Pair<String, String>("8.1.3.1.0.131", "8.1.3.1.0.255"));
        remaps.add(new Pair<String, String>("9.1.3.1.0.131", "9.1.3.1.0.255"));
        remaps.add(new Pair<String, String>("8.1.3.1.0.130", "8.1.3.1.0.255"));
        remaps.add(new Pair<String, String>("9.1.3.1.0.130", "9.1.3.1.0.255"));
        remaps.add(new Pair<String, String>("8.1.3.4.0.131", "8.1.3.4.0.255"));
        remaps.add(new Pair<String, String>("9.1.3.4.0.131", "9.1.3.4.0.255"));
        remaps.add(new Pair<String, String>("8.1.3.4.0.130", "8.1.3.4.0.255"));
        remaps.add(new Pair<String, String>("9.1.3.4.0.130", "9.1.3.4.0.255"));
        remaps.add(new Pair<String, String>("8.1.128.4.0.131", "8.1.128.4.0.255"));
        remaps.add(new Pair<String, String>("9.1.128.4.0.131", "9.1.128.4.0.255"));
        remaps.add(new Pair<String, String>("8.1.128.5.0.131", "8.1.128.5.0.255"));
        remaps.add(new Pair<String, String>("9.1.128.5.0.131", "9.1.128.5.0.255"));
        remaps.add(new Pair<String, String>("8.1.128.1.0.130", "8.1.128.1.0.255"));
        remaps.add(new Pair<String, String>("9.1.128.1.0.130", "9.1.128.1.0.255"));

        ContentValues cv = new ContentValues();

        for (Pair<String, String> remap : remaps) {
            // The same ContentValues is reused across passes, so it is cleared before each remap.
            cv.clear();
            cv.put("obis_code", remap.second);

            int mappedRows = database.update("register_value", cv, "obis_code = ?", new String[]{remap.first});

            if (mappedRows > 0) {
                AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Updated %d obis codes from %s to %s", mappedRows, remap.first, remap.second));
            }
        }
    }

    /**
     * Non-delta rows matching ObisCodes.Volume1 get an id built by LoggerValues.buildLoggerId from
     * the parsed read time and origin_value as a long. All other rows get their read date
     * formatted as year-month-day digits and parsed as an int. If parsing the date fails, the id
     * stays 0 and the error is only logged. A non-numeric origin_value throws
     * NumberFormatException, which this method does not catch.
     */
    private long calculateLoggerTime(LoggerRegisterRow row) {
        long loggerId = 0;

        try {
            if (!row.isDelta && (ObisCodes.Volume1.matches(row.obisCode))) {
                Date dt = SimpleDateUtils.parseDate(row.readTime);
                long value = Long.parseLong(row.originValue);
                loggerId = LoggerValues.buildLoggerId(dt, value, row.isDelta);
            } else {
                // Adding to 0 is the same as assigning the formatted date number.
                loggerId += Integer.parseInt(compactDateFormat.format(SimpleDateUtils.parseDate(row.readTime)));
            }
        } catch (ParseException e) {
            AppLog.logVerbose(TAG, e.getMessage());
        }

        return loggerId;
    }

    /**
     * Execute all statements in the text resource file.
     *
     * @param context Context used for resource loading.
     * @param resId   The resource id of the text file containing sql statements.
     */
    public void executeSqlScript(Context context, SQLiteDatabase database, int resId) throws SQLException {
        // Reads the whole resource, one line at a time with a newline after each, into a single
        // string, then hands it to one execSQL call. A read failure is rethrown as
        // java.sql.SQLException, and its message includes the text read so far.
        StringBuilder statement = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while (reader.ready()) {
                String line = reader.readLine();
                statement.append(line);
                statement.append("\n");
            }
        } catch (Exception e) {
            throw new SQLException("Error reading SQL statements from asset resource, statement: " + statement, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        // Runs after the reader is closed. An execution error here is not wrapped and leaves the
        // method as thrown.
        database.execSQL(statement.toString());
    }

    /**
     * Execute the statements in the text resource file, one per line. If a statement fails, the error is logged
     * and no further statements are executed.
     *
     * @param context Context used for resource loading.
     * @param resId   The resource id of the text file containing sql statements.
     * @return the number of statements executed
     */
    public int executeSqlScriptLenient(Context context, SQLiteDatabase database, int resId) {
        // Holds the last line read, so the error log names the statement that failed.
        String line = null;
        BufferedReader reader = null;
        int statementsExecuted = 0;
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while (reader.ready()) {
                line = reader.readLine();
                // Blank lines are skipped and are not counted. For example, a file with ten
                // statements whose fourth fails returns 3, and the other six lines are never run.
                if (line != null && line.length() > 0) {
                    database.execSQL(line);
                    statementsExecuted++;
                }
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "Error executing SQL statements on database from asset resource, statement: " + line, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return statementsExecuted;
    }
}
