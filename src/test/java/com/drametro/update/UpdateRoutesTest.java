package com.drametro.update;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.UpdateServerStub;

/** The update routes against the update server's stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UpdateRoutesTest {

    static final UpdateServerStub SERVER;

    static {
        try {
            SERVER = UpdateServerStub.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("updates.manifest-url", () -> "http://127.0.0.1:" + SERVER.port() + "/updates.json");
    }

    @AfterAll
    static void stop() throws Exception {
        SERVER.stop();
    }

    @Autowired
    TestRestTemplate http;

    @Test
    void checkFindsTheNewerReleaseWhichThisRunCannotInstall() throws Exception {
        http.postForObject("/api/updates/check", null, JsonNode.class);
        JsonNode status = http.getForObject("/api/updates", JsonNode.class).path("data");
        for (int i = 0; i < 100 && status.path("state").asText().equals("CHECKING"); i++) {
            Thread.sleep(100);
            status = http.getForObject("/api/updates", JsonNode.class).path("data");
        }
        assertThat(status.path("latestVersion").asText()).isEqualTo(SERVER.version);
        assertThat(status.path("available").asBoolean()).isTrue();
        assertThat(status.path("message").asText()).isEqualTo("发现新版本");
        assertThat(status.path("notes")).extracting(JsonNode::asText).isEqualTo(SERVER.notes);

        JsonNode install = http.postForObject("/api/updates/install", Map.of("version", SERVER.version), JsonNode.class);
        assertThat(install.path("message").asText()).isEqualTo("当前运行方式不支持自动安装，请使用正式安装包");
        JsonNode other = http.postForObject("/api/updates/install", Map.of("version", "99.0"), JsonNode.class);
        assertThat(other.path("message").asText()).isEqualTo("请先检查更新并确认最新版本");
    }
}
