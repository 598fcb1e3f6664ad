/*
 * Contract for the component that drives one meter exchange: loading or creating it, editing the
 * serial and photos, validating, saving, submitting and fetching the receipt. Progress and
 * outcomes reach the caller through ExchangeCallback, and validation results travel as
 * ReadinessFlags.
 */
package com.selvomex.readyapp.meterexchange;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageListAdapter;
import com.selvomex.readyapp.cache.CachedMeter;

import java.util.List;

/**
 * Exchanges are addressed by an int id in loadExchange and getExchangeId, and photos by their sync
 * id string.
 */
public interface MeterExchangeView {
    void loadExchange(int exchangeId, ProgressDialog progressDialog);

    void openReceipt();

    int getPhotoLimit();

    void addPhoto(Image photo);

    void save();

    boolean isImportingPhotos();

    void setListener(ExchangeCallback callback);

    boolean isReadyToSubmit();

    String getExchangeDate();

    void removePhoto(String syncId);

    void setNewMeterSerialNumber(String serialNumber);

    MeterExchange getExchange();

    void addPhotos(Context context, List<Uri> localURIs);

    void createExchange(CachedMeter oldMeter);

    void deleteExchange();

    ImageListAdapter getGallery();

    void submit();

    int getExchangeId();

    void discardExchange();

    boolean hasChanges();

    void cancel();

    boolean isEditable();

    void handleSyncError(String errorCode);

    boolean isPhotoRequired();

    int getPhotoCount();

    byte[] loadPhotoBytes(String syncId);

    void validateNewMeterSerial();

    void fetchReceipt();

    String getMeterType(String serialNumber);

    String getSerialNumber();

    void validateExchange();

    /**
     * Listener registered through setListener; the flag-carrying events hand over a ReadinessFlags
     * instance.
     */
    interface ExchangeCallback {
        void onDismissed();
        void onReceiptDownloadRequired(String syncId);
        void onViewImageRequested(String syncId);
        void onDeleteImageRequested(String syncId);
        void onSaved(boolean success);
        void onSubmitted();
        void onAddImageRequested();
        void onCancelled();
        void onExchangeNotFound();
        void onFlagsUpdated(ReadinessFlags flags);
        void onStepChanged(int stepIndex, int stepCount);
        void onValidated(ReadinessFlags flags);
        void onPhotoAdded();
    }


    /**
     * One tri-state flag per section; null means that section has no verdict, and the two checks
     * below treat null differently.
     */
    static class ReadinessFlags {
        public Boolean newMeterValid;
        public Boolean newReadingsValid;
        public Boolean technicianValid;
        public Boolean reasonValid;
        public Boolean noteValid;
        public Boolean oldReadingsValid;

        /**
         * A null flag counts as passing, and only an explicit false fails; with all flags null
         * this returns true.
         */
        public boolean isAcceptable() {
            return (newMeterValid == null || newMeterValid) &&
                    (reasonValid == null || reasonValid) &&
                    (noteValid == null || noteValid) &&
                    (technicianValid == null || technicianValid) &&
                    (oldReadingsValid == null || oldReadingsValid) &&
                    (newReadingsValid == null || newReadingsValid);
        }



        /**
         * Stricter than isAcceptable: every flag must be non-null and true, so any null flag, for
         * example an unset noteValid, makes this false.
         */
        public boolean isConfirmed() {
            return newMeterValid != null && newMeterValid &&
                reasonValid != null && reasonValid  &&
                noteValid != null && noteValid &&
                technicianValid != null && technicianValid  &&
                oldReadingsValid != null && oldReadingsValid  &&
                newReadingsValid != null && newReadingsValid;
        }
    }
}
