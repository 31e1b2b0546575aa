package com.drametro.delivery;

import lombok.Value;

/** A service's verdict on a card; score is null when the card was rejected before scoring. */
@Value
public class FilterResult {
    boolean pass;
    String reason;
    Integer score;

    public static FilterResult pass(int score) {
        return new FilterResult(true, null, score);
    }

    public static FilterResult reject(String reason, int score) {
        return new FilterResult(false, reason, score);
    }

    public static FilterResult rejectNoScore(String reason) {
        return new FilterResult(false, reason, null);
    }
}
