package com.selvomex.readyapp.ui.installation;

import f.b.b.signing.SignedDataExtractor;

/**
 * Static setter that writes the package-private signedDataExtractor field used to decode licences.
 */
public final class AmiSelectConfigurationFragmentInjector {
  public static void setSignedDataExtractor(AmiSelectConfigurationFragment instance,
      SignedDataExtractor signedDataExtractor) {
    instance.signedDataExtractor = signedDataExtractor;
  }
}
