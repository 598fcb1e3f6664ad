/*
 * Manages the editing of a single meter exchange for a view that registers an ExchangeCallback. It
 * holds the current exchange, its photo list and the gallery adapter over that list. Database work
 * runs in AsyncTasks, and each task's onPostExecute updates this shared state and calls the
 * listener. An exchange arrives through createExchange or loadExchange; loading validates it and
 * then fills the photo list through LoadImagesTask. Edits mark the exchange dirty, and save or
 * submit writes it with state 0 or 2 plus its image links. Validation, delete and receipt work
 * also report back through the callback, and three busy flags keep a second task of the same kind
 * from starting.
 */
package com.selvomex.readyapp.meterexchange;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;
import com.selvomex.readyapp.db.model.Receipt;
import com.selvomex.readyapp.image.ImageUtil;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageListAdapter;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.FileUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Carries the outcome of LoadExchangeTask from the background thread to onPostExecute. exchange
 * stays null when no row matches the id. flags stays null for completed exchanges, or when an
 * exception ended the load before validation.
 */
class LoadExchangeResult {
    public MeterExchange exchange;
    public MeterExchangeView.ReadinessFlags flags;
}

/**
 * Every task below reads or writes the fields exchange and images of this instance, so one manager
 * serves one exchange at a time.
 */
public class MeterExchangeManager implements MeterExchangeView {

    private final static String Tag = "MeterExchangeManager";

    /**
     * Filled by inject in the constructor; used for every DAO access, for decrypting entity fields
     * and for the stored technician and reason strings.
     */
    @Inject
    protected PersistenceManager database;

    /**
     * Meter cache that resolves serial numbers into CachedMeter sites, both while editing and
     * during load and validation.
     */
    @Inject
    MeterRepository cachedMeterManager;

    /**
     * Receives updated coordinates for the old and new meter in updateSiteLocations after a
     * submitted save.
     */
    @Inject
    MeterDataStore locationStore;

    /**
     * The exchange being edited, or null when none is held. It is set by createExchange and
     * LoadExchangeTask and cleared by discardExchange and by a successful delete.
     */
    private MeterExchange exchange;
    /**
     * Listener for all results; every notify method checks it for null, so callbacks are dropped
     * while no listener is set.
     */
    private ExchangeCallback view;
    /**
     * Photo list shared with the gallery adapter. The same list object is handed to
     * ImageListAdapter, so it is cleared and refilled in place and never replaced.
     * SaveExchangeTask links the images in this list to the exchange.
     */
    private List<Image> images;
    private ImageListAdapter gallery;
    /**
     * The most recent import task, kept so isImportingPhotos can report whether it is still
     * running.
     */
    private ImageImportTask importTask;
    /**
     * Upper bounds for note and technician length, read once from integer resources and applied in
     * validate.
     */
    private final int maxNoteLength;
    private final int maxTechnicianLength;

    /**
     * Guards against overlapping tasks: each flag is set before its task starts and cleared in
     * that task's onPostExecute.
     */
    private boolean isSaving = false;
    private boolean isValidating = false;
    private boolean isDeleting = false;

    public MeterExchangeManager(Context context) {
        super();
        // The context must be the App instance itself, because the cast fails for any other
        // Context. inject fills the three injected fields before anything else uses them.
        final App app = (App) context;
        app.getAppDatabase().inject(this);
        images = new ArrayList<>();
        // The adapter gets the same images list and this manager, whose public notify methods it
        // can call.
        gallery = new ImageListAdapter(images, this);
        maxNoteLength = context.getResources().getInteger(R.integer.maximum_note_length);
        maxTechnicianLength = context.getResources().getInteger(R.integer.maximum_technician_length);
    }

    /***** Callbacks *****/

    private void notifyReceiptDownloadRequired() {
        // Passes the sync id of the held exchange; SaveExchangeTask assigns one when it is
        // missing.
        if(view != null) view.onReceiptDownloadRequired(exchange.getSyncId());
    }

    private void notifyExchangeSaved() {
        if(view != null) view.onSubmitted();
    }

    private void notifySaveResult(boolean result) {
        if(view != null) view.onSaved(result);
    }

    private void notifyValidationResult(MeterExchangeView.ReadinessFlags flags) {
        if (view != null) view.onFlagsUpdated(flags);
    }

    private void notifyViewReset() {
        if(view != null) view.onDismissed();
    }

    private void notifyNoExchange() {
        if (view != null) view.onExchangeNotFound();
    }

    /***** MeterExchangeView *****/

    @Override
    public void setListener(ExchangeCallback listener) {
        this.view = listener;
    }

    @Override
    public int getExchangeId() {
        // Returns -1 when nothing is held, which is also the id that createExchange gives an
        // exchange that has not been stored yet.
        if (exchange == null) return -1;
        return exchange.getId();
    }

    @Override
    public int getPhotoLimit() {
        // Fixed at 5; removePhoto uses this value to decide which gallery position to refresh.
        return 5;
    }

    @Override
    public int getPhotoCount() {
        return images.size();
    }

    @Override
    public void addPhotos(Context context, List<Uri> imageUris) {
        // Each call starts a fresh import task and overwrites importTask, so isImportingPhotos
        // sees only the latest one. Images arrive one by one through addPhoto on the main thread.
        importTask = new ImageImportTask(context.getContentResolver(), this);
        importTask.execute(imageUris);
    }

    @Override
    public void addPhoto(Image image) {
        // Any added photo marks the exchange unsaved, so hasChanges reports true until the next
        // successful save.
        exchange.setDirty(true);
        images.add(image);
        if (view != null) view.onPhotoAdded();
    }

    @Override
    public void cancel() {
        if(view != null) view.onCancelled();
    }

    @Override
    public void fetchReceipt() {
        // Mode 0 stores or refreshes the receipt record, and asks the listener for a download when
        // no file bytes are kept; see ReceiptTask.
        ReceiptTask task = new ReceiptTask(database, 0);
        task.execute(exchange.getId());
    }

