/*
 * Resolves the program's data directory from a system property, falling back to a hidden folder in
 * the user's home when that property is unset or blank.
 */
package com.drametro.system;

import java.nio.file.Path;

/** Where the program keeps its data. */
public final class SystemPaths {

    private SystemPaths() {
    }

    /** The {@code drametro.data-dir} system property, else {@code ~/.drametro}. */
    public static Path dataDir() {
        String configured = System.getProperty("drametro.data-dir");
        return configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".drametro")
                : Path.of(configured);
    }
}
