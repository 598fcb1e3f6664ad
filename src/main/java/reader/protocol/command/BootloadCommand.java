package reader.protocol.command;

import telegram.CommandCode;

/**
 * Starts the converter's boot loader on the firmware written before: the four sections (boot
 * loader, info, code, interrupt) as address, length and CRC, then the seed. Answered by a
 * ProbeResponse.
 */
public class BootloadCommand extends ConverterCommand {
    private final byte[] data;

    public BootloadCommand(int bootLoaderAddress, int bootLoaderLength, byte[] bootLoaderCrc,
                           int infoAddress, int infoLength, byte[] infoCrc,
                           int codeAddress, int codeLength, byte[] codeCrc,
                           int interruptAddress, int interruptLength, byte[] interruptCrc, byte[] seed) {
        super(CommandCode.BOOTLOAD);
        data = Sections.build(seed, bootLoaderAddress, bootLoaderLength, bootLoaderCrc,
                infoAddress, infoLength, infoCrc, codeAddress, codeLength, codeCrc,
                interruptAddress, interruptLength, interruptCrc);
    }

    @Override
    protected byte[] data() {
        return data;
    }
}
