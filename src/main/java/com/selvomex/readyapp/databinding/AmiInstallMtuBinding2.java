/*
 * Binds an AdvancedSettingsViewModel to a layout with four SelvomexEditText fields, an override
 * switch, an action button and a status text, in both directions. Observable fields of the view
 * model and its own property notifications set bits in mDirtyFlags through onFieldChange.
 * requestRebind later runs executeBindings, which takes and clears those bits and pushes only the
 * affected values into views. Edits flow back through one InverseBindingListener per field, which
 * formats the text and calls the matching setter on state, while small watcher classes forward
 * afterTextChanged and clicks to the view model. Until setState supplies a model, the fields show
 * the formatted zero and no watcher or click listener is attached.
 */
package com.selvomex.readyapp.databinding;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.AdvancedSettingsViewModel;
import com.selvomex.readyapp.ui.util.BooleanUtils;
import com.selvomex.readyapp.ui.util.StringFormatter;
import com.selvomex.readyapp.utils.ui.SelvomexEditText;

public class AmiInstallMtuBinding2 extends AmiInstallMtuBinding {

    /**
     * No included layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have ids but no binding expression; mapBindings puts them at slots 8 and 9 of the
     * 10-entry bindings array, after the tagged views 0 to 7.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.time_settings_view, 8);
        sViewsWithIds.put(R.id.filler, 9);
    }

    /**
     * Inverse listeners, one per edit field plus mSwitchListener, are created once in the
     * constructor and copy view contents back into state; they read state at call time, so a later
     * setState needs no new listeners.
     */
    private InverseBindingListener mSerialListener;
    private InverseBindingListener mNumberListener;
    private InverseBindingListener mNameListener;
    private InverseBindingListener mReadingListener;
    /**
     * These are created lazily in executeBindings and reused; every pass that attaches them first
     * calls bind with the current state, so an attached one refers to the model now set.
     */
    private AmiInstallMtuBinding2.MtuNumberTextWatcher mNumberWatcher;
    private AmiInstallMtuBinding2.MtuReadingTextWatcher mReadingWatcher;
    private AmiInstallMtuBinding2.MtuNameTextWatcher mNameWatcher;
    private AmiInstallMtuBinding2.MtuSerialTextWatcher mSerialWatcher;
    private AmiInstallMtuBinding2.MtuButtonClickListener mButtonClickListener;
    private InverseBindingListener mSwitchListener;
    /**
     * Pending-update bits, guarded by synchronized(this). Values 1 to 64 match observed slots 0 to
     * 6 (1 switch field, 2 the view model itself, 4 serial error, 8 name error, 16 invalid-field
     * list, 32 number error, 64 reading error); 128, 256, 512 and 1024 mark single text
     * properties; 2048 forces a full refresh.
     */
    private long mDirtyFlags;
    @NonNull
    private final ConstraintLayout mRootLayout;
    @NonNull
    private final SelvomexEditText mSerialEditText;
    @NonNull
    private final SelvomexEditText mNumberEditText;
    @NonNull
    private final SelvomexEditText mNameEditText;
    @NonNull
    private final SelvomexEditText mReadingEditText;

