/*
 * Common serializable base for the result types stored in StatusHolder and OrderMeter.
 */
package com.selvomex.readyapp.order.status;

import java.io.Serializable;

public abstract class StatusBase implements Serializable {
}
