/*
 * Turns the configured card key into a Verdict that isAllowed, status, proxyCredentials and
 * entitlements all read through verdict(). verdict() reuses the last result while it is fresh and
 * otherwise calls verify(), which posts the key with this installation's device id. answer() then
 * parses the reply, checks the signature, decodes the payload and rejects a past expiry. Every
 * failure becomes a refused Verdict, not an exception.
 */
package com.drametro.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.system.ConfigService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * The card key's verification with the licence server.
 * <p>
 * POST {@code {api-base}/verify} with {@code {"card_key", "device_id"}}; the server answers
 * {@code {"success": true, "payload", "sig"}} or {@code {"success": false, "message"}}. The payload
 * (URL-safe Base64 JSON: expiry, features, quotas, token) counts only when
 * {@link LicenseSigner#verify} passes and it has not expired. Every answer,
 * refusals included, is kept for {@code verify-interval-minutes}.
 */
@Service
public class LicenseService {

    /** ConfigService key of this installation's random device id. */
    static final String DEVICE_ID_KEY = "device_id";

    private final LicenseProperties properties;
    private final LicenseSigner signer;
    private final ConfigService config;
    private final ObjectMapper mapper;

    /** The last verification, or null before the first one. */
    private Verdict cached;

    public LicenseService(LicenseProperties properties, LicenseSigner signer, ConfigService config, ObjectMapper mapper) {
        this.properties = properties;
        this.signer = signer;
        this.config = config;
        this.mapper = mapper;
    }

    public boolean isAllowed() {
        return verdict().allowed();
    }

    public Map<String, Object> status() {
        Verdict verdict = verdict();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("state", verdict.state());
        status.put("message", verdict.message());
        status.put("expiry", verdict.expiry() == null ? null : verdict.expiry().toString());
        status.put("features", verdict.allowed() ? new ArrayList<>(new TreeSet<>(verdict.features())) : List.of());
        return status;
    }

    /** The AI proxy's credentials, or null unless the licence is allowed. */
    public Map<String, String> proxyCredentials() {
        Verdict verdict = verdict();
        if (!verdict.allowed() || verdict.token() == null) return null;
        // Map.of rejects null values; an allowed verdict always carries the device id that
        // verify() passed to answer().
        return Map.of("token", verdict.token(), "device_id", verdict.deviceId());
    }

    /** Features and quotas of the verified payload, or null when the licence is not allowed. */
    EntitlementService.Entitlements entitlements() {
        Verdict verdict = verdict();
        return verdict.allowed() ? new EntitlementService.Entitlements(verdict.features(), verdict.quotas()) : null;
    }

    /** The cached verdict while fresh, else a new verification. */
    private synchronized Verdict verdict() {
        Instant now = Instant.now();
        // Example: with a 60-minute interval and a check at 10:00, the verdict is reused until
        // just before 11:00, and a refusal is reused for the same span. An allowed verdict always
        // has an expiry, so the expiry test cannot meet null.
        boolean fresh = cached != null
                && cached.checkedAt().plus(Duration.ofMinutes(properties.getVerifyIntervalMinutes())).isAfter(now)
                // An active licence that has since expired is asked about again.
                && !(cached.allowed() && !cached.expiry().isAfter(now));
        if (!fresh) cached = verify();
        return cached;
    }

    private Verdict verify() {
        // Surrounding whitespace is dropped, so a key made only of spaces counts as missing.
        String cardKey = properties.getCardKey() == null ? "" : properties.getCardKey().strip();
        // Without a card key nothing is asked.
        if (cardKey.isEmpty()) return Verdict.refused("NO_KEY", "未设置卡密");
        String apiBase = properties.getApiBase() == null ? "" : properties.getApiBase().strip();
        if (apiBase.isEmpty()) return Verdict.refused("ERROR", "未配置授权服务地址");
        // The device id is read or created before the request, so it is stored even when the call
        // then fails.
        String deviceId = deviceId();
        String body;
        int code;
        // The client is closed by try-with-resources after each verification; connecting may take
        // 10 seconds, and the whole exchange may take 20.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            // Trailing slashes are trimmed, so a base ending in '/api//' still yields
            // '/api/verify'.
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase.replaceAll("/+$", "") + "/verify"))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(
                            Map.of("card_key", cardKey, "device_id", deviceId)), StandardCharsets.UTF_8))
                    .build();
            // The status code is not checked here; answer() decides from the body and uses the
            // code only in messages.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            body = response.body();
            code = response.statusCode();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Verdict.refused("ERROR", "授权校验被中断");
        } catch (Exception e) {
            return Verdict.refused("ERROR", e.getMessage() == null ? "无法连接授权服务" : "无法连接授权服务：" + e.getMessage());
        }
        return answer(code, body, deviceId);
    }

    /** Reads the server's answer: a signed grant for this device, or a refusal with its message. */
    private Verdict answer(int code, String body, String deviceId) {
        JsonNode answer;
        try {
            answer = mapper.readTree(body);
        } catch (Exception e) {
            answer = null;
        }
        // A body that is empty, not JSON or not a JSON object, such as an HTML error page, becomes
        // ERROR with the HTTP code.
        if (answer == null || !answer.isObject()) return Verdict.refused("ERROR", "授权服务响应异常（HTTP " + code + "）");
        if (!answer.path("success").asBoolean(false)) {
            String message = answer.path("message").asText("");
            // A missing success field counts as false, and the server's message is shown when it
            // has one.
            return Verdict.refused("REFUSED", message.isBlank() ? "授权服务拒绝了该卡密（HTTP " + code + "）" : message);
        }
        String payload = answer.path("payload").asText("");
        // The signature is checked over the still-encoded payload before anything in it is decoded
        // or used.
        if (!signer.verify(payload, answer.path("sig").asText(""))) return Verdict.refused("ERROR", "授权响应签名无效");
        try {
            JsonNode grant = mapper.readTree(LicenseSigner.decodePayload(payload));
            // Instant.parse needs an ISO-8601 UTC instant; a missing or malformed expiry throws
            // and ends as 授权信息无效.
            Instant expiry = Instant.parse(grant.path("expiry").asText());
            // An expired grant is kept as EXPIRED with its expiry, which status() shows, but it
            // grants nothing.
            if (!expiry.isAfter(Instant.now())) return new Verdict("EXPIRED", "卡密已过期", expiry, Set.of(), Map.of(), null, deviceId, Instant.now());
            Set<String> features = new TreeSet<>();
            grant.path("features").forEach(feature -> features.add(feature.asText()));
            Map<String, Integer> quotas = new HashMap<>();
            grant.path("quotas").properties().forEach(quota -> quotas.put(quota.getKey(), quota.getValue().asInt()));
            // An empty token is stored as null, so proxyCredentials returns null even while the
            // licence is active.
            String token = grant.path("token").asText("");
            return new Verdict("ACTIVE", "卡密已激活", expiry, Set.copyOf(features), Map.copyOf(quotas),
                    token.isEmpty() ? null : token, deviceId, Instant.now());
        } catch (Exception e) {
            return Verdict.refused("ERROR", "授权信息无效");
        }
    }

    /** The random device id kept in ConfigService, made on first use. */
    private String deviceId() {
        // The id is stored as a JSON string under DEVICE_ID_KEY; a blank stored value is replaced
        // by a new random UUID, which is saved.
        String id = config.getJson(DEVICE_ID_KEY, String.class, null);
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
            config.setJson(DEVICE_ID_KEY, id);
        }
        return id;
    }

    /** One verification's outcome; only ACTIVE allows. */
    private record Verdict(String state, String message, Instant expiry, Set<String> features, Map<String, Integer> quotas,
                   String token, String deviceId, Instant checkedAt) {
        static Verdict refused(String state, String message) {
            // Refusals carry no expiry, device id or grants, but checkedAt still starts the cache
            // interval.
            return new Verdict(state, message, null, Set.of(), Map.of(), null, null, Instant.now());
        }

        boolean allowed() {
            return "ACTIVE".equals(state);
        }
    }
}
