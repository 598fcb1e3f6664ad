/*
 * Contract for a cache of infrastructure drafts: clear it, reload it fully or by entry, and look
 * up by serial number.
 */
package com.selvomex.readyapp.cache;

public interface InfrastructureProvider {
	
	void reset();

	void refresh();

	void refreshInfrastructure(InfrastructureDraft infrastructure);

	InfrastructureDraft findInfrastructure(String gateway);
}
