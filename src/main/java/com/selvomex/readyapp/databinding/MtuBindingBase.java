/*
 * Abstract base for bindings that show one MtuSummaryViewModel: it keeps the eight views a
 * subclass writes and the current item in mViewModel. Subclasses pass their mapped views and
 * observed slot count to the constructor and implement setMeterItem to store the item and schedule
 * a rebind.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuSummaryViewModel;

public abstract class MtuBindingBase extends ViewDataBinding {
    @NonNull
    public final Button mPrimaryButton;
    @NonNull
    public final Button mSecondaryButton;
    @NonNull
    public final Button mTertiaryButton;
    @NonNull
    public final ConstraintLayout mContainer;
    @NonNull
    public final TextView mTitleText;
    @NonNull
    public final ImageView mStatusIcon;
    @NonNull
    public final TextView mValueText;
    @NonNull
    public final TextView mDescriptionText;

    /**
     * Set by setMeterItem in subclasses and read on each executeBindings pass; it may be null.
     */
    protected MtuSummaryViewModel mViewModel;

    /**
     * localFieldCount goes straight to ViewDataBinding and sizes the slot table that
     * updateRegistration uses; MeterReadingBinding passes 0.
     */
    protected MtuBindingBase(Object _bindingComponent, View _root,
                                    final int localFieldCount,
                                    Button mPrimary,
                                    Button mSecondary,
                                    Button mTertiary,
                                    ConstraintLayout container,
                                    @SuppressWarnings("unused") View filler,
                                    TextView mTitle,
                                    ImageView mStatus,
                                    TextView mDescription,
                                    TextView meterSerialNumberLabel,
                                    TextView mValue,
                                    TextView readingLabel) {
        super(_bindingComponent, _root, localFieldCount);
        this.mPrimaryButton = mPrimary;
        this.mSecondaryButton = mSecondary;
        this.mTertiaryButton = mTertiary;
        this.mContainer = container;
        this.mTitleText = mTitle;
        this.mStatusIcon = mStatus;
        this.mDescriptionText = mDescription;
        this.mValueText = mValue;
    }

    public abstract void setMeterItem(@Nullable MtuSummaryViewModel meterItem);
}
