/*
 * Round-trips the AI configuration through the running server: a PUT to /api/ai/config followed by
 * a GET must echo the mode, base URL, API key and model from the response's data node. The shared
 * AiProperties value is read first and saved back in finally, so later tests in the same context
 * keep the earlier configuration even when the assertion fails.
 */
package com.drametro.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AiControllerTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    AiProperties aiProperties;

    @Test
    void putConfigIsReturnedByGet() {
        AiConfig before = aiProperties.get();
        try {
            AiConfig config = new AiConfig();
            config.setMode("custom");
            config.setBaseUrl("http://127.0.0.1:9/v1");
            config.setApiKey("sk-test");
            config.setModel("stub-model");
            rest.put("/api/ai/config", config);
            JsonNode data = rest.getForObject("/api/ai/config", JsonNode.class).path("data");
            // Joining the four fields with "|" lets one assertion show every field that differs at
            // once.
            assertEquals("custom|http://127.0.0.1:9/v1|sk-test|stub-model", data.path("mode").asText() + "|"
                    + data.path("baseUrl").asText() + "|" + data.path("apiKey").asText() + "|" + data.path("model").asText());
        } finally {
            aiProperties.save(before);
        }
    }
}
