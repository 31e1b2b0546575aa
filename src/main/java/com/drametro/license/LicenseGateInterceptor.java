/*
 * Only requests whose path ends in /start consult LicenseService. A refusal writes a UTF-8 JSON
 * ApiResponse carrying the current license status, and returning false stops the handler from
 * running. The URI is normalised first, so encoded or matrix-decorated variants still match.
 */
package com.drametro.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.common.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.UriUtils;

/**
 * 「未授权禁止交付」：拦截路径以 {@code /start} 结尾的请求（启动投递），
 * 未激活/已失效时返回 402，不再继续处理。
 * 其他请求一律放行。
 */
@Component
@RequiredArgsConstructor
public class LicenseGateInterceptor implements HandlerInterceptor {

    private final LicenseService licenseService;
    private final ObjectMapper objectMapper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {
        if (!isDeliveryStart(request)) return true;
        if (licenseService.isAllowed()) return true;

        // Status, content type and encoding are all set before getWriter, because the encoding
        // must be known before the writer exists.
        response.setStatus(HttpStatus.PAYMENT_REQUIRED.value());
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(objectMapper.writeValueAsString(
                ApiResponse.fail("卡密未激活或已失效，请先激活", licenseService.status())));
        return false;
    }

    /** matrix 参数（{@code ;jsessionid=} 这类）不改变资源身份：剥离后再判定，防拦截被绕过。 */
    private static final Pattern MATRIX_PARAMS = Pattern.compile(";[^/]*");

    /**
     * Example: /tasks/45%2Fstart decodes to /tasks/45/start and matches; /45/start;jsessionid=x is
     * stripped to /45/start and also matches.
     */
    static boolean isDeliveryStart(HttpServletRequest request) {
        // 先解码一次（covers %2F-encoded separators: `/45%2Fstart` → `/45/start`），再剥 matrix
        // 参数。解码在剥离前完成，否则解码出的 `;jsessionid=` 会绕过剥离。
        String path = request.getRequestURI();
        // A malformed escape, such as a lone %, makes decode throw, so the raw URI is stripped and
        // tested instead.
        try {
            path = UriUtils.decode(path, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // 畸形百分号序列：维持原路径。
        }
        // Each match runs from a semicolon up to the next slash, so /a;x=1/start becomes /a/start.
        path = MATRIX_PARAMS.matcher(path).replaceAll("");
        return path.endsWith("/start");
    }
}
