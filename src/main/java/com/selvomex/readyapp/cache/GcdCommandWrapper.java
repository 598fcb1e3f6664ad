/*
 * Holds one extended identity command in a final field so it can travel inside Serializable
 * objects; serialization succeeds only if the command itself is serializable.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;

import java.io.Serializable;

/**
 * Serializable wrapper around an extended identity command.
 */

public class GcdCommandWrapper implements Serializable {

    public final WMBusExtendedIdentity command;

    public GcdCommandWrapper(WMBusExtendedIdentity command) {
        this.command = command;
    }
}
