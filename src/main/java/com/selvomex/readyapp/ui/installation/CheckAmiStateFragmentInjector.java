/*
 * Static setters that write CheckAmiStateFragment's reader manager, update manager and meter
 * repository straight into its package-private fields. Each setter is a single assignment with no
 * check, so any value passed, null included, replaces the current one.
 */
package com.selvomex.readyapp.ui.installation;

public final class CheckAmiStateFragmentInjector {
  public static void setReaderConnection(com.selvomex.readyapp.ui.installation.CheckAmiStateFragment target, com.selvomex.androidutils.reader.ReaderManager targetReaderConnection) {
    target.readerConnection = targetReaderConnection;
  }
  public static void setAmiSession(com.selvomex.readyapp.ui.installation.CheckAmiStateFragment target, com.selvomex.readyapp.meter.UpdateManager targetAmiSession) {
    target.amiSession = targetAmiSession;
  }
  public static void setMeterRepository(com.selvomex.readyapp.ui.installation.CheckAmiStateFragment target, com.selvomex.readyapp.cache.MeterRepository targetMeterRepository) {
    target.meterRepository = targetMeterRepository;
  }
}
