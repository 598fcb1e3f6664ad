/*
 * Delta-syncs MTU configuration records from the server by plugging the configuration-specific
 * server calls and the DataMapper conversion into DeltaSyncOperation. The constructor first hands
 * its arguments to the base class, then null-checks the request and client and stores them in its
 * own fields. Every fetch below goes through those fields rather than the base class's.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.MTUConfigurationData;
import com.selvomex.readyapp.server.dto.MTUConfigurationsData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;
import java.util.Objects;

public class MTUConfigurationSyncOperation extends DeltaSyncOperation<MTUConfiguration, MTUConfigurationData, MTUConfigurationsData> {
    private final ServerApi client;
    private final SyncTask request;

    public MTUConfigurationSyncOperation(SyncTask request, PersistenceManager dbHelper,
                                         ServerApi client, StringCipher crypto,
                                         ExistingObjectsMap<MTUConfiguration> mtuConfigurationIds,
                                         long seq) throws SQLException {
        super(request, dbHelper, client, MTUConfiguration.class, crypto, mtuConfigurationIds, seq);
        // requireNonNull throws NullPointerException with the given message. It runs only after
        // the base constructor has already received the argument.
        this.request = Objects.requireNonNull(request, "SyncRequest must not be null");
        PersistenceManager db = Objects.requireNonNull(dbHelper, "PersistenceManager must not be null");
        this.client = Objects.requireNonNull(client, "SyncClient must not be null");
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long serial, int limit) {
        // The serial and limit from the base class are passed to the client unchanged.
        return client.fetchMtuConfigurationsReferences(request, serial, limit);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        // Asks the server for the current sync status of MTU configurations for this request.
        return client.fetchMtuConfigurationsSyncStatus(request);
    }

    @Override
    protected MTUConfiguration toEntity(MTUConfigurationData data) {
        // Each server DTO becomes one entity through DataMapper, which the base class then stores.
        return DataMapper.toMtuConfiguration(data);
    }

    @Override
    protected MTUConfigurationsData fetchItems(long lastSequence, int limit) {
        // lastSequence and limit are forwarded as the base class supplies them.
        return client.fetchMtuConfigurations(request, lastSequence, limit);
    }
}
