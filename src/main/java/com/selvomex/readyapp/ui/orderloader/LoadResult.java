/*
 * Mutable holder for one load's outcome; count starts at 0, and items stays null until setItems
 * stores the caller's list itself.
 */
package com.selvomex.readyapp.ui.orderloader;

import java.util.ArrayList;

public class LoadResult<T> {

    public boolean loaded;
    public int count = 0;
    public boolean hasMore;
    public String title;
    private ArrayList<T> items;

    public ArrayList<T> getItems() {
        return items;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
    }
}
