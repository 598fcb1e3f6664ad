/*
 * Builds the OrderCommand lists the app queues for an MTU. Each public method names one or two
 * topics with one argument per topic. buildOrderCommands turns each topic and argument pair into
 * an OrderCommand with a fresh random id, keeping the order in which the topics were given.
 */
package com.selvomex.readyapp.installation.mtu;

import com.selvomex.meterdriver.kmp.commands.mtucommand.SyncIdOperation;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MtuCommandFactory {

    public static List<OrderCommand> createGetConfigurationOrder() {
        ArrayList<String> topics = new ArrayList<>();
        topics.add("AppInternal_GetMTUConfiguration");

        // A null argument means the topic takes no data; it is stored as is in OrderCommand.args.
        ArrayList<String> args = new ArrayList<>();
        args.add(null);

        return buildOrderCommands(topics, args);
    }

    public static List<OrderCommand> createIncrementSyncIdOrder() {
        ArrayList<String> topics = new ArrayList<>();
        topics.add("AppInternal_CreateNewSyncId");

        ArrayList<String> args = new ArrayList<>();
        // Increment and reset share one topic and differ only in the SyncIdOperation name passed
        // as the argument.
        args.add(SyncIdOperation.IncrementSyncId.name());

        return buildOrderCommands(topics, args);
    }

    public static List<OrderCommand> createResetSyncIdOrder() {
        ArrayList<String> topics = new ArrayList<>();
        topics.add("AppInternal_CreateNewSyncId");

        ArrayList<String> args = new ArrayList<>();
        args.add(SyncIdOperation.ResetSyncID.name());

        return buildOrderCommands(topics, args);
    }

    /**
     * Yields two commands in this order: the configuration serialized to JSON by the shared Gson,
     * then a forced reading with no argument.
     */
    public static List<OrderCommand> createSetConfigurationOrder(MtuConfiguration mtuConfiguration) {
        ArrayList<String> topics = new ArrayList<>();
        topics.add("AppInternal_SetMTUConfiguration");
        topics.add("AppInternal_ForceMTUReading");

        ArrayList<String> args = new ArrayList<>();
        args.add(GsonProvider.getGson().toJson(mtuConfiguration));
        args.add(null);

        return buildOrderCommands(topics, args);
    }

    public static List<OrderCommand> createRfOffOrder() {
        ArrayList<String> topics = new ArrayList<>();
        topics.add("AppInternal_SetRFStatusOff");

        ArrayList<String> args = new ArrayList<>();
        args.add(null);

        return buildOrderCommands(topics, args);
    }

    private static List<OrderCommand> buildOrderCommands(ArrayList<String> topics, ArrayList<String> args) {
        StringBuilder sb = new StringBuilder();
        sb.append("Building MTU order: ");

        List<OrderCommand> list = new ArrayList<>();
        // topics and args are paired by index, so args must be at least as long as topics, or get
        // throws IndexOutOfBoundsException.
        for(int i = 0; i< topics.size(); i++) {
            String topic = topics.get(i);
            String arg = args.get(i);

            final OrderCommand orderCommand = new OrderCommand();
            orderCommand.commandId = UUID.randomUUID().toString();
            orderCommand.optionName = topic;
            // The topic fills optionName, optionTopic and type alike.
            orderCommand.optionTopic = topic;
            orderCommand.type = topic;
            orderCommand.args = arg;

            list.add(orderCommand);

            // Entries are appended with no separator, for example OrderCommand(
            // AppInternal_SetMTUConfiguration, {...})OrderCommand( AppInternal_ForceMTUReading,
            // null).
            sb.append("OrderCommand( "+topic+", "+arg+")");
        }
        AppLog.logDebug("MTUCommandFactory", sb.toString());

        return list;
    }
}
