/*
 * Maps a command attached to an Order in the order_command table, with its command id, arguments,
 * type and a set of option_* columns.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.OrderCommandDaoImpl;

@DatabaseTable(daoClass = OrderCommandDaoImpl.class, tableName = "order_command")
public class OrderCommand implements Identifiable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * Stored as the Order's id; when read back, ORMLite fills only that id in the Order object
     * unless it is refreshed.
     */
    @DatabaseField(canBeNull = false, columnName = "order", foreign = true)
    public Order order;

    @DatabaseField(canBeNull = false, columnName = "command_id")
    public String commandId;

    @DatabaseField(canBeNull = false, columnName = "args")
    public String args;

    @DatabaseField(canBeNull = false, columnName = "type")
    public String type;
    
    /**
     * These option columns parallel the fields of OrderCommandOption (name, presentation args,
     * topic, two filters) but are held here as plain strings with no foreign link to that table.
     * Only the two filter columns may be null.
     */
    @DatabaseField(canBeNull = false, columnName = "option_name")
    public String optionName;
    
    @DatabaseField(canBeNull = false, columnName = "option_presentation_args")
    public String optionPresentationArgs;
    
    @DatabaseField(canBeNull = false, columnName = "option_topic")
    public String optionTopic;
    
    @DatabaseField(columnName = "option_device_type_filter")
    public String optionDeviceTypeFilter;
    
    @DatabaseField(columnName = "option_device_inventory_filter")
    public String optionDeviceInventoryFilter;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
