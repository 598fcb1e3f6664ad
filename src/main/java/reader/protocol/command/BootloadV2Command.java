package reader.protocol.command;

import telegram.CommandCode;

/**
 * Boot loader start for the newer units: only the boot loader and code sections as address,
 * length and CRC, then the seed. Answered by a ProbeResponse.
 */
public class BootloadV2Command extends ConverterCommand {
    private final byte[] data;

    public BootloadV2Command(int bootLoaderAddress, int bootLoaderLength, byte[] bootLoaderCrc,
                             int codeAddress, int codeLength, byte[] codeCrc, byte[] seed) {
        super(CommandCode.BOOTLOAD_V2);
        data = Sections.build(seed, bootLoaderAddress, bootLoaderLength, bootLoaderCrc,
                codeAddress, codeLength, codeCrc);
    }

    @Override
    protected byte[] data() {
        return data;
    }
}
