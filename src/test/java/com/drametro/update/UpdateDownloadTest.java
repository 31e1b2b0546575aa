package com.drametro.update;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.UpdateServerStub;

/** UpdateService.download against the update server's stand-in. */
class UpdateDownloadTest {

    @TempDir
    Path dir;
    UpdateServerStub server;
    UpdateService service;

    @BeforeEach
    void start() throws Exception {
        server = UpdateServerStub.start(0);
        service = new UpdateService(null, null, null, null, manifestUri());
    }

    @AfterEach
    void stop() throws Exception {
        service.shutdown();
        server.stop();
    }

    private URI manifestUri() {
        return URI.create("http://127.0.0.1:" + server.port() + "/updates.json");
    }

    private UpdateManifest.Asset asset() throws Exception {
        UpdateManifest manifest = new ObjectMapper().readValue(manifestUri().toURL(), UpdateManifest.class);
        manifest.validate(manifestUri());
        return manifest.assets().get("windows-x64");
    }

    @Test
    void resumesAfterACutConnection() throws Exception {
        UpdateManifest.Asset asset = asset();
        server.cutNextDownloadAfter(100_000);
        Path target = dir.resolve("package.zip");
        service.download(asset, target);
        assertThat(Files.size(target)).isEqualTo(asset.size());
        assertThat(dir.resolve("package.zip.part")).doesNotExist();
    }

    @Test
    void leavesNoFileWhenTheHashDiffers() throws Exception {
        server.wrongSha256 = true;
        UpdateManifest.Asset asset = asset();
        Path target = dir.resolve("package.zip");
        assertThatThrownBy(() -> service.download(asset, target))
                .isInstanceOf(IllegalStateException.class).hasMessage("安装包校验失败，已保留当前程序，请重新下载");
        try (var files = Files.list(dir)) {
            assertThat(files).isEmpty();
        }
    }
}
