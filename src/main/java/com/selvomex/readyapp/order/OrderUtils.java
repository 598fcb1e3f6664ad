/*
 * Reads and writes orders through ORMLite DAOs. It creates stored orders with linked meters and
 * commands, rebuilds an OrderSnapshot from Order, OrderCommand, OrderMeterRelation and
 * OrderCommandStatus rows plus cached meters, and builds unsaved single-meter snapshots. It also
 * upserts commands from server data and writes meter statuses back. The stored Order must exist
 * before relations and commands refer to it, which is why createOrderWithName inserts it first.
 * Unsaved snapshots keep order id 0, so persistMeterStatuses skips them.
 */
package com.selvomex.readyapp.order;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.server.dto.OrderCommandData;
import com.selvomex.readyapp.server.dto.OrderCommandDataV2;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.order.status.ReadingHolder;
import com.selvomex.readyapp.order.status.StatusBase;
import app.telegram.model.KmpCommand;
import app.util.AppLog;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.SerializedRegister;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class OrderUtils {


    public static OrderSnapshot loadOrder(final PersistenceManager dbManager, MeterRepository cacheManager, int orderId)
            throws SQLException {

        OrderSnapshot snapshot = new OrderSnapshot();
        List<Order> dbOrderList = dbManager.getTypedDao(Order.class).queryForEq("_id", orderId);
        // Throws IndexOutOfBoundsException when no order has this id.
        Order order = dbOrderList.get(0);
        List<OrderCommand> dbOrderCommands = dbManager.getTypedDao(OrderCommand.class).queryForEq("order", order);
        // Sorting happens before any OrderMeter is built, so every meter and the snapshot see
        // SetAmiFrequency commands first; Collections.sort is stable, so other commands keep their
        // stored order.
        Collections.sort(dbOrderCommands, amiFrequencyFirst);

        HashMap<Integer, OrderCommand> orderCommandHashMap = new HashMap<>();
        for (OrderCommand command : dbOrderCommands) {
            // The map lets each status loaded below point at the same OrderCommand instances the
            // snapshot holds, not separate copies.
            orderCommandHashMap.put(command.getId(), command);
        }

        List<Integer> commandIds = new ArrayList<>(orderCommandHashMap.keySet());
        // Joins the ids for the IN clause; for commands 3 and 5 it gives "3,5".
        String commandIdsString = TextUtils.join(",", commandIds);

        List<OrderMeterRelation> relations = dbManager.getTypedDao(OrderMeterRelation.class)
                .queryForEq("order", orderId);

        HashMap<String, OrderMeter> orderMeters = new HashMap<>();
        for (OrderMeterRelation relation : relations) {
            CachedMeter cachedMeter = cacheManager.getMeterById(relation.meter.getId());
            // Loads this meter's statuses for the order's commands only; both values put into the
            // SQL are integer ids.
            String sql = "SELECT * FROM "
                    + DatabaseTableConfig.extractTableName(null, OrderCommandStatus.class)
                    + " WHERE order_command IN (" + commandIdsString + ")"
                    + " AND meter = " + relation.meter.getId();
            List<OrderCommandStatus> results =
                    dbManager.getTypedDao(OrderCommandStatus.class).queryRaw(sql, dbManager.getTypedDao(OrderCommandStatus.class).getRawRowMapper()).getResults();
            for (OrderCommandStatus status : results) {
                // Swaps the mapped command reference for the fully loaded instance with the same
                // id.
                status.orderCommand = orderCommandHashMap.get(status.orderCommand.getId());
            }

            Integer errorMessageCode = relation.errorMessage;
            ErrorCode error = null;
            // A null error code in the relation means the meter has no recorded error.
            if (errorMessageCode != null) {
                error = ErrorCode.fromCode(errorMessageCode);
            }

            OrderMeter orderMeter;
            // A blank gateway serial number selects the constructor without an encryption key;
            // otherwise the gateway's key is looked up.
            if (TextUtils2.isNullOrBlank(cachedMeter.gatewaySerialNumber)) { // No gateway
                orderMeter = new OrderMeter(cachedMeter,
                        results,
                        dbOrderCommands.size(),
                        error,
                        relation.failedAttempts);
            } else { // Gateway
                // A meter behind a gateway needs the gateway's encryption key; without it the whole
                // load fails rather than just this meter.
                String encryptionKey = cacheManager.getEncryptionKey(cachedMeter.gatewaySerialNumber);
                if (encryptionKey == null) {
                    throw new IllegalStateException("Missing encryption key for gateway");
                }

                orderMeter = new OrderMeter(cachedMeter,
                        encryptionKey,
                        results,
                        dbOrderCommands.size(),
                        error,
                        relation.failedAttempts);
            }

            // The status is computed once at load; a meter already FAILED is marked exhausted.
            orderMeter.status = orderMeter.computeStatus();
            if (orderMeter.status == JobState.FAILED) {
                orderMeter.markExhausted();
            }

            // Two relations that produce the same serial number keep only the later meter, after
            // logging a warning.
            if (orderMeters.containsKey(orderMeter.serialNumber)) {
                AppLog.logTrace("OrderUtils", "WARNING! Overwriting OrderMeter because we have multiple meters with relation to the same gateway!");
            }
            orderMeters.put(orderMeter.serialNumber, orderMeter);
        }

        snapshot.order = order;
        snapshot.meters = orderMeters;
        snapshot.orderCommands = dbOrderCommands;

        return snapshot;
    }


    public static List<OrderCommandStatus> findMeterStatuses(final PersistenceManager dbManager, int orderId, int meterId) throws SQLException {
        // The inner query selects the order's command ids, so statuses are filtered by meter and
        // by order in a single SQL statement.
        QueryBuilder<OrderCommand, Integer> orderCommandBuilder = dbManager
                .getTypedDao(OrderCommand.class)
                .queryBuilder();

        orderCommandBuilder.selectColumns("_id").where().eq("order", orderId);

        QueryBuilder<OrderCommandStatus, Integer> statuesQueryBuilder =
                dbManager
                        .getTypedDao(OrderCommandStatus.class)
                        .queryBuilder();

        statuesQueryBuilder
                .where()
                .eq("meter", meterId)
                .and()
                .in("order_command", orderCommandBuilder);

        return statuesQueryBuilder.query();
    }


    public static long getFailedAttempts(final PersistenceManager dbManager, int orderId, int meterId) throws SQLException {
        List<OrderMeterRelation> relations = dbManager
                .getTypedDao(OrderMeterRelation.class)
                .queryBuilder().where()
                .eq("order", orderId).and()
                .eq("meter", meterId)
                .query();

        // Uses the first matching relation, or 0 attempts when the meter is not linked to the
        // order.
        if (relations.size() > 0) {
            return relations.get(0).failedAttempts;
        }

        return 0;
    }


    public static void deleteOrder(final PersistenceManager dbManager, Order order) throws SQLException {
        Dao<Order, Integer> dao = dbManager.getTypedDao(Order.class);
        dao.delete(order);
    }


    public static void saveCommandsV2(
            final PersistenceManager dbManager,
            final List<OrderCommandDataV2> commandDataList,
            final Order order) throws SQLException {

        ConnectionSource connection = dbManager.getHelper().getConnectionSource();
        // The whole list is upserted in one transaction, so an SQLException part way rolls back
        // every command.
        TransactionManager.callInTransaction(connection, new Callable<Void>() {
            @Override
            public Void call() throws SQLException {

                for (OrderCommandDataV2 commandData : commandDataList) {

                    OrderCommand orderCommand = dbManager.getTypedDao(OrderCommand.class)
                            .queryForFirst(
                                    dbManager.getQueryBuilder(OrderCommand.class).where()
                                            .eq("command_id", commandData.commandId)
                                            .prepare());

                    // Commands are matched on command_id; an existing row is overwritten and moved
                    // to this order, and a missing one is inserted.
                    if (orderCommand == null) {
                        orderCommand = new OrderCommand();
                    }

                    orderCommand.commandId = commandData.commandId;

                    orderCommand.type = commandData.commandType;
                    orderCommand.args = commandData.commandArgs;

                    orderCommand.optionName = commandData.optionName;
                    orderCommand.optionTopic = commandData.optionTopic;
                    orderCommand.optionPresentationArgs = commandData.optionPresentationArgs;
                    // This variant clears the device type filter and keeps the inventory filter;
                    // saveCommands does the reverse.
                    orderCommand.optionDeviceTypeFilter = null;
                    orderCommand.optionDeviceInventoryFilter = commandData.optionDeviceInventoryFilter;

                    orderCommand.order = order;
                    dbManager.getTypedDao(OrderCommand.class).createOrUpdate(orderCommand);
                }

                return null;
            }
        });
    }


    /**
     * Each command is inserted on its own, outside a transaction, with a fresh random commandId.
     */
    private static List<OrderCommand> createCommands(final PersistenceManager dbManager,
                                                     final List<OrderCommandOption> commandOptions,
                                                     final Order order) throws SQLException {

        final List<OrderCommand> output = new ArrayList<>();

        for (OrderCommandOption option : commandOptions) {
            OrderCommand orderCommand = new OrderCommand();

            // Assign each command a unique ID
            orderCommand.commandId = UUID.randomUUID().toString();
            orderCommand.type = option.commandType;
            orderCommand.args = option.commandArgs;
            orderCommand.optionName = option.name;
            orderCommand.optionTopic = option.topic;
            orderCommand.optionPresentationArgs = option.presentationArgs;
            orderCommand.optionDeviceTypeFilter = option.deviceTypeFilter;
            orderCommand.optionDeviceInventoryFilter = option.deviceInventoryFilter;

            orderCommand.order = order;

            dbManager.getTypedDao(OrderCommand.class).create(orderCommand);
            output.add(orderCommand);
        }

        return output;
    }


    public static List<OrderCommandStatus> findStatusesForCommands(final PersistenceManager dbManager, final List<OrderCommand> orderCommands) throws SQLException {
        // ORMLite matches the command entities by their ids in the IN clause.
        return dbManager.getTypedDao(OrderCommandStatus.class)
                .queryBuilder()
                .where()
                .in("order_command", orderCommands)
                .query();
    }


    public static HashMap<Integer, OrderCommand> indexCommandsById(List<OrderCommand> commands) {
        HashMap<Integer, OrderCommand> output = new HashMap<>();
        for (OrderCommand command : commands) {
            output.put(command.getId(), command);
        }

        return output;
    }


    public static List<OrderCommand> findCommandsForOrder(final PersistenceManager dbManager, Order order) throws SQLException {
        Dao<OrderCommand, Integer> dao = dbManager.getTypedDao(OrderCommand.class);
        return dao.queryBuilder()
                .where()
                .eq("order", order)
                .query();
    }


    public static OrderCommand findCommand(final PersistenceManager dbManager, int orderCommandId) throws SQLException {
        return dbManager.getTypedDao(OrderCommand.class)
                .queryForFirst(
                        dbManager.getQueryBuilder(OrderCommand.class).where()
                                .eq("_id", orderCommandId)
                                .prepare());
    }


    public static Integer getErrorMessage(final PersistenceManager dbManager, final int orderId, final int meterId) throws SQLException {
        // The double-brace map is an anonymous HashMap subclass holding the two column filters.
        List<OrderMeterRelation> relationList = dbManager.getTypedDao(OrderMeterRelation.class).queryForFieldValues(new HashMap<String, Object>() {{
            put("order", orderId);
            put("meter", meterId);
        }});
        // Throws IndexOutOfBoundsException when the meter is not linked to the order.
        OrderMeterRelation relation = relationList.get(0);
        return relation.errorMessage;
    }


    public static OrderSnapshot createSingleCommandOrder(PersistenceManager dbManager, CachedMeter meter, OrderCommand command) throws SQLException {
        OrderSnapshot snapshot = new OrderSnapshot();
        // The order is never inserted, so its id stays 0 and persistMeterStatuses writes nothing
        // for this snapshot.
        Order order = new Order();
        order.name = UUID.randomUUID().toString();
        order.orderId = UUID.randomUUID().toString();
        order.startTimeUtc = new Date();
        order.createdOnApp = false;

        snapshot.order = order;

        // Throws IndexOutOfBoundsException when no Meter row has the cached meter's id.
        Meter dbMeter = dbManager.queryList(Meter.class, dbManager
                .getQueryBuilder(Meter.class)
                .where()
                .eq("_id", meter.meterId)
                .prepare())
                .get(0);

        HashMap<String, OrderMeter> orderMeters = new HashMap<>();
        List<OrderCommandStatus> commandStatuses = new ArrayList<>();

        OrderCommandStatus commandStatus = new OrderCommandStatus();
        commandStatus.status = JobState.RUNNING.convert();
        commandStatus.meter = dbMeter;
        commandStatus.orderCommand = command;
        commandStatuses.add(commandStatus);

        // One command, no error and zero failed attempts; the status list holds a single RUNNING
        // entry.
        OrderMeter orderMeter = new OrderMeter(meter, commandStatuses, 1, null, 0);
        orderMeter.status = orderMeter.computeStatus();
        // Keyed by the database meter's serial number, not the OrderMeter's.
        orderMeters.put(dbMeter.serialNumber, orderMeter);

        snapshot.meters = orderMeters;
        snapshot.orderCommands = new ArrayList<>();
        snapshot.orderCommands.add(command);

        return snapshot;
    }


    public static OrderSnapshot createOrderForDevice(InfrastructureDraft form, List<OrderCommand> orderCommands) {
        OrderSnapshot snapshot = new OrderSnapshot();
        // Like createSingleCommandOrder, this order is never stored and keeps id 0.
        Order order = new Order();
        order.name = UUID.randomUUID().toString();
        order.orderId = UUID.randomUUID().toString();
        order.startTimeUtc = new Date();
        order.createdOnApp = false;

        snapshot.order = order;

        /// construct a single-meter order
        HashMap<String, OrderMeter> orderMeters = new HashMap<>();
        List<OrderCommandStatus> commandStatuses = new ArrayList<>();

        // construct a running status for each command
        for (OrderCommand command : orderCommands) {
            OrderCommandStatus commandStatus = new OrderCommandStatus();
            commandStatus.status = JobState.RUNNING.convert();
            // The statuses refer to no Meter row; the OrderMeter is built from the draft form.
            commandStatus.meter = null;
            commandStatus.orderCommand = command;
            commandStatuses.add(commandStatus);
        }

        OrderMeter orderMeter = new OrderMeter(form, commandStatuses, 1, null, 0);
        orderMeter.status = orderMeter.computeStatus();
        // Keyed by the form's serial number.
        orderMeters.put(form.serialNumber, orderMeter);

        snapshot.meters = orderMeters;
        snapshot.orderCommands = new ArrayList<>();
        for (OrderCommand command : orderCommands) {
            snapshot.orderCommands.add(command);
        }

        return snapshot;
    }


    public static OrderCommandOption createCommandOption(String commandType, String optionName,
                                                         String commandArgs, String topic,
                                                         String presentationArgs, String deviceTypeFilter,
                                                         String deviceInventoryFilter) {

        OrderCommandOption commandOption = new OrderCommandOption();
        commandOption.commandType = commandType;
        commandOption.name = optionName;
        commandOption.commandArgs = commandArgs;
        commandOption.topic = topic;
        commandOption.presentationArgs = presentationArgs;
        commandOption.deviceTypeFilter = deviceTypeFilter;
        commandOption.deviceInventoryFilter = deviceInventoryFilter;

        return commandOption;
    }


    public static Order createOrder(final PersistenceManager dbManager, List<Integer> meters, final List<OrderCommandOption> commandOptions) throws SQLException {
        // The stored "device_name" value names the order, or a random UUID when none is stored;
        // such orders are flagged as created on the app.
        final String name = dbManager.getSecureString("device_name", UUID.randomUUID().toString());
        return createOrderWithName(dbManager, meters, commandOptions, name, true);
    }


    public static Order createOrderWithName(final PersistenceManager dbManager, List<Integer> meters,
                                            final List<OrderCommandOption> commandOptions, final String name,
                                            boolean createdOnApp) throws SQLException {

        final Order order = new Order();
        order.name = name;
        order.orderId = UUID.randomUUID().toString();
        order.startTimeUtc = new Date();
        order.createdOnApp = createdOnApp;
        // The order is inserted first so it has a generated id for the relation and command rows
        // that follow.
        dbManager.getTypedDao(Order.class).create(order);

        QueryBuilder<Meter, Integer> meterQueryBuilder = dbManager.getTypedDao(Meter.class).queryBuilder();
        // Ids with no Meter row are silently skipped, and an id listed twice still yields one
        // Meter.
        meterQueryBuilder.where().in("_id", meters);
        List<Meter> meterList = meterQueryBuilder.query();

        linkMeters(dbManager, order, meterList);
        createCommands(dbManager, commandOptions, order);
        return order;
    }


    public static void cancelOrder(PersistenceManager dbManager, Order order) throws SQLException {
        // Cancelling only sets the flag and updates the row; commands and relations stay stored.
        order.isUserCanceled = true;
        dbManager.getTypedDao(Order.class).update(order);
    }


    public static void saveCommands(
            final PersistenceManager dbManager,
            final List<OrderCommandData> commandDatas,
            final Order order) throws SQLException {

        ConnectionSource connection = dbManager.getHelper().getConnectionSource();
        TransactionManager.callInTransaction(connection, new Callable<Void>() {
            @Override
            public Void call() throws SQLException {

                for (OrderCommandData commandData : commandDatas) {

                    OrderCommand orderCommand = dbManager.getTypedDao(OrderCommand.class)
                            .queryForFirst(
                                    dbManager.getQueryBuilder(OrderCommand.class).where()
                                            .eq("command_id", commandData.commandId)
                                            .prepare());

                    if (orderCommand == null) {
                        orderCommand = new OrderCommand();
                    }

                    orderCommand.commandId = commandData.commandId;
                    orderCommand.type = commandData.commandType;
                    orderCommand.args = commandData.commandArgs;
                    orderCommand.optionName = commandData.optionName;
                    orderCommand.optionTopic = commandData.optionTopic;
                    orderCommand.optionPresentationArgs = commandData.optionPresentationArgs;
                    orderCommand.optionDeviceTypeFilter = commandData.optionDeviceTypeFilter;
                    orderCommand.optionDeviceInventoryFilter = null;

                    orderCommand.order = order;
                    dbManager.getTypedDao(OrderCommand.class).createOrUpdate(orderCommand);
                }

                return null;
            }
        });
    }


    /**
     * Links the meters to a new order.
     */
    private static void linkMeters(final PersistenceManager dbManager, final Order order, final List<Meter> meters) throws SQLException {
        ConnectionSource connection = dbManager.getHelper().getConnectionSource();
        // All relation rows are created in one transaction, so either every meter is linked or
        // none is.
        TransactionManager.callInTransaction(connection, new Callable<Void>() {
            @Override
            public Void call() throws SQLException {

                for (Meter meter : meters) {
                    OrderMeterRelation relation = new OrderMeterRelation();
                    relation.order = order;
                    relation.meter = meter;
                    dbManager.getTypedDao(OrderMeterRelation.class).create(relation);
                }

                return null;
            }
        });
    }


    public static OrderCommandStatus createStatus(PersistenceManager dbManager,
                                                  JobState status,
                                                  OrderCommand orderCommand,
                                                  int meterId) throws SQLException {
        // Throws IndexOutOfBoundsException when no meter has this id.
        final Dao<Meter, Integer> dao = dbManager.getTypedDao(Meter.class);
        List<Meter> meters = dao.queryForEq("_id", meterId);
        Meter meter = meters.get(0);

        // The status is returned unsaved, already flagged modified and stamped with the current
        // time.
        OrderCommandStatus commandStatus = new OrderCommandStatus();
        commandStatus.meter = meter;
        commandStatus.orderCommand = orderCommand;
        commandStatus.status = status.convert();
        commandStatus.modified = true;
        commandStatus.timeUtc = new Date();

        return commandStatus;
    }


    public static List<OrderCommandStatus> findModifiedStatuses(final PersistenceManager dbManager, List<OrderCommand> orderCommands) throws SQLException {
        // Returns only statuses flagged modified, as createStatus and persistMeterStatuses set
        // them.
        return dbManager.getTypedDao(OrderCommandStatus.class)
                .queryBuilder()
                .where().in("order_command", orderCommands)
                .and().eq("modified", true)
                .query();
    }


    public static void persistMeterStatuses(final PersistenceManager dbManager, final OrderSnapshot orderSnapshot, final OrderMeter meter) throws SQLException {
        // Unsaved orders, such as those from createSingleCommandOrder and createOrderForDevice,
        // have id 0 and are skipped.
        if (orderSnapshot.order.id == 0) {
            return;
        }

        // The relation is re-read and updated once per status with the same attempts and error, so
        // a meter with no statuses leaves its relation unchanged.
        for (final OrderCommandStatus status : meter.commandStatuses) {
            status.modified = true;
            dbManager.getTypedDao(OrderCommandStatus.class).createOrUpdate(status);

            // The relation is looked up using the meter's gatewayId as the meter column value.
            List<OrderMeterRelation> relationList = dbManager.getTypedDao(OrderMeterRelation.class).queryForFieldValues(new HashMap<String, Object>() {{
                put("order", orderSnapshot.order.getId());
                put("meter", meter.gatewayId);
            }});

            // Throws IndexOutOfBoundsException when no relation matches.
            OrderMeterRelation relation = relationList.get(0);
            relation.failedAttempts = meter.getAttempts();
            relation.errorMessage = meter.getError() != null ? meter.getError().convert() : null;
            dbManager.getTypedDao(OrderMeterRelation.class).update(relation);
        }
    }

    public static HashMap<String, OrderCommand> indexCommandsByCommandId(List<OrderCommand> commands) {
        HashMap<String, OrderCommand> output = new HashMap<>();
        for (OrderCommand command : commands) {
            // A commandId that appears twice keeps the later command.
            output.put(command.commandId, command);
        }

        return output;
    }

    /**
     * Sorts SetAmiFrequency commands to the beginning of the order command list.
     */
    public static final Comparator<OrderCommand> amiFrequencyFirst = new Comparator<OrderCommand>() {
        @Override
        public int compare(OrderCommand lhs, OrderCommand rhs) {
            // Any two types that are not SetAmiFrequency compare equal, so a stable sort keeps
            // their order: [A, SetAmiFrequency, B] becomes [SetAmiFrequency, A, B].
            if (lhs.type.equals(rhs.type)) {
                return 0;
            } else {
                if (lhs.type.equals("SetAmiFrequency")) {
                    return -1;
                } else {
                    if (rhs.type.equals("SetAmiFrequency")) {
                        return 1;
                    }
                }
            }

            return 0;
        }
    };

    public static StatusBase parseRegisterResponse(KmpCommand cmd) {
        // An empty holder is returned when the command is not a register list response or has no
        // registers.
        ReadingHolder holder = new ReadingHolder();

        if (cmd != null && cmd instanceof RegisterListResponse) {
            RegisterListResponse registerListResponse = (RegisterListResponse) cmd;
            if (registerListResponse.registers != null) {
                AppLog.logInfo("OrderUtils", "GetRegisterResponse contains " + registerListResponse.registers.size() + " registers.");

                for (KmpRegister register : registerListResponse.registers) {
                    AppLog.logInfo("OrderUtils", "    - " + register.toString());
                    // Each register is wrapped in a SerializedRegister in response order.
                    SerializedRegister serializedRegister = new SerializedRegister(register);
                    holder.readings.add(serializedRegister);
                }
            }
        }

        return holder;
    }

    public static List<String> getLimitCommandTypes() {
        // Arrays.asList returns a fixed-size list, so callers that add or remove elements get
        // UnsupportedOperationException.
        List<String> limitCommandTypes = Arrays.asList(
                "SetLeakLimit",
                "SetBurstLimit",
                "SetAmbientTempHighLimit",
                "SetAmbientTempLowLimit"
        );
        return limitCommandTypes;
    }
}