    /**
     * Saves the current exchange in state 2.
     */
    @Override
    public void submit() {
        // State 2 is the value onPostExecute checks to report onSubmitted instead of onSaved. It
        // is set here, before the task reads it on the background thread.
        if (!isSaving) {
            isSaving = true;
            SaveExchangeTask task = new SaveExchangeTask(database);
            exchange.setState(2);
            exchange.setDirty(true);
            task.execute(exchange);
        }
    }

    /**
     * Runs the full validation of the current exchange.
     */
    @Override
    public void validateExchange() {
        if (!isValidating) {
            isValidating = true;
            // Mode 0 runs validate, which checks the readings, the new meter, the reason, the note
            // and the technician.
            new ValidateExchangeTask().execute(exchange);
        }
    }

    /**
     * Validates only the new meter of the current exchange.
     */
    @Override
    public void validateNewMeterSerial() {
        if (!isValidating) {
            isValidating = true;
            // Mode 1 checks only the new meter, so the other flags stay as a fresh ReadinessFlags
            // holds them.
            new ValidateExchangeTask(1).execute(exchange);
        }
    }

    /**
     * Discards the current exchange and clears the images.
     */
    @Override
    public void discardExchange() {
        if(exchange != null) {
            // Order executions tied to the exchange are removed through MeterExchangeUtil. The
            // exchange row itself is not deleted here.
            MeterExchangeUtil.deleteOrderExecutions(database, exchange);
            exchange.setDirty(false);
        }
        exchange = null;
        images.clear();
        // The listener receives onDismissed, the same callback that ends every delete attempt.
        notifyViewReset();
    }

    /**
     * Opens the receipt of the current exchange.
     */
    @Override
    public void openReceipt() {
        // Mode 1 opens an existing receipt file without rewriting its record. A missing receipt is
        // still created as a record, but nothing is opened on that run.
        ReceiptTask task = new ReceiptTask(database, 1);
        task.execute(exchange.getId());
    }

    /**
     * Deletes the current exchange.
     */
    @Override
    public void deleteExchange() {
        if (!isDeleting) {
            isDeleting = true;
            // The task deletes only exchanges whose id is above -1. An exchange that was never
            // saved yields false, and the listener gets only the reset callback.
            new DeleteExchangeTask(database, cachedMeterManager).execute(exchange);
        }
    }

    @Override
    public String getMeterType(String serialNumber) {

        if(serialNumber != null) {
            // A null serial skips the lookup and returns null, as does a serial the cache does not
            // know.
            CachedMeter meter = cachedMeterManager.findMeter(serialNumber, true);

            if (meter != null) {
                return meter.meterType;
            }
        }
        return null;
    }

    /**
     * Removes the image with the given sync id from the gallery.
     *
     * @param syncId the sync id of the image
     */
    @Override
    public void removePhoto(String syncId) {
        // The exchange is marked dirty even when no image with this sync id is found.
        exchange.setDirty(true);
        if (images != null) {
            // remove the photo
            int index = indexOfImage(syncId);
            if (index >= 0) {
                images.remove(index);
                // Removing by index keeps the adapter's positions in step with the list it shares.
                getGallery().notifyItemRemoved(index);

                // Runs when the list has just dropped from getPhotoLimit() (5) to one below it.
                if (images.size() == (getPhotoLimit() - 1)) {
                    // Example: removing one photo from five leaves four, so position 4 is
                    // refreshed as well.
                    getGallery().notifyItemChanged(getPhotoLimit() - 1);
                }
            }
        }
    }

    /**
     * Only forwards the request; nothing is removed until removePhoto is called.
     */
    public void notifyDeleteImageRequested(String syncId) {
        if(view != null) view.onDeleteImageRequested(syncId);
    }

    /**
     * Forwards the request; loadPhotoBytes returns the stored bytes for the same sync id.
     */
    public void notifyViewImageRequested(String syncId) {
        if(view != null) view.onViewImageRequested(syncId);
    }

