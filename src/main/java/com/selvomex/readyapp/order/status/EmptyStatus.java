/*
 * StatusBase subtype with no fields or data of its own.
 */
package com.selvomex.readyapp.order.status;

public class EmptyStatus extends StatusBase {
}
