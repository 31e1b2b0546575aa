/*
 * Immutable pass flag, score and reason, made by Lombok @Value.
 */
package com.drametro.delivery;

import lombok.Value;

/** A card's score under the score rules. */
@Value
public class ScoreResult {
    boolean pass;
    int score;
    String reason;
}
