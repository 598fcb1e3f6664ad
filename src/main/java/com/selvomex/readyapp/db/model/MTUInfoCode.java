/*
 * Stores one byte value per device and read time. Manufacturer, read time text and serial number
 * form a composite unique key, so the database rejects a second row with the same three values.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.MTUInfoCodeDaoImpl;

@DatabaseTable(tableName = "MTUInfoCode", daoClass = MTUInfoCodeDaoImpl.class)
public class MTUInfoCode implements Identifiable {
    @DatabaseField(columnName="_id", generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, uniqueCombo=true, columnName="manufacturer")
    public String manufacturer;

    @DatabaseField(canBeNull = false, uniqueCombo=true, columnName="read_time")
    public String readTime;

    @DatabaseField(canBeNull = false, uniqueCombo=true, columnName="serial_number")
    public String serialNumber;

    /**
     * A Java byte, so the stored value ranges from -128 to 127.
     */
    @DatabaseField(canBeNull = false, columnName="value")
    public byte value;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
