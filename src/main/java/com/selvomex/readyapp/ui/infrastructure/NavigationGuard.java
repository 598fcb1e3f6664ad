package com.selvomex.readyapp.ui.infrastructure;

/**
 * Fragments that hold unsaved edits can implement this so the activity can
 * ask before closing or navigating away.
 */
public interface NavigationGuard {
    /**
     * Returning false makes InfrastructureActivity.goBack stop without navigating.
     */
    boolean canLeave();
    /**
     * Asked only after canLeave allowed leaving; true makes the activity call finish().
     */
    boolean isFinishRequired();
}
