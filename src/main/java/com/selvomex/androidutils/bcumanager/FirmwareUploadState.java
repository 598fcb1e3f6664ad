/*
 * Writes the firmware image to the BCU's EEPROM in chunks of up to 100 bytes, section by section:
 * info, bootloader, code, interrupt. It then sends a bootload telegram carrying addresses,
 * lengths, CRCs and the seed. Each telegram is sent with a timeout armed, and the next one goes
 * out only when a TimeoutResponse or ProbeResponse with the more flag arrives. The upload is
 * therefore driven by responses through handleResponse, continueUpload, prepareChunk and
 * sendEpromWrite. The image comes from the reader's firmware field, either at once or after
 * FirmwareLoadedFromFile.
 */
package com.selvomex.androidutils.bcumanager;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderManager;
import common.lib.app.AppConfig;
import app.util.AppLog;
import app.errors.FrameException;
import reader.protocol.command.BootloadCommand;
import reader.protocol.command.BootloadV2Command;
import reader.protocol.command.ProbeResponse;
import reader.protocol.command.TimeoutResponse;
import reader.protocol.command.WriteEepromExtendedCommand;
import telegram.TelegramSnapshot;

import java.util.Arrays;

public class FirmwareUploadState extends AbstractBcuState implements BcuStateMachine {

        /**
         * Data, base address and write offset of the current section; nextSection replaces them
         * and resets offset to 0.
         */
        byte[] sectionData;
        int sectionAddress;
        int offset;
        /**
         * Taken from the data of the first accepted response and reused in the bootload command.
         */
        byte[] seed;
        /**
         * Last prepared chunk and its EEPROM address, which is sectionAddress plus the offset
         * before it was advanced.
         */
        byte[] chunk;
        int chunkAddress;
        /**
         * Bytes of the most recently sent telegram; retry resends exactly these.
         */
        byte[] telegram;
        /**
         * Sum of the four declared section lengths and the bytes queued so far, used for the
         * progress scale from 10 to 100.
         */
        int totalLength;
        int sentLength;
        BcuFirmware firmware;
        /**
         * Set once the bootload telegram is out; after that, running out of retries no longer
         * leads to FirmwareUploadErrorState.
         */
        boolean loaderSent;

        /**
         * Null until the first nextSection call selects Info.
         */
        UploadSection section;

        public FirmwareUploadState(BcuStateHandler stateHandler) {
            this.attach(stateHandler, this);
            this.loaderSent = false;
            ReaderDevice device = this.stateHandler.getDevice();
            // Progress starts at 10, the floor of the scale that prepareChunk fills toward 100.
            this.stateHandler.reader.notifyDeviceProgress(device, 10);
            // A firmware the reader already holds for this unit type is reused. Otherwise the
            // reader loads one, and this state continues when FirmwareLoadedFromFile arrives.
            if (ReaderManager.loadedUnitType != null && ReaderManager.loadedUnitType.equals(device.bcuUnitType)) {
                this.loadFirmware();
            } else {
                this.stateHandler.reader.loadFirmware(device);
            }

        }

        @Override
        public BcuState getState() {
            return BcuState.FirmwareUpload;
        }

        @Override
        public void postEvent(BcuEvent bcuEvent) {
            switch (bcuEvent) {
                case StartFirmwareUpload:
                    // A repeated start request while uploading is ignored.
                    break;
                case FirmwareLoadedFromFile:
                    this.loadFirmware();
                    break;
                case FirmwareNotFound:
                    this.cancel();
                    new FirmwareUploadErrorState(this.stateHandler);
                    break;
                case TimeOut:
                    // Once the loader telegram has been sent, an exhausted budget leaves this
                    // state active instead of reporting an error.
                    if (!this.retry(this.telegram) && !this.loaderSent) {
                        new FirmwareUploadErrorState(this.stateHandler);
                    }
                    break;
                case Disconnected:
                    new NotConnectedState(this.stateHandler);
                    break;
                case CancelFirmwareUpload:
                    this.cancel();
                    break;
                default:
                    this.logNoAction();
            }

        }

        private void sendBootLoader() {
            try {
                if (this.stateHandler.getDevice().bcuUnitType != null && AppConfig.bootloadV2UnitTypes.contains(this.stateHandler.getDevice().bcuUnitType)) {
                    BootloadV2Command command = new BootloadV2Command(this.firmware.bootLoaderAddress, this.firmware.bootLoaderLength, this.firmware.bootLoaderCRC, this.firmware.codeAddress, this.firmware.codeLength, this.firmware.codeCRC, this.seed);
                    telegram = command.toFrame().toBytesWithCrc();
                } else {
                    BootloadCommand command = new BootloadCommand(this.firmware.bootLoaderAddress, this.firmware.bootLoaderLength, this.firmware.bootLoaderCRC, this.firmware.infoAddress, this.firmware.infoLength, this.firmware.infoCRC, this.firmware.codeAddress, this.firmware.codeLength, this.firmware.codeCRC, this.firmware.interruptAddress, this.firmware.interruptLength, this.firmware.interruptCRC, this.seed);
                    telegram = command.toFrame().toBytesWithCrc();
                }

                this.sendCommand(this.telegram, "BootLoad");
                this.loaderSent = true;
            } catch (FrameException exception) {
                AppLog.logInfo("BcuState", "Error when generating telegram. Should not happen !!!");
            }

        }

