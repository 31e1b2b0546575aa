package com.drametro.delivery;

/** Result of the login phase. */
public enum LoginResult {
    /**
     * The login phase has exactly these two outcomes.
     */
    LOGGED_IN,
    TIMEOUT
}
