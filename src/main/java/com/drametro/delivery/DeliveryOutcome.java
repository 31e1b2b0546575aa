package com.drametro.delivery;

/** What delivering one card came to. */
public record DeliveryOutcome(DeliveryStatus status, String message) {
}
