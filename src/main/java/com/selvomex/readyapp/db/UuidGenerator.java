/*
 * Returns a new random UUID in its standard 36-character hyphenated string form.
 */
package com.selvomex.readyapp.db;

import java.util.UUID;

public class UuidGenerator {

	public static String generateUuid() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
}
