/*
 * Immutable bundle of a string key, an OrderCommand and the StatusHolder for its result; the
 * constructor assigns all three public final fields once and checks none of them for null.
 */
package com.selvomex.readyapp.operation;

import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.StatusHolder;

public class OrderRequest {
    public final String key;
    public final OrderCommand command;
    public final StatusHolder result;

    public OrderRequest(String key, OrderCommand command, StatusHolder result){
        this.key = key;
        this.command = command;
        this.result = result;
    }
}
