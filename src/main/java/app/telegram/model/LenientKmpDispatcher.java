/*
 * Chooses a response class for incoming KMP data, then lets it parse that data. read peeks at the
 * command id and at the byte after it without consuming them, so the chosen handler parses the
 * message from its first byte. responseFor maps the id, and for MeterModule, FileDownload,
 * GetCompressedLog, MTUCommand and GCDCommand also the sub command byte, to a new response object.
 * Every pair it does not recognise falls back to a RawResponse, so unknown replies are kept
 * instead of failing. write only delegates to the handler that the last read chose.
 */
package app.telegram.model;

import app.history.LogRecordList;
import app.log.config.CompressedLogConfigurationResponse;
import app.log.config.LogEntriesResponse;
import app.log.config.LogFormatResponse;
import app.log.config.LogSubCommand;
import app.module.ModuleTypeResponse;
import app.response.RawResponse;
import app.serial2.SerialNumberResponse;
import app.session.command.SessionMessages;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.AddWMBusIdentityResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentityListResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.GetWMBusIdentitySettingsResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.RemoveWMBusIdentityResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.StartSystemConnectResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.StartWMBusIdentitySearchResponse;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.SystemConnectionStatusResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.CreateSyncIdResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ForceThreeWireReadingResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.GetThreeWireTimingParametersResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetRegisterFormatResponse;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetThreeWireTimingParametersResponse;
import kmp.factory.RegisterListResponse;
import meter.inventory.InventoryCommandId;
import meter.inventory.InventoryListResponse;
import devicelist.DeviceListResponse;
import meter.tamper.ClearTamperResponse;

/**
 * Picks the response class for the command id (and, for the log, MTU, gateway and file session commands, the
 * sub-command byte after it) at the start of the KMP data, and reads it. An id it does not know is
 * kept as a RawResponse rather than refused.
 */
public class LenientKmpDispatcher {

    /**
     * Null until read runs; read must come before write, which calls this handler directly.
     */
    public KmpCommand handler;

    public void read(KmpBuffer data) throws Exception {
        // Guarantees that the command id byte exists before it is peeked at.
        data.requireAvailable(1);
        // The index of the next unread byte, found as total size minus remaining. For example, 10
        // bytes with 8 remaining give position 2.
        int position = data.getBytes().size() - data.remaining();
        byte commandId = data.getBytes().get(position);
        // When only the id byte remains, 0 stands in for the sub command.
        byte subCommand = data.remaining() > 1 ? data.getBytes().get(position + 1) : 0;
        handler = responseFor(commandId, subCommand);
        // The handler reads from the same position that was peeked, so it sees the command id and
        // the sub command itself.
        handler.read(data);
    }

    public void write(KmpBuffer data) {
        handler.write(data);
    }

    private static KmpCommand responseFor(byte commandId, byte subCommand) {
        CommandId id = CommandId.fromCode(commandId);
        // An id that CommandId does not know is kept as a RawResponse tagged with the raw byte.
        if (id == null) {
            return new RawResponse(commandId);
        }
        switch (id) {
            case GetType:
                return new ModuleTypeResponse();
            case GetSerialNo:
                return new SerialNumberResponse();
            case GetRegister:
                return new RegisterListResponse();
            case MeterModule:
                // Only the GetDeviceList sub command gets a DeviceListResponse; any other byte,
                // including the 0 used for a one-byte message, gets an InventoryListResponse.
                if (subCommand == InventoryCommandId.GetDeviceList.convert()) {
                    return new DeviceListResponse();
                }
                return new InventoryListResponse();
            case Verification:
                return new ClearTamperResponse();
            case FileDownload:
                // SessionMessages returns null for a sub command it has no reply for; the break
                // then leads to the RawResponse fallback.
                KmpCommand sessionReply = SessionMessages.forSubCommand(subCommand);
                if (sessionReply != null) {
                    return sessionReply;
                }
                break;
            case GetHistMonth:
            case GetHistDay:
                // Both history commands share one class, which is given the id so it can tell them
                // apart.
                return new LogRecordList(id);
            case GetCompressedLog:
                // Each compressed-log sub command has its own reply class; a sub command not
                // listed here falls through to RawResponse.
                if (subCommand == LogSubCommand.GetLogConfiguration.convert()) {
                    return new CompressedLogConfigurationResponse();
                }
                if (subCommand == LogSubCommand.GetLogIdPastAbs.convert()) {
                    return new LogEntriesResponse(LogSubCommand.GetLogIdPastAbs);
                }
                if (subCommand == LogSubCommand.GetLogLastEntryPastAbs.convert()) {
                    return new LogEntriesResponse(LogSubCommand.GetLogLastEntryPastAbs);
                }
                if (subCommand == LogSubCommand.GetLogNextFormat.convert()) {
                    return new LogFormatResponse();
                }
                break;
            case MTUCommand:
                // Switches on the raw sub command byte. Values 1 to 5 have reply classes, and any
                // other value breaks to the fallback.
                switch (subCommand) {
                    case 0x01: return new SetRegisterFormatResponse();
                    case 0x02: return new SetThreeWireTimingParametersResponse();
                    case 0x03: return new GetThreeWireTimingParametersResponse();
                    case 0x04: return new ForceThreeWireReadingResponse();
                    case 0x05: return new CreateSyncIdResponse();
                }
                break;
            case GCDCommand:
                // 0x03 and 0x06 to 0x0f have no case here, so those sub commands end as
                // RawResponse.
                switch (subCommand) {
                    case 0x01: return new AddWMBusIdentityResponse();
                    case 0x02: return new RemoveWMBusIdentityResponse();
                    case 0x04: return new GetWMBusIdentityListResponse();
                    case 0x05: return new GetWMBusIdentitySettingsResponse();
                    case 0x10: return new StartSystemConnectResponse();
                    case 0x11: return new StartWMBusIdentitySearchResponse();
                    case 0x12: return new SystemConnectionStatusResponse();
                }
                break;
            default:
                break;
        }
        // Reached by an unmatched sub command or by an id with no case of its own.
        return new RawResponse(commandId);
    }
}
