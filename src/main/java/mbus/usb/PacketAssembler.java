package mbus.usb;

import app.errors.DataException;
import app.errors.DeviceException;
import app.telegram.decode.AbstractFrame;
import app.telegram.decode.FrameFormat;
import meter.decode.values.Telegram;
import app.telegram.decode.WMBusFrame;
import reader.protocol.command.FrameInfoResponse;
import telegram.TelegramSnapshot;
import meter.base.ByteArrays;
import app.util.AppLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Assembles the packets coming from the USB receiver into wM-Bus frames and handles the resulting frames.
 * @see reader.protocol.command.FrameInfoResponse
 */
public class PacketAssembler {

    /**
     * Only unsecured telegrams whose code is in this list are cached and passed to listeners.
     */
    private static List<Byte> frameCodes = new ArrayList<>(Arrays.asList((byte)0x78, (byte)0x7A, (byte)0x72));
    private static ArrayList<FrameListener> listeners = new ArrayList<>();
    /**
     * Keys wrap the raw byte arrays, so lookups compare content. An array must not change after it
     * is used as a key, or its entry can no longer be found.
     */
    public static HashMap<ByteBuffer, Telegram> frameCache = new HashMap<>();

    /**
     * Replaces the cache with the given telegrams, keyed by their raw data
     * @param telegramList A list of telegrams that should be stored in the cache
     */
    public static void loadCache(List<Telegram> telegramList) {
        // Clearing first makes this a full replacement. Of telegrams with equal raw data, only the
        // last one is kept.
        frameCache.clear();
        for (Telegram tgrm : telegramList) {
            frameCache.put(ByteBuffer.wrap(tgrm.rawData), tgrm);
        }
    }

    /**
     * Remove a given frame listener from the list of listeners
     * @param fl The listener that should be removed from the list
     */
    public static void removeListener(FrameListener fl) {
        if (listeners.contains(fl)) {
            listeners.remove(fl);
        }
    }

    /**
     * Takes a telegram and the queue to parse a packet into frames
     * @param info The telegram with all the data
     * @param queue Queue holding all data for the telegram (only used if the telegram was split into multiple packets)
     * @return Returns a parsed wmbus frame if the telegram was a full frame and null if it was partial frame data
     */
    public static WMBusFrame parsePacket(TelegramSnapshot info, Queue<FrameInfoResponse> queue) throws DeviceException {
        // Snapshots of any other type are ignored and yield null.
        if (info instanceof FrameInfoResponse) {
            FrameInfoResponse frameInfo = (FrameInfoResponse) info;
            // header.count is zero both for single packets and for the first part of a split
            // frame; only syncFlag tells them apart.
            if (frameInfo.header.count == 0) {
                //Simple case: Sync frame and size small enough to fit into one frame
                if (frameInfo.header.syncFlag) {
                    return parseSingle(frameInfo);
                }
                queue.add(frameInfo);
            } else {
                if (frameInfo.header.syncFlag) {
                    //Last part of a split frame: assemble it with the queued parts
                    WMBusFrame frame = assembleParts(frameInfo, queue);
                    if (frame != null) {
                        return frame;
                    }
                } else {
                    queue.add(frameInfo);
                }
            }
        }
        return null;
    }

    /**
     * Unsecured frames with a listed code are cached and announced only the first time they are
     * seen. An exception while reading their records is dropped, so such a frame is neither cached
     * nor announced. Secured frames look up the cache by their header bytes.
     */
    public static void handlePacket(WMBusFrame packet) throws DeviceException, DataException, IllegalAccessException, InstantiationException {
        app.telegram.decode.Telegram telegram = packet.getTelegram();
        if (telegram != null) {
            if (!telegram.encrypted && frameCodes.contains(telegram.ciCode)) {
                // Unsecured frame: cache its telegram and notify the listeners if it is new
                try {
                    Telegram records = packet.getRecords();
                    if (!frameCache.containsKey(ByteBuffer.wrap(records.rawData))) {
                        frameCache.put(ByteBuffer.wrap(records.rawData), records);
                        notifyListeners(records);
                    }
                } catch (Exception e) {}
            }
            if (telegram.encrypted) {
                //Secured frame: apply the cached telegram matching the frame header, if there is one
                ByteBuffer sendInfo = ByteBuffer.wrap(packet.getCrc());
                if (frameCache.containsKey(sendInfo)) {
                    telegram.processRecords(frameCache.get(sendInfo));
                }
            }
        }
    }

