/*
 * Static setters that write the enable-radio fragment's dependency fields from within its package.
 * radioController and reader are used from onResume onward, so both must be set before the
 * fragment resumes.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.radio.RadioController;

public final class AmiEnableRadioFragmentInjector {
  public static void setRadioController(AmiEnableRadioFragment instance,
      RadioController radioController) {
    instance.radioController = radioController;
  }

  public static void setKmpConnection(AmiEnableRadioFragment instance, KmpConnection kmpConnection) {
    instance.kmpConnection = kmpConnection;
  }

  public static void setReader(AmiEnableRadioFragment instance, ReaderManager reader) {
    instance.reader = reader;
  }
}
