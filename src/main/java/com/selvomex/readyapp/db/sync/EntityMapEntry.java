package com.selvomex.readyapp.db.sync;

/**
 * Local id, sync id and version of a stored entity, keyed by sync id in an {@link ExistingObjectsMap}.
 */
public class EntityMapEntry {
    public final int localId;
    public final String syncId;
    public final long version;

    public EntityMapEntry(int localId, String syncId, long version) {
        this.localId = localId;
        this.syncId = syncId;
        this.version = version;
    }
}