    /**
     * mapBindings walks root and fills a 10-entry array from the binding tags and sViewsWithIds,
     * then the private constructor takes the views out of it.
     */
    public AmiInstallMtuBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private AmiInstallMtuBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 7 as the number of observed slots, matching localFieldIds 0 to 6 in
        // onFieldChange, and gives the superclass the shared views at array indices 7, 2, 9, 1 and
        // 8.
        super(bindingComponent, root, 7, (Button)bindings[7], (TextView)bindings[2], null, (View) bindings[9], (SwitchCompat)bindings[1], (LinearLayout) bindings[8]);
        // Serial field back into state: reads the current text, formats it and stores it with
        // setTcl; does nothing while no state is set.
        this.mSerialListener = new InverseBindingListener() {
            @Override
            public void onChange() {
                String stateAMI = TextViewBindingAdapter.getTextString(AmiInstallMtuBinding2.this.mSerialEditText);
                AdvancedSettingsViewModel state = AmiInstallMtuBinding2.this.state;
                boolean stateJavaLangObjectNull = state != null;
                if (stateJavaLangObjectNull) {
                    StringFormatter.format(stateAMI);
                    state.setTcl(StringFormatter.format(stateAMI));
                }

            }
        };
        // Same pattern for the number field, stored through setTch.
        this.mNumberListener = new InverseBindingListener() {
            @Override
            public void onChange() {
                String stateAMI = TextViewBindingAdapter.getTextString(AmiInstallMtuBinding2.this.mNumberEditText);
                AdvancedSettingsViewModel state = AmiInstallMtuBinding2.this.state;
                boolean stateJavaLangObjectNull = state != null;
                if (stateJavaLangObjectNull) {
                    StringFormatter.format(stateAMI);
                    state.setTch(StringFormatter.format(stateAMI));
                }

            }
        };
        // Same pattern for the name field, stored through setTpotdr.
        this.mNameListener = new InverseBindingListener() {
            @Override
            public void onChange() {
                String stateAMI = TextViewBindingAdapter.getTextString(AmiInstallMtuBinding2.this.mNameEditText);
                AdvancedSettingsViewModel state = AmiInstallMtuBinding2.this.state;
                boolean stateJavaLangObjectNull = state != null;
                if (stateJavaLangObjectNull) {
                    StringFormatter.format(stateAMI);
                    state.setTpotdr(StringFormatter.format(stateAMI));
                }

            }
        };
        // Same pattern for the reading field, stored through setTpu.
        this.mReadingListener = new InverseBindingListener() {
            @Override
            public void onChange() {
                String stateAMI = TextViewBindingAdapter.getTextString(AmiInstallMtuBinding2.this.mReadingEditText);
                AdvancedSettingsViewModel state = AmiInstallMtuBinding2.this.state;
                boolean stateJavaLangObjectNull = state != null;
                if (stateJavaLangObjectNull) {
                    StringFormatter.format(stateAMI);
                    state.setTpu(StringFormatter.format(stateAMI));
                }

            }
        };
        // Writes the switch position into state.advancedEnabled; skipped when either the state or
        // that field is null, so the switch can move without any model update.
        this.mSwitchListener = new InverseBindingListener() {
            @Override
            public void onChange() {
                boolean checked = AmiInstallMtuBinding2.this.overrideSwitch.isChecked();
                AdvancedSettingsViewModel state = AmiInstallMtuBinding2.this.state;
                boolean stateJavaLangObjectNull = state != null;
                if (stateJavaLangObjectNull) {
                    ObservableField<Boolean> enabled = state.advancedEnabled;
                    boolean enabledJavaLangObjectNull = enabled != null;
                    if (enabledJavaLangObjectNull) {
                        BooleanUtils.boxBoolean(checked);
                        enabled.set(BooleanUtils.boxBoolean(checked));
                    }
                }

            }
        };
        // The -1 start value is overwritten by invalidateAll at the end of the constructor, which
        // leaves only the 2048 full-refresh bit.
        this.mDirtyFlags = -1L;
        // Clearing the tags removes the binding markers mapBindings used to locate these views.
        this.actionButton.setTag(null);
        this.statusText.setTag(null);
        this.mRootLayout = (ConstraintLayout)bindings[0];
        this.mRootLayout.setTag(null);
        this.mSerialEditText = (SelvomexEditText)bindings[3];
        this.mSerialEditText.setTag(null);
        this.mNumberEditText = (SelvomexEditText)bindings[4];
        this.mNumberEditText.setTag(null);
        this.mNameEditText = (SelvomexEditText)bindings[5];
        this.mNameEditText.setTag(null);
        this.mReadingEditText = (SelvomexEditText)bindings[6];
        this.mReadingEditText.setTag(null);
        this.overrideSwitch.setTag(null);
        this.setRootTag(root);
        // Schedules the first full bind; the views show no model data until executeBindings runs.
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit, including the constructor's full-refresh bit, means executeBindings still
        // has work.
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs: 2048 alone is enough because every update mask in
            // executeBindings includes it.
            this.mDirtyFlags = 2048L;
        }

        this.requestRebind();
    }

    @Override
    public void setState(@Nullable AdvancedSettingsViewModel state) {
        // Puts state in observed slot 1, replacing the previous model's registration, so property
        // notifications from the new model arrive in onViewModelChanged.
        this.updateRegistration(1, state);
        this.state = state;
        synchronized(this) {
            // Bit 2 is in every update mask except the switch-listener one, so a new state
            // refreshes all values, rebinds the watchers and re-registers the new model's
            // observable fields.
            this.mDirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Runs on rebind: takes the pending bits, computes each value whose mask matches, then writes
     * views under the same masks, so the null or false placeholders of untaken branches are never
     * applied. Example: tchError changing sets bit 32; mask 2082 matches, the number field's error
     * is re-read and set, and the other fields stay untouched.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock; a change arriving while bindings run sets fresh bits
        // and requests another rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        AdvancedSettingsViewModel state = this.state;
        MtuReadingTextWatcher readingTextWatcher;
        String serialError;
        String serialText;
        boolean hasInvalidFields;
        MtuSerialTextWatcher serialTextWatcher;
        String nameError;
        MtuNumberTextWatcher numberTextWatcher;
        String numberText;
        boolean enabledBool;
        String numberError;
        MtuButtonClickListener buttonClickListener;
        boolean buttonEnabled;
        MtuNameTextWatcher nameTextWatcher;
        String readingText;
        String nameText;
        String readingError;
        // 4095 covers every bit from 1 through 2048, so this block runs whenever any update is
        // pending.
        if ((4095L & dirtyFlags) != 0L) {
            if ((dirtyFlags & 2051L) != 0L) {
                // Re-registering slot 0 on each state or full refresh keeps the switch tied to
                // advancedEnabled of the current state; a missing state or field hands null to
                // unboxBoolean.
                ObservableField<Boolean> enabled = state != null ? state.advancedEnabled : null;

                this.updateRegistration(0, enabled);
                enabledBool = BooleanUtils.unboxBoolean(enabled != null ? enabled.get() : null);
            } else {
                enabledBool = false;
            }

            // Watchers, the click listener and the button's enabled state change only when the
            // state itself changes or on a full refresh (mask 2050).
            if ((dirtyFlags & 2050L) != 0L) {
                boolean busy;
                if (state != null) {
                    MtuNumberTextWatcher numberWatcher = this.mNumberWatcher;
                    if (numberWatcher == null) {
                        numberWatcher = new MtuNumberTextWatcher();
                        this.mNumberWatcher = numberWatcher;
                    }

                    // state is non-null here, so bind returns the watcher itself rather than null.
                    numberTextWatcher = numberWatcher.bind(state);
                    MtuButtonClickListener clickListener = this.mButtonClickListener;
                    if (clickListener == null) {
                        clickListener = new MtuButtonClickListener();
                        this.mButtonClickListener = clickListener;
                    }

                    buttonClickListener = clickListener.bind(state);
                    MtuNameTextWatcher nameWatcher = this.mNameWatcher;
                    if (nameWatcher == null) {
                        nameWatcher = new MtuNameTextWatcher();
                        this.mNameWatcher = nameWatcher;
                    }

                    nameTextWatcher = nameWatcher.bind(state);
                    MtuReadingTextWatcher readingWatcher = this.mReadingWatcher;
                    if (readingWatcher == null) {
                        readingWatcher = new MtuReadingTextWatcher();
                        this.mReadingWatcher = readingWatcher;
                    }

                    readingTextWatcher = readingWatcher.bind(state);
                    // isValid has no observed slot and is read only under bit 2 or 2048. The button
                    // therefore follows busy only after a state swap, a full refresh, or a state
                    // notification with field id 0.
                    busy = !state.isValid();
                    MtuSerialTextWatcher serialWatcher = this.mSerialWatcher;
                    if (serialWatcher == null) {
                        serialWatcher = new MtuSerialTextWatcher();
                        this.mSerialWatcher = serialWatcher;
                    }

                    serialTextWatcher = serialWatcher.bind(state);
                } else {
                    // With no state nothing is attached: the watchers and click listener stay
                    // null, and busy false leaves the button enabled.
                    numberTextWatcher = null;
                    buttonClickListener = null;
                    nameTextWatcher = null;
                    serialTextWatcher = null;
                    readingTextWatcher = null;
                    busy = false;
                }
                // Enabled exactly when isValid returned true, or when no state is set.
                buttonEnabled = !busy;
            } else {
                numberTextWatcher = null;
                buttonClickListener = null;
                nameTextWatcher = null;
                serialTextWatcher = null;
                buttonEnabled = false;
                readingTextWatcher = null;
            }

            // Each text is the formatted getter value, or formatted 0 without a state; each has
            // its own property bit (1024 reading, 256 number, 512 name, 128 serial), so a
            // notification for one property rewrites only that field.
            readingText = (dirtyFlags & 3074L) != 0L ? StringFormatter.format(state != null ? state.getTpu() : 0) : null;
            numberText = (dirtyFlags & 2306L) != 0L ? StringFormatter.format(state != null ? state.getTch() : 0) : null;
            nameText = (dirtyFlags & 2562L) != 0L ? StringFormatter.format(state != null ? state.getTpotdr() : 0) : null;

            if ((dirtyFlags & 2054L) != 0L) {
                // Each error field is re-registered in its own slot (2 serial, 3 name, 5 number, 6
                // reading), so a later set on it marks only that slot's bit.
                ObservableField<String> serialErrorField = state != null ? state.tclError : null;
                this.updateRegistration(2, serialErrorField);
                serialError = serialErrorField != null ? serialErrorField.get() : null;
            } else {
                serialError = null;
            }

            if ((dirtyFlags & 2058L) != 0L) {
                ObservableField<String> nameErrorField = state != null ? state.tpotdrError : null;
                this.updateRegistration(3, nameErrorField);
                nameError = nameErrorField != null ? nameErrorField.get() : null;
            } else {
                nameError = null;
            }

            if ((dirtyFlags & 2066L) != 0L) {
                ObservableList<MtuConfiguration.MtuOption> invalidFields = state != null ? state.invalidFields : null;
                this.updateRegistration(4, invalidFields);
                // An empty list gives false and a non-empty one true; without a list the
                // expression yields true.
                hasInvalidFields = !(invalidFields != null ? invalidFields.isEmpty() : false);
            } else {
                hasInvalidFields = false;
            }

            if ((dirtyFlags & 2082L) != 0L) {
                ObservableField<String> numberErrorField = state != null ? state.tchError : null;
                this.updateRegistration(5, numberErrorField);
                numberError = numberErrorField != null ? numberErrorField.get() : null;
            } else {
                numberError = null;
            }

            if ((dirtyFlags & 2114L) != 0L) {
                ObservableField<String> readingErrorField = state != null ? state.tpuError : null;
                this.updateRegistration(6, readingErrorField);
                readingError = readingErrorField != null ? readingErrorField.get() : null;
            } else {
                readingError = null;
            }

            if ((dirtyFlags & 2178L) != 0L) {
                serialText = StringFormatter.format(state != null ? state.getTcl() : 0);
            } else {
                serialText = null;
            }
        } else {
            serialText = null;
            numberError = null;
            nameError = null;
            readingError = null;
            numberText = null;
            buttonEnabled = false;
            buttonClickListener = null;
            numberTextWatcher = null;
            nameTextWatcher = null;
            serialError = null;
            serialTextWatcher = null;
            readingTextWatcher = null;
            nameText = null;
            hasInvalidFields = false;
            enabledBool = false;
            readingText = null;
        }

        // setTextWatcher installs one watcher per EditText carrying both the after-text callback
        // and the inverse listener, replacing the one from the previous pass; with a null
        // after-text callback the inverse listener is still installed.
        if ((dirtyFlags & 2050L) != 0L) {
            this.actionButton.setEnabled(buttonEnabled);
            this.actionButton.setOnClickListener(buttonClickListener);
            TextViewBindingAdapter.setTextWatcher(this.mSerialEditText, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, serialTextWatcher, this.mSerialListener);
            TextViewBindingAdapter.setTextWatcher(this.mNumberEditText, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, numberTextWatcher, this.mNumberListener);
            TextViewBindingAdapter.setTextWatcher(this.mNameEditText, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, nameTextWatcher, this.mNameListener);
            TextViewBindingAdapter.setTextWatcher(this.mReadingEditText, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, readingTextWatcher, this.mReadingListener);
        }

        if ((dirtyFlags & 2066L) != 0L) {
            // Passes whether any invalid field exists to the view model's static setVisible helper
            // for statusText.
            AdvancedSettingsViewModel.setVisible(this.statusText, Boolean.valueOf(hasInvalidFields));
        }

        if ((dirtyFlags & 2054L) != 0L) {
            // Errors and texts use separate masks, so a new error message does not rewrite the
            // field's text.
            AdvancedSettingsViewModel.setFieldError(this.mSerialEditText, serialError);
        }

        if ((dirtyFlags & 2178L) != 0L) {
            // setText leaves the view alone when the text is already equal, which keeps the cursor
            // in place and avoids feeding the inverse listener its own value.
            TextViewBindingAdapter.setText(this.mSerialEditText, serialText);
        }

        if ((dirtyFlags & 2082L) != 0L) {
            AdvancedSettingsViewModel.setFieldError(this.mNumberEditText, numberError);
        }

        if ((dirtyFlags & 2306L) != 0L) {
            TextViewBindingAdapter.setText(this.mNumberEditText, numberText);
        }

        if ((dirtyFlags & 2058L) != 0L) {
            AdvancedSettingsViewModel.setFieldError(this.mNameEditText, nameError);
        }

        if ((dirtyFlags & 2562L) != 0L) {
            TextViewBindingAdapter.setText(this.mNameEditText, nameText);
        }

        if ((dirtyFlags & 2114L) != 0L) {
            AdvancedSettingsViewModel.setFieldError(this.mReadingEditText, readingError);
        }

        if ((dirtyFlags & 3074L) != 0L) {
            TextViewBindingAdapter.setText(this.mReadingEditText, readingText);
        }

        if ((dirtyFlags & 2051L) != 0L) {
            // setChecked only touches the switch when the value differs, so writing back the value
            // mSwitchListener just stored does not loop.
            CompoundButtonBindingAdapter.setChecked(this.overrideSwitch, enabledBool);
        }

        if ((dirtyFlags & 2048L) != 0L) {
            // Installed only on a full refresh; later state swaps keep the same mSwitchListener,
            // which reads state when it fires.
            CompoundButtonBindingAdapter.setListeners(this.overrideSwitch, (CompoundButton.OnCheckedChangeListener)null, this.mSwitchListener);
        }

    }

    /**
     * Handles notifications from the view model in slot 1. Id 0, which notifyChange sends, sets
     * bit 2 and so dirties every state-dependent value; ids 11, 10, 13 and 12 each dirty one text
     * field (serial, number, name, reading). Any other id returns false and requests no rebind.
     */
    private boolean onViewModelChanged(AdvancedSettingsViewModel viewModel, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 2;
            }

            return true;
        } else if (localFieldId == 11) {
            synchronized(this) {
                mDirtyFlags |= 128;
            }

            return true;
        } else if (localFieldId == 10) {
            synchronized(this) {
                mDirtyFlags |= 256;
            }

            return true;
        } else if (localFieldId == 13) {
            synchronized(this) {
                mDirtyFlags |= 512;
            }

            return true;
        } else if (localFieldId == 12) {
            synchronized(this) {
                mDirtyFlags |= 1024L;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The list and field handlers share one rule: only fieldId 0 sets the slot's bit and returns
     * true. Here bit 16 is read by mask 2066 to refresh statusText.
     */
    private boolean onItemsChanged(ObservableList<MtuConfiguration.MtuOption> items, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 16;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 32 refreshes only the number field's error through mask 2082.
     */
    private boolean onNumberChanged(ObservableField<String> number, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 32;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 4 refreshes only the serial field's error through mask 2054.
     */
    private boolean onSerialChanged(ObservableField<String> serial, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 4;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 1 re-reads the switch value through mask 2051; the switch listener is not reinstalled.
     */
    private boolean onEnabledChanged(ObservableField<Boolean> enabled, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 1;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 8 refreshes only the name field's error through mask 2058.
     */
    private boolean onNameChanged(ObservableField<String> name, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 8;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 64 refreshes only the reading field's error through mask 2114.
     */
    private boolean onReadingChanged(ObservableField<String> reading, int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 64;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes a change from an observed slot to its handler; the casts rely on each slot holding
     * the type registered for it in setState or executeBindings, and returning true makes the
     * superclass request a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0:
                return this.onEnabledChanged((ObservableField<Boolean>)object, fieldId);
            case 1:
                return this.onViewModelChanged((AdvancedSettingsViewModel)object, fieldId);
            case 2:
                return this.onSerialChanged((ObservableField<String>)object, fieldId);
            case 3:
                return this.onNameChanged((ObservableField<String>)object, fieldId);
            case 4:
                return this.onItemsChanged((ObservableList<MtuConfiguration.MtuOption>)object, fieldId);
            case 5:
                return this.onNumberChanged((ObservableField<String>)object, fieldId);
            case 6:
                return this.onReadingChanged((ObservableField<String>)object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Forwards the serial field's text to onTclChanged after each edit. bind stores the model and
     * returns null for a null one, so a watcher without a model is not attached; afterTextChanged
     * expects a non-null model.
     */
    public static class MtuSerialTextWatcher implements TextViewBindingAdapter.AfterTextChanged {
        private AdvancedSettingsViewModel mViewModel;

        public MtuSerialTextWatcher() {
        }

        public AmiInstallMtuBinding2.MtuSerialTextWatcher bind(AdvancedSettingsViewModel value) {
            this.mViewModel = value;
            return value == null ? null : this;
        }

        @Override
        public void afterTextChanged(Editable s) {
            this.mViewModel.onTclChanged(s);
        }
    }

    /**
     * Same forwarding for the name field, to onTpotdrChanged.
     */
    public static class MtuNameTextWatcher implements TextViewBindingAdapter.AfterTextChanged {
        private AdvancedSettingsViewModel mViewModel;

        public MtuNameTextWatcher() {
        }

        public AmiInstallMtuBinding2.MtuNameTextWatcher bind(AdvancedSettingsViewModel value) {
            this.mViewModel = value;
            return value == null ? null : this;
        }

        @Override
        public void afterTextChanged(Editable s) {
            this.mViewModel.onTpotdrChanged(s);
        }
    }

    /**
     * Same forwarding for the reading field, to onTpuChanged.
     */
    public static class MtuReadingTextWatcher implements TextViewBindingAdapter.AfterTextChanged {
        private AdvancedSettingsViewModel mViewModel;

        public MtuReadingTextWatcher() {
        }

        public AmiInstallMtuBinding2.MtuReadingTextWatcher bind(AdvancedSettingsViewModel value) {
            this.mViewModel = value;
            return value == null ? null : this;
        }

        @Override
        public void afterTextChanged(Editable s) {
            this.mViewModel.onTpuChanged(s);
        }
    }

    /**
     * Same forwarding for the number field, to onTchChanged.
     */
    public static class MtuNumberTextWatcher implements TextViewBindingAdapter.AfterTextChanged {
        private AdvancedSettingsViewModel mViewModel;

        public MtuNumberTextWatcher() {
        }

        public AmiInstallMtuBinding2.MtuNumberTextWatcher bind(AdvancedSettingsViewModel value) {
            this.mViewModel = value;
            return value == null ? null : this;
        }

        @Override
        public void afterTextChanged(Editable s) {
            this.mViewModel.onTchChanged(s);
        }
    }

    /**
     * Forwards clicks to onAdvancedClicked. It is attached only when bind received a non-null view
     * model.
     */
    public static class MtuButtonClickListener implements View.OnClickListener {
        private AdvancedSettingsViewModel mViewModel;

        public MtuButtonClickListener() {
        }

        /**
         * Called on each state rebind; the null returned for a missing state is what
         * setOnClickListener receives.
         */
        public AmiInstallMtuBinding2.MtuButtonClickListener bind(AdvancedSettingsViewModel value) {
            this.mViewModel = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.mViewModel.onAdvancedClicked(arg0);
        }
    }
}
