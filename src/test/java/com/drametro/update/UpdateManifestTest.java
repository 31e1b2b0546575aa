package com.drametro.update;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UpdateManifestTest {

    private static final String HASH = "ab".repeat(32);

    @Test
    void comparesDottedVersionsAndTreatsTheDevBuildAsOlder() {
        assertThat(UpdateManifest.newer("1.2.10", "1.2.9")).isTrue();
        assertThat(UpdateManifest.newer("1.10", "1.9.9")).isTrue();
        assertThat(UpdateManifest.newer("1.2", "1.2.0")).isFalse();
        assertThat(UpdateManifest.newer("1.2.0", "1.2.1")).isFalse();
        assertThat(UpdateManifest.newer("1.0.1", "开发版本")).isTrue();
        assertThat(UpdateManifest.newer("开发版本", "1.0.0")).isFalse();
    }

    @Test
    void refusesAssetsWithABadHashAForeignHostOrNoSize() {
        URI source = URI.create("https://updates.example/updates.json");
        manifest("https://UPDATES.example/a.zip", 10, HASH).validate(source);
        assertThatThrownBy(() -> manifest("https://updates.example/a.zip", 10, "AB".repeat(32)).validate(source))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("SHA-256");
        assertThatThrownBy(() -> manifest("https://evil.example/a.zip", 10, HASH).validate(source))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("不在更新服务器上");
        assertThatThrownBy(() -> manifest("http://updates.example/a.zip", 10, HASH).validate(source))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("不在更新服务器上");
        assertThatThrownBy(() -> manifest("https://updates.example/a.zip", 0, HASH).validate(source))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("大小");
        assertThatThrownBy(() -> new UpdateManifest("1.x", List.of(), Map.of()).validate(source))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("版本号");
    }

    private static UpdateManifest manifest(String url, long size, String sha256) {
        return new UpdateManifest("1.0.1", List.of("说明"),
                Map.of("windows-x64", new UpdateManifest.Asset(url, size, sha256)));
    }
}
