package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;

/**
 * Writes the reader straight into the activity's deviceManager field, so that field must stay
 * non-private.
 */
public final class BcuFirmwareUpdateActivityInjector {
  public static void injectFirmwareReader(BcuFirmwareUpdateActivity instance,
      ReaderManager firmwareReader) {
    instance.deviceManager = firmwareReader;
  }
}
