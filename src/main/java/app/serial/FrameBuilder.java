/*
 * Builds a fixed 12-byte serial settings frame. It holds a six-byte header, then one character
 * each for mode, data bits, parity, stop bits and baud rate, then a closing 0xFF.
 */
package app.serial;

public class FrameBuilder {

    public static byte[] defaultFrame(){
        // Read mode, 8 data bits, no parity, 1 stop bit, 1200 baud, which puts '0','8','N','1','2'
        // into bytes 6 to 10.
        return build(true,DataBits.DataBits8,Parity.None, StopBits.StopBits1, BaudRate.BaudRate1200);
    }

    public static byte[] build(boolean readMode, DataBits dataBits, Parity parity, StopBits stopBits, BaudRate baudRate){
        return new byte[]{
            (byte)0xFE, (byte)0xFE, (byte)0x42, (byte)0x4C, (byte)0x55, (byte)0x45,
                // Mode: '0' if readMode, else '3'
                // DataBits: 7 = '7', 8 = '8'
                // Parity: n:'N', e:'E', o:'O'
                // Stopbits: 1 = '1', 2 = '2'
                // Baudrate: 300: '0', 600: '1', 1200: '2', 2400: '3', 4800: '4', 9600: '5', 19200: '6', 38400: '7', 57600: '8'
                ( readMode ) ?(byte)0x30:(byte)0x33, dataBits.convert(), parity.convert(), stopBits.convert(), baudRate.convert(), (byte)0xFF };
        }
}
