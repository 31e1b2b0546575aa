/*
 * Verifies Ed25519 signatures over ASCII payload text with a key parsed once from Base64 SPKI DER.
 * An unusable key fails construction, whereas verify reports every bad input or mismatch as false.
 * The verify and decodePayload methods share one URL-safe decoder that restores missing padding.
 */
package com.drametro.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * 离线验证授权响应签名：直接用内置签名公钥验 Ed25519，无密钥文件。
 * 公钥为可公开的常量（SPKI DER/Base64）。
 * 任何验签失败只返回 false。
 */
@Component
public class LicenseSigner {

    /** 签名公钥（SPKI DER，Base64）。 */
    static final String DEFAULT_PUBLIC_KEY = "MCowBQYDK2VwAyEAO54M0NXrTjtGkvrJeU4qcXlAUpHrQdngnJM/Ha/XUBg=";

    private final PublicKey publicKey;

    public LicenseSigner() {
        this(DEFAULT_PUBLIC_KEY);
    }

    /** 传入 SPKI DER Base64 公钥。 */
    public LicenseSigner(String spkiBase64) {
        // Any Base64, algorithm or key-spec failure is rethrown, so no instance exists without a
        // usable key.
        try {
            byte[] der = Base64.getDecoder().decode(spkiBase64);
            this.publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalStateException("内置签名公钥无效", e);
        }
    }

    /** 验证 {@code payload}（ASCII 文本）的 URL-safe Base64 签名；格式错误/验签失败均返回 false。 */
    public boolean verify(String payload, String sig) {
        if (payload == null || payload.isEmpty() || sig == null || sig.isEmpty()) return false;
        try {
            // A fresh Signature is made per call because Signature objects carry state between
            // init, update and verify.
            Signature ed = Signature.getInstance("Ed25519");
            ed.initVerify(publicKey);
            ed.update(payload.getBytes(StandardCharsets.US_ASCII));
            // Malformed Base64 in sig throws inside the try and is turned into false.
            return ed.verify(decodeUrl(sig));
        } catch (Exception ex) {
            return false;
        }
    }

    /** URL-safe Base64 解码（缺失的填充会补齐）。 */
    public static byte[] decodePayload(String payload) {
        return decodeUrl(payload);
    }

    private static byte[] decodeUrl(String s) {
        // Example: a 22-character input leaves remainder 2, so two '=' are appended before
        // decoding.
        int rem = s.length() % 4;
        String padded = rem == 0 ? s : s + "=".repeat(4 - rem);
        return Base64.getUrlDecoder().decode(padded);
    }
}
