/*
 * Drives MeterExchangeManager end to end and observes it only through a listener built as a
 * dynamic proxy of MeterExchangeView.ExchangeCallback. The proxy's handler records chosen
 * callbacks into AtomicBoolean flags or a thread list. Photo import, saving and submitting finish
 * asynchronously, so each step is followed by await, which runs queued main-looper work until the
 * matching flag is set. One test stores two meters with readings, then fills in, drafts, edits and
 * submits an exchange and inspects the stored rows. The other test checks which thread the photo
 * callbacks arrive on.
 */
package com.selvomex.readyapp.meterexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Meter exchange: an exchange of an old meter for a new one, each with a reading taken at the
 * exchange, is submitted; it is stored with both readings and counts as not yet synced. A photo
 * saved with the draft and taken out again keeps no link.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterExchangeJobTest {

    @Test
    public void submittedExchangeIsStoredWithItsReadingsAndCountsAsUnsynced() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        TestSession.storeMeter(db, "66120001");
        TestSession.storeMeter(db, "66120002");
        MeterRepository meters = TestSession.loadMeterCache();
        CachedMeter oldMeter = meters.findMeter("66120001", true);
        CachedMeter newMeter = meters.findMeter("66120002", true);
        Date readTime = new Date();
        // Each meter gets an order execution holding one volume reading, so
        // getLatestMeterOrderStatus below has a status to return for both the old and the new
        // meter.
        OrderExecutionUtil.createOrderExecution(db, oldMeter, Collections.singletonList(volume("812.5")), readTime, true);
        OrderExecutionUtil.createOrderExecution(db, newMeter, Collections.singletonList(volume("0.1")), readTime, true);

        MeterExchangeManager manager = new MeterExchangeManager(App.getInstance());
        AtomicBoolean imported = new AtomicBoolean();
        AtomicBoolean saved = new AtomicBoolean();
        AtomicBoolean submitted = new AtomicBoolean();
        // The handler returns null for every callback and records only three things: onStepChanged
        // with a second argument of 0, which the test takes as the end of the photo import; the
        // boolean passed to onSaved; and any call of onSubmitted.
        manager.setListener((MeterExchangeView.ExchangeCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MeterExchangeView.ExchangeCallback.class}, (InvocationHandler) (proxy, method, args) -> {
                    if (method.getName().equals("onStepChanged") && (Integer) args[1] == 0) imported.set(true);
                    if (method.getName().equals("onSaved")) saved.set((Boolean) args[0]);
                    if (method.getName().equals("onSubmitted")) submitted.set(true);
                    return null;
                }));
        manager.createExchange(oldMeter);
        manager.setNewMeterSerialNumber("66120002");
        MeterExchange exchange = manager.getExchange();
        exchange.reason = "Broken";
        exchange.technician = "T. Jensen";
        // Both helpers must accept the latest status of their meter; a false result fails the test
        // here, before anything is saved.
        assertTrue(MeterExchangeHelper.addOldMeterReading(exchange, OrderExecutionUtil.getLatestMeterOrderStatus(db, oldMeter.meterId)));
        assertTrue(MeterExchangeHelper.addNewMeterReading(exchange, OrderExecutionUtil.getLatestMeterOrderStatus(db, newMeter.meterId)));
        manager.addPhotos(App.getInstance(), Collections.singletonList(Uri.fromFile(writePhoto())));
        // The draft save waits for the import to end so that the save sees the photo.
        await(imported);
        manager.save(); // saved as a draft first, as the exchange screens do between steps
        await(saved);
        assertEquals(1, db.getTypedDao(MeterExchangeImageRelation.class).queryForAll().size());
        // At this point the store holds a single Image row, so its sync id is the imported
        // photo's.
        manager.removePhoto(db.getTypedDao(Image.class).queryForAll().get(0).getSyncId()); // the photo is taken out again
        manager.submit(); // submitted
        await(submitted);

        List<MeterExchange> stored = db.getTypedDao(MeterExchange.class).queryForAll();
        assertEquals(1, stored.size());
        MeterExchange row = stored.get(0);
        // State 2 is the state that countUnsyncedMeterExchanges counts, as MeterExchangeUtilTest
        // checks with states 0 to 4.
        assertEquals(2, row.state);
        assertNotNull(row.completionTime);
        // Each stored reading id resolves back to a status for the meter it was taken from, so the
        // old and new readings are not swapped.
        assertEquals(oldMeter.meterId, OrderExecutionUtil.getMeterOrderStatus(db, row.oldMeterReading.id).meterId);
        assertEquals(newMeter.meterId, OrderExecutionUtil.getMeterOrderStatus(db, row.newMeterReading.id).meterId);
        assertEquals(1, MeterExchangeUtil.countUnsyncedMeterExchanges(db));
        // Removing the photo after the draft save also deleted the relation that the save had
        // written.
        assertEquals(0, db.getTypedDao(MeterExchangeImageRelation.class).queryForAll().size());
    }

    @Test
    public void importedPhotoJoinsTheGalleryOnTheMainThread() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        TestSession.storeMeter(db, "66120001");
        CachedMeter oldMeter = TestSession.loadMeterCache().findMeter("66120001", true);
        MeterExchangeManager manager = new MeterExchangeManager(App.getInstance());
        // The list must accept concurrent appends, since the handler adds to it from whatever
        // thread calls the callback.
        List<Thread> callers = new CopyOnWriteArrayList<>();
        AtomicBoolean ended = new AtomicBoolean();
        manager.setListener((MeterExchangeView.ExchangeCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MeterExchangeView.ExchangeCallback.class}, (InvocationHandler) (proxy, method, args) -> {
                    if (method.getName().equals("onPhotoAdded") || method.getName().equals("onStepChanged")) callers.add(Thread.currentThread());
                    if (method.getName().equals("onStepChanged") && (Integer) args[1] == 0) ended.set(true);
                    return null;
                }));
        manager.createExchange(oldMeter);
        manager.addPhotos(App.getInstance(), Collections.singletonList(Uri.fromFile(writePhoto())));
        await(ended);

        assertEquals(1, manager.getPhotoCount());
        assertEquals(3, callers.size()); // the photo added, its step, the end
        // Every recorded callback, including the final step change, must have run on the main
        // looper's thread.
        for (Thread caller : callers) assertEquals(Looper.getMainLooper().getThread(), caller);
    }

    /**
     * Writes a blank 64 by 48 bitmap as a JPEG at quality 90 into the app cache directory; every
     * call uses the same file name, so a later call overwrites the earlier photo.
     */
    private static File writePhoto() throws Exception {
        File photo = new File(App.getInstance().getCacheDir(), "meter.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /**
     * Polls at most 400 times, each time running what is queued on the main looper and then
     * sleeping 10 ms, so the flag gets about four seconds of sleep in total before the assertion
     * fails.
     */
    private static void await(AtomicBoolean flag) throws InterruptedException {
        for (int i = 0; i < 400 && !flag.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(flag.get());
    }

    /**
     * Builds a cubic-metre value under OBIS code 8.0.0 whose origin fields restate the decimal as
     * its digits without the point, at scale -1: "812.5" gives "8125", and 8125 × 10^-1 = 812.5.
     * The two agree only for strings with exactly one decimal digit, as both callers pass.
     */
    private static RegisterValue volume(String m3) {
        RegisterValue value = new RegisterValue();
        value.obisCode = "8.0.0";
        value.value = new BigDecimal(m3);
        value.unit = value.originUnit = "m3";
        value.originValue = m3.replace(".", "");
        value.originScale = -1;
        value.readTime = DateUtils.formatTimestamp(new Date());
        return value;
    }
}