        private void sendEpromWrite() {
            try {
                WriteEepromExtendedCommand command = new WriteEepromExtendedCommand(this.chunkAddress, this.chunk);
                telegram = command.toFrame().toBytesWithCrc();
                this.sendCommand(this.telegram, "WriteToEprom");
            } catch (FrameException exception) {
                AppLog.logError("BcuState", "Error when generating telegram. Should not happen!", exception);
            }

        }

        private void prepareChunk() {
            // Example: a 250-byte section yields chunks of 100, 100 and 50 bytes at offsets 0, 100
            // and 200.
            int chunkSize = this.sectionData.length - this.offset;
            if (chunkSize >= 100) {
                chunkSize = 100;
            }

            this.sentLength += chunkSize;
            if (this.totalLength > 0) {
                // Maps sentLength onto 10..100 using integer division. With totalLength 1000 and
                // 250 bytes queued, 250*90/1000+10 = 32. The count includes the chunk about to be
                // sent.
                this.stateHandler.reader.notifyDeviceProgress(this.stateHandler.getDevice(), this.sentLength * 90 / this.totalLength + 10);
            }

            this.chunk = Arrays.copyOfRange(this.sectionData, this.offset, this.offset + chunkSize);
            this.chunkAddress = this.sectionAddress + this.offset;
            this.offset += chunkSize;
        }

        private void loadFirmware() {
            this.firmware = this.stateHandler.reader.firmware;
            // nextSection picks Info here only because section is still null; continueUpload then
            // sends the first chunk.
            this.totalLength = this.firmware.codeLength + this.firmware.infoLength + this.firmware.interruptLength + this.firmware.bootLoaderLength;
            this.sentLength = 0;
            this.nextSection();
            this.continueUpload();
        }

        void continueUpload() {
            switch (this.section) {
                case Info:
                case BootLoader:
                case Code:
                case Interrupt:
                    // A null or fully written section is skipped by advancing and recursing, so it
                    // costs no telegram. The recursion stops at SendBootload.
                    if (this.sectionData != null && this.offset < this.sectionData.length) {
                        this.prepareChunk();
                        this.sendEpromWrite();
                    } else {
                        this.nextSection();
                        this.continueUpload();
                    }
                    break;
                case SendBootload:
                    // The reset notice and the release of the reader's service both happen before
                    // the bootload telegram is sent.
                    this.stateHandler.reader.notifyDeviceReset(this.stateHandler.getDevice());
                    this.stateHandler.reader.releaseService();
                    this.sendBootLoader();
                    break;
                default:
                    break;
            }

        }

        void nextSection() {
            // The first call starts at Info and each later call advances one step. At SendBootload
            // the default branch leaves the section unchanged.
            if (this.section == null) {
                this.section = UploadSection.Info;
                this.sectionData = this.firmware.infoData;
                this.sectionAddress = this.firmware.infoAddress;
            } else {
                switch (this.section) {
                    default:
                        break;
                    case Info:
                        this.section = UploadSection.BootLoader;
                        this.sectionData = this.firmware.bootLoaderData;
                        this.sectionAddress = this.firmware.bootLoaderAddress;
                        break;
                    case BootLoader:
                        this.section = UploadSection.Code;
                        this.sectionData = this.firmware.codeData;
                        this.sectionAddress = this.firmware.codeAddress;
                        break;
                    case Code:
                        this.section = UploadSection.Interrupt;
                        this.sectionData = this.firmware.interruptData;
                        this.sectionAddress = this.firmware.interruptAddress;
                        break;
                    case Interrupt:
                        this.section = UploadSection.SendBootload;
                        break;
                }
            }

            // Every section is written from its first byte.
            this.offset = 0;
        }

        @Override
        public void handleResponse(TelegramSnapshot telegramSnapshot) {
            if (telegramSnapshot instanceof TimeoutResponse || telegramSnapshot instanceof ProbeResponse) {
                this.stateHandler.cancelTimeOut();
                if (telegramSnapshot.more) {
                    // Only the first accepted response supplies the seed, which is also copied to
                    // the reader's frameBuffer; later responses leave it unchanged.
                    if (this.seed == null) {
                        this.seed = telegramSnapshot.data;
                        this.stateHandler.reader.frameBuffer = this.seed;
                    }

                    // Each positive response triggers the next chunk, the next section or the
                    // bootload telegram.
                    this.continueUpload();
                } else if (!this.retry(this.telegram) && !this.loaderSent) {
                    new FirmwareUploadErrorState(this.stateHandler);
                }
            }

        }

        enum UploadSection {
            Info,
            BootLoader,
            Code,
            Interrupt,
            SendBootload
        }
    }
