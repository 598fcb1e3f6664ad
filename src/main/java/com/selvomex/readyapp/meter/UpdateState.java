/*
 * Update outcome of one target, from needing an update to failed.
 */
package com.selvomex.readyapp.meter;

enum UpdateState {
    NeedsUpdate,
    Updated,
    AlreadyUpdated,
    CannotBeUpdated,
    UpdateFailed,
}
