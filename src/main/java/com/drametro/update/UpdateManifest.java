package com.drametro.update;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** The update server's description of the newest release. */
public record UpdateManifest(String version, List<String> notes, Map<String, Asset> assets) {

    public static boolean newer(String candidate, String current) {
        throw new UnsupportedOperationException("issue 8: updates");
    }

    public void validate(URI manifestUri) {
        throw new UnsupportedOperationException("issue 8: updates");
    }

    public record Asset(String url, long size, String sha256) {
    }
}
