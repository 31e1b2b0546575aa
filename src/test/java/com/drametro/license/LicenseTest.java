/*
 * Checks licensing at two levels. In the application context, whose licence settings point at a
 * LicenseServerStub with card key TEST-CARD, the delivery start route must answer 402 with the
 * refusal even when the path carries a path parameter or a percent-encoded character, and the
 * licence route reports the server's refusal. The other tests build LicenseService and
 * EntitlementService directly against Grants, an HTTP server inside the test that signs each grant
 * with an Ed25519 key it can swap, so a test can spoil the signature or the expiry between calls
 * and see the next check change.
 */
package com.drametro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.system.ConfigService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.LicenseServerStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicenseTest {

    static final LicenseServerStub STUB;

    static {
        try {
            // Started in the static initializer so its port is known when the dynamic properties
            // are read.
            STUB = LicenseServerStub.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Read before the context starts, so the application's LicenseService talks to this stub
        // from its first check.
        registry.add("license.api-base", () -> "http://127.0.0.1:" + STUB.port());
        registry.add("license.card-key", () -> "TEST-CARD");
    }

    @AfterAll
    static void stopStub() {
        STUB.stop();
    }

    @LocalServerPort
    int port;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    ConfigService config;

    @Test
    void deliveryStartIsRefusedWithTheServersRefusal() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // Every spelling of the start route must still be matched by the licence check and get the
        // same refusal.
        for (String path : List.of("/api/nowcoder/start", "/api/nowcoder/start;jsessionid=x", "/api/nowcoder/%73tart")) {
            HttpResponse<String> response = post(http, path);
            assertEquals(402, response.statusCode(), path);
            JsonNode body = mapper.readTree(response.body());
            assertEquals("卡密未激活或已失效，请先激活", body.path("message").asText(), path);
            assertEquals("REFUSED", body.path("data").path("state").asText(), path);
        }
        JsonNode license = mapper.readTree(http.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/api/nowcoder/license")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).path("data");
        assertEquals("REFUSED", license.path("state").asText());
        // The licence route carries the server's own message, not the one the start route returns.
        assertEquals("卡密不存在或已失效", license.path("message").asText());
    }

    @Test
    void withoutCardKeyNothingIsAsked() {
        // With an empty card key the service is not allowed and reports NO_KEY.
        LicenseService service = new LicenseService(properties("http://127.0.0.1:1", ""), new LicenseSigner(), config, mapper);
        assertFalse(service.isAllowed());
        assertEquals("NO_KEY", service.status().get("state"));
        assertEquals("未设置卡密", service.status().get("message"));
    }

    @Test
    void onlyPayloadsSignedByTheKeyPass() throws Exception {
        try (Grants grants = new Grants()) {
            LicenseService service = grants.service();
            assertTrue(service.isAllowed());
            assertEquals("ACTIVE", service.status().get("state"));
            // The payload lists nowcoder first, but the status reports ai_match first.
            assertEquals(List.of("ai_match", "nowcoder"), service.status().get("features"));
            assertEquals("T0KEN", service.proxyCredentials().get("token"));

            // A new key pair signs the next grant; the service checks against trusted's public key
            // only, so verification fails and the proxy token is withdrawn with it.
            grants.signing.set(KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
            assertFalse(service.isAllowed());
            assertEquals("授权响应签名无效", service.status().get("message"));
            assertNull(service.proxyCredentials());

            grants.signing.set(grants.trusted);
            // With the trusted key back but the expiry a minute in the past, the grant verifies
            // yet the state is EXPIRED.
            grants.expiry.set(Instant.now().minusSeconds(60));
            assertFalse(service.isAllowed());
            assertEquals("EXPIRED", service.status().get("state"));
        }
    }

    @Test
    void entitlementsComeFromTheVerifiedPayload() throws Exception {
        try (Grants grants = new Grants()) {
            EntitlementService entitlements = new EntitlementService(grants.service(), config);
            // Seeds five uses dated yesterday; today counts from zero, so the daily quota of 2
            // still leaves 2.
            config.setJson(EntitlementService.USAGE_KEY, new EntitlementService.DailyUsage(
                    LocalDate.now().minusDays(1).toString(), Map.of("test_use", 5)));
            assertTrue(entitlements.allows("ai_match"));
            assertFalse(entitlements.allows("multi_resume"));
            // A quota of 0 for max_resume_count yields Integer.MAX_VALUE remaining, while
            // max_daily_test counts 2 down to 0 over two recordUse calls.
            assertEquals(Integer.MAX_VALUE, entitlements.remainingToday("test_use", "max_resume_count"));
            assertEquals(2, entitlements.remainingToday("test_use", "max_daily_test"));
            entitlements.recordUse("test_use");
            entitlements.recordUse("test_use");
            assertEquals(0, entitlements.remainingToday("test_use", "max_daily_test"));

            // Once the signature fails, features and quotas fall away: ai_match is refused and
            // remaining and quota both read 0, even for the quota that read unlimited before.
            grants.signing.set(KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
            assertFalse(entitlements.allows("ai_match"));
            assertEquals(0, entitlements.remainingToday("test_use", "max_resume_count"));
            assertEquals(0, entitlements.current().quota("max_daily_test"));
        }
    }

    private HttpResponse<String> post(HttpClient http, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static LicenseProperties properties(String apiBase, String cardKey) {
        LicenseProperties properties = new LicenseProperties();
        properties.setApiBase(apiBase);
        properties.setCardKey(cardKey);
        // Every call asks the server again, so a test can change its answer in between.
        properties.setVerifyIntervalMinutes(0);
        return properties;
    }

    /** A licence server of the test's own: it signs a grant for the asking device with {@link #signing}. */
    private class Grants implements AutoCloseable {
        /**
         * trusted is the key the service is given; signing is what the server signs with, kept in
         * an AtomicReference because the handler runs on the server's thread while the test swaps
         * it.
         */
        final KeyPair trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        final AtomicReference<KeyPair> signing = new AtomicReference<>(trusted);
        final AtomicReference<Instant> expiry = new AtomicReference<>(Instant.now().plus(Duration.ofDays(1)));
        /**
         * Port 0 lets the system choose a free port, read back in service().
         */
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        Grants() throws Exception {
            server.createContext("/verify", exchange -> {
                try (exchange) {
                    JsonNode request = mapper.readTree(exchange.getRequestBody());
                    // The payload is unpadded base64url of the JSON grant, echoing the caller's
                    // device_id so the grant names the asking device.
                    String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(mapper.writeValueAsBytes(Map.of(
                            "device_id", request.path("device_id").asText(),
                            "expiry", expiry.get().toString(),
                            "features", List.of("nowcoder", "ai_match"),
                            "quotas", Map.of("max_resume_count", 0, "max_daily_test", 2),
                            "token", "T0KEN")));
                    Signature ed = Signature.getInstance("Ed25519");
                    ed.initSign(signing.get().getPrivate());
                    // The signature covers the encoded payload text, not the raw JSON bytes.
                    ed.update(payload.getBytes(StandardCharsets.US_ASCII));
                    String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(ed.sign());
                    byte[] body = mapper.writeValueAsBytes(Map.of("success", true, "payload", payload, "sig", sig));
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception e) {
                    // Signing throws checked exceptions the handler may not declare, so they are
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
            server.start();
        }

        LicenseService service() {
            return new LicenseService(properties("http://127.0.0.1:" + server.getAddress().getPort(), "TEST-CARD"),
                    new LicenseSigner(Base64.getEncoder().encodeToString(trusted.getPublic().getEncoded())), config, mapper);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
