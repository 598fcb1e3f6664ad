/*
 * Holds a bulletin's id and its title and text resource ids, and answers the display questions by
 * delegating to an optional display condition. With no condition the bulletin is treated as
 * targeted and not recurring, and it is due only while it has never been shown.
 */
package com.selvomex.readyapp.bulletin;

import com.selvomex.readyapp.R;

import java.util.Date;

/**
 * A bulletin is a piece of text that is displayed to the user.
 * A bulletin is only shown once unless its display condition makes it recurring.
 */
public class Bulletin implements DisplayCondition {

    /**
     * Identifies the bulletin; the manager builds its preference key from it, so it must be unique
     * and stable across runs.
     */
    String id;

    int titleResId = R.string.bulletin_default_title;

    int textResId = R.string.bulletin_default_title;

    DisplayCondition displayCondition;

    protected Bulletin(String id, int titleResId, int textResId, DisplayCondition displayCondition) {
        this.id = id;
        this.titleResId = titleResId;
        this.textResId = textResId;
        this.displayCondition = displayCondition;
    }

    public String getId() {
        return id;
    }

    public int getTextResId() {
        return textResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public String toString() {
        return "Bulletin{" +
                "id='" + id + '\'' +
                ", resourceIdTitle=" + titleResId +
                ", resourceIdText=" + textResId +
                ", isTargeted()=" + isTargeted2() +
                ", isRecurring()=" + isRecurring2() +
                ", displayCondition=" + displayCondition +
                '}';
    }

    /**
     * Without a condition every bulletin counts as targeted, so the manager queues it.
     */
    @Override
    public boolean isTargeted2() {
        if (displayCondition != null) {
            return displayCondition.isTargeted2();
        } else {
            return true;
        }
    }

    @Override
    public boolean isRecurring2() {
        if (displayCondition != null) {
            return displayCondition.isRecurring2();
        } else {
            return false;
        }
    }

    /**
     * With no condition a bulletin is due only when lastShown is null, that is before its first
     * markShown; once a time is stored it is never due again.
     */
    @Override
    public boolean isDue(Date date) {
        if (displayCondition != null) {
            return displayCondition.isDue(date);
        } else {
            return date == null;
        }
    }

}
