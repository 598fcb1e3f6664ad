/*
 * Tags a Command. WebSocketClient accepts Response replies and decodes Exception ones.
 */
package com.selvomex.readyapp.sync.router.command;

public enum CommandType
{
    Message, Command, Response, Exception
}
