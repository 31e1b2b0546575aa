package com.drametro.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalizes raw failure messages into short phrases for the delivery log.
 *
 * <p>Two phases: (1) recognize known error classes and emit a canned one-liner;
 * (2) otherwise extract Playwright's {@code message='...'} and clean/truncate it
 * so an unfamiliar error still fits on one line.
 */
public final class FailReasons {

    /**
     * The capture stops at the closing quote or at a newline.
     */
    private static final Pattern PW_MESSAGE = Pattern.compile("message='([^'\\n]+)");
    private static final Pattern NET_ERROR = Pattern.compile("net::(ERR_[A-Z_]+)");
    private static final int MAX_LEN = 120;

    private FailReasons() {
    }

    /** @return a short human-readable reason, or {@code raw} unchanged when blank. */
    public static String clean(String raw) {
        if (raw == null || raw.isBlank()) {
            return raw;
        }
        // Canned classes are checked first and match anywhere in the raw text, including stack
        // traces.
        if (raw.contains("Timeout") && raw.contains("exceeded")) {
            return "页面操作超时（元素长时间没响应，可能是页面卡住或网络慢）";
        }
        if (raw.contains("has been closed") || raw.contains("Target closed")) {
            return "浏览器页面被关掉了（窗口被手动关闭或浏览器崩溃）";
        }
        Matcher net = NET_ERROR.matcher(raw);
        if (net.find()) {
            return "网络错误（" + net.group(1) + "），检查网络或代理";
        }

        String s = raw;
        Matcher m = PW_MESSAGE.matcher(s);
        // Without a message='...' part, the whole raw text is cleaned instead.
        if (m.find()) {
            s = m.group(1);
        }
        s = s.replaceAll("\\s+", " ").trim();
        // Longer text is cut to 120 characters plus "…", so 200 characters become 121.
        return s.length() > MAX_LEN ? s.substring(0, MAX_LEN) + "…" : s;
    }
}
