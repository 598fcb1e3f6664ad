package com.selvomex.readyapp.sync.router.command;

import com.selvomex.readyapp.mapper.GsonProvider;

import f.a.c.y.c_2;

import java.util.UUID;

/**
 * Envelope for every router message; replies are decoded into CommandResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class Command
{
    @c_2("ReadyAppDeviceId")
    public String ReadyAppDeviceId;

    @c_2("ReadyAppDeviceName")
    public String ReadyAppDeviceName;

    @c_2("CommandName")
    public String commandName;

    @c_2("Data")
    public String data;

    @c_2("Parameters")
    public String parameters;

    @c_2("CommandType")
    public CommandType commandType = CommandType.Command;

    /**
     * A fresh random id per instance; _sendCommand requires the reply to echo it.
     */
    @c_2("CommandId")
    public String commandId = UUID.randomUUID().toString();

    @c_2("ReadyVersion")
    public String readyVersion = "1.7.3";

    /**
     * Null parameters or data leave that field null.
     */
    public static Command CreateCommand(String commandName, Object parameters, Object data)
    {
        Command command = new Command();
        command.commandName = commandName;

        if (parameters != null)
        {
            command.parameters = GsonProvider.getGson().a(parameters);
        }

        if (data != null)
        {
            command.data = GsonProvider.getGson().a(data);
        }

        return command;
    }
}
