/*
 * Exposes an HTTP API under /api/nowcoder for starting, stopping and polling a run, reading and
 * saving its config, fetching filter choices, listing or clearing deliveries and reading license
 * status. Each handler delegates to an injected service and wraps the result in ApiResponse; only
 * start can return a failure. Write endpoints reply with state read back after the change.
 */
package com.drametro.nowcoder;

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
@RequestMapping("/api/nowcoder")
@RequiredArgsConstructor
public class NowcoderController {

    /**
     * Lombok's constructor injects these three final fields.
     */
    private final NowcoderService nowcoderService;
    private final NowcoderOptions nowcoderOptions;
    private final LicenseService licenseService;

    @PostMapping("/start")
    public ApiResponse<RunStatus> start() {
        // A null result means the run started; any other string is sent to the client as the
        // failure message, and status is then never read.
        String error = nowcoderService.start();
        if (error != null) {
            return ApiResponse.fail(error);
        }
        return ApiResponse.ok(nowcoderService.status());
    }

    @PostMapping("/stop")
    public ApiResponse<RunStatus> stop() {
        nowcoderService.stop();
        // stop returns nothing, so the reply is the status read after it.
        return ApiResponse.ok(nowcoderService.status());
    }

    @GetMapping("/status")
    public ApiResponse<RunStatus> status() {
        return ApiResponse.ok(nowcoderService.status());
    }

    @GetMapping("/config")
    public ApiResponse<NowcoderProperties.NowcoderConfig> config() {
        return ApiResponse.ok(nowcoderService.configForPage());
    }

    @PutMapping("/config")
    public ApiResponse<NowcoderProperties.NowcoderConfig> updateConfig(
            @RequestBody NowcoderProperties.NowcoderConfig config) {
        nowcoderService.saveConfig(config);
        // The reply is the stored config re-read through configForPage, not the posted body.
        return ApiResponse.ok(nowcoderService.configForPage());
    }

    @GetMapping("/options")
    public ApiResponse<Map<String, Object>> options() {
        // LinkedHashMap keeps insertion order, so the JSON lists cities before recruitType.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cities", nowcoderOptions.cities());
        data.put("recruitType", nowcoderOptions.filters("recruitType"));
        return ApiResponse.ok(data);
    }

    @GetMapping("/deliveries")
    public ApiResponse<List<Delivery>> deliveries(@RequestParam(defaultValue = "50") int limit) {
        return ApiResponse.ok(nowcoderService.recentDeliveries(limit));
    }

    @DeleteMapping("/deliveries")
    public ApiResponse<Integer> clearDeliveries() {
        return ApiResponse.ok(nowcoderService.clearDeliveries());
    }

    @GetMapping("/license")
    public ApiResponse<Object> license() {
        return ApiResponse.ok(licenseService.status());
    }
}
