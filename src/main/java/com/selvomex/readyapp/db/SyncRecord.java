/*
 * An Identifiable record that also carries a string sync id and a long version.
 */
package com.selvomex.readyapp.db;

public interface SyncRecord extends Identifiable {
	String getSyncId();
	long getVersion();
}
