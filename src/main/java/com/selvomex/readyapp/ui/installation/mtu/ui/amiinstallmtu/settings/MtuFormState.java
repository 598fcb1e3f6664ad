/*
 * Parcelable holder of LiveData for an MTU form: serial and version text, an enabled flag, four
 * visibility values and two texts. The show methods move the form between display states by
 * setting several of these together. Two button handlers relay clicks to a weakly held listener.
 * The listener is not written to the parcel, so a restored instance relays nothing until
 * setListener is called.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import java.lang.ref.WeakReference;

public class MtuFormState implements Parcelable {

    /**
     * Each instance keeps the listener of its own constructor or setListener call.
     */
    private WeakReference<MtuFormListener> listenerRef = new WeakReference<>(null);

    public MutableLiveData<String> serialText;
    public MutableLiveData<String> versionText;

    public MutableLiveData<Boolean> enabledFlag;

    public MutableLiveData<Integer> firstVisibility;
    public MutableLiveData<Integer> secondVisibility;
    public MutableLiveData<Integer> thirdVisibility;
    public MutableLiveData<Integer> fourthVisibility;

    public MutableLiveData<String> firstText;
    public MutableLiveData<String> secondText;

    public static final Creator<MtuFormState> CREATOR = new Creator<MtuFormState>() {
        @Override
        public MtuFormState createFromParcel(Parcel in) {
            return new MtuFormState(in);
        }

        @Override
        public MtuFormState[] newArray(int size) {
            return new MtuFormState[size];
        }
    };

    /**
     * Replaces any earlier listener; a restored instance needs this call before clicks are
     * relayed.
     */
    public void setListener(MtuFormListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void onFirstButtonClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onFirstAction();
        }
    }

    public void onSecondButtonClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onSecondAction();
        }
    }

    /**
     * Hides the first group, shows the third, sets both texts, and shows the fourth only when
     * showLoading is true; serial, version, flag and second visibility keep their values.
     */
    public void showFirstState(String first, String second, boolean showLoading) {
        firstVisibility.setValue(View.GONE);
        thirdVisibility.setValue(View.VISIBLE);
        firstText.setValue(first);
        secondText.setValue(second);
        fourthVisibility.setValue(showLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Reverses showFirstState for the first and third groups. A null serial number or version
     * keeps the text already shown instead of clearing it; the enabled flag is always overwritten.
     */
    public void showSecondState(String serialNumber, String version, boolean enabled) {
        if (serialNumber != null) {
            serialText.setValue(serialNumber);
        }
        if (version != null) {
            versionText.setValue(version);
        }
        enabledFlag.setValue(enabled);
        thirdVisibility.setValue(View.GONE);
        firstVisibility.setValue(View.VISIBLE);
    }

    /**
     * Updates text and flag like showSecondState but leaves the first and third visibilities
     * alone, setting only the second to the caller's value, e.g. View.GONE.
     */
    public void showThirdState(String serialNumber, String version, boolean enabled, int retryLayoutVisibility) {
        if (serialNumber != null) {
            serialText.setValue(serialNumber);
        }
        if (version != null) {
            versionText.setValue(version);
        }
        enabledFlag.setValue(enabled);
        secondVisibility.setValue(retryLayoutVisibility);
    }

    /**
     * Starts with the first and third groups hidden, the second shown, empty serial and version
     * text and the flag on. The fourth visibility and both texts stay null until a show method
     * runs.
     */
    public MtuFormState(MtuFormListener listener) {
        listenerRef = new WeakReference<>(listener);
        serialText = new MutableLiveData<>();
        versionText = new MutableLiveData<>();
        enabledFlag = new MutableLiveData<>();
        firstVisibility = new MutableLiveData<>();
        secondVisibility = new MutableLiveData<>();
        thirdVisibility = new MutableLiveData<>();
        fourthVisibility = new MutableLiveData<>();
        firstText = new MutableLiveData<>();
        secondText = new MutableLiveData<>();

        firstVisibility.setValue(View.GONE);
        thirdVisibility.setValue(View.GONE);
        serialText.setValue("");
        enabledFlag.setValue(true);
        secondVisibility.setValue(View.VISIBLE);
        versionText.setValue("");
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering only one side shifts
     * every later value into the wrong field. Byte 1 means enabled and any other byte disabled.
     */
    private MtuFormState(Parcel in) {
        serialText = new MutableLiveData<>();
        versionText = new MutableLiveData<>();
        enabledFlag = new MutableLiveData<>();
        firstVisibility = new MutableLiveData<>();
        secondVisibility = new MutableLiveData<>();
        thirdVisibility = new MutableLiveData<>();
        fourthVisibility = new MutableLiveData<>();
        firstText = new MutableLiveData<>();
        secondText = new MutableLiveData<>();

        serialText.setValue((String) in.readValue(String.class.getClassLoader()));
        firstVisibility.setValue((Integer) in.readValue(Integer.class.getClassLoader()));
        enabledFlag.setValue(in.readByte() == 1);
        secondVisibility.setValue((Integer) in.readValue(Integer.class.getClassLoader()));
        versionText.setValue((String) in.readValue(String.class.getClassLoader()));
        thirdVisibility.setValue((Integer) in.readValue(Integer.class.getClassLoader()));
        fourthVisibility.setValue((Integer) in.readValue(Integer.class.getClassLoader()));
        firstText.setValue((String) in.readValue(String.class.getClassLoader()));
        secondText.setValue((String) in.readValue(String.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(serialText.getValue());
        dest.writeValue(firstVisibility.getValue());
        // A null flag is written as 0 and so comes back as false; the other values go through
        // writeValue, which keeps nulls as nulls.
        dest.writeByte((byte) (enabledFlag.getValue() != null && enabledFlag.getValue() ? 1 : 0));
        dest.writeValue(secondVisibility.getValue());
        dest.writeValue(versionText.getValue());
        dest.writeValue(thirdVisibility.getValue());
        dest.writeValue(fourthVisibility.getValue());
        dest.writeValue(firstText.getValue());
        dest.writeValue(secondText.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public interface MtuFormListener {
        void onFirstAction();

        void onSecondAction();
    }
}
