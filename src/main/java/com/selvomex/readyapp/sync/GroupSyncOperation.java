/*
 * Adapts the delta synchronization base class to groups. The sync status is read through the
 * server client's group status call, and each received GroupData is mapped to a Group by
 * DataMapper. The two fetch methods for paged items and for references by sequence number are not
 * supported for groups and throw AbstractMethodError when called.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncResult;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.GroupData;
import com.selvomex.readyapp.server.dto.GroupsData;

import java.sql.SQLException;

public class GroupSyncOperation extends DeltaSyncOperation<Group,
		GroupData, GroupsData> {
	public GroupSyncOperation(SyncSession.SyncTask task,
							  PersistenceManager database,
							  ServerApi syncClient,
							  StringCipher crypto,
							  ExistingObjectsMap<Group> existingObjects,
							  long latestSeqNo) throws SQLException {
		// Group.class tells the base class which entity type it stores; the existing-object map
		// and the latest sequence number are passed through unchanged.
		super(task, database, syncClient, Group.class, crypto,
			existingObjects, latestSeqNo);
	}

	@Override
	protected DeltaSyncStatusData fetchStatus() {
		return syncClient.fetchGroupsSyncStatus(syncRequest);
	}

	@Override
	protected Group toEntity(GroupData groupData) {
		return DataMapper.toGroup(groupData);
	}

	// Not implemented for group synchronization
	protected GroupsData fetchItems(long seqNo, int fetchCount) {
		throw new AbstractMethodError();
	}

	// Not implemented for group synchronization
	protected DeltaSyncReferencesData fetchReferences(long seqNo, int fetchCount) {
		throw new AbstractMethodError();
	}
}
