/*
 * Picks the order command options, from those stored for the given topics, that fit every given
 * meter, judged by regular expressions on each option against the meters' device inventory values.
 * Inventory rows for all meters are loaded in one query and grouped by meter id, and the matching
 * helpers read that map. Stored core and API versions decide the test. When both reach the
 * AppConfig thresholds, an option's inventory filter must match each meter's values joined with
 * "-". Otherwise its device type filter must match at least one value per meter. If any meter has
 * no inventory rows, options are tested against one fixed inventory string instead, and only when
 * every meter has a gateway serial number.
 */
package com.selvomex.readyapp.util;

import app.util.Version;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.cache.CachedMeter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandOptionFilter {
    public static ArrayList<OrderCommandOption> getOptionsForMeters(PersistenceManager db, List<CachedMeter> cachedMeters, List<String> topics) throws SQLException {
        // Both stored version strings are parsed into Version objects so they can be ordered
        // against the AppConfig thresholds in the loop below.
        String coreVersion = db.getSecureString("ready_manager_version", "1.16.0.0");
        Version currentReadymanagerVersion = new Version(coreVersion);

        String protocolVersion = db.getSecureString("ready_manager_api_version", "1.7.2");
        Version currentApiVersion = new Version(protocolVersion);

        // Only meters with at least one inventory row get a key, so the map can be smaller than
        // the meter list.
        HashMap<Integer, ArrayList<DeviceInventory>> metersWithDeviceInventory = loadInventoryByMeter(db, cachedMeters);

        // Some of the meters have no device inventory yet
        boolean onlyNotInstalledMetersPresent = metersWithDeviceInventory.size() < cachedMeters.size();

        // True when at least one meter has no rows: for example 3 meters of which 2 have rows
        // gives 2 < 3. Duplicate meter ids in the list also make the map smaller than the list.
        // With an empty meter list both sizes are 0, so the else branch runs.
        if (onlyNotInstalledMetersPresent) {
            if (allMetersAvailable(db, cachedMeters)) {
                return getOptionsMatchingDefaultInventory(db, topics);
            } else {
                // Reached when some meter lacks inventory and at least one meter has a null or
                // blank gateway serial.
                return new ArrayList<>();
            }
        } else {
            ArrayList<OrderCommandOption> filteredOptions = new ArrayList<>();
            Iterable<OrderCommandOption> commandOptionsForTopics = db.getTypedDao(OrderCommandOption.class).query(
                    db.getQueryBuilder(OrderCommandOption.class).where()
                            .in("topic", topics)
                            .prepare()
            );

            // With no meters, the helpers below loop over nothing and return true, so every option
            // for the topics is kept.
            for (OrderCommandOption orderCommandOption : commandOptionsForTopics) {
                // && binds tighter than ?:, so both version checks must hold (compareTo >= 0, so
                // equal versions count) to choose joined-inventory matching. If either version is
                // older, the per-value device type test is used.
                boolean matchesAllMeters = (currentReadymanagerVersion.compareTo(AppConfig.bleLibVersion) >= 0)
                        && (currentApiVersion.compareTo(AppConfig.protocolVersion) >= 0)
                        ? matchesJoinedInventory(orderCommandOption, metersWithDeviceInventory)
                        : allMetersMatchDeviceType(orderCommandOption, metersWithDeviceInventory);
                if (matchesAllMeters) {
                    filteredOptions.add(orderCommandOption);
                }
            }

            return filteredOptions;
        }
    }

    /**
     * Tests each option for the topics against one fixed inventory string rather than real meter
     * data. The regex is compiled per option, ignores case, and must match the whole string
     * because matches() is used. Null arguments are rejected before any query runs.
     */
    public static ArrayList<OrderCommandOption> getOptionsMatchingDefaultInventory(PersistenceManager readyAppDatabase, List<String> topics) throws SQLException {
        if (readyAppDatabase == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        } else if (topics == null) {
            throw new IllegalArgumentException("Missing topics");
        }

        ArrayList<OrderCommandOption> filteredOptions = new ArrayList<>();
        Iterable<OrderCommandOption> commandOptionsForTopics = readyAppDatabase.getTypedDao(OrderCommandOption.class).query(
                readyAppDatabase.getQueryBuilder(OrderCommandOption.class).where()
                        .in("topic", topics)
                        .prepare()
        );
        for (OrderCommandOption orderCommandOption : commandOptionsForTopics) {
            Pattern pattern = Pattern.compile(orderCommandOption.deviceInventoryFilter, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher("8B010000");
            if (matcher.matches()) {
                filteredOptions.add(orderCommandOption);
            }
        }
        return filteredOptions;
    }

    /**
     * Returns true only if the option's inventory regex matches the whole joined string of every
     * meter in the map, stopping at the first meter that fails. Example: values "A" and "b1" join
     * to "A-b1", which the filter "a-B.*" matches since case is ignored. An empty map returns
     * true.
     */
    private static boolean matchesJoinedInventory(OrderCommandOption orderCommandOption,
                                                  HashMap<Integer, ArrayList<DeviceInventory>> metersWithDeviceInventory) {
        if (orderCommandOption == null) {
            throw new IllegalArgumentException("Missing orderCommandOption");
        }
        if (orderCommandOption.deviceInventoryFilter == null) {
            throw new IllegalArgumentException("Missing orderCommandOption.deviceInventoryFilter");
        }
        if (metersWithDeviceInventory == null) {
            throw new IllegalArgumentException("Missing metersWithDeviceInventory");
        }

        boolean matchesAllMeters = true;

        Pattern pattern = Pattern.compile(orderCommandOption.deviceInventoryFilter, Pattern.CASE_INSENSITIVE);

        // The joined string follows the order in which the query returned each meter's rows, so a
        // filter that depends on value order also depends on that row order.
        for (ArrayList<DeviceInventory> deviceInventoryList : metersWithDeviceInventory.values()) {
            String joinedInventory = joinInventoryValues(deviceInventoryList);
            if (!pattern.matcher(joinedInventory).matches()) {
                matchesAllMeters = false;
                break;
            }
        }

        return matchesAllMeters;
    }

    /**
     * Builds the per-meter string that matchesJoinedInventory tests, putting "-" between
     * consecutive values.
     */
    private static String joinInventoryValues(ArrayList<DeviceInventory> deviceInventoryList) {
        List<String> inventoryValues = new ArrayList<>();
        for (DeviceInventory deviceInventory : deviceInventoryList) {
            inventoryValues.add(deviceInventory.value);
        }

        return TableMigrator.join(inventoryValues, "-");
    }

    /**
     * Returns true only if every meter in the map has at least one inventory value that the device
     * type regex matches in full, ignoring case. The first meter with no matching value ends the
     * scan with false. An empty map returns true.
     */
    private static boolean allMetersMatchDeviceType(OrderCommandOption orderCommandOption,
                                                    HashMap<Integer, ArrayList<DeviceInventory>> metersWithDeviceInventory) {
        if (orderCommandOption == null) {
            throw new IllegalArgumentException("Missing orderCommandOption");
        }
        if (orderCommandOption.deviceTypeFilter == null) {
            throw new IllegalArgumentException("Missing orderCommandOption.deviceTypeFilter");
        }
        if (metersWithDeviceInventory == null) {
            throw new IllegalArgumentException("Missing metersWithDeviceInventory");
        }

        boolean matchesAllMeters = true;

        Pattern pattern = Pattern.compile(orderCommandOption.deviceTypeFilter, Pattern.CASE_INSENSITIVE);

        for (ArrayList<DeviceInventory> deviceInventoryList : metersWithDeviceInventory.values()) {
            boolean foundSingleMatch = false;
            for (DeviceInventory deviceInventory : deviceInventoryList) {
                if (pattern.matcher(deviceInventory.value).matches()) {
                    foundSingleMatch = true;
                    break;
                }
            }
            if (!foundSingleMatch) {
                matchesAllMeters = false;
                break;
            }
        }

        return matchesAllMeters;
    }

    /**
     * Collects the meter ids, fetches all their inventory rows with one IN query, and groups the
     * rows by each row's meter id. A meter with no rows gets no entry, and getOptionsForMeters
     * relies on that when it compares sizes.
     */
    private static HashMap<Integer, ArrayList<DeviceInventory>> loadInventoryByMeter(PersistenceManager db, List<CachedMeter> cachedMeters) throws SQLException {
        final HashMap<Integer, ArrayList<DeviceInventory>> metersWithDeviceInventory = new HashMap<>();

        ArrayList<Integer> metersIds = new ArrayList<>();
        for (CachedMeter cachedMeter : cachedMeters) {
            metersIds.add(cachedMeter.meterId);
        }

        // Retrieve all device inventories for the entire list of meters at once
        Iterable<DeviceInventory> meterInventories = db.getTypedDao(DeviceInventory.class).query(
                db.getQueryBuilder(DeviceInventory.class).where().in("meter_id", metersIds).prepare());

        for (final DeviceInventory inventory : meterInventories) {
            if (metersWithDeviceInventory.containsKey(inventory.meter.getId())) {
                metersWithDeviceInventory.get(inventory.meter.getId()).add(inventory);
            } else {
                // A meter's first row starts a new list holding that row. The list is an anonymous
                // ArrayList subclass whose initializer adds the row.
                metersWithDeviceInventory.put(inventory.meter.getId(), new ArrayList<DeviceInventory>() {{ add(inventory); }});
            }
        }
        return metersWithDeviceInventory;
    }

    /**
     * Returns false for an empty list, and false as soon as one meter's gateway serial number is
     * null or blank. It returns true only when every meter has one.
     */
    private static boolean allMetersAvailable(PersistenceManager persistenceManager, List<CachedMeter> cachedMeters) {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        } else if (cachedMeters == null) {
            throw new IllegalArgumentException("Missing cachedMeters");
        }

        if (cachedMeters.isEmpty()) {
            return false;
        }

        boolean hasGatewaySerialForAllMeters = true;
        for (CachedMeter cachedMeter : cachedMeters) {
            boolean hasSerial = !TextUtils2.isNullOrBlank(cachedMeter.gatewaySerialNumber);
            if (!hasSerial) {
                hasGatewaySerialForAllMeters = false;
                break;
            }
        }
        return hasGatewaySerialForAllMeters;
    }
}
