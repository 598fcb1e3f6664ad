package com.selvomex.readyapp.ui.installation;

import f.b.b.signing.SignedDataExtractor;

/**
 * Static setter that writes the package-private ormProvider field used to decode licences.
 */
public final class AmiSelectConfigurationFragmentInjector {
  public static void setOrmProvider(AmiSelectConfigurationFragment instance,
      SignedDataExtractor ormProvider) {
    instance.ormProvider = ormProvider;
  }
}
