/*
 * Stores a named value read at an address of a Meter, together with its read time, in the
 * presentation_property table. Name, address and meter form a unique combination.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.dao.PresentationPropertyDaoImpl;

@DatabaseTable(daoClass = PresentationPropertyDaoImpl.class, tableName = "presentation_property")
public class PresentationProperty {
    /**
     * ORMLite builds objects through this no-argument constructor when reading rows.
     */
    public PresentationProperty() {
    }

    /**
     * Leaves meter null, and it must be set before insert because that column is not null.
     */
    public PresentationProperty(int address, String name, String value, String readTime) {
        this.address = address;
        this.name = name;
        this.value = value;
        this.readTime = readTime;
    }

    @DatabaseField(uniqueCombo = true, columnName = "name", canBeNull = false)
    public String name;

    @DatabaseField(columnName = "value")
    public String value;

    @DatabaseField(uniqueCombo = true, columnName = "address", canBeNull = false)
    public int address;

    @DatabaseField(columnName = "read_time")
    public String readTime;

    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = "meter_id", foreign = true)
    public Meter meter;
}
