/*
 * Holds three text lines and their visibilities as LiveData for a step-by-step install status
 * view, and can be written to and read back from a Parcel. A new state shows only the primary
 * line. showPrimary and then showSecondary advance it one line at a time, each hiding the current
 * line and revealing the next. Because setValue is used throughout, creating, advancing and
 * clearing a state must happen on the main thread.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuInstallInfo;

public class MtuInstallState extends ViewModel implements Parcelable {
      public MutableLiveData<String> primaryText;
      public MutableLiveData<String> secondaryText;
      public MutableLiveData<String> tertiaryText;
      public MutableLiveData<Integer> primaryVisibility;
      public MutableLiveData<Integer> secondaryVisibility;
      public MutableLiveData<Integer> tertiaryVisibility;

      /**
       * Only the texts are copied; visibilities keep the constructor's defaults of primary visible
       * and the others gone.
       */
      public static MtuInstallState fromDetails(MtuInstallInfo details) {
            MtuInstallState state = new MtuInstallState();
            state.tertiaryText.setValue(details.tertiary);
            state.primaryText.setValue(details.primary);
            state.secondaryText.setValue(details.secondary);

            return state;
      }

      /**
       * Starting from fromDetails, showPrimary and then showSecondary leave primary GONE,
       * secondary GONE and tertiary VISIBLE.
       */
      public void showSecondary(String message) {
            secondaryText.setValue(message);

            secondaryVisibility.setValue(View.GONE);
            tertiaryVisibility.setValue(View.VISIBLE);
      }

      public void showPrimary(String message) {
            primaryText.setValue(message);

            primaryVisibility.setValue(View.GONE);
            secondaryVisibility.setValue(View.VISIBLE);
      }

      @Override
      public int describeContents() {
            return 0;
      }

      @Override
      public void writeToParcel(Parcel parcel, int i) {
            // The write order must match the reads in the parcel constructor; writeValue also
            // writes null for a LiveData that was never set.
            parcel.writeValue(primaryText.getValue());
            parcel.writeValue(secondaryText.getValue());
            parcel.writeValue(tertiaryText.getValue());

            parcel.writeValue(primaryVisibility.getValue());
            parcel.writeValue(secondaryVisibility.getValue());
            parcel.writeValue(tertiaryVisibility.getValue());
      }

      /**
       * Recreates a state through the private parcel constructor.
       */
      public static final Creator<MtuInstallState> CREATOR = new Creator<MtuInstallState>() {
            @Override
            public MtuInstallState createFromParcel(Parcel parcel) {
                  return new MtuInstallState(parcel);
            }

            @Override
            public MtuInstallState[] newArray(int size) {
                  return new MtuInstallState[size];
            }
      };

      private MtuInstallState() {
            primaryText = new MutableLiveData<>();
            secondaryText = new MutableLiveData<>();
            tertiaryText = new MutableLiveData<>();
            primaryVisibility = new MutableLiveData<>();
            secondaryVisibility = new MutableLiveData<>();
            tertiaryVisibility = new MutableLiveData<>();

            primaryVisibility.setValue(View.VISIBLE);
            secondaryVisibility.setValue(View.GONE);
            tertiaryVisibility.setValue(View.GONE);
      }

      /**
       * No defaults are applied here, so every value, null included, comes from the parcel.
       */
      private MtuInstallState(Parcel parcel) {
            primaryText = new MutableLiveData<>();
            secondaryText = new MutableLiveData<>();
            tertiaryText = new MutableLiveData<>();
            primaryVisibility = new MutableLiveData<>();
            secondaryVisibility = new MutableLiveData<>();
            tertiaryVisibility = new MutableLiveData<>();

            // Values are written with writeValue, so they are read back with readValue
            primaryText.setValue((String) parcel.readValue(String.class.getClassLoader()));
            secondaryText.setValue((String) parcel.readValue(String.class.getClassLoader()));
            tertiaryText.setValue((String) parcel.readValue(String.class.getClassLoader()));

            primaryVisibility.setValue((Integer) parcel.readValue(Integer.class.getClassLoader()));
            secondaryVisibility.setValue((Integer) parcel.readValue(Integer.class.getClassLoader()));
            tertiaryVisibility.setValue((Integer) parcel.readValue(Integer.class.getClassLoader()));
      }

      /**
       * tertiaryText is left unchanged, and visibility returns to the constructor's primary-only
       * layout.
       */
      public void clear() {
            primaryText.setValue((String) null);
            secondaryText.setValue((String) null);

            primaryVisibility.setValue(View.VISIBLE);
            secondaryVisibility.setValue(View.GONE);
            tertiaryVisibility.setValue(View.GONE);
      }
}
