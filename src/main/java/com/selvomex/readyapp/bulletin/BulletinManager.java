/*
 * Keeps the queue of bulletins still to be shown and records in private shared preferences when
 * each one was shown. The constructor loads candidates from the source once. Callers then take
 * getNextBulletin and must call markShown with the result, because only markShown stores the time
 * and drops one-time bulletins from the queue.
 */
package com.selvomex.readyapp.bulletin;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppLog;
import com.selvomex.readyapp.notice.provider.BulletinSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages bulletins
 * {@see Bulletin}
 */
public class BulletinManager {

    protected final Context context;
    protected final BulletinSource bulletinSource;

    /**
     * Pending bulletins in source order; getNextBulletin returns the first due one, so the order
     * sets the priority.
     */
    List<Bulletin> bulletins = new ArrayList<Bulletin>();

    public BulletinManager(Context context, BulletinSource bulletinSource) {
        this.context = context;
        this.bulletinSource = bulletinSource;
        loadBulletins();
    }

    protected void loadBulletins() {
        AppLog.logInfo("BulletinManager", "Building bulletin list");
        SharedPreferences prefs = getPreferences();

        // A null source or a null list leaves the queue empty, so getNextBulletin returns null.
        if (bulletinSource != null) {
            List<Bulletin> bulletinList = bulletinSource.getBulletins();
            if (bulletinList != null) {
                for (Bulletin bulletin : bulletinList) {
                    enqueueIfPending(prefs, bulletin);
                }
            }
        }
    }

    /**
     * Return the next bulletin that should be displayed or <code>null</code> indicating that no further bulletins
     * should be displayed.
     * The bulletin returned from this method must not be shown if the method is called again.
     * {@see #markShown(Bulletin)}
     * @return <code>null</code> if there are no further bulletins left
     */
    public Bulletin getNextBulletin() {
        SharedPreferences prefs = getPreferences();
        for (Bulletin bulletin : bulletins) {
            // A bulletin can stay queued without being due, for example a recurring one whose
            // interval has not yet passed.
            if (bulletin.isDue(getLastShown(prefs, bulletin))) {
                return bulletin;
            }
        }
        return null;
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.selvomex.readyapp.bulletins", Context.MODE_PRIVATE);
    }

    public void markShown(Bulletin bulletin) {
        AppLog.logInfo("BulletinManager", "Set bulletin shown: " + bulletin);
        if (bulletin != null) {
            String key = getPreferenceKey(bulletin);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new time, so the next getNextBulletin sees it.
            getPreferences().edit().putLong(key, System.currentTimeMillis()).apply();
            if (!bulletin.isRecurring2()) {
                bulletins.remove(bulletin);
            }
        }
    }

    protected void enqueueIfPending(SharedPreferences prefs, Bulletin bulletin) {
        AppLog.logInfo("BulletinManager", "Attempting to add bulletin: " + bulletin);
        if (bulletin != null && bulletin.isTargeted2()) {
            Date lastShown = getLastShown(prefs, bulletin);
            AppLog.logInfo("BulletinManager", "Bulletin was last shown at: " + lastShown);
            // Bulletins shown before are skipped unless they recur; recurring ones are queued
            // again, and their condition decides when they are due.
            if (lastShown == null || bulletin.isRecurring2()) {
                AppLog.logDebug("BulletinManager", "Adding bulletin to pending: " + bulletin);
                bulletins.add(bulletin);
            }
        }
    }

    protected Date getLastShown(SharedPreferences prefs, Bulletin bulletin) {
        // -1 marks a bulletin that was never shown, so that case maps to null.
        long lastShownMs = prefs.getLong(getPreferenceKey(bulletin), -1);
        if (lastShownMs != -1) {
            return new Date(lastShownMs);
        } else {
            return null;
        }
    }

    protected String getPreferenceKey(Bulletin bulletin) {
        return "bulletin.shown." + bulletin.getId();
    }

}
