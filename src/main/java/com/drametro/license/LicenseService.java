package com.drametro.license;

import java.util.Map;

import org.springframework.stereotype.Service;

/** The card key's verification with the licence server. */
@Service
public class LicenseService {

    public boolean isAllowed() {
        throw new UnsupportedOperationException("issue 3: licence");
    }

    public Map<String, Object> status() {
        throw new UnsupportedOperationException("issue 3: licence");
    }

    public Map<String, String> proxyCredentials() {
        throw new UnsupportedOperationException("issue 3: licence");
    }
}
