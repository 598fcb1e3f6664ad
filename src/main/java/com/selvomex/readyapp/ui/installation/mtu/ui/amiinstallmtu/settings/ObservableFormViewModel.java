/*
 * Backs a data-bound form with two fixed texts and a checkbox whose state is kept in observable
 * booleans, and forwards cancel and submit clicks to a weakly held listener. Submit passes the two
 * texts given at construction; the checkbox state is not part of it.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.ObservableBoolean;

import java.lang.ref.WeakReference;

public class ObservableFormViewModel extends androidx.databinding.BaseObservable {
      public final ObservableBoolean checkedChanged = new ObservableBoolean(false);
      public final ObservableBoolean checkedState = new ObservableBoolean(false);
      public String firstText;
      public String secondText;
      /**
       * Each instance keeps the listener passed to its own constructor. It is weak, so once the
       * listener is collected the click handlers do nothing.
       */
      private WeakReference<ObservableFormViewModel.Listener> listenerRef = new WeakReference<>(null);

      public ObservableFormViewModel(ObservableFormViewModel.Listener listener, String meterSerialNumber, String encodedOutputId) {
            listenerRef = new WeakReference<>(listener);
            this.firstText = meterSerialNumber;
            this.secondText = encodedOutputId;
      }

      /**
       * Only a real change is applied, so a repeated true does nothing. checkedChanged is set to
       * the new state, so it holds the same value as checkedState rather than marking a change.
       */
      public void onCheckedChanged(CompoundButton view, boolean newState) {
            if (checkedState.get() != newState) {
                  checkedState.set(newState);
                  checkedChanged.set(checkedState.get());
            }
      }

      public void onCancelClick(View view) {
            if (listenerRef.get() != null) {
                  listenerRef.get().onCancel();
            }
      }

      public void onSubmitClick(View view) {
            if (listenerRef.get() != null) {
                  listenerRef.get().onSubmit(firstText, secondText);
            }
      }

      public interface Listener {
            void onCancel();

            void onSubmit(String meterSerialNumber, String encodedOutputId);
      }
}
