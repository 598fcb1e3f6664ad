/*
 * Declares the factory that builds a SyncLauncher from PC settings and the various kinds of
 * SyncSession, including one built from already fetched group and order lists with a preview flag.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.OrderListData;

/**
 * Abstraction that encapsulates concrete factory for Syncs
 */
public interface SyncFactory {
    SyncLauncher createLauncher(PcSettings settings);
    SyncSession createSession();
    SyncSession createSessionFor(GroupsData groupsData, OrderListData orderData, boolean previewMode);
    SyncSession createIncrementalSession();
    SyncSession createPreviewSession();
}
