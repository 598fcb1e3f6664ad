/*
 * Maps one logger register reading tied to an order execution. Each reading holds its value, its
 * unit and the original value, unit and scale it came from, along with the logger time string and
 * a delta flag. Logger id, meter id, logger type and OBIS code together identify a reading
 * uniquely.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.LoggerRegisterValueDaoImpl;

import java.math.BigDecimal;

/**
 * Every column is required, so all fields, including orderExecution, must be set before insert.
 */
@DatabaseTable(tableName = "logger_register_value", daoClass = LoggerRegisterValueDaoImpl.class)
public class LoggerRegisterValue implements Identifiable {

    @DatabaseField(generatedId = true, columnName = "_id")
    public int id;

    /**
     * Only the execution's _id is stored, in the column named order_exection_id.
     */
    @DatabaseField(foreign = true, columnName = "order_exection_id", canBeNull = false)
    public OrderExecution orderExecution;

    // Logger register value logger time as string
    @DatabaseField(canBeNull = false, columnName = "logger_time")
    public String loggerTime;

    // Logger register value
    @DatabaseField(canBeNull = false, columnName = "value")
    public BigDecimal value;

    // Logger register value unit
    @DatabaseField(canBeNull = false, columnName = "unit")
    public String unit;

    // Logger register value original scale
    @DatabaseField(canBeNull = false, columnName = "origin_scale")
    public int originScale;

    // Logger register value original unit
    @DatabaseField(canBeNull = false, columnName = "origin_unit")
    public String originUnit;

    // Logger register value original value
    @DatabaseField(canBeNull = false, columnName = "origin_value")
    public String originValue;

    // Logger register value logger id
    @DatabaseField(canBeNull = false, columnName = "logger_id", uniqueCombo = true)
    public long loggerId;

    /**
     * This column joins the uniqueCombo with logger_id, logger_type and obis_code. Inserting a
     * second row with the same four values fails.
     */
    @DatabaseField(canBeNull = false, columnName = "meter_id", uniqueCombo = true)
    public int meterId;

    /**
     * ENUM_STRING stores the constant's name, so renaming a LoggerType constant makes existing
     * rows unreadable.
     */
    @DatabaseField(canBeNull = false, columnName = "logger_type", dataType = DataType.ENUM_STRING, uniqueCombo = true)
    public LoggerType loggerType;

    /**
     * The OBIS code is the last member of the four-column unique combination.
     */
    @DatabaseField(canBeNull = false, columnName = "obis_code", uniqueCombo = true)
    public String obisCode;

    /**
     * Required boolean flag, stored for every reading.
     */
    @DatabaseField(canBeNull = false, columnName = "is_delta")
    public boolean isDelta;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
