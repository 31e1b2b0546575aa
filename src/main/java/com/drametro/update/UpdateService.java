/*
 * Checks a remote JSON manifest for a newer release and installs one by downloading it, verifying
 * it and handing it to a platform helper script that restarts the program. Callers poll status(),
 * which also schedules a check every 30 minutes, or force a check with refresh(). install()
 * validates the request, takes the run coordinator's slot and queues performInstall. All checks
 * and installs run one at a time on a single daemon worker. The fields release, state, progress
 * and message are shared with request threads and are guarded by this object's monitor. State
 * moves IDLE to CHECKING and back to IDLE, or through DOWNLOADING and PREPARING to RESTARTING,
 * which ends in process exit, or to FAILED.
 */
package com.drametro.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.RunCoordinator;
import com.drametro.system.SystemPaths;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UpdateService {

    /**
     * Total tries for one download, counting the first. An interrupted connection on the third try
     * fails the install.
     */
    private static final int DOWNLOAD_ATTEMPTS = 3;

    /**
     * Snapshot handed to callers. available means the checked release is newer than the running
     * version. installable means a packaged install root and a matching asset were both found.
     * installedNotes carries notes to show once after an update.
     */
    public record Status(String currentVersion, String latestVersion, List<String> notes,
                         boolean available, boolean installable, String state, int progress, String message,
                         List<String> installedNotes) {}

    private final ObjectMapper mapper;
    private final RunCoordinator coordinator;
    private final ApplicationArguments arguments;
    private final ServletWebServerApplicationContext context;
    private final URI manifestUri;
    /**
     * Used only for the manifest request; package downloads go through HttpURLConnection in
     * downloadAttempt.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A single thread means queued checks and installs never overlap. Marking it daemon keeps it
     * from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drametro-updates");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Comes from the jpackage launcher property. When the property is absent, a fixed fallback
     * label becomes the version that newer() compares against.
     */
    private final String currentVersion = System.getProperty("jpackage.app-version", "开发版本");
    /**
     * Last manifest that passed validate(). It stays null until a check succeeds and is kept when
     * later checks fail.
     */
    private UpdateManifest release;
    private String state = "IDLE";
    private int progress;
    private String message = "";
    /**
     * Starting at EPOCH makes the first status() call trigger a check.
     */
    private Instant checkedAt = Instant.EPOCH;

    public UpdateService(ObjectMapper mapper, RunCoordinator coordinator, ApplicationArguments arguments,
                         ServletWebServerApplicationContext context,
                         @Value("${updates.manifest-url:https://updates.example/updates.json}") URI manifestUri) {
        this.mapper = mapper;
        this.coordinator = coordinator;
        this.arguments = arguments;
        this.context = context;
        this.manifestUri = manifestUri;
    }

    public synchronized Status status() {
        // checkedAt is stamped before the task is queued, so other callers within the next 30
        // minutes do not queue duplicate checks.
        if (Duration.between(checkedAt, Instant.now()).toMinutes() >= 30 && !busy()) {
            checkedAt = Instant.now();
            state = "CHECKING";
            worker.submit(this::check);
        }
        return view();
    }

    public synchronized Status refresh() {
        // Ignores the 30-minute window but does nothing if an install is running or a check is
        // already pending.
        if (!busy() && !"CHECKING".equals(state)) {
            checkedAt = Instant.now();
            state = "CHECKING";
            worker.submit(this::check);
        }
        return view();
    }

    public synchronized Status install(String version) {
        // A repeated request during an install simply reports progress instead of failing.
        if (busy()) return view();
        if ("CHECKING".equals(state)) throw new IllegalStateException("正在检查更新，请稍后再试");
        // The requested version must equal the last checked manifest's version and be newer than
        // the running one, so a stale or mistyped version is rejected.
        if (release == null || !release.version().equals(version)
                || !UpdateManifest.newer(version, currentVersion)) {
            throw new IllegalStateException("请先检查更新并确认最新版本");
        }
        if (applicationRoot() == null || asset() == null) {
            throw new IllegalStateException("当前运行方式不支持自动安装，请使用正式安装包");
        }
        // A non-null result is treated as the coordinator being held by another task. On success
        // the slot stays held until performInstall fails and releases it, or the process exits.
        if (coordinator.acquire("软件更新") != null) {
            throw new IllegalStateException("请先等待当前任务完成，或停止投递后，再更新并重启软件");
        }
        state = "DOWNLOADING";
        progress = 0;
        message = "正在下载安装包";
        // Captured under the lock, so a later check replacing release cannot change what gets
        // installed.
        UpdateManifest selected = release;
        worker.submit(() -> performInstall(selected));
        return view();
    }

    private void check() {
        try {
            HttpRequest request = HttpRequest.newBuilder(manifestUri)
                    .timeout(Duration.ofSeconds(12)).GET().build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            UpdateManifest found;
            try (InputStream input = response.body()) {
                if (response.statusCode() != 200) throw new IllegalStateException("更新服务暂时不可用");
                // Reads one byte past the 256 KiB limit. Getting 262,145 bytes proves the body is
                // too long without buffering all of it.
                byte[] data = input.readNBytes(256 * 1024 + 1);
                if (data.length > 256 * 1024) throw new IllegalStateException("更新说明过长");
                found = mapper.readValue(data, UpdateManifest.class);
            }
            // Validation happens before the manifest replaces release, so a rejected manifest
            // leaves the previous one in place.
            found.validate(manifestUri);
            synchronized (this) {
                release = found;
                state = "IDLE";
                message = UpdateManifest.newer(found.version(), currentVersion)
                        ? "发现新版本" : "当前已是最新版本";
            }
        } catch (Exception error) {
            log.info("检查更新暂未完成: {}", error.getMessage());
            synchronized (this) {
                state = "IDLE";
                message = "暂时无法检查更新，请稍后重试";
            }
        }
    }

    private synchronized Status view() {
        boolean available = release != null && UpdateManifest.newer(release.version(), currentVersion);
        return new Status(currentVersion, release == null ? "" : release.version(),
                release == null ? List.of() : release.notes(), available,
                applicationRoot() != null && asset() != null,
                state, progress, message,
                installedNotes());
    }

    /**
     * Picks notes to show once after an update. It returns nothing if last-notes-shown.txt already
     * holds the running version. Otherwise it returns the checked manifest's notes if that
     * manifest is the running version. Failing that, it returns the notes in latest-plan.json when
     * result.json records a DONE install of this version. Any read or parse error yields an empty
     * list.
     */
    private List<String> installedNotes() {
        try {
            Path updates = SystemPaths.dataDir().resolve("updates");
            Path shown = updates.resolve("last-notes-shown.txt");
            if (Files.isRegularFile(shown) && currentVersion.equals(Files.readString(shown))) {
                return List.of();
            }
            if (release != null && currentVersion.equals(release.version())) {
                return release.notes();
            }
            Path result = updates.resolve("result.json");
            if (!Files.isRegularFile(result)) return List.of();
            JsonNode status = mapper.readTree(Files.readString(result));
            if (!"DONE".equals(status.path("state").asText())
                    || !currentVersion.equals(status.path("version").asText())) return List.of();
            UpdateManifest installed = mapper.readValue(updates.resolve("latest-plan.json").toFile(), UpdateManifest.class);
            return currentVersion.equals(installed.version()) ? installed.notes() : List.of();
        } catch (Exception error) {
            return List.of();
        }
    }

    public synchronized void acknowledge(String version) {
        // Only the running version can be acknowledged. Storing it makes installedNotes return an
        // empty list from then on.
        if (!currentVersion.equals(version)) return;
        try {
            Path updates = SystemPaths.dataDir().resolve("updates");
            Files.createDirectories(updates);
            Files.writeString(updates.resolve("last-notes-shown.txt"), currentVersion);
        } catch (Exception error) {
            log.info("记录更新说明阅读状态失败: {}", error.getMessage());
        }
    }

    private boolean busy() {
        // CHECKING is not counted as busy, which is why install() and refresh() test it
        // separately.
        return List.of("DOWNLOADING", "PREPARING", "RESTARTING").contains(state);
    }

    private UpdateManifest.Asset asset() {
        return release == null ? null : selectAsset(release, platformKey(), applicationRoot());
    }

    /**
     * Example: on windows-x64 with a root lacking app/browser/executable.txt, a manifest holding
     * both windows-x64 and windows-x64-lite yields the lite asset. Without a lite entry it falls
     * back to windows-x64. If no key matches, the result is null.
     */
    static UpdateManifest.Asset selectAsset(UpdateManifest manifest, String platform, Path root) {
        // Windows installs without a bundled browser prefer the lite package
        if ("windows-x64".equals(platform) && root != null
                && !Files.isRegularFile(root.resolve("app/browser/executable.txt"))) {
            return manifest.assets().getOrDefault("windows-x64-lite", manifest.assets().get(platform));
        }
        return manifest.assets().get(platform);
    }

    /**
     * Any Windows maps to windows-x64 and only arm64 macOS is recognised. Intel macOS, Linux and
     * everything else become unsupported, which leaves asset() null.
     */
    static String platformKey() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows-x64";
        if (os.contains("mac") && List.of("aarch64", "arm64").contains(System.getProperty("os.arch"))) {
            return "macos-arm64";
        }
        return "unsupported";
    }

    /**
     * Works from the directory holding the application code. On macOS, a sibling MacOS directory
     * marks a bundle whose root is two levels up, e.g. X.app/Contents/app gives X.app. On Windows,
     * the parent counts only if it holds the launcher executable. A null result disables
     * installing.
     */
    static Path applicationRoot() {
        Path app = new ApplicationHome(UpdateService.class).getDir().toPath().toAbsolutePath();
        if ("macos-arm64".equals(platformKey()) && Files.isDirectory(app.resolveSibling("MacOS"))) {
            return app.getParent().getParent();
        }
        if ("windows-x64".equals(platformKey()) && app.getParent() != null
                && Files.isRegularFile(app.getParent().resolve("DrameTro.exe"))) {
            return app.getParent();
        }
        return null;
    }

    private void performInstall(UpdateManifest selected) {
        Path transaction = null;
        Process installer = null;
        try {
            Path updates = SystemPaths.dataDir().resolve("updates");
            Files.createDirectories(updates);
            // Each install gets a fresh install-* directory under updates, which is handed to the
            // helper script. This method never deletes it.
            transaction = Files.createTempDirectory(updates, "install-");
            boolean mac = "macos-arm64".equals(platformKey());
            Path payload = transaction.resolve(mac ? "package.dmg" : "package.zip");
            // Recomputed from the captured manifest, using the same selection that asset() checked
            // in install().
            UpdateManifest.Asset selectedAsset = selectAsset(selected, platformKey(), applicationRoot());
            download(selectedAsset, payload);
            String scriptName;
            synchronized (this) {
                state = "PREPARING";
                message = "正在准备安装，完成后软件会重启";
                scriptName = mac ? "install-macos.sh" : "install-windows.ps1";
            }
            Path script = transaction.resolve(scriptName);
            try (InputStream input = new ClassPathResource("updates/" + scriptName).getInputStream()) {
                Files.copy(input, script);
            }
            // The original launch arguments are stored in the transaction directory twice, as JSON
            // and as a NUL-separated binary list, for the helper script.
            Files.writeString(transaction.resolve("args.json"),
                    mapper.writeValueAsString(arguments.getSourceArgs()));
            // Launch arguments as NUL-separated UTF-8 strings
            try (OutputStream output = Files.newOutputStream(transaction.resolve("args.bin"))) {
                for (String argument : arguments.getSourceArgs()) {
                    output.write(argument.getBytes(StandardCharsets.UTF_8));
                    output.write(0);
                }
            }
            // Written outside the transaction directory, where installedNotes looks for this
            // manifest's notes once the new version runs.
            Files.writeString(updates.resolve("latest-plan.json"), mapper.writeValueAsString(selected));
            // PowerShell reads the script text from the path in DRAMETRO_UPDATE_SCRIPT and runs it
            // as a scriptblock instead of executing the file by path.
            ProcessBuilder helper = mac
                    ? new ProcessBuilder("/bin/bash", script.toString())
                    : new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "& ([scriptblock]::Create([IO.File]::ReadAllText($env:DRAMETRO_UPDATE_SCRIPT)))");
            // The helper gets all its inputs through the environment: its own script path, the
            // working directory, the install target, the version, this process's pid and the web
            // server port.
            var environment = helper.environment();
            environment.put("DRAMETRO_UPDATE_SCRIPT", script.toString());
            environment.put("DRAMETRO_UPDATE_DIR", transaction.toString());
            environment.put("DRAMETRO_UPDATE_TARGET", applicationRoot().toString());
            environment.put("DRAMETRO_UPDATE_VERSION", selected.version());
            environment.put("DRAMETRO_UPDATE_PID", Long.toString(ProcessHandle.current().pid()));
            environment.put("DRAMETRO_UPDATE_PORT",
                    Integer.toString(context.getWebServer().getPort()));
            helper.directory(transaction.toFile()).redirectErrorStream(true)
                    .redirectOutput(transaction.resolve("installer.log").toFile());
            installer = helper.start();
            Path statusFile = transaction.resolve("status.json");
            // Polls status.json every 300 ms for up to 3 minutes, reacting to a READY or FAILED
            // state written by the helper.
            long deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos();
            while (System.nanoTime() < deadline) {
                if (Files.isRegularFile(statusFile)) {
                    JsonNode status = mapper.readTree(Files.readString(statusFile));
                    if ("READY".equals(status.path("state").asText())) {
                        synchronized (this) {
                            state = "RESTARTING";
                            message = "准备完成，正在更新并重启";
                        }
                        // The 1.5 s pause leaves RESTARTING visible to status() callers.
                        // System.exit sits in finally, so the JVM ends even if closing the context
                        // throws.
                        Thread.sleep(1500);
                        try {
                            context.close();
                        } finally {
                            System.exit(0);
                        }
                        return;
                    }
                    if ("FAILED".equals(status.path("state").asText())) {
                        throw new IllegalStateException(status.path("message").asText("准备安装失败"));
                    }
                }
                // If the helper exits without writing READY or FAILED, the wait ends at once.
                if (!installer.isAlive()) throw new IllegalStateException("安装准备未完成，请稍后重试");
                Thread.sleep(300);
            }
            throw new IllegalStateException("安装准备超时，原程序仍可使用");
        } catch (Exception error) {
            if (installer != null && installer.isAlive()) installer.destroy();
            log.error("软件更新失败，安装目录 {}", transaction, error);
            synchronized (this) {
                state = "FAILED";
                message = error.getMessage();
            }
            coordinator.release("软件更新");
        }
    }

    /**
     * Fetches into a .part sibling and checks its size and SHA-256 before atomically moving it to
     * target. createFile throws if the .part file already exists. The finally removes the .part
     * after a failure; after a successful move it is already gone.
     */
    void download(UpdateManifest.Asset asset, Path target) throws Exception {
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        Files.createFile(partial);
        try {
            // Loops while the file is short. An IOException from an attempt is retried up to
            // DOWNLOAD_ATTEMPTS times unless the file already reached full size. Any other
            // exception aborts at once.
            for (int attempt = 1; Files.size(partial) < asset.size(); attempt++) {
                try {
                    downloadAttempt(asset, partial);
                } catch (IOException error) {
                    if (Files.size(partial) == asset.size()) break;
                    if (attempt >= DOWNLOAD_ATTEMPTS) {
                        throw new IOException("安装包下载连接中断，请重试", error);
                    }
                    synchronized (this) {
                        message = "下载连接中断，正在重试";
                    }
                }
            }
            // The hash covers the finished file on disk, so pieces from resumed attempts are all
            // checked together.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream input = new DigestInputStream(Files.newInputStream(partial), digest)) {
                input.transferTo(OutputStream.nullOutputStream());
            }
            if (Files.size(partial) != asset.size()
                    || !HexFormat.of().formatHex(digest.digest()).equals(asset.sha256())) {
                throw new IllegalStateException("安装包校验失败，已保留当前程序，请重新下载");
            }
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Each attempt resumes from the bytes already on disk by sending a Range request.
     */
    private void downloadAttempt(UpdateManifest.Asset asset, Path partial) throws IOException {
        long offset = Files.size(partial);
        HttpURLConnection connection = (HttpURLConnection) URI.create(asset.url()).toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        try {
            int code = connection.getResponseCode();
            // Only a 206 for a nonzero offset appends. A 200 restarts by truncating the file.
            // Example: offset 1,000 of a 5,000-byte asset expects Content-Range "bytes
            // 1000-4999/5000".
            boolean append = code == 206 && offset > 0;
            if (append) {
                String expected = "bytes " + offset + "-" + (asset.size() - 1) + "/" + asset.size();
                if (!expected.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IllegalStateException("安装包续传范围不符");
                }
            } else if (code != 200) {
                // Codes below 500, including unfollowed redirects, fail without a retry. 5xx
                // replies and -1 for an unparsable response become IOExceptions, which download()
                // retries.
                if (code >= 0 && code < 500) throw new IllegalStateException("安装包下载失败，请重试");
                throw new IOException("下载服务暂时不可用");
            }
            long length = append ? offset : 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(partial, StandardOpenOption.WRITE,
                         append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    length += count;
                    // Receiving more than the expected size aborts without a retry.
                    if (length > asset.size()) throw new IllegalStateException("安装包长度不符");
                    output.write(buffer, 0, count);
                    synchronized (this) {
                        message = "正在下载安装包";
                        // Computed in long arithmetic, e.g. 2,500,000 of 10,000,000 bytes gives
                        // 25.
                        progress = (int) (length * 100 / asset.size());
                    }
                }
            }
            // A stream that ends early raises an IOException, so download() retries and resumes
            // from the bytes already written.
            if (length != asset.size()) throw new IOException("安装包下载未完成");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops the worker from taking new tasks. A task that is already running is not interrupted.
     */
    @PreDestroy
    public void shutdown() {
        worker.shutdown();
    }
}
