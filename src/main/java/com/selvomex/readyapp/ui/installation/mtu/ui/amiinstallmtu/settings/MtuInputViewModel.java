/*
 * Holds the title, subtitle and hint of a one-field input screen, with its input value as
 * LiveData, and forwards cancel and submit clicks to a listener. The listener must be non-null at
 * construction but is held weakly, so clicks do nothing once it has been collected.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.view.View;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.lang.ref.WeakReference;

public class MtuInputViewModel extends ViewModel {
      private final WeakReference<MtuInputViewModel.Listener> listenerRef;
      public String title;
      public String subtitle;
      public String hint;

      public MutableLiveData<String> inputValue = new MutableLiveData<>();

      public MtuInputViewModel(MtuInputViewModel.Listener listener) {
            if (listener == null) {
                  throw new IllegalArgumentException("listener can't be null");
            } else {
                  listenerRef = new WeakReference<>(listener);
            }
      }

      public void onCancelClick(View view) {
            if (listenerRef.get() != null) {
                  listenerRef.get().onCancel();
            }
      }

      public void onSubmitClick(View view) {
            if (listenerRef.get() != null) {
                  // Sends the current input, which is null until something sets it.
                  listenerRef.get().onSubmit(inputValue.getValue());
            }
      }

      public interface Listener {
            void onCancel();

            void onSubmit(String data);
      }
}
