/*
 * Exposes a REST API under /api/yingjiesheng that lets a page start and stop the run, poll its
 * status, read and save the run configuration, fetch city options, list or clear recorded
 * deliveries, and read license status. Each handler hands the work to YingjieshengService,
 * YingjieshengOptions or LicenseService and wraps the result in ApiResponse.
 */
package com.drametro.yingjiesheng;

import com.drametro.common.ApiResponse;
import com.drametro.delivery.Delivery;
import com.drametro.delivery.RunStatus;
import com.drametro.license.LicenseService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/yingjiesheng")
@RequiredArgsConstructor
public class YingjieshengController {

    private final YingjieshengService yingjieshengService;
    private final YingjieshengOptions yingjieshengOptions;
    private final LicenseService licenseService;

    @PostMapping("/start")
    public ApiResponse<RunStatus> start() {
        // start returns an error message, or null on success; a non-null message becomes a failed
        // response, and the status is then not read.
        String error = yingjieshengService.start();
        if (error != null) return ApiResponse.fail(error);
        return ApiResponse.ok(yingjieshengService.status());
    }

    @PostMapping("/stop")
    public ApiResponse<RunStatus> stop() {
        yingjieshengService.stop();
        return ApiResponse.ok(yingjieshengService.status());
    }

    @GetMapping("/status")
    public ApiResponse<RunStatus> status() {
        return ApiResponse.ok(yingjieshengService.status());
    }

    @GetMapping("/config")
    public ApiResponse<YingjieshengProperties.YingjieshengConfig> config() {
        return ApiResponse.ok(yingjieshengService.configForPage());
    }

    @PutMapping("/config")
    public ApiResponse<YingjieshengProperties.YingjieshengConfig> updateConfig(
            @RequestBody YingjieshengProperties.YingjieshengConfig config) {
        // The response carries configForPage() after saving rather than echoing the request body,
        // so the page sees what the service reports back.
        yingjieshengService.saveConfig(config);
        return ApiResponse.ok(yingjieshengService.configForPage());
    }

    @GetMapping("/options")
    public ApiResponse<Map<String, Object>> options() {
        Map<String, Object> data = new LinkedHashMap<>();
        // LinkedHashMap keeps the keys in insertion order in the JSON output; only the cities key
        // is filled.
        data.put("cities", yingjieshengOptions.cities());
        return ApiResponse.ok(data);
    }

    @GetMapping("/deliveries")
    public ApiResponse<List<Delivery>> deliveries(@RequestParam(defaultValue = "50") int limit) {
        return ApiResponse.ok(yingjieshengService.recentDeliveries(limit));
    }

    @DeleteMapping("/deliveries")
    public ApiResponse<Integer> clearDeliveries() {
        // The integer from clearDeliveries is passed through unchanged as the response data.
        return ApiResponse.ok(yingjieshengService.clearDeliveries());
    }

    @GetMapping("/license")
    public ApiResponse<Object> license() {
        return ApiResponse.ok(licenseService.status());
    }
}
