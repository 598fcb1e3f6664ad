/*
 * Contract for objects that expose a readable and writable integer id.
 */
package com.selvomex.readyapp.db;

public interface Identifiable {
	int getId();
	void setId(int id);
}
