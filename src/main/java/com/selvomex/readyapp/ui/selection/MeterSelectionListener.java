package com.selvomex.readyapp.ui.selection;

/**
 * Counts are passed as selected out of total. lastChangedIndex marks where a range change ended.
 */
public interface MeterSelectionListener {

    /**
     * Called when the selection has changed.
     */
    void onSelectionChanged(int selectedCount, int totalCount);

    /**
     * Called when the selection has been cleared.
     */
    void onCleared();

    /**
     * Called when a range of meters has been selected or unselected.
     */
    void onRangeChanged(int selectedCount, int totalCount, int lastChangedIndex);

    /**
     * Called to pass a message to the listener.
     */
    void showMessage(String message);
}