    private static WMBusFrame parseSingle(FrameInfoResponse info) throws DeviceException {
        // Frame data starts at offset info.length, the same offset assembleParts copies from.
        byte[] rawData = ByteArrays.dropFirst(info.data, info.length);
                return AbstractFrame.createFrame(info.modeInfo.frameType, info.modeInfo.modeType, rawData);
    }

    private static WMBusFrame assembleParts(FrameInfoResponse beginPacket, Queue<FrameInfoResponse> queue) throws DeviceException {
        // The first part and count-1 middle parts come from the queue, and beginPacket is the last
        // part. With count 2 that is the first part, one middle part, then beginPacket.
        int totalnum = beginPacket.header.count+1;
        FrameInfoResponse part;
        //First
        try {
            part = queue.remove();
        } catch (NoSuchElementException e) {
            //The queue should hold the first part of the frame
            AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: Lost a packet while parsing usb data");
            return null;
        }
        if (part.header.count == 0) {
            if (part.length < 0 || part.length >= part.data.length) {
                AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: Length field outside of packet data");
                // Clearing the queue keeps stale parts from being joined to a later frame.
                queue.clear();
                return null;
            }
            //First part found: read the frame length from its length field
            int frameLength = part.data[part.length] & 0xff;
            if (part.modeInfo.frameType == FrameFormat.FrameFormatA) {
                //Frame format A carries a 2-byte checksum after the first 9 data bytes and after every following block of 16 bytes
                frameLength += (Math.ceil(((double)frameLength-9) / 16)+1)*2;
            }
            frameLength += 1; //+1 for the length field itself
            int framePos = part.data.length-part.length;
            if (framePos <= frameLength) {
                byte[] frameData = new byte[frameLength];
                System.arraycopy(part.data, part.length, frameData, 0, framePos);
                int posCheck = 1;
                FrameInfoResponse nonmulti;
                while (posCheck < totalnum-1) {
                    try {
                        nonmulti = queue.remove();
                    } catch (NoSuchElementException e) {
                        //The header count tells how many parts there are, so another part should be queued
                        AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: packet part count not correct");
                        return null;
                    }
                    int controlPos = nonmulti.data.length-nonmulti.length;
                    // Each middle part must fit in the remaining room, otherwise assembly stops.
                    if (controlPos >= 0 && framePos+controlPos <= frameLength) {
                        System.arraycopy(nonmulti.data, nonmulti.length, frameData, framePos, controlPos);
                        framePos += controlPos;
                    } else {
                        AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: middle part of packet does not match first part");
                        queue.clear();
                        return null;
                    }
                    posCheck++;
                }
                int controlPos = beginPacket.data.length-beginPacket.length;
                //The begin packet holds the last part
                if (framePos+controlPos == frameLength) {
                    System.arraycopy(beginPacket.data, beginPacket.length, frameData, framePos, controlPos);
                    return AbstractFrame.createFrame(part.modeInfo.frameType, part.modeInfo.modeType, frameData);
                } else {
                    if (queue.size() > 0) {
                        AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: Last part of packet does not match first part, but we have more data in packet queue");
                        // Retries with the next queued part as a new first part, and the parts
                        // taken in this call are dropped. Each call removes at least one element,
                        // so the recursion ends once the queue is empty.
                        return assembleParts(beginPacket, queue);
                    } else {
                        AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: Last part of packet does not match first part");
                        return null;
                    }
                }
            } else {
                AppLog.logDebug("SelvomexUsbProtocol", "Part length is longer than frame length");
                queue.clear();
                return null;
            }
        } else {
            AppLog.logDebug("SelvomexUsbProtocol", "MBusparsing: Packet sequence wrong");
            queue.clear();
            return null;
        }
    }

    /**
     * Add a new frame listener to the list of listeners
     * @param fl The listener that should be added to the list
     */
    public static void addListener(FrameListener fl) {
        // Duplicates are ignored, so a listener is notified only once per telegram.
        if (!listeners.contains(fl)) {
            listeners.add(fl);
        }
    }

    /**
     * Calls all listeners to notify them of a newly cached telegram
     * @param tg The telegram to include in the call
     */
    public static void notifyListeners(Telegram tg) {
        // Adding or removing a listener from inside onFrame throws
        // ConcurrentModificationException.
        for (FrameListener fl : listeners) {
            fl.onFrame(tg);
        }
    }

    /**
     * Listener interface for newly cached telegrams
     */
    public interface FrameListener {
        public void onFrame(Telegram tg);
    }
}
