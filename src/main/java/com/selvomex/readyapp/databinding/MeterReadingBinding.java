/*
 * Binds one MtuSummaryViewModel to a result layout of three buttons, a container, a status icon
 * and three text views held by MtuBindingBase. setMeterItem stores the item and marks bit 1,
 * invalidateAll marks bit 2, and executeBindings copies plain fields of the item into the views
 * whenever either bit is set. Nothing is observed (zero observed slots, and onFieldChange always
 * returns false), so edits inside the item show only after setMeterItem or invalidateAll runs
 * again. Button clicks reach the item through three reusable listener classes.
 */
package com.selvomex.readyapp.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuSummaryViewModel;

public class MeterReadingBinding extends MtuBindingBase {

    /**
     * No includes; sViewsWithIds sends the two labels and the filler to slots 9 to 11 of the
     * 12-entry bindings array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.meter_serial_number_label, 9);
        sViewsWithIds.put(R.id.reading_label, 10);
        sViewsWithIds.put(R.id.filler, 11);
    }

    /**
     * Cached listeners, created on first bind and rebound to the current item on each pass.
     */
    private MeterReadingBinding.PrimaryClickListener mViewModelOnRetryClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener;
    private MeterReadingBinding.SecondaryClickListener mViewModelOnEditClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener;
    private MeterReadingBinding.TertiaryClickListener mViewModelOnBackClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener;
    /**
     * Bit 1 marks a new item and bit 2 a full refresh; the -1 start value is replaced in the
     * constructor by invalidateAll.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final ScrollView mScrollView;

    public MeterReadingBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private MeterReadingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed slots; the indices pick primary 6, secondary 8, tertiary 7, container 3,
        // title 2, icon 1, description 4 and value 5, plus the views at 9, 10 and 11.
        super(bindingComponent, root, 0,
                (Button)bindings[6],
                (Button)bindings[8],
                (Button)bindings[7],
                (ConstraintLayout)bindings[3],
                (View)bindings[11],
                (TextView)bindings[2],
                (ImageView)bindings[1],
                (TextView)bindings[4],
                (TextView)bindings[9],
                (TextView)bindings[5],
                (TextView)bindings[10]);
        // Clears the binding tags mapBindings used to find these views.
        this.mPrimaryButton.setTag((Object)null);
        this.mSecondaryButton.setTag((Object)null);
        this.mTertiaryButton.setTag((Object)null);
        this.mContainer.setTag((Object)null);
        this.mTitleText.setTag((Object)null);
        this.mStatusIcon.setTag((Object)null);
        this.mScrollView = (ScrollView)bindings[0];
        this.mScrollView.setTag((Object)null);
        this.mDescriptionText.setTag((Object)null);
        this.mValueText.setTag((Object)null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns the full-refresh bit; mask 3 in executeBindings includes it, so every view
            // is rewritten.
            this.mDirtyFlags = 2L;
        }

        this.requestRebind();
    }

    @Override
    public void setMeterItem(@Nullable MtuSummaryViewModel meterItem) {
        // Only stores the reference; nothing is registered, so later changes inside the item are
        // not seen.
        this.mViewModel = meterItem;
        synchronized(this) {
            this.mDirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(6);
        super.requestRebind();
    }

    /**
     * Copies fields from the item when bit 1 or 2 is set. With no item, texts and listeners become
     * null, the icon shows command_failed and both visibilities unbox to 0, which is View.VISIBLE.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        MtuSummaryViewModel meterItem = this.mViewModel;
        Integer typeSwitch = null;
        MeterReadingBinding.PrimaryClickListener primaryClickListener = null;
        boolean success = false;
        Integer primaryVisibility = null;
        String statusText = null, descriptionText = null;
        int visible = 0;
        MeterReadingBinding.TertiaryClickListener tertiaryClickListener= null;
        MeterReadingBinding.SecondaryClickListener secondaryClickListener= null;
        String message = null;
        Drawable statusIcon = null;
        int tertiaryVisibility = 0;

        long changedFlags = dirtyFlags & 3L;
        if (changedFlags != 0L) {
            if (meterItem != null) {
                // The text mapping crosses names: mValueText shows subtitleText, mTitleText shows
                // descriptionText and mDescriptionText shows titleText.
                message = meterItem.subtitleText;
                statusText = meterItem.descriptionText;
                // The tertiary button's visibility comes from secondaryVisibility; a null Integer
                // unboxes to 0.
                typeSwitch = meterItem.secondaryVisibility;
                success = meterItem.enabled;
                MeterReadingBinding.TertiaryClickListener tertiaryListener = this.mViewModelOnBackClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener;
                if (tertiaryListener == null) {
                    tertiaryListener = new MeterReadingBinding.TertiaryClickListener();
                    this.mViewModelOnBackClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener = tertiaryListener;
                }

                tertiaryClickListener = tertiaryListener.bind(meterItem);
                MeterReadingBinding.SecondaryClickListener secondaryListener = this.mViewModelOnEditClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener;
                if (secondaryListener == null) {
                    secondaryListener = new MeterReadingBinding.SecondaryClickListener();
                    this.mViewModelOnEditClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener = secondaryListener;
                }

                secondaryClickListener = secondaryListener.bind(meterItem);
                descriptionText = meterItem.titleText;
                primaryVisibility = meterItem.primaryVisibility;
                MeterReadingBinding.PrimaryClickListener onRetryClickAndroidViewViewObject = this.mViewModelOnRetryClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener;
                if (onRetryClickAndroidViewViewObject == null) {
                    onRetryClickAndroidViewViewObject = new MeterReadingBinding.PrimaryClickListener();
                    this.mViewModelOnRetryClickAndroidViewViewAndroidOnClickAndroidViewViewClickListener = onRetryClickAndroidViewViewObject;
                }

                primaryClickListener = onRetryClickAndroidViewViewObject.bind(meterItem);
            }

            if (changedFlags != 0L) {
                dirtyFlags |= success?8L:4L;
            }

            tertiaryVisibility = ViewDataBinding.safeUnbox(typeSwitch);
            ImageView statusIconView = this.mStatusIcon;
            // Defaults to the failure drawable; only enabled true switches to command_success.
            // Example: enabled false, or no item, gives command_failed.
            int statusIconResource = R.drawable.command_failed;
            if (success) {
                statusIconResource = R.drawable.command_success;
            }

            // The resource id is resolved to a drawable through the icon view.
            statusIcon = ViewDataBinding.getDrawableFromResource(statusIconView, statusIconResource);
            visible = ViewDataBinding.safeUnbox(primaryVisibility);
        }

        // Same mask as the computation above, so views are written only on a pass that also
        // computed their values.
        if ((dirtyFlags & 3L) != 0L) {
            this.mPrimaryButton.setOnClickListener(primaryClickListener);
            this.mSecondaryButton.setOnClickListener(secondaryClickListener);
            this.mTertiaryButton.setVisibility(tertiaryVisibility);
            this.mTertiaryButton.setOnClickListener(tertiaryClickListener);

            this.mContainer.setVisibility(visible);

            TextViewBindingAdapter.setText(this.mTitleText, statusText);

            ImageViewBindingAdapter.setImageDrawable(this.mStatusIcon, statusIcon);

            TextViewBindingAdapter.setText(this.mDescriptionText, descriptionText);

            TextViewBindingAdapter.setText(this.mValueText, message);
        }

    }

    /**
     * No observed slots, so no field change can arrive here; returning false requests no rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Forwards secondary-button clicks to onEditClick; bind returns null for a null item, which
     * leaves the button without a listener.
     */
    public static class SecondaryClickListener implements View.OnClickListener {
        private MtuSummaryViewModel mItem;

        public SecondaryClickListener() {
        }

        public MeterReadingBinding.SecondaryClickListener bind(MtuSummaryViewModel value) {
            this.mItem = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.mItem.onEditClick(arg0);
        }
    }

    /**
     * Forwards primary-button clicks to onRetryClick, with the same null rule in bind.
     */
    public static class PrimaryClickListener implements View.OnClickListener {
        private MtuSummaryViewModel mItem;

        public PrimaryClickListener() {
        }

        public MeterReadingBinding.PrimaryClickListener bind(MtuSummaryViewModel value) {
            this.mItem = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.mItem.onRetryClick(arg0);
        }
    }

    /**
     * Forwards tertiary-button clicks to onBackClick, with the same null rule in bind.
     */
    public static class TertiaryClickListener implements View.OnClickListener {
        private MtuSummaryViewModel mItem;

        public TertiaryClickListener() {
        }

        public MeterReadingBinding.TertiaryClickListener bind(MtuSummaryViewModel value) {
            this.mItem = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.mItem.onBackClick(arg0);
        }
    }
}
