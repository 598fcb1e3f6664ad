/*
 * A command whose constructor fills in the device name and id and puts a JSON-encoded
 * MobileDeviceAuthentication built from all three arguments into data, with no parameters.
 */
package com.selvomex.readyapp.sync.router.command;

import com.selvomex.readyapp.server.dto.MobileDeviceAuthentication;
import com.selvomex.readyapp.mapper.GsonProvider;

@SuppressWarnings("UnusedDeclaration")
public class CommandRegisterMobileDevice extends Command
{
    public CommandRegisterMobileDevice(String gcmId, String name, String id)
    {
        commandName = "RegisterMobileDevice";
        parameters = null;
        ReadyAppDeviceName = name;
        ReadyAppDeviceId = id;
        data = GsonProvider.getGson().toJson(new MobileDeviceAuthentication(gcmId, name, id));
    }
}
