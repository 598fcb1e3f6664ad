package com.selvomex.readyapp.ui.installation;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.DeviceRepository;

/**
 * Static setters that write package-private fields directly. These fields must stay non-private
 * and the injector must stay in the same package as the fragment.
 */
public final class AmiAmrUploadFragmentInjector {
  public static void setUpdateController(AmiAmrUploadFragment instance,
      UpdateController updateController) {
    instance.updateController = updateController;
  }

  public static void setMeterStore(AmiAmrUploadFragment instance, KmpConnection meterStore) {
    instance.meterStore = meterStore;
  }

  public static void setDatabaseHelper(AmiAmrUploadFragment instance,
      PersistenceManager databaseHelper) {
    instance.databaseHelper = databaseHelper;
  }

  public static void setConfigurationRepository(AmiAmrUploadFragment instance,
      MeterRepository configurationRepository) {
    instance.configurationRepository = configurationRepository;
  }

  public static void setReader(AmiAmrUploadFragment instance, ReaderManager reader) {
    instance.reader = reader;
  }

  public static void setMeterSession(AmiAmrUploadFragment instance, DeviceRepository meterSession) {
    instance.meterSession = meterSession;
  }
}
