/*
 * Analyses an imported resume through the real ResumeAnalyzer and AiService, which talk to an
 * AiEndpointStub that accepts only the key sk-right. Each test builds its own ResumeService over a
 * temporary directory with a mocked EntitlementService allowing ai_match, imports the same text
 * resume, and afterwards shuts the service down and restores the AI configuration saved
 * beforehand. analyze() starts the asynchronous analysis and returns once the document has left
 * RUNNING and the coordinator slot for 简历分析 is free again.
 */
package com.drametro.resume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drametro.ai.AiConfig;
import com.drametro.ai.AiProperties;
import com.drametro.delivery.RunCoordinator;
import com.drametro.license.EntitlementService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.AiEndpointStub;

/** Analysis through the real ResumeAnalyzer and AiService, behind an entitlement double allowing ai_match. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ResumeAnalysisTest {

    static final String RESUME = """
            计算机科学与技术本科，2024 年毕业。熟悉 Java、Spring Boot、MySQL 和 Redis，了解 Docker。
            2023 年在电商公司实习，负责订单服务的接口开发，将查询耗时降低 40%。电话 13812345678。
            """;
    static AiEndpointStub ai;

    @Autowired
    ObjectMapper mapper;
    @Autowired
    ResumeTextExtractor extractor;
    @Autowired
    ResumeAnalyzer analyzer;
    @Autowired
    AiProperties aiProperties;
    @TempDir
    Path root;
    final RunCoordinator coordinator = new RunCoordinator();
    AiConfig saved;
    ResumeService service;
    String id;

    @BeforeAll
    static void startStub() throws Exception {
        // Started once for the class; a request with any key other than sk-right gets a 401.
        ai = AiEndpointStub.start(0, "sk-right");
    }

    @AfterAll
    static void stopStub() {
        ai.stop();
    }

    @BeforeEach
    void importResume() {
        saved = aiProperties.get();
        EntitlementService entitlements = mock(EntitlementService.class);
        when(entitlements.allows("ai_match")).thenReturn(true);
        // One use left for any feature and quota name, so the daily quota never blocks an analysis
        // here.
        when(entitlements.remainingToday(anyString(), anyString())).thenReturn(1);
        service = new ResumeService(mapper, extractor, analyzer, aiProperties, entitlements, coordinator, root);
        id = service.importFile("resume.txt", RESUME.getBytes(StandardCharsets.UTF_8), null).getId();
    }

    @AfterEach
    void restore() {
        service.shutdown();
        aiProperties.save(saved);
    }

    @Test
    void ownEndpointAnalysisThenPersona() throws Exception {
        // In custom mode with the right key the analysis must find the skills named in RESUME;
        // applying the persona copies it into the AI config and leaves the API key as it was.
        use("custom", "sk-right");
        ResumeDocument done = analyze();
        assertEquals("DONE", done.getAnalysisState(), done.getAnalysisError());
        assertTrue(done.getProfile().skills().containsAll(List.of("Java", "Spring Boot", "MySQL")), done.getProfile().skills().toString());
        service.applyPersona(id);
        AiConfig config = aiProperties.get();
        assertEquals(done.getProfile().persona(), config.getPersona());
        assertEquals("sk-right", config.getApiKey());
    }

    @Test
    void wrongKeyAndMissingLicenceFail() throws Exception {
        use("custom", "sk-wrong");
        ResumeDocument failed = analyze();
        assertEquals("FAILED", failed.getAnalysisState());
        assertTrue(failed.getAnalysisError().contains("401") && failed.getAnalysisError().contains("Incorrect API key"),
                failed.getAnalysisError());
        // Without custom mode the right key alone is not enough: the analysis fails with the
        // message asking to activate a card key or set up an own endpoint.
        use(null, "sk-right");
        failed = analyze();
        assertEquals("FAILED", failed.getAnalysisState());
        assertEquals("请先激活卡密，或在 AI 话术页配置自己的接口", failed.getAnalysisError());
    }

    private void use(String mode, String key) {
        AiConfig config = new AiConfig();
        config.setMode(mode);
        config.setBaseUrl(ai.baseUrl() + "/");
        config.setApiKey(key);
        config.setModel("stub-model");
        aiProperties.save(config);
    }

    /** Starts an analysis and waits until it has ended and freed the coordinator. */
    private ResumeDocument analyze() throws InterruptedException {
        service.analyze(id, "后端开发");
        // Polls every 50 ms, 200 times, giving up after 10 s.
        for (int i = 0; i < 200; i++) {
            ResumeDocument document = service.get(id);
            // Taking the slot proves the analysis has released it; it is given back at once so the
            // next analyze call can start.
            if (!"RUNNING".equals(document.getAnalysisState()) && coordinator.acquire("简历分析") == null) {
                coordinator.release("简历分析");
                return document;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("analysis did not end");
    }
}
