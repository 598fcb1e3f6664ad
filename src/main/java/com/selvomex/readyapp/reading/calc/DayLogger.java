/*
 * Day-logger variant of BaseLogger that wraps each planned range, or a single Date entry at index
 * 1, in a DayHistoryRequest; buildNextRequest returns null once nextRequest reports a zero count.
 */
package com.selvomex.readyapp.reading.calc;

import com.selvomex.readyapp.db.model.LoggerType;

import app.history.DayHistoryRequest;
import app.telegram.model.KmpLinkLayer;
import kmp.message.RegisterId;

public class DayLogger extends BaseLogger {

    public DayLogger(int capacity) {
        super(capacity, LoggerType.DayLogger);
    }

    public KmpLinkLayer buildNextRequest() {
        RequestRange range = nextRequest();
        if (range.count != 0) {
            return buildRequest(new DayHistoryRequest(range.register, range.startIndex, (byte)range.count));
        }
        return null;
    }

    public KmpLinkLayer buildDateRequest() {
        return buildRequest(new DayHistoryRequest(RegisterId.Date, 1, (byte)1));
    }
}
