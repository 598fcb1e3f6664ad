/*
 * Holds fixed texts and visibilities for a summary screen, copied once from MtuDetails at
 * construction, and forwards back, edit and retry clicks to a weakly held listener. The fields are
 * plain values, so changing them later does not update views bound to them.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.view.View;

import androidx.lifecycle.ViewModel;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuDetails;

import java.lang.ref.WeakReference;

public class MtuSummaryViewModel extends ViewModel {
      public String titleText;
      public String subtitleText;
      public String descriptionText;

      public boolean enabled;
      public Integer primaryVisibility;
      public Integer secondaryVisibility;

      /**
       * Weak, and each instance serves the listener passed to its own constructor. Clicks do
       * nothing once that listener is gone.
       */
      private WeakReference<MtuSummaryViewModel.Listener> listenerRef = new WeakReference<>(null);

      /**
       * mtuDetails must not be null. For example, enabled false with hideResult true makes both
       * visibilities GONE, and enabled true with hideResult false makes both VISIBLE.
       */
      public MtuSummaryViewModel(MtuSummaryViewModel.Listener listener, MtuDetails mtuDetails, boolean hideResult) {
            // A null listener is accepted, and every click then does nothing.
            listenerRef = new WeakReference<>(listener);

            this.titleText = mtuDetails.title;
            this.subtitleText = mtuDetails.subtitle;
            this.enabled = mtuDetails.enabled;
            this.descriptionText = mtuDetails.description;
            this.primaryVisibility = this.enabled ? View.VISIBLE : View.GONE;
            this.secondaryVisibility = hideResult ? View.GONE : View.VISIBLE;
      }

      public void onBackClick(View view) {
            if (listenerRef.get() != null) {
                  listenerRef.get().onBack();
            }
      }

      public void onEditClick(View view) {
            if (listenerRef.get() != null) {
                  listenerRef.get().onEdit();
            }
      }

      public void onRetryClick(View view) {
            if (listenerRef.get() != null) {
                  listenerRef.get().onRetry();
            }
      }

      public interface Listener {
            void onBack();

            void onEdit();

            void onRetry();
      }
}
