/*
 * Backs an advanced-settings form over one MtuConfiguration. An advancedEnabled toggle switches
 * the configuration's write mode and informs a weakly held listener. Four numeric fields have
 * their text range-checked as the user types, and getters and setters read and write the
 * configuration directly. Validation and storage are separate paths: the text-change handlers only
 * update error text and invalidFields, while the int setters write the configuration and notify
 * data binding. isValid combines the configuration's advanced flag with invalidFields.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.BaseObservable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableField;

import com.selvomex.meterdriver.kmp.commands.mtucommand.ThreeWireNumberOfTimeSets;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.util.TextUtils2;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AdvancedSettingsViewModel extends BaseObservable {

    /**
     * Each instance calls the listener passed to its own constructor.
     * Clicks and toggles are dropped once that listener has been collected.
     */
    private WeakReference<AdvancedSettingsListener> listenerRef = new WeakReference<>(null);

    public final ObservableField<Boolean> advancedEnabled = new ObservableField<>();
    public final ObservableField<String> tclError = new ObservableField<>();
    public final ObservableField<String> tchError = new ObservableField<>();
    public final ObservableField<String> tpuError = new ObservableField<>();
    public final ObservableField<String> tpotdrError = new ObservableField<>();
    /**
     * Options whose latest text failed validation, each listed at most once; empty means every
     * checked field passed.
     */
    public final ObservableArrayList<MtuConfiguration.MtuOption> invalidFields = new ObservableArrayList<>();

    private final String validationErrorText;
    private MtuConfiguration mtuConfiguration;

    public AdvancedSettingsViewModel(
            AdvancedSettingsListener iAdvancedSettingsListener,
            MtuConfiguration mtuConfiguration,
            String validationErrorText) {

        // All three arguments are required, so a null fails here rather than later inside the
        // callback or validation.
        if (iAdvancedSettingsListener == null) {
            throw new IllegalArgumentException("Missing iAdvancedSettingsListener");
        }
        if (mtuConfiguration == null) {
            throw new IllegalArgumentException("Missing mtuConfiguration");
        }
        if (validationErrorText == null) {
            throw new IllegalArgumentException("Missing validationErrorText");
        }

        listenerRef = new WeakReference<>(iAdvancedSettingsListener);
        this.mtuConfiguration = mtuConfiguration;
        this.validationErrorText = validationErrorText;

        // The initial value is set before the callback is added, so construction neither changes
        // the write mode nor calls the listener.
        advancedEnabled.set(mtuConfiguration.isAdvancedEnabled());

        advancedEnabled.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (advancedEnabled.get() == null) {
                    return;
                }

                boolean newValue = advancedEnabled.get();
                // true selects Write and false selects Ignore before the listener is told, so the
                // listener sees the updated configuration.
                AdvancedSettingsViewModel.this.mtuConfiguration.setWriteMode(newValue ? ThreeWireNumberOfTimeSets.Write : ThreeWireNumberOfTimeSets.Ignore);

                if (listenerRef.get() != null) {
                    listenerRef.get().onAdvancedEnabledChanged(newValue);
                }
            }
        });
    }

    public void onTclChanged(Editable editable) {
        validateField(editable.toString(), MtuConfiguration.MtuOption.TCL, tclError);
    }

    public void setTcl(int tcl) {
        // Only a differing value is stored and announced, so binding the same number again
        // triggers no notification; each setter uses its own fixed property id (10 to 13).
        if (mtuConfiguration.getTcl() != tcl) {
            mtuConfiguration.setTcl(tcl);
            notifyPropertyChanged(11);
        }
    }

    public void onTpuChanged(Editable editable) {
        validateField(editable.toString(), MtuConfiguration.MtuOption.TPU, tpuError);
    }

    public void setTpotdr(int tpotdr) {
        if (mtuConfiguration.getTpotdr() != tpotdr) {
            mtuConfiguration.setTpotdr(tpotdr);
            notifyPropertyChanged(13);
        }
    }

    public int getTcl() {
        return mtuConfiguration.getTcl();
    }

    public int getTpu() {
        return mtuConfiguration.getTpu();
    }

    public int getTpotdr() {
        return mtuConfiguration.getTpotdr();
    }

    /**
     * With advanced off in the configuration the form counts as valid whatever invalidFields
     * holds; with it on, every field must have passed. Example: advanced off and an invalid TCL
     * still gives true.
     */
    public boolean isValid() {
        return !mtuConfiguration.isAdvancedEnabled() || invalidFields.isEmpty();
    }

    public static void setFieldError(EditText editText, String error) {
        editText.setError(error);
    }

    /**
     * true shows the view, false removes it from layout with GONE rather than INVISIBLE.
     */
    public static void setVisible(View view, Boolean enabled) {
        view.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTch(int tch) {
        if (mtuConfiguration.getTch() != tch) {
            mtuConfiguration.setTch(tch);
            notifyPropertyChanged(10);
        }
    }

    public int getTch() {
        return mtuConfiguration.getTch();
    }

    public void onTchChanged(Editable editable) {
        validateField(editable.toString(), MtuConfiguration.MtuOption.TCH, tchError);
    }

    public void setTpu(int tpu) {
        if (mtuConfiguration.getTpu() != tpu) {
            mtuConfiguration.setTpu(tpu);
            notifyPropertyChanged(12);
        }
    }

    /**
     * Marks a field invalid when its text is blank, not a whole number, or outside the option's
     * allowed range. Example: "" fails the blank check, "12a" fails through the caught
     * NumberFormatException, and a parsed number fails if MtuConfiguration.isValidValue rejects
     * it.
     */
    private void validateField(String newValue, MtuConfiguration.MtuOption option, ObservableField<String> error) {
        int newInt;
        boolean isInvalid = false;
        try {
            if (TextUtils2.isNullOrBlank(newValue)) {
                isInvalid = true;
            } else {
                newInt = Integer.parseInt(newValue);
                if (!MtuConfiguration.isValidValue(newInt, option)) {
                    isInvalid = true;
                }
            }
        } catch (NumberFormatException ignored) {
            isInvalid = true;
        }
        if (isInvalid) {
            // validationErrorText receives the option's minimum and then its maximum as format
            // arguments, so its placeholders must expect them in that order.
            error.set(String.format(Locale.getDefault(), validationErrorText,
                    MtuConfiguration.getMinValue(option),
                    MtuConfiguration.getMaxValue(option)));
            if (!invalidFields.contains(option)) {
                invalidFields.add(option);
            }
        } else {
            invalidFields.remove(option);
        }
    }

    public void onTpotdrChanged(Editable editable) {
        validateField(editable.toString(), MtuConfiguration.MtuOption.TPOTDR, tpotdrError);
    }

    /**
     * Goes through advancedEnabled, so the same callback sets the write mode to Ignore and tells
     * the listener; if the field already holds false, ObservableField sees no change and nothing
     * runs.
     */
    public void disableAdvancedSettings() {
        advancedEnabled.set(false);
    }

    public MtuConfiguration getMtuConfiguration() {
        return mtuConfiguration;
    }

    public void onAdvancedClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onAdvancedRequested();
        }
    }


    public interface AdvancedSettingsListener {
        void onAdvancedRequested();

        void onAdvancedEnabledChanged(boolean enabled);
    }
}
