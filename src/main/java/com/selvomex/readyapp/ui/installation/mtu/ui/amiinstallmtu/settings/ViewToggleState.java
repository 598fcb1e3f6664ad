/*
 * ViewModel and Parcelable pair of LiveData visibilities for two alternative views, starting with
 * the primary shown and the secondary GONE. showPrimary and showSecondary each set both values
 * together, so after either call exactly one of the two is VISIBLE.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ViewToggleState extends ViewModel implements Parcelable {

    public MutableLiveData<Integer> primaryVisibility;
    public MutableLiveData<Integer> secondaryVisibility;

    public static final Creator<ViewToggleState> CREATOR = new Creator<ViewToggleState>() {
        @Override
        public ViewToggleState createFromParcel(Parcel in) {
            return new ViewToggleState(in);
        }

        @Override
        public ViewToggleState[] newArray(int size) {
            return new ViewToggleState[size];
        }
    };

    public void showPrimary() {
        primaryVisibility.setValue(View.VISIBLE);
        secondaryVisibility.setValue(View.GONE);
    }

    public void showSecondary() {
        primaryVisibility.setValue(View.GONE);
        secondaryVisibility.setValue(View.VISIBLE);
    }

    public ViewToggleState() {
        primaryVisibility = new MutableLiveData<>();
        secondaryVisibility = new MutableLiveData<>();
        primaryVisibility.setValue(View.VISIBLE);
        secondaryVisibility.setValue(View.GONE);
    }

    /**
     * Reads the two values in the order writeToParcel writes them, primary first; a stored null
     * comes back as null.
     */
    private ViewToggleState(Parcel in) {
        primaryVisibility = new MutableLiveData<>();
        secondaryVisibility = new MutableLiveData<>();
        primaryVisibility.setValue((Integer) in.readValue(Integer.class.getClassLoader()));
        secondaryVisibility.setValue((Integer) in.readValue(Integer.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(primaryVisibility.getValue());
        dest.writeValue(secondaryVisibility.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