    /**
     * Returns the index of the image with the given sync id, or -1 if not found
     *
     * @param syncId the sync id to search for
     * @return Index or -1
     */
    private int indexOfImage(String syncId) {
        // Linear scan that returns the first image whose sync id equals the argument.
        for (int i = 0; i < images.size(); i++) {
            Image image = images.get(i);
            if (image.getSyncId().equals(syncId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isReadyToSubmit() {
        // Returns false in exactly one case: an exchange with a new site, no exchange time and an
        // old meter read time. Every other combination, including no exchange at all, returns
        // true.
        if (exchange == null) return true;
        if (exchange.getNewSite() == null) return true;
        if (exchange.getExchangeTime() != null) return true;
        return exchange.getOldMeterReadTime() == null;
    }

    @Override
    public boolean isEditable() {
        // Returns false only when an exchange is held that has neither an exchange time nor a new
        // meter read time.
        if (exchange == null) return true;
        if (exchange.getExchangeTime() != null) return true;
        return exchange.getNewMeterReadTime() != null;
    }

    @Override
    public boolean isPhotoRequired() {
        // Returns true when no exchange is held or once an exchange time is set, and false for a
        // held exchange without an exchange time.
        if (exchange == null) return true;
        return exchange.getExchangeTime() != null;
    }

    @Override
    public boolean isImportingPhotos() {
        // Returns false when no import has started, and when the last import is pending or
        // finished.
        return importTask != null && importTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public boolean hasChanges() {
        if (exchange == null) return false;
        return exchange.isDirty();
    }

    @Override
    public byte[] loadPhotoBytes(String syncId) {
        int index = indexOfImage(syncId);
        if (index >= 0) {
            return images.get(index).getFileData();
        }
        return null;
    }

    @Override
    public void createExchange(CachedMeter meterData) {
        // Create new
        exchange = new MeterExchange();
        exchange.setDirty(true);
        exchange.setOldSite(meterData);
        exchange.setId(-1);
        exchange.setOldMeterSerialNumber(meterData.serialNumber);
        exchange.setOldMeterType(meterData.meterType);
        exchange.setAddress(meterData.address);
        exchange.setCity(meterData.city);
        exchange.setLatitude(meterData.latitude);
        exchange.setLongitude(meterData.longitude);

        try {
            Dao<Customer, Integer> customerDao = database.getTypedDao(Customer.class);
            // Needs getOldSite, set just above, for the customer id.
            Customer customer = customerDao.queryForId(exchange.getOldSite().customerId);

            if (customer != null) {
                // Customer fields are decrypted in place before the name and number are copied. On
                // SQLException the exchange is still created, without customer data.
                database.decryptFields(customer);
                exchange.setCustomerName(customer.getCustomerName());
                exchange.setCustomerNumber(customer.getCustomerNumber());
            }
        } catch (SQLException e) {
            AppLog.error(Tag, "Failed to load customer", e);
        }

        // Prefills the values that SaveExchangeTask stored after its last successful row write.
        exchange.setTechnician(database.getString("meter_exchange_technician"));
        exchange.setReason(database.getString("meter_exchange_reason"));

        // Starts the new exchange with no photos.
        images.clear();

    }

    public void notifyAddImageRequested() {
        if(view != null) view.onAddImageRequested();
    }

    @Override
    public void loadExchange(int exchangeId, ProgressDialog dialog) {
        // The task holds the dialog only through a weak reference and only changes its title; it
        // never dismisses it.
        LoadExchangeTask task = new LoadExchangeTask(database, cachedMeterManager, dialog);
        task.execute(exchangeId);
    }

    @Override
    public MeterExchange getExchange() {
        return exchange;
    }

    @Override
    public String getExchangeDate() {
        if ((exchange == null) || (exchange.getExchangeTime() == null)) return null;

        // Formatted with the short date format from the application context, so the output follows
        // the device's locale settings.
        return android.text.format.DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(exchange.getExchangeTime());
    }

    @Override
    public ImageListAdapter getGallery() {
        return gallery;
    }

    @Override
    public String getSerialNumber() {
        // Prefers the serial of the resolved new site. Without a site it falls back to the stored
        // serial, which setNewMeterSerialNumber sets to null whenever a lookup fails.
        if (exchange == null) {
            return null;
        }
        if (exchange.getNewSite() == null) {
            return exchange.getNewMeterSerialNumber();
        }

        return exchange.getNewSite().serialNumber;
    }

    /**
     * Saves the current exchange in state 0; the exchange time is taken from the new meter read time.
     */
    @Override
    public void save() {
        if (!isSaving) {
            isSaving = true;
            SaveExchangeTask task = new SaveExchangeTask(database);
            // State 0 makes SaveExchangeTask copy the new meter read time into the exchange time
            // before writing.
            exchange.setState(0);
            exchange.setDirty(true);
            task.execute(exchange);
        }
    }

    @Override
    public void setNewMeterSerialNumber(String value) {
        if (exchange != null) {
            // Changed serial number
            if (value == null || value.length() <= 0) {
                exchange.setDirty(true);
                exchange.setNewMeterSerialNumber(null);
                exchange.setNewSite(null);
                clearNewMeterReading();
            } else if (exchange.getNewSite() == null || !exchange.getNewSite().serialNumber.equals(value)) {
                exchange.setDirty(true);
                CachedMeter site = cachedMeterManager.findMeter(value, true);

                // Lookup meter
                if (site != null) {
                    // The stored serial comes from the found site, not from the typed value.
                    exchange.setNewMeterSerialNumber(site.serialNumber);
                    exchange.setNewSite(site);
                    clearNewMeterReading();
                } else {
                    // An unknown serial clears the new meter, so a typed serial that does not
                    // resolve is not kept.
                    exchange.setNewMeterSerialNumber(null);
                    exchange.setNewSite(null);
                    clearNewMeterReading();
                }
            }
        }
    }

    /**
     * Called on each branch that changes the new meter, so an earlier reading does not stay with a
     * different meter.
     */
    private void clearNewMeterReading() {
        exchange.setNewMeterReading(null);
        exchange.setNewMeterReadTime(null);
    }


    /***** AsyncTasks *****/

    private class ImageImportTask extends AsyncTask<List<Uri>, Object, Void> {

        /**
         * Used on the background thread to open each Uri.
         */
        private final ContentResolver contentResolver;
        /**
         * Target of addPhoto; addPhotos passes the manager itself.
         */
        private final MeterExchangeView exchangeView;
        /**
         * Total number of URIs, reported as the step count in every progress update.
         */
        private int count = 0;

        /**
         * Image Import Task
         */
        public ImageImportTask(ContentResolver resolver, MeterExchangeView exchangeView) {
            super();
            this.contentResolver = resolver;
            this.exchangeView = exchangeView;
        }

        @Override
        protected Void doInBackground(List<Uri>... params) {
            // Only the first list passed to execute is read.
            List<Uri> uris = params[0];
            count = uris.size();
            for (int i = 0; i < count; i++) {
                Uri uri = uris.get(i);

                Image image = new Image();
                // A fresh random sync id identifies the image for indexOfImage, removePhoto and
                // loadPhotoBytes.
                image.setSyncId(UUID.randomUUID().toString());
                image.setVersion(1);

                byte[] fullImage;

                Bitmap fullBitmap = ImageUtil.loadBitmapWithOrientation(contentResolver, uri, false);

                if (fullBitmap != null) {
                    // Landscape and square bitmaps are bounded to 1632 wide by 1224 high; portrait
                    // bitmaps have the bounds swapped.
                    int maxHeight = 1224;
                    int maxWidth = 1632;

                    if (fullBitmap.getHeight() > fullBitmap.getWidth()) {
                        maxHeight = 1632;
                        maxWidth = 1224;
                    }

                    // Example: a 4000 by 3000 bitmap exceeds 1632 by 1224 and is resized with FIT,
                    // while a 1600 by 1200 bitmap fits and is only compressed. Either way the JPEG
                    // uses quality 80.
                    if (fullBitmap.getHeight() > maxHeight || fullBitmap.getWidth() > maxWidth) {
                        Bitmap scaledBitmap = ImageUtil.resizeBitmap(fullBitmap, maxWidth, maxHeight, ImageUtil.ScaleType.FIT);

                        fullImage = ImageUtil.compressBitmap(scaledBitmap, Bitmap.CompressFormat.JPEG, 80);

                        // The scaled copy is recycled right after compression. fullBitmap stays
                        // alive because the thumbnail is cut from it.
                        scaledBitmap.recycle();

                        AppLog.info(Tag, "Full image size: " + fullImage.length);
                    } else {
                        AppLog.info(Tag, "Full image not scaled.");

                        fullImage = ImageUtil.compressBitmap(fullBitmap, Bitmap.CompressFormat.JPEG, 80);

                        AppLog.info(Tag, "Full image size: " + fullImage.length);
                    }

                    image.setFileData(fullImage);

                    // The 150 by 150 thumbnail is cropped from the unscaled bitmap, not from the
                    // scaled copy.
                    Bitmap thumbBitmap = ImageUtil.resizeBitmap(fullBitmap, 150, 150, ImageUtil.ScaleType.CROP);

                    byte[] thumbImage = ImageUtil.compressBitmap(thumbBitmap, Bitmap.CompressFormat.JPEG, 80);

                    thumbBitmap.recycle();

                    AppLog.info(Tag, "Thumbnail image size: " + thumbImage.length);

                    image.setFileDataSmall(thumbImage);

                    // fullBitmap is recycled only after both encodings are done.
                    fullBitmap.recycle();

                    // The file type comes from the extension of the URI.
                    image.setFileType(FileUtils.getFileExtension(uri));
                    // Handed to onProgressUpdate, so the image joins the shared list and the view
                    // hears of it on the main thread. Progress uses the loop index, so images
                    // that fail to decode are skipped without a step of their own.
                    publishProgress(image, i + 1);
                } else {
                    // A URI that cannot be decoded yields no image and no progress update.
                    AppLog.verbose(Tag, "Failed to get image");
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // addPhoto appends the image to the list and marks the exchange edited.
            exchangeView.addPhoto((Image) values[0]);
            if (view != null) view.onStepChanged((Integer) values[1], count);
        }

        @Override
        protected void onPostExecute(Void param) {
            // Step 0 of 0 tells the listener that the import has finished.
            if (view != null) view.onStepChanged(0, 0);
        }
    }

    private class LoadImagesTask extends AsyncTask<Integer, Void, List<Image>> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so the gallery shows empty while loading.
            // If the query fails, it stays empty.
            images.clear();
            getGallery().notifyDataSetChanged();
        }

        @Override
        protected List<Image> doInBackground(Integer... params) {
            int meterExchangeId = params[0];

            AppLog.info(Tag, String.format(Locale.getDefault(), "Looking for images for MeterExchange %d", meterExchangeId));

            try {
                QueryBuilder<MeterExchangeImageRelation, Integer> relationQueryBuilder = database.getTypedDao(MeterExchangeImageRelation.class).queryBuilder();
                // Only the image_id column is selected, so this builder can serve as an IN or NOT
                // IN subquery.
                relationQueryBuilder.selectColumns("image_id");

                QueryBuilder<Image, Integer> imageQueryBuilder = database.getTypedDao(Image.class).queryBuilder();

                // For a stored exchange, the images linked to it are selected. For id -1 the
                // subquery has no filter, so the result is every image not linked to any exchange.
                if (meterExchangeId > -1) {
                    relationQueryBuilder.where().eq("meter_exchange_id", meterExchangeId);
                    imageQueryBuilder.where().in("_id", relationQueryBuilder);
                } else {
                    imageQueryBuilder.where().notIn("_id", relationQueryBuilder);
                }

                PreparedQuery<Image> query = imageQueryBuilder.prepare();

                // This local list shadows the field; the shared list is touched only in
                // onPostExecute on the main thread.
                List<Image> images = database.getTypedDao(Image.class).query(query);

                AppLog.info(Tag, String.format(Locale.getDefault(), "Found %d images for MeterExchange %d", images.size(), meterExchangeId));

                return images;
            } catch (SQLException e) {
                AppLog.error(Tag, e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<Image> newImages) {
            if (newImages != null) {
                // Refilled in place so the adapter keeps the same list object.
                images.clear();
                images.addAll(newImages);
                getGallery().notifyDataSetChanged();
            }
        }
    }

    /**
     * Carries whether the image links were written and the state the exchange was saved with, so
     * onPostExecute can choose between onSubmitted and onSaved.
     */
    private class SaveExchangeResult {
        boolean saved;
        int state;
    }

    private class SaveExchangeTask extends AsyncTask<MeterExchange, Void, SaveExchangeResult> {

        private final PersistenceManager database;

        public SaveExchangeTask(PersistenceManager database) {
            super();
            this.database = database;
        }

        @Override
        protected SaveExchangeResult doInBackground(MeterExchange... params) {
            // The object passed in is the held exchange at the time of the call, so the exchange
            // time, completion time and sync id set here land on it.
            MeterExchange item = params[0];

            if (item.getState() == 0) {
                // Example: a state 0 save with a new read time copies that time into the exchange
                // time. isEditable, isPhotoRequired, isReadyToSubmit and getExchangeDate then see
                // that time.
                item.setExchangeTime(item.getNewMeterReadTime());
            } else if (item.getState() == MeterExchangeUtil.STATE_SUBMITTED) {
                // The completion time is stamped with the current time when the state equals
                // MeterExchangeUtil.STATE_SUBMITTED.
                item.setCompletionTime(new Date());
            }

            if (item.getSyncId() == null) {
                // A sync id is created on the first save and kept on later saves.
                item.setSyncId(UUID.randomUUID().toString());
            }

            SaveExchangeResult result = new SaveExchangeResult();
            result.saved = false;
            // saved starts false and is set only by the steps below, so a failed row write returns
            // false.
            result.state = item.getState();

            try {
                int part1;

                // Id -1 marks an exchange that has never been stored (see createExchange), so it is
                // created; any other id is updated.
                if (item.getId() == -1) {
                    part1 = database.getDao(MeterExchange.class).create(item);
                } else {
                    part1 = database.getDao(MeterExchange.class).update(item);
                }

                // A positive row count means the row was written. Otherwise no links, locations or
                // prefill values change.
                if (part1 > 0) {
                    if (images.size() > 0) {
                        // The current links are read before the loop. Every link found again for
                        // an image in the list is removed from this copy, so whatever remains
                        // afterwards belongs to images that are no longer in the gallery and gets
                        // deleted below, unless an image fails to be stored.
                        List<MeterExchangeImageRelation> currentLinks = database.getTypedDao(MeterExchangeImageRelation.class).queryBuilder().where().eq("meter_exchange_id", item.getId()).query();
                        // Create images and relations
                        for (Image image : images) {
                            // createOrUpdate stores the image bytes, updating an image that is
                            // already stored.
                            Dao.CreateOrUpdateStatus status = database.getTypedDao(Image.class).createOrUpdate(image);

                            if (status.isCreated() || status.isUpdated()) {
                                // The link is looked up by image id alone, regardless of which
                                // exchange it belongs to.
                                MeterExchangeImageRelation rel = database.getTypedDao(MeterExchangeImageRelation.class).queryBuilder().where().eq("image_id", image.getId()).queryForFirst();

                                // With no link yet, one is created for this exchange, and saved
                                // becomes true only if that write succeeds.
                                if (rel == null) {
                                    rel = new MeterExchangeImageRelation();
                                    rel.setMeterExchange(item);
                                    rel.setImage(image);

                                    status = database.getTypedDao(MeterExchangeImageRelation.class).createOrUpdate(rel);

                                    if (status.isCreated() || status.isUpdated()) {
                                        result.saved = true;
                                    }
                                } else {
                                    // Removing the matched link and breaking at once keeps the
                                    // for-each loop from continuing over the modified list.
                                    for (MeterExchangeImageRelation link : currentLinks) {
                                        if (rel.getId() == link.getId()) {
                                            currentLinks.remove(link);
                                            break;
                                        }
                                    }

                                    // Example: an image linked to exchange 7 while exchange 9 is
                                    // saved sets saved to false and leaves that link as it is.
                                    // saved is overwritten for each image, so its final value
                                    // comes from the last image processed.
                                    if (rel.getMeterExchange().getId() != item.getId()) {
                                        result.saved = false;
                                        AppLog.verbose(Tag, "Image already linked to other meter exchange");
                                    } else {
                                        result.saved = true;
                                    }
                                }
                            } else {
                                result.saved = false;
                                if (!status.isCreated()) {
                                    AppLog.verbose(Tag, "Failed to create image in database.");
                                }
                                if (!status.isUpdated()) {
                                    AppLog.verbose(Tag, "Failed to update image in database.");
                                }
                                // Later images are not checked, so none of the links is deleted.
                                currentLinks.clear();
                                break;
                            }
                        }
                        // remove relations that no longer exist
                        for (MeterExchangeImageRelation link : currentLinks) {
                            // Each link that remains is deleted one at a time.
                            database.getTypedDao(MeterExchangeImageRelation.class).delete(link);
                        }
                    } else {
                        // With no images, a successful row write alone counts as saved, and the
                        // links of the photos removed from the gallery are deleted.
                        database.getTypedDao(MeterExchangeImageRelation.class).delete(database.getTypedDao(MeterExchangeImageRelation.class).queryBuilder().where().eq("meter_exchange_id", item.getId()).query());
                        result.saved = true;
                    }

                    // Runs for every written row, but acts only on submitted exchanges that carry
                    // new coordinates.
                    updateSiteLocations(item);

                    // These are the same keys createExchange reads, so the last saved technician
                    // and reason prefill the next new exchange.
                    database.setString("meter_exchange_technician", item.getTechnician());
                    database.setString("meter_exchange_reason", item.getReason());
                    // Cleared on the task's object; onPostExecute clears it again on the held
                    // exchange, but only when saved is true.
                    item.setDirty(false);
                }
            } catch (SQLException e) {
                AppLog.error(Tag, e.getMessage(), e);
            }

            return result;
        }

        private void updateSiteLocations(MeterExchange item) throws SQLException {
            // Both the updated latitude and the updated longitude must be non-zero; a value of
            // exactly 0 on either axis skips the update.
            if (item.getState() == MeterExchangeUtil.STATE_SUBMITTED && (item.getUpdatedLatitude() != 0 && item.getUpdatedLongitude() != 0)) {
                // Old data
                if (item.getOldSite() != null) {
                    // The same coordinates are written for the old meter's id here and for the new
                    // meter's id below.
                    locationStore.updateLocation(item.getOldSite().meterId, String.valueOf(item.getUpdatedLatitude()), String.valueOf(item.getUpdatedLongitude()));

                    // The site is replaced by whatever reloadMeter returns.
                    item.setOldSite(cachedMeterManager.reloadMeter(item.getOldSite()));
                }

                // New data
                if (item.getNewSite() != null) {
                    locationStore.updateLocation(item.getNewSite().meterId, String.valueOf(item.getUpdatedLatitude()), String.valueOf(item.getUpdatedLongitude()));

                    item.setNewSite(cachedMeterManager.reloadMeter(item.getNewSite()));
                }
            }
        }

        @Override
        protected void onPostExecute(SaveExchangeResult saveResult) {
            if (saveResult == null) {
                AppLog.verbose(Tag, "Save meter exchange failed");
            } else if (saveResult.saved) {
                // The field is checked because discardExchange or a successful delete may have
                // cleared it while the task ran.
                if (exchange != null) {
                    exchange.setDirty(false);
                } else {
                    AppLog.verbose(Tag, "Failed to set isEdited on current meter exchange!");
                }
                AppLog.info(Tag, "Save meter exchange success!");
                // A successful state 2 save reports onSubmitted. Any other successful save reports
                // onSaved(true).
                if (saveResult.state == 2) {
                    notifyExchangeSaved();
                } else {
                    notifySaveResult(true);
                }
            } else {
                AppLog.verbose(Tag, "Save meter exchange failed!");

                // A failure reports onSaved(false) for both save and submit. The row may already
                // be written when saved is false, for example when an image is linked to another
                // exchange.
                notifySaveResult(false);
            }
            // isSaving is cleared only here. It gates submit and save, so a task that
            // never reaches onPostExecute leaves both blocked.
            isSaving = false;
        }
    }

    private class DeleteExchangeTask extends AsyncTask<MeterExchange, Void, Boolean> {

        private final PersistenceManager database;

        public DeleteExchangeTask(PersistenceManager database, MeterRepository meterManager) {
            super();
            this.database = database;
        }

        @Override
        protected Boolean doInBackground(MeterExchange... params) {
            boolean result = false;

            MeterExchange item = params[0];

            try {
                // Only stored exchanges, with an id above -1, are deleted: their order executions
                // first, then the exchange row.
                if (item != null && item.getId() > -1) {
                    MeterExchangeUtil.deleteOrderExecutions(database, item);
                    int deletedCount = database.getDao(MeterExchange.class).delete(item);
                    AppLog.info(Tag, String.format(Locale.getDefault(), "Deleted %d MeterExchanges", deletedCount));
                    // Success means at least one row was deleted.
                    result = deletedCount > 0;
                } else {
                    AppLog.verbose(Tag, "No meter exchange to delete with id: " + (item != null ? item.getId() : "NULL"));
                }
            } catch (SQLException e) {
                AppLog.error(Tag, e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success == null) {
                AppLog.verbose(Tag, "Delete meter exchange failed");
            } else if (success) {
                AppLog.debug(Tag, "Delete meter exchange success!");

                // The exchange is dropped only after a successful delete. On failure it stays
                // held, but onDismissed is still sent.
                exchange = null;
            } else {
                AppLog.verbose(Tag, "Delete meter exchange failed!");
            }

            notifyViewReset();
            isDeleting = false;
        }

    }

    /**
     * Runs validation off the main thread on the exchange passed to execute: mode 0 runs validate,
     * and mode 1 runs only validateNewMeter.
     */
    private class ValidateExchangeTask extends AsyncTask<MeterExchange, Void, MeterExchangeView.ReadinessFlags> {

        private final int mode;

        public ValidateExchangeTask() {
            super();
            this.mode = 0;
        }

        public ValidateExchangeTask(int mode) {
            super();
            this.mode = mode;
        }

        @Override
        protected MeterExchangeView.ReadinessFlags doInBackground(MeterExchange... params) {

            AppLog.info(Tag, "Starting validation");

            MeterExchangeView.ReadinessFlags flags = null;
            // This local shadows the field, so the state change below applies to the object passed
            // in.
            MeterExchange exchange = params[0];

            if (exchange != null) {
                if (mode != 1) {
                    flags = validate(exchange);
                } else {
                    flags = new MeterExchangeView.ReadinessFlags();
                    validateNewMeter(exchange, flags);
                }
                // Not all checks passed: set state 1
                if (!flags.isConfirmed()) {
                    exchange.setState(1);
                }
            }
            return flags;
        }

        @Override
        protected void onPostExecute(MeterExchangeView.ReadinessFlags flags) {
            AppLog.info(Tag, "Validation done");
            if (flags == null) {
                AppLog.verbose(Tag, "Get or create exchange failed");
            } else {
                // Applies state 1 again to the field on the main thread. The field is the same
                // object unless it was replaced while the task ran.
                if (exchange != null && !flags.isConfirmed()) {
                    exchange.setState(1);
                }
                // Reported through onValidated; onFlagsUpdated is used only on the load path.
                notifyValidated(flags);
            }
            // isValidating is cleared only here, and it gates both validateExchange and validateNewMeterSerial.
            isValidating = false;
        }

    }

    private class LoadExchangeTask extends AsyncTask<Integer, Integer, LoadExchangeResult> {

        /**
         * A weak reference, so the task does not keep the dialog alive; a dialog that has been
         * collected simply gets no more titles.
         */
        private final WeakReference<ProgressDialog> dialogRef;
        private final PersistenceManager database;

        public LoadExchangeTask(PersistenceManager database, MeterRepository cachedMeterManager, ProgressDialog dialog) {
            super();
            this.database = database;
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected LoadExchangeResult doInBackground(Integer... params) {
            Integer id = params[0];

            // Returned even when no row is found, in which case exchange stays null.
            LoadExchangeResult result = new LoadExchangeResult();

            try {
                // Progress values are string resource ids, which onProgressUpdate sets as the
                // dialog title.
                publishProgress(R.string.updating_cache);

                // The count is only logged.
                int count = cachedMeterManager.countMeters();

                AppLog.info(Tag, String.format(Locale.getDefault(), "CachedMeters Count: %d", count));

                publishProgress(R.string.loading_meter_exchange);

                // Queried by the primary key column _id; only the first match is used.
                List<MeterExchange> exchanges = database.getTypedDao(MeterExchange.class).queryForEq("_id", id);

                if (exchanges.size() == 0) {
                    AppLog.verbose(Tag, "Meter exchange not found with ID: " + id);
                    return result;
                }

                result.exchange = exchanges.get(0);
                // Encrypted fields are decrypted before their serials are used for the lookups
                // below.
                database.decryptFields(result.exchange);

                // Only completed exchanges pass true when the old meter is resolved; every other
                // state passes false.
                boolean lookupReading = result.exchange.getState() == MeterExchangeUtil.STATE_COMPLETED;

                result.exchange.setOldSite(cachedMeterManager.findMeter(result.exchange.getOldMeterSerialNumber(), lookupReading));

                if (result.exchange.getOldSite() == null) {
                    AppLog.info(Tag, "Could not find old cachedMeter with serial: " + result.exchange.getOldMeterSerialNumber());
                }

                // The new meter is always looked up with true, using the serial as stored, which
                // may be null.
                result.exchange.setNewSite(cachedMeterManager.findMeter(result.exchange.getNewMeterSerialNumber(), true));

                if (result.exchange.getNewSite() == null) {
                    AppLog.info(Tag, "Could not find new cachedMeter with serial: " + result.exchange.getNewMeterSerialNumber());
                }

                // always validate data unless if the state is already completed
                if (result.exchange.getState() != MeterExchangeUtil.STATE_COMPLETED) {
                    // Validation also sets state 1 on an unconfirmed exchange and writes it back
                    // with update, so the stored row changes during the load.
                    result.flags = validate(result.exchange);
                    if (!result.flags.isConfirmed()) {
                        if (result.exchange.getState() != MeterExchangeUtil.STATE_COMPLETED) {
                            result.exchange.setState(1);
                            database.getDao(MeterExchange.class).update(result.exchange);
                        } else {
                            AppLog.info(Tag, "We validated an already COMPLETED meter exchange.");
                        }
                    }

                }

            } catch (SQLException | IllegalArgumentException e) {
                // Errors are logged and the partly filled result is still returned, so an exchange
                // can arrive without flags.
                AppLog.error(Tag, e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (dialogRef == null || progress == null || progress.length <= 0 || progress[0] == null) {
                return;
            }

            ProgressDialog dialog = dialogRef.get();

            if (dialog != null) {
                // setTitle with an int treats the value as a string resource id.
                dialog.setTitle(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(LoadExchangeResult result) {
            if (result == null) {
                AppLog.verbose(Tag, "Get or create exchange failed");
                return;
            }

            if (result.exchange == null) {
                AppLog.debug(Tag, "No meter exchange loaded");

                // With no matching row the listener gets onExchangeNotFound, and the held exchange
                // is left unchanged.
                notifyNoExchange();
                return;
            }
            AppLog.info(Tag, "MeterExchangeState: " + result.exchange.getState());
            // The held exchange is replaced only here, on the main thread. Clearing dirty makes a
            // freshly loaded exchange report no changes.
            exchange = result.exchange;
            exchange.setDirty(false);
            // flags is null for completed exchanges.
            notifyValidationResult(result.flags);

            // Images are loaded only after the exchange is in place; LoadImagesTask clears the
            // list first.
            LoadImagesTask task = new LoadImagesTask();
            task.execute(exchange.getId());
        }

    }

    private void notifyValidated(MeterExchangeView.ReadinessFlags flags) {
        if(view != null) view.onValidated(flags);
    }

    private ReadinessFlags validate(MeterExchange exchange) {
        // Each check sets its flag explicitly to true or false, and isConfirmed on the result
        // decides the overall outcome.
        ReadinessFlags flags = new ReadinessFlags();
        Date oldMeterReadTime = null;
        Date newMeterReadTime = null;

        if (exchange.getOldMeterReadTime() != null) {
            flags.oldReadingsValid = true;
            oldMeterReadTime = exchange.getOldMeterReadTime();
        } else {
            flags.oldReadingsValid = false;
        }

        // Is the new meter known and not used in another exchange?
        validateNewMeter(exchange, flags);

        if (exchange.getNewMeterReadTime() != null) {
            flags.newReadingsValid = true;
            newMeterReadTime = exchange.getNewMeterReadTime();
        } else {
            flags.newReadingsValid = false;
        }

        // Example: an old reading one hour after the new reading makes newReadingsValid false even
        // though both times exist; equal times pass.
        if (oldMeterReadTime != null && newMeterReadTime != null) {
            if (oldMeterReadTime.compareTo(newMeterReadTime) > 0) {
                AppLog.debug(Tag, "Old reading is after new reading in time line.");
                flags.newReadingsValid = false;
            }
        }

        // Reason not blank, note and technician either null or within their configured maximum
        // length.
        flags.reasonValid = !TextUtils2.isNullOrBlank(exchange.getReason());
        // A note one character longer than maxNoteLength fails, while a null note passes; the
        // technician follows the same rule with maxTechnicianLength.
        flags.noteValid = exchange.getNote() == null || exchange.getNote().length() <= maxNoteLength;
        flags.technicianValid = exchange.getTechnician() == null || exchange.getTechnician().length() <= maxTechnicianLength;


        // Logs a single success line, or otherwise each flag on its own line.
        if(flags.isConfirmed()) {
            AppLog.info(Tag, "Validation - isAllOk");
        } else {
            AppLog.info(Tag, "Validation - oldReadingsOk: " + flags.oldReadingsValid);
            AppLog.info(Tag, "Validation - newMeterOk: " + flags.newMeterValid);
            AppLog.info(Tag, "Validation - newReadingsOk: " + flags.newReadingsValid);
            AppLog.info(Tag, "Validation - reasonOk: " + flags.reasonValid);
            AppLog.info(Tag, "Validation - noteOk: " + flags.noteValid);
            AppLog.info(Tag, "Validation - installerOk: " + flags.technicianValid);
        }
        return flags;
    }

    /**
     * Validate exchange by meter serial number exists and is not used in other exchanges.
     */
    private void validateNewMeter(MeterExchange exchange, ReadinessFlags flags) {
        // Without a resolved new site the meter is marked invalid without any query.
        if (exchange.getNewSite() != null) {
            try {
                // Serials already in use, as MeterExchangeUtil returns them for this exchange's
                // id.
                List<String> usedMeterSerials = MeterExchangeUtil.getNewMeterSerialNumbers(database, exchange.getId());

                if (exchange != null && exchange.getNewSite() != null && exchange.getNewSite().serialNumber != null) {
                    String newMeterSerial = exchange.getNewSite().serialNumber;

                    // Example: a serial in the used list fails at once; otherwise it passes only
                    // if the meter cache lists it.
                    if (!usedMeterSerials.contains(newMeterSerial)) {
                        List<String> meterSerials = MeterExchangeUtil.getMeterSerialNumbers(cachedMeterManager);

                        flags.newMeterValid = meterSerials.contains(newMeterSerial);
                    } else {
                        flags.newMeterValid = false;
                    }
                } else {
                    flags.newMeterValid = false;
                }

            } catch (SQLException e) {
                // A query failure counts as invalid.
                AppLog.error(Tag, "Failed to validate new meter", e);

                flags.newMeterValid = false;
            }
        } else {
            flags.newMeterValid = false;
        }
    }

    /**
     * Finds the receipt of an exchange and returns the written file, or null. Mode 0
     * (fetchReceipt) may refresh the record and ask for a download, while mode 1 (openReceipt)
     * only opens what is stored.
     */
    private class ReceiptTask extends AsyncTask<Integer, Void, File> {

        private final PersistenceManager database;
        private final int mode;

        public ReceiptTask(PersistenceManager database, int mode) {
            super();
            this.database = database;
            this.mode = mode;
        }

        @Override
        protected File doInBackground(Integer... params) {
            // item is the exchange id, matched against meter_exchange_id.
            Integer item = params[0];
            File file = null;
            Receipt receipt = null;

            try {
                QueryBuilder<Receipt, Integer> imageQueryBuilder = database.getTypedDao(Receipt.class).queryBuilder();
                imageQueryBuilder.where().eq("meter_exchange_id", item);

                PreparedQuery<Receipt> query = imageQueryBuilder.prepare();

                List<Receipt> receipts = database.getTypedDao(Receipt.class).query(query);
                // The receipt language is the language code of the default locale.
                String language = Locale.getDefault().getLanguage();

                if (receipts.size() > 0) {
                    AppLog.info(Tag, "Receipt found in database for meter exchange: " + item);

                    // Only the first receipt found is used.
                    receipt = receipts.get(0);

                    if (mode == 0) {
                        // In mode 0 saveReceipt runs before the file check, so bytes it clears
                        // lead to a download request instead of a stale file being opened.
                        saveReceipt(language, receipt);
                    }

                    if (receipt.getFileData() != null) {

                        // Written to the public Downloads directory under the stored filename.
                        file = AndroidUtils.writeBytesFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), receipt.getFilename(), receipt.getFileData());

                        if (file != null && file.exists()) {
                            AppLog.debug(Tag, "Receipt saved to file: " + file.getAbsolutePath());
                        } else {
                            AppLog.verbose(Tag, "Failed to save file: " + receipt.getFilename());
                            // null tells onPostExecute that no file is available.
                            file = null;
                        }
                    }
                } else {
                    if (mode == 1) {
                        AppLog.info(Tag, "No receipt found in database for meter exchange: " + item);
                    }
                    // A missing receipt is created in either mode, tied to the held exchange, and
                    // never yields a file on this run.
                    receipt = new Receipt();
                    receipt.setSyncId(UUID.randomUUID().toString());
                    receipt.setVersion(1);

                    receipt.setMeterExchange(exchange);

                    saveReceipt(language, receipt);

                }
            } catch (SQLException e) {
                AppLog.error(Tag, e.getMessage(), e);
            }

            return file;
        }

        private void saveReceipt(String language, Receipt receipt) throws SQLException {
            // Stored bytes in a different language are dropped; a null culture keeps them.
            if (receipt.getCulture() != null && !receipt.getCulture().equals(language)) {
                AppLog.debug(Tag, String.format(Locale.getDefault(), "Old receipt file language is: %s but language is currently set to: %s. Downloading new file.", receipt.getCulture(), language));
                receipt.setFileData(null);
            }

            // With notifications disabled in AppConfig, the bytes are cleared in every case.
            if (!AppConfig.enableNotifications) {
                receipt.setFileData(null);
            }

            receipt.setCulture(language);

            // Uses the held exchange, not the id passed to the task. The address is preferred, and
            // the old meter serial is the fallback.
            String prefix = exchange.getAddress();

            if (TextUtils2.isNullOrBlank(prefix)) {
                prefix = exchange.getOldMeterSerialNumber();
            }

            // The filename joins the prefix, the exchange time formatted as yyMMdd_HHmm and the
            // language with underscores, then adds a .pdf suffix.
            String date = DateFormat.format("yyMMdd_HHmm", exchange.getExchangeTime()).toString();
            String filename = String.format(Locale.getDefault(), "%s_%s_%s.pdf", prefix, date, language);
            // Every character other than a letter, a digit, an underscore, a dot or a hyphen
            // becomes an underscore; for example, the prefix A/B 1 becomes A_B_1.
            receipt.setFilename(filename.replaceAll("[^\\w.-]", "_"));
            // createOrUpdate inserts a new record or updates the existing one.
            Dao.CreateOrUpdateStatus status = database.getTypedDao(Receipt.class).createOrUpdate(receipt);

            if (status.isCreated()) {
                AppLog.debug(Tag, "Receipt created: " + receipt.getFilename());
            } else if (status.isUpdated()) {
                AppLog.debug(Tag, "Receipt updated: " + receipt.getFilename());
            } else {
                AppLog.verbose(Tag, "Failed to create or update receipt!");
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                if (file.exists()) {
                    if (mode == 0) {
                        AppLog.debug(Tag, "Found file in database, no need to download.");
                    }
                    AppLog.debug(Tag, "Got file. Adding it to android media scanner.");
                    // The media scanner is told about the file before the file is opened as
                    // application/pdf.
                    AndroidUtils.scanFile(App.getInstance().getApplicationContext(), file);
                    AppLog.debug(Tag, "Opening receipt file");
                    AndroidUtils.openFile(App.getInstance().getApplicationContext(), file, "application/pdf");
                }
            } else {
                if (mode == 0) {
                    AppLog.info(Tag, "File not downloaded, requesting download of receipt file");
                    // In mode 0 with no file, the listener is asked to download the receipt for
                    // the exchange's sync id.
                    notifyReceiptDownloadRequired();
                } else {
                    AppLog.verbose(Tag, "Downloaded receipt file is null");
                }
            }
        }
    }

    @Override
    public void handleSyncError(String errorCode) {
        // Null codes are ignored.
        if (errorCode != null) {
            AppLog.debug(Tag, "Sync error: " + errorCode);

            switch (errorCode) {
                case "METER_NOT_INSTALLED":
                    AppLog.info(Tag, "Server rejected meter exchange, because meter is not installed on measure point!");
                    try {
                        // Example: METER_NOT_INSTALLED stores state 5, while the four codes below
                        // store state 3. Either state is written straight to the row with update.
                        exchange.setState(5);
                        database.getDao(MeterExchange.class).update(exchange);
                    } catch (SQLException e) {
                        AppLog.error(Tag, "Failed to set server rejected state", e);
                    }
                    break;
                case "METER_UNKNOWN":
                case "METER_IN_USE":
                case "EXCHANGE_TIME_TO_EARLY":
                case "EXCHANGE_TIME_TO_LATE":
                    AppLog.info(Tag, "Server rejected meter exchange!");
                    try {
                        exchange.setState(3);
                        database.getDao(MeterExchange.class).update(exchange);
                    } catch (SQLException e) {
                        AppLog.error(Tag, "Failed to set server rejected state", e);
                    }
                    break;
                // Any other code changes nothing except the log.
                default:
                    AppLog.info(Tag, "Data transfer Failed or was cancelled!");
                    break;
            }
        }
    }
}
