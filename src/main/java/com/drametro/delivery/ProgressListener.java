/*
 * Callback a run uses to report progress text, flag a human check, switch its wait for the browser
 * on and off, and poll once for the user's request to show the browser.
 */
package com.drametro.delivery;

/** What a run reports while it works, and the user's request to bring the browser forward. */
public interface ProgressListener {

    void onProgress(String text);

    /** A page asks for a human check at this URL. */
    void verificationRequired(String url);

    /** The run waits (or no longer waits) for the user in the browser. */
    void waitingForBrowser(boolean waiting);

    /** True once after the user asked to see the browser. */
    boolean takeBrowserRequest();
}
