package com.drametro.license;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/** Features and quotas of the verified licence payload. */
@Service
public class EntitlementService {

    public boolean allows(String feature) {
        throw new UnsupportedOperationException("issue 3: entitlements");
    }

    public int remainingToday(String usage, String quotaKey) {
        throw new UnsupportedOperationException("issue 3: entitlements");
    }

    public void recordUse(String usage) {
        throw new UnsupportedOperationException("issue 3: entitlements");
    }

    public Entitlements current() {
        throw new UnsupportedOperationException("issue 3: entitlements");
    }

    /** The features and quotas granted; a quota of 0 means no cap. */
    public record Entitlements(Set<String> features, Map<String, Integer> quotas) {
        public int quota(String key) {
            return quotas.getOrDefault(key, 0);
        }
    }
}
