package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.error.DeviceException;
import com.selvomex.readyapp.error.StatusCodeException;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * Interface for a operation needed under a batch sync.
 */
public interface SyncOperation {
    /**
     * Executes the operation. The server clients may also end it with a StatusCodeException
     * (router) or a DeviceException (a refused meter exchange).
     */
    void execute() throws UnknownIdException, ApiStatusException, DataException, IOException, SQLException, ParseException, StatusCodeException, DeviceException;
}
