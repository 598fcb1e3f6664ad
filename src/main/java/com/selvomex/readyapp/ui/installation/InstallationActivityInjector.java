/*
 * Static setters that assign an InstallationActivity's database and frequencyLicenses fields
 * directly, one assignment each with no checks, so those fields must be visible within this
 * package.
 */
package com.selvomex.readyapp.ui.installation;

public final class InstallationActivityInjector {
  public static void setDatabase(com.selvomex.readyapp.ui.installation.InstallationActivity target, com.selvomex.readyapp.db.PersistenceManager targetDatabase) {
    target.database = targetDatabase;
  }
  /**
   * Fills the frequencyLicenses field.
   */
  public static void setFrequencyLicenses(com.selvomex.readyapp.ui.installation.InstallationActivity target, f.b.b.signing.SignedDataExtractor targetFrequencyLicenses) {
    target.frequencyLicenses = targetFrequencyLicenses;
  }
}
