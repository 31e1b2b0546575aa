package com.drametro.delivery;

import com.microsoft.playwright.Page;

/**
 * Per-card callback.
 *
 * @param <C> the platform's job card type
 */
@FunctionalInterface
public interface CardConsumer<C extends JobCard> {

    /**
     * @param card the candidate card
     * @param page the page opened for this card
     */
    void accept(C card, Page page);
}
