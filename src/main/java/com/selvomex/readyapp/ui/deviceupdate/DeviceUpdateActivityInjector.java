/*
 * Static setters that store DeviceUpdateActivity's dependencies in its package-private fields:
 * power manager, update controller, meter repository and reader manager. Each setter only assigns
 * the given reference; they run inside the injection call at the start of onCreate.
 */
package com.selvomex.readyapp.ui.deviceupdate;

import android.os.PowerManager;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.meter.UpdateController;

public final class DeviceUpdateActivityInjector {
  /**
   * Supplies the PowerManager that startUpdate passes when acquiring the wake lock.
   */
  public static void injectPowerManager(DeviceUpdateActivity target, PowerManager powerManager) {
    target.powerManager = powerManager;
  }

  /**
   * Supplies the controller that the activity both drives and listens to throughout the update.
   */
  public static void injectDeviceUpdateManager(DeviceUpdateActivity target, UpdateController deviceUpdateManager) {
    target.deviceUpdateManager = deviceUpdateManager;
  }

  /**
   * Supplies the repository that provides encryption keys and gateway serial numbers.
   */
  public static void injectKeyRepository(DeviceUpdateActivity target, MeterRepository keyRepository) {
    target.keyRepository = keyRepository;
  }

  public static void injectDeviceReader(DeviceUpdateActivity target, ReaderManager deviceReader) {
    target.deviceReader = deviceReader;
  }
}
