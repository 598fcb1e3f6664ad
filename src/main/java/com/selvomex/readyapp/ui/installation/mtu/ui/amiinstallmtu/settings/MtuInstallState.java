package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.lifecycle.a0;
import androidx.lifecycle.t;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuInstallInfo;

/**
 * Each text and visibility is held in its own t field, so each can be set separately. The
 * constructors decide the starting visibility: primary VISIBLE, the other two GONE.
 */
public class MtuInstallState extends a0 implements Parcelable {
      public t<String> primaryText;
      public t<String> secondaryText;
      public t<String> tertiaryText;
      public t<Integer> primaryVisibility;
      public t<Integer> secondaryVisibility;
      public t<Integer> tertiaryVisibility;

      /**
       * Copies the three texts from details. The visibilities keep the defaults set by the private
       * constructor.
       */
      public static MtuInstallState fromDetails(MtuInstallInfo details) {
            MtuInstallState state = new MtuInstallState();
            state.tertiaryText.b(details.tertiary);
            state.primaryText.b(details.primary);
            state.secondaryText.b(details.secondary);

            return state;
      }

      public void showSecondary(String message) {
            secondaryText.b(message);

            secondaryVisibility.b(View.GONE);
            tertiaryVisibility.b(View.VISIBLE);
      }

      public void showPrimary(String message) {
            primaryText.b(message);

            primaryVisibility.b(View.GONE);
            secondaryVisibility.b(View.VISIBLE);
      }

      @Override
      public int describeContents() {
            return 0;
      }

      @Override
      public void writeToParcel(Parcel parcel, int i) {
            parcel.writeValue(primaryText.a());
            parcel.writeValue(secondaryText.a());
            parcel.writeValue(tertiaryText.a());

            parcel.writeValue(primaryVisibility.a());
            parcel.writeValue(secondaryVisibility.a());
            parcel.writeValue(tertiaryVisibility.a());
      }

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
            primaryText = new t<>();
            secondaryText = new t<>();
            tertiaryText = new t<>();
            primaryVisibility = new t<>();
            secondaryVisibility = new t<>();
            tertiaryVisibility = new t<>();

            primaryVisibility.b(View.VISIBLE);
            secondaryVisibility.b(View.GONE);
            tertiaryVisibility.b(View.GONE);
      }

      /**
       * Reads the fields in the same order writeToParcel wrote them. A String/Integer cast fails
       * if that order changes.
       */
      private MtuInstallState(Parcel parcel) {
            primaryText = new t<>();
            secondaryText = new t<>();
            tertiaryText = new t<>();
            primaryVisibility = new t<>();
            secondaryVisibility = new t<>();
            tertiaryVisibility = new t<>();

            // Values are written with writeValue, so they are read back with readValue
            primaryText.b((String) parcel.readValue(String.class.getClassLoader()));
            secondaryText.b((String) parcel.readValue(String.class.getClassLoader()));
            tertiaryText.b((String) parcel.readValue(String.class.getClassLoader()));

            primaryVisibility.b((Integer) parcel.readValue(Integer.class.getClassLoader()));
            secondaryVisibility.b((Integer) parcel.readValue(Integer.class.getClassLoader()));
            tertiaryVisibility.b((Integer) parcel.readValue(Integer.class.getClassLoader()));
      }

      /**
       * Resets the visibilities to the same values the private constructor starts with. The
       * tertiary text is left as it is.
       */
      public void clear() {
            primaryText.a((String) null);
            secondaryText.a((String) null);

            primaryVisibility.b(View.VISIBLE);
            secondaryVisibility.b(View.GONE);
            tertiaryVisibility.b(View.GONE);
      }
}
