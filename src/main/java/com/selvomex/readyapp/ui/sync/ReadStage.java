package com.selvomex.readyapp.ui.sync;

/**
 * Kinds of badge information reported through {@link ReadResultListener}.
 */
public enum ReadStage {
    /**
     * ACTIVE_READ and SEND_RECEIVE carry a boolean; INFO_CODE and METER_EXCHANGE carry a count.
     */
    ACTIVE_READ, INFO_CODE, SEND_RECEIVE, METER_EXCHANGE
}
