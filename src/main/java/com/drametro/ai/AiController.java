package com.drametro.ai;

import com.drametro.common.ApiResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** The AI 话术 tab's settings. */
@RestController
@RequestMapping("/api/ai")
@RequiredArgsConstructor
public class AiController {

    private final AiProperties aiProperties;

    @GetMapping("/config")
    public ApiResponse<AiConfig> config() {
        return ApiResponse.ok(aiProperties.get());
    }

    @PutMapping("/config")
    public ApiResponse<AiConfig> updateConfig(@RequestBody AiConfig config) {
        aiProperties.save(config);
        // Reply with the stored settings, not the request body.
        return ApiResponse.ok(aiProperties.get());
    }
}
