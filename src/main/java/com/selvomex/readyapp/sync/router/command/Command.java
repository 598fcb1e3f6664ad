/*
 * Defines the JSON envelope exchanged with the router, with each field written under a PascalCase
 * key. Nested parameters and data are themselves JSON strings, so the envelope stays flat.
 */
package com.selvomex.readyapp.sync.router.command;

import com.selvomex.readyapp.mapper.GsonProvider;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

@SuppressWarnings("UnusedDeclaration")
public class Command
{
    @SerializedName("ReadyAppDeviceId")
    public String ReadyAppDeviceId;

    @SerializedName("ReadyAppDeviceName")
    public String ReadyAppDeviceName;

    @SerializedName("CommandName")
    public String commandName;

    @SerializedName("Data")
    public String data;

    @SerializedName("Parameters")
    public String parameters;

    @SerializedName("CommandType")
    public CommandType commandType = CommandType.Command;

    /**
     * A fresh random UUID for each instance. WebSocketClient compares the reply's id against it to
     * pair a response with its request.
     */
    @SerializedName("CommandId")
    public String commandId = UUID.randomUUID().toString();

    @SerializedName("ReadyVersion")
    public String readyVersion = "1.7.3";

    /**
     * A null argument leaves the matching field null instead of storing Gson's encoding of null.
     */
    public static Command CreateCommand(String commandName, Object parameters, Object data)
    {
        Command command = new Command();
        command.commandName = commandName;

        if (parameters != null)
        {
            command.parameters = GsonProvider.getGson().toJson(parameters);
        }

        if (data != null)
        {
            command.data = GsonProvider.getGson().toJson(data);
        }

        return command;
    }
}
