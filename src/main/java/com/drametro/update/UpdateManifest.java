/*
 * Holds the update server's release description and checks it before use. validate rejects a
 * manifest whose version, or any asset's digest, size or host, breaks the rules below. newer
 * compares a release version with the running one. Both use the same VERSION pattern, so any
 * version validate accepts is one that newer can compare rather than treat as not newer.
 */
package com.drametro.update;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** The update server's description of the newest release. */
public record UpdateManifest(String version, List<String> notes, Map<String, Asset> assets) {

    /** Dotted numbers such as 1.4.10; nine digits per part keep each part within an int. */
    private static final Pattern VERSION = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*");
    /** Lower case only: download() compares it with HexFormat's lower-case digest. */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /** A manifest without notes or assets reads as empty lists, so views never hold null. */
    public UpdateManifest {
        notes = notes == null ? List.of() : notes;
        assets = assets == null ? Map.of() : assets;
    }

    /**
     * True when candidate is a later dotted version than current; missing parts count as 0, so 1.2
     * and 1.2.0 are the same. A candidate that is not dotted numbers is never newer. A current
     * version that is not (the dev build's 开发版本) is older than any release.
     */
    public static boolean newer(String candidate, String current) {
        if (candidate == null || !VERSION.matcher(candidate).matches()) return false;
        if (current == null || !VERSION.matcher(current).matches()) return true;
        // The patterns already guarantee digit-only parts, so the split and parseInt below cannot
        // fail. For example, 1.10 against 1.9 compares 1 with 1, then 10 with 9, and returns true,
        // while 1.2 against 1.2.0 finds no difference and returns false.
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int left = i < a.length ? Integer.parseInt(a[i]) : 0;
            int right = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (left != right) return left > right;
        }
        return false;
    }

    /**
     * Throws IllegalStateException with a readable message when the manifest can't be trusted:
     * no dotted version, or an asset without a SHA-256, without a size, or hosted anywhere but the
     * manifest's own scheme and host.
     */
    public void validate(URI manifestUri) {
        if (version == null || !VERSION.matcher(version).matches()) {
            throw new IllegalStateException("更新说明的版本号无效: " + version);
        }
        for (Map.Entry<String, Asset> entry : assets.entrySet()) {
            Asset asset = entry.getValue();
            String key = entry.getKey();
            // A null map value gets its own message before any of its fields are read.
            if (asset == null) throw new IllegalStateException("安装包 " + key + " 缺少信息");
            if (asset.sha256() == null || !SHA256.matcher(asset.sha256()).matches()) {
                throw new IllegalStateException("安装包 " + key + " 的 SHA-256 无效");
            }
            if (asset.size() <= 0) throw new IllegalStateException("安装包 " + key + " 的大小无效");
            URI url;
            try {
                // A null url becomes the text "null", which parses as a relative URI with no
                // scheme or host, so it fails the host check below rather than here.
                url = URI.create(String.valueOf(asset.url()));
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException("安装包 " + key + " 的地址无效");
            }
            // Scheme and host are compared case-insensitively, and a missing scheme or host on
            // either side never matches, so a relative asset url is always refused.
            if (!sameText(url.getScheme(), manifestUri.getScheme()) || !sameText(url.getHost(), manifestUri.getHost())) {
                throw new IllegalStateException("安装包 " + key + " 不在更新服务器上: " + asset.url());
            }
        }
    }

    private static boolean sameText(String a, String b) {
        return a != null && b != null && a.toLowerCase(Locale.ROOT).equals(b.toLowerCase(Locale.ROOT));
    }

    public record Asset(String url, long size, String sha256) {
    }
}
