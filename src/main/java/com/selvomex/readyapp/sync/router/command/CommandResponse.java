/*
 * Adds nothing to Command. MessageHandler deserializes every received message into this type.
 */
package com.selvomex.readyapp.sync.router.command;

@SuppressWarnings("UnusedDeclaration")
public class CommandResponse extends Command
{

}
