/*
 * Snapshot of a platform run sent to the window, which reads state, loggedIn, waitingForBrowser
 * and logs to set its buttons, label and log text.
 */
package com.drametro.delivery;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A platform run's state as the window shows it. */
@Data
public class RunStatus {

    public enum RunState { IDLE, RUNNING, STOPPING }

    private RunState state = RunState.IDLE;
    private boolean loggedIn;
    private boolean waitingForBrowser;
    private List<String> logs = new ArrayList<>();
}
