/*
 * Static setters that write each dependency directly into the upload fragment's fields, which they
 * can reach because they share its package. No argument is checked, so a null is stored as given
 * and replaces any earlier value.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.DeviceRepository;

public final class AmiAmrUploadFragmentInjector {
  /**
   * updateController, meterRepository, databaseHelper and reader are all used from onResume and
   * startUpdate, so these setters have to run before the fragment resumes.
   */
  public static void setUpdateController(AmiAmrUploadFragment instance,
      UpdateController updateController) {
    instance.updateController = updateController;
  }

  public static void setKmpConnection(AmiAmrUploadFragment instance, KmpConnection kmpConnection) {
    instance.kmpConnection = kmpConnection;
  }

  public static void setDatabaseHelper(AmiAmrUploadFragment instance,
      PersistenceManager databaseHelper) {
    instance.databaseHelper = databaseHelper;
  }

  public static void setMeterRepository(AmiAmrUploadFragment instance,
      MeterRepository meterRepository) {
    instance.meterRepository = meterRepository;
  }

  public static void setReader(AmiAmrUploadFragment instance, ReaderManager reader) {
    instance.reader = reader;
  }

  public static void setDeviceRepository(AmiAmrUploadFragment instance, DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }
}
