/*
 * Lists the outcomes a delivery can be recorded with.
 */
package com.drametro.delivery;

/** Delivery outcome statuses. */
public enum DeliveryStatus {
    DELIVERED,
    ALREADY_APPLIED,
    PREVIEW,
    FAILED,
    LIMIT,
    UNCONFIRMED
}
