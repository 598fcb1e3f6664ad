/*
 * Rebuilds a SQLite table so that its schema matches an ORMLite entity while keeping its data. The
 * table name comes from the entity's DatabaseTable annotation. The old table is renamed to temp_,
 * a fresh table is created from the entity, and that table is renamed to new_. Data is then copied
 * across, by the caller's query or by the columns both schemas share, after which temp_ is dropped
 * and new_ takes the original name. Every step runs inside one transaction, so a failure part-way
 * leaves the database as it was.
 */
package com.selvomex.readyapp.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import app.util.AppLog;

import java.lang.annotation.Annotation;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TableMigrator {

      public static <T> void upgradeTable(SQLiteDatabase database, ConnectionSource connectionSource, Class<T> entityClass, String query)
          throws SQLException {
        @SuppressWarnings("deprecation")
        Annotation[] annotations = entityClass.getAnnotations();
        String tableName = null;
        // The table name comes from the last DatabaseTable annotation found, and an entity without
        // one is rejected before any SQL runs.
        for (Annotation annotation : annotations) {
            if(annotation instanceof DatabaseTable)
                tableName = ((DatabaseTable) annotation).tableName();
        }
        if(tableName == null){
            throw new android.database.SQLException("No ormlite annotation specifying table name is provided for entity" +
                    " class that is to be upgraded");
        }
        database.beginTransaction();
        try {
            //Ensure the table exists (if not: create it)
            try {
                // Makes sure the table exists so that the rename to temp_ below has something to
                // rename. Any error here is ignored.
                TableUtils.createTableIfNotExists(connectionSource, entityClass);
            }catch (Exception e){
            }

            //Create a array of the old schema columns
            List<String> oldColumns = getColumnNames(database, tableName);

            // The rename frees the original name, so the next createTableIfNotExists builds the
            // table from the entity's current fields.
            database.execSQL(String.format("ALTER table '%s' RENAME TO temp_%s", tableName, tableName));
            TableUtils.createTableIfNotExists(connectionSource, entityClass);

            database.execSQL(String.format("ALTER table '%s' RENAME TO new_%s", tableName, tableName));
            // A non-null query replaces the automatic copy and must itself fill new_<table> from
            // temp_<table>. Otherwise only columns present in both schemas are copied. Example:
            // old [id],[name],[x] and new [id],[name],[y] give "INSERT INTO new_t ([id],[name])
            // SELECT [id],[name] from temp_t".
            if(query != null)
                database.execSQL(query);
            else {
                //Create a array of the latest schema columns
                List<String> newColumns = getColumnNames(database, "new_"+tableName);

                //Keep only the columns that existed in both versions of the schema
                oldColumns.retainAll(newColumns);

                //Generate a list of columns to copy to the new schema.
                String columnsToCopy = join(oldColumns, ",");

                //Lets copy (migrate) data from the temp table into the new
                database.execSQL(
                        String.format("INSERT INTO new_%s (%s) SELECT %s from temp_%s",
                                tableName, columnsToCopy, columnsToCopy, tableName));
            }
            //Remove the temp table and rename the new schema to be the old
            database.execSQL(String.format("DROP table temp_%s", tableName));
            database.execSQL(String.format("ALTER table new_%s RENAME TO '%s'", tableName, tableName));

            database.setTransactionSuccessful();
        } finally{
            database.endTransaction();
        }
    }

    /**
     * Returns the table's column names, each wrapped in square brackets so they can be used
     * directly as quoted SQL identifiers. Returns null if the query throws.
     */
    private static List<String> getColumnNames(SQLiteDatabase database, String tableName){
        List<String> arrColumnNames = null;
        Cursor cursor = null;
        try {
            // Only the result's column names are read, so one row is enough.
            cursor = database.rawQuery("select * from '"+tableName+"' limit 1", null);
            if(cursor != null)
                arrColumnNames = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));

        } catch (Exception ex) {
            AppLog.logError(tableName, ex.getMessage(), ex);
            ex.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        if(arrColumnNames == null)
            return null;

        List<String> strTemp = new ArrayList<>(arrColumnNames.size());

        // Brackets are added here so that names from both schemas compare equal in retainAll and
        // drop straight into the INSERT statement.
        for( Iterator<String> iter = arrColumnNames.iterator(); iter.hasNext(); ) {
            strTemp.add("["+iter.next() + "]");
        }

        return strTemp;

    }


    /**
     * Joins items with the delimiter placed between them only, for example ["a","b"] with ","
     * gives "a,b"; an empty list gives "".
     */
    public static String join(List<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int sz = s.size();
        for (int i = 0; i < sz; i++) {
            if (i != 0)
                builder.append(delimiter);
            builder.append(s.get(i));
        }
        return builder.toString();
    }

}
