/*
 * Stores one register reading for a MeterOrderStatus in the register_value table: a BigDecimal
 * value and unit, plus nullable origin_* fields.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.RegisterValueDaoImpl;

import java.math.BigDecimal;

@DatabaseTable(daoClass = RegisterValueDaoImpl.class, tableName = "register_value")
public class RegisterValue implements Identifiable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * obisCode, readTime and meterOrderStatus form a unique combination, so one status keeps one
     * value per code and read time.
     */
    @DatabaseField(columnName = "obis_code", canBeNull = false, uniqueCombo = true)
    public String obisCode;

    @DatabaseField(canBeNull = false, columnName = "unit")
    public String unit;

    /**
     * ORMLite stores a BigDecimal as a string by default, keeping its full precision.
     */
    @DatabaseField(canBeNull = false, columnName = "value")
    public BigDecimal value;

    @DatabaseField(canBeNull = true, columnName = "origin_value")
    public String originValue;

    @DatabaseField(canBeNull = true, columnName = "origin_unit")
    public String originUnit;

    /**
     * A primitive int, so despite the nullable column it reads 0 when unset, while
     * originFloatValue, as a Float, can be null.
     */
    @DatabaseField(canBeNull = true, columnName = "origin_scale")
    public int originScale;

    @DatabaseField(canBeNull = true, columnName = "origin_float_value")
    public Float originFloatValue;

    @DatabaseField(canBeNull = false, columnName = "read_time", uniqueCombo = true)
    public String readTime;

    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = "meter_order_status_id", foreign = true)
    public MeterOrderStatus meterOrderStatus;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
