/*
 * Collects a bulletin's fields through chained setters and passes them to the protected Bulletin
 * constructor on build. Unset resource ids stay 0, and an unset condition stays null, which makes
 * the bulletin show only once.
 */
package com.selvomex.readyapp.bulletin;

public class BulletinBuilder {

    String id;

    int titleResId;

    int textResId;

    DisplayCondition displayCondition;

    public BulletinBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public BulletinBuilder setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public BulletinBuilder setTextResId(int textResId) {
        this.textResId = textResId;
        return this;
    }

    public BulletinBuilder setDisplayCondition(DisplayCondition displayCondition) {
        this.displayCondition = displayCondition;
        return this;
    }

    public Bulletin build() {
        return new Bulletin(id, titleResId, textResId, displayCondition);
    }
}
