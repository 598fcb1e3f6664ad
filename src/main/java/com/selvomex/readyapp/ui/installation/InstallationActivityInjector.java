package com.selvomex.readyapp.ui.installation;

public final class InstallationActivityInjector {
  public static void setDatabase(com.selvomex.readyapp.ui.installation.InstallationActivity target, com.selvomex.readyapp.db.PersistenceManager targetDatabase) {
    target.database = targetDatabase;
  }
  /**
   * The setter name differs from the target: it fills the frequencyLicenses field.
   */
  public static void setConfigStore(com.selvomex.readyapp.ui.installation.InstallationActivity target, f.b.b.signing.SignedDataExtractor targetFrequencyLicenses) {
    target.frequencyLicenses = targetFrequencyLicenses;
  }
}
