/*
 * Answers feature and quota questions from LicenseService's verified grant, and counts each day's
 * uses in ConfigService under one JSON key. Every call asks LicenseService again, so a refused or
 * expired licence yields no features and zero remaining uses. Counts belong to one local date and
 * read as empty on any other day.
 */
package com.drametro.license;

import com.drametro.system.ConfigService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/** Features and quotas of the verified licence payload. */
@Service
public class EntitlementService {

    /** ConfigService key of today's use counts. */
    static final String USAGE_KEY = "daily_usage";

    private final LicenseService license;
    private final ConfigService config;

    public EntitlementService(LicenseService license, ConfigService config) {
        this.license = license;
        this.config = config;
    }

    public boolean allows(String feature) {
        return current().features().contains(feature);
    }

    /** Uses of {@code usage} left today under the quota {@code quotaKey}; 0 when not licensed. */
    public int remainingToday(String usage, String quotaKey) {
        Entitlements granted = license.entitlements();
        if (granted == null) return 0;
        int quota = granted.quota(quotaKey);
        // A quota of 0 means no cap.
        if (quota == 0) return Integer.MAX_VALUE;
        // Example: a quota of 5 with 3 used leaves 2; with 7 used the difference is negative and
        // is clamped to 0.
        return Math.max(0, quota - today().counts().getOrDefault(usage, 0));
    }

    /**
     * Synchronized so that two uses recorded at the same time cannot both read the old count and
     * write the same total.
     */
    public synchronized void recordUse(String usage) {
        DailyUsage today = today();
        // A mutable copy is needed, because a fresh day's counts come from Map.of, which cannot be
        // changed.
        Map<String, Integer> counts = new HashMap<>(today.counts());
        counts.merge(usage, 1, Integer::sum);
        config.setJson(USAGE_KEY, new DailyUsage(today.date(), counts));
    }

    /** What the verified payload grants; nothing when the licence is not allowed. */
    public Entitlements current() {
        Entitlements granted = license.entitlements();
        return granted == null ? new Entitlements(Set.of(), Map.of()) : granted;
    }

    /** The stored counts when they are today's, else an empty day. */
    private DailyUsage today() {
        // The ISO local date string is compared with the stored one, so the first call on a new
        // day starts at zero without deleting the old row.
        String date = LocalDate.now().toString();
        DailyUsage stored = config.getJson(USAGE_KEY, DailyUsage.class, null);
        return stored != null && date.equals(stored.date()) && stored.counts() != null
                ? stored : new DailyUsage(date, Map.of());
    }

    /** Use counts of one local day, as stored under {@link #USAGE_KEY}. */
    record DailyUsage(String date, Map<String, Integer> counts) {}

    /** The features and quotas granted; a quota of 0 means no cap. */
    public record Entitlements(Set<String> features, Map<String, Integer> quotas) {
        public int quota(String key) {
            return quotas.getOrDefault(key, 0);
        }
    }
}
