/*
 * Keeps imported resumes on disk, one directory per lowercase UUID under a private data folder,
 * each holding the original upload and a resume.json metadata record that is always replaced
 * through a temp file and an atomic move. Every public method that touches an entry is
 * synchronized on the service and goes through read and save. Those two check the id pattern and
 * refuse symlinked directories. Replacing and deleting take the "简历管理" slot from the run
 * coordinator. Analysis takes "简历分析" and holds it until the single background worker stores a
 * profile or a FAILED state. An in-memory set of running ids lets get spot analyses that never
 * finished.
 */
package com.drametro.resume;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.ai.AiProperties;
import com.drametro.delivery.RunCoordinator;
import com.drametro.license.EntitlementService;
import com.drametro.system.SystemPaths;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResumeService {
    /**
     * Summary row for the catalog; analyzed is true whenever the stored document has a profile.
     */
    public record Item(String id, String name, String extension, long size, String importedAt, boolean analyzed) {}

    /**
     * A limit of 0 means no cap: importFile only enforces the count when limit is greater than 0.
     */
    public record Catalog(List<Item> items, int limit) {}

    private final Path root;
    private final ObjectMapper mapper;
    private final ResumeTextExtractor extractor;
    private final ResumeAnalyzer analyzer;
    private final AiProperties aiProperties;
    private final EntitlementService entitlements;
    private final RunCoordinator coordinator;
    /**
     * Ids whose analysis was submitted and has not finished. The set is not persisted, so after a
     * restart it is empty and get treats any stored RUNNING state as interrupted.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * A single thread runs analyses one after another; as a daemon thread it does not keep the JVM
     * alive.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "drametro-resume-analysis");
                thread.setDaemon(true);
                return thread;
            });

    @Autowired
    public ResumeService(
            ObjectMapper mapper,
            ResumeTextExtractor extractor,
            ResumeAnalyzer analyzer,
            AiProperties aiProperties,
            EntitlementService entitlements,
            RunCoordinator coordinator) {
        this(
                mapper,
                extractor,
                analyzer,
                aiProperties,
                entitlements,
                coordinator,
                SystemPaths.dataDir().resolve("resumes"));
    }

    /**
     * Takes the root directly; making it absolute and normalized keeps every path built by
     * directory under that exact prefix.
     */
    ResumeService(
            ObjectMapper mapper,
            ResumeTextExtractor extractor,
            ResumeAnalyzer analyzer,
            AiProperties aiProperties,
            EntitlementService entitlements,
            RunCoordinator coordinator,
            Path root) {
        this.mapper = mapper;
        this.extractor = extractor;
        this.analyzer = analyzer;
        this.aiProperties = aiProperties;
        this.entitlements = entitlements;
        this.coordinator = coordinator;
        this.root = root.toAbsolutePath().normalize();
    }

    /**
     * Builds the catalog from the directories on disk, newest importedAt text first. One
     * unreadable entry fails the whole listing rather than being skipped.
     */
    public synchronized Catalog list() {
        List<Item> items = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> children =
                        Files.list(root)) {
                    for (Path child : children
                            .filter(Files::isDirectory)
                            .toList()) {
                        // Hidden ".import-" temp directories and other stray folders fail the UUID
                        // pattern and are left out.
                        if (!validId(child.getFileName().toString()))
                            continue;
                        ResumeDocument document =
                                read(child.getFileName().toString());
                        items.add(new Item(
                                document.getId(),
                                document.getName(),
                                document.getExtension(),
                                document.getSize(),
                                document.getImportedAt(),
                                document.getProfile() != null));
                    }
                }
            }
        } catch (Exception error) {
            // Any failure here, including a corrupt resume.json reported by read, becomes this one
            // message.
            throw new IllegalStateException("读取本地简历失败，请检查数据目录");
        }
        items.sort(Comparator.comparing(Item::importedAt).reversed());
        return new Catalog(items, limit());
    }

    /**
     * With a replaceId, the existing entry is checked first and the management slot is held for
     * the whole call. The new entry gets a fresh id and is moved into place before the old one is
     * removed, so a failed import leaves the old entry untouched.
     */
    public synchronized ResumeDocument importFile(String originalName, byte[] data, String replaceId) {
        boolean replace = replaceId != null && !replaceId.isBlank();
        boolean locked = false;
        Path pending = null;
        try {
            if (replace) {
                // Throws for an invalid or missing replaceId before any lock is taken, so there is
                // nothing to release.
                read(replaceId);
                lock("简历管理");
                locked = true;
            }
            // list is synchronized as well; Java monitors are reentrant, so this nested call does
            // not block.
            Catalog catalog = list();
            // For example, with a limit of 1 and one stored resume, a second import without
            // replaceId is rejected here.
            if (!replace && catalog.limit() > 0 && catalog.items().size() >= catalog.limit())
                throw new IllegalArgumentException(
                        "当前最多可保存 " + catalog.limit() + " 份简历，可使用“替换所选简历”或先删除旧副本");
            String name = safeName(originalName);
            // safeName guarantees a dot and an allowed extension, so "CV.PDF" yields "pdf".
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // Extraction runs before anything is written, so a file that cannot be parsed leaves
            // no directory behind.
            ResumeTextExtractor.Text parsed = extractor.extract(extension, data);
            privateRoot();
            String id = UUID.randomUUID().toString();
            // Build the new entry in a hidden temp directory, then move it into place atomically.
            pending = Files.createTempDirectory(root, ".import-");
            Files.write(pending.resolve("original." + extension), data);
            ResumeDocument document = new ResumeDocument();
            document.setId(id);
            document.setName(name);
            document.setExtension(extension);
            document.setSize(data.length);
            document.setSha256(digest(data));
            document.setImportedAt(Instant.now().toString());
            document.setText(parsed.text());
            document.setWarning(parsed.warning());
            mapper.writeValue(pending.resolve("resume.json").toFile(), document);
            Files.move(pending, directory(id), StandardCopyOption.ATOMIC_MOVE);
            // Clearing pending keeps the finally block from deleting the entry that was just moved
            // into place.
            pending = null;
            if (replace)
                removeFiles(replaceId);
            return document;
        } catch (IllegalArgumentException | IllegalStateException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("简历导入失败，请检查文件和数据目录权限");
        } finally {
            if (pending != null)
                deleteTree(pending);
            if (locked)
                coordinator.release("简历管理");
        }
    }

    /**
     * Saving the reset means later reads see IDLE with an explanation instead of a state that
     * would never finish.
     */
    public synchronized ResumeDocument get(String id) {
        ResumeDocument document = read(id);
        // A stored RUNNING state without a live task means the analysis was interrupted.
        if ("RUNNING".equals(document.getAnalysisState()) && !running.contains(id)) {
            document.setAnalysisState("IDLE");
            document.setAnalysisError("上次分析已中断，可以重新分析");
            save(document);
        }
        return document;
    }

    /**
     * Refused while an analysis runs. Any edit drops the profile, warning and analysis time,
     * because they describe the old text. The length check is applied to the text before it is
     * normalized.
     */
    public synchronized ResumeDocument updateText(String id, String text) {
        ResumeDocument document = read(id);
        if (running.contains(id))
            throw new IllegalStateException("分析进行中，请稍后修改文本");
        if (text == null || text.length() > ResumeTextExtractor.MAX_TEXT)
            throw new IllegalArgumentException("分析文本最多 20000 字");
        document.setText(ResumeTextExtractor.normalize(text));
        document.setWarning("");
        document.setProfile(null);
        document.setAnalyzedAt(null);
        document.setAnalysisState("IDLE");
        document.setAnalysisError("");
        save(document);
        return document;
    }

    /**
     * read checks the id and that the entry exists before the slot is taken; the finally block
     * always gives the slot back.
     */
    public synchronized void delete(String id) {
        read(id);
        lock("简历管理");
        try {
            removeFiles(id);
        } finally {
            coordinator.release("简历管理");
        }
    }

    /**
     * A repeat call for an id that is already running returns the stored document without starting
     * a second task. The checks run in order: at least 30 stripped characters of text, a target
     * role of at most 200 characters, the ai_match entitlement, then the daily quota.
     */
    public synchronized ResumeDocument analyze(String id, String targetRole) {
        ResumeDocument document = read(id);
        if (running.contains(id))
            return document;
        if (document.getText().strip().length() < 30)
            throw new IllegalArgumentException("请先补充至少 30 字的简历文本");
        if (targetRole != null && targetRole.length() > 200)
            throw new IllegalArgumentException("目标岗位最多 200 字");
        if (!entitlements.allows("ai_match"))
            throw new IllegalStateException("当前授权暂不支持 AI 分析，请在卡密管理查看状态");
        if (entitlements.remainingToday("ai_analysis", "max_daily_ai_analysis") <= 0)
            throw new IllegalStateException("今日 AI 分析额度已用完");
        lock("简历分析");
        running.add(id);
        document.setAnalysisState("RUNNING");
        document.setAnalysisError("");
        document.setProfile(null);
        document.setAnalyzedAt(null);
        document.setTargetRole(targetRole == null ? "" : targetRole.strip());
        try {
            save(document);
            // Once the task is accepted, runAnalysis owns the running mark and the slot. The catch
            // block only undoes them if save or submit throws.
            worker.submit(() -> runAnalysis(document));
            return document;
        } catch (RuntimeException error) {
            running.remove(id);
            coordinator.release("简历分析");
            throw error;
        }
    }

    /**
     * The analyzer call runs outside the monitor, so other methods stay usable during a long
     * analysis. The result is applied under the monitor to a freshly read copy. If the text
     * changed in the meantime, it goes down the failure path. Quota is recorded only on success.
     */
    private void runAnalysis(ResumeDocument snapshot) {
        try {
            ResumeProfile profile =
                    analyzer.analyze(snapshot.getText(), snapshot.getTargetRole());
            synchronized (this) {
                ResumeDocument current = read(snapshot.getId());
                if (!snapshot.getText().equals(current.getText()))
                    throw new IllegalStateException("简历文本已修改，请重新分析");
                current.setProfile(profile);
                current.setAnalysisState("DONE");
                current.setAnalysisError("");
                current.setAnalyzedAt(Instant.now().toString());
                save(current);
                entitlements.recordUse("ai_analysis");
            }
        } catch (Exception error) {
            synchronized (this) {
                // If the entry was removed meanwhile, this read throws out of the task; the
                // finally block still clears the running mark and the slot.
                ResumeDocument current = read(snapshot.getId());
                current.setAnalysisState("FAILED");
                current.setAnalysisError(error.getMessage() == null
                        ? "分析失败，请重试"
                        : error.getMessage());
                save(current);
            }
        } finally {
            running.remove(snapshot.getId());
            coordinator.release("简历分析");
        }
    }

    /**
     * Copies the persona from a stored analysis profile into the AI settings; fails when no
     * profile exists yet.
     */
    public synchronized void applyPersona(String id) {
        ResumeDocument document = read(id);
        if (document.getProfile() == null)
            throw new IllegalArgumentException("请先完成 AI 分析并确认画像");
        aiProperties.updatePersona(document.getProfile().persona());
    }

    /**
     * Returns the original upload only if it is a PDF or Word file and still a regular,
     * non-symlinked file whose SHA-256 matches the hash recorded at import.
     */
    public synchronized Path attachment(String id) {
        ResumeDocument document = read(id);
        if (!List.of("pdf", "doc", "docx").contains(document.getExtension()))
            throw new IllegalArgumentException("聊天附件请选择 PDF 或 Word 简历；TXT 可用于画像分析");
        Path path = directory(id).resolve("original." + document.getExtension());
        try {
            if (Files.isSymbolicLink(path)
                    || !Files.isRegularFile(path)
                    || !digest(Files.readAllBytes(path)).equals(document.getSha256()))
                throw new IllegalArgumentException("所选简历已变更或丢失，请重新导入并选择");
            return path;
        } catch (IOException error) {
            throw new IllegalArgumentException("所选简历文件无法读取，请重新导入");
        }
    }

    /**
     * Read-modify-save of the per-platform upload ids; a second upload for the same platform
     * overwrites the earlier id.
     */
    public synchronized void rememberUpload(String id, String platform, String uploadId) {
        ResumeDocument document = read(id);
        document.getPlatformUploadIds().put(platform, uploadId);
        save(document);
    }

    /**
     * Same pattern keyed by conversation; the latest state for a conversation replaces the earlier
     * one.
     */
    public synchronized void rememberSent(String id, String conversation, String state) {
        ResumeDocument document = read(id);
        document.getSentTo().put(conversation, state);
        save(document);
    }

    /**
     * Without multi_resume, only one resume may be kept. Otherwise the quota is used, with
     * negative values clamped to 0, which importFile treats as unlimited.
     */
    private int limit() {
        return entitlements.allows("multi_resume")
                ? Math.max(0, entitlements.current().quota("max_resume_count"))
                : 1;
    }

    /**
     * acquire returns null when the slot is granted, otherwise the name of the task holding it.
     */
    private void lock(String purpose) {
        String busy = coordinator.acquire(purpose);
        if (busy != null)
            throw new IllegalStateException("“" + busy + "”正在运行，请先停止或等待完成");
    }

    /**
     * Beyond the id pattern and the symlink check, the stored id must match the directory name.
     * Any other failure, such as a missing resume.json, is reported as "not found".
     */
    private ResumeDocument read(String id) {
        try {
            Path directory = directory(id);
            if (Files.isSymbolicLink(directory))
                throw new IllegalArgumentException("简历目录无效");
            ResumeDocument document = mapper.readValue(directory.resolve("resume.json").toFile(), ResumeDocument.class);
            if (!id.equals(document.getId()))
                throw new IllegalArgumentException("简历标识无效");
            return document;
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("所选简历不存在，请先导入或重新选择");
        }
    }

    /**
     * The temp file sits in the entry's own directory, so the move stays on one file system and
     * readers see either the old or the new JSON. After a successful move, deleteIfExists finds
     * nothing to remove.
     */
    private void save(ResumeDocument document) {
        Path pending = null;
        try {
            Path directory = directory(document.getId());
            pending = Files.createTempFile(directory, ".metadata-", ".json");
            mapper.writeValue(pending.toFile(), document);
            Files.move(
                    pending,
                    directory.resolve("resume.json"),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception error) {
            throw new IllegalStateException("保存简历信息失败");
        } finally {
            if (pending != null) {
                try {
                    Files.deleteIfExists(pending);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Ids such as "../x" or uppercase UUIDs are rejected before resolve.
     * UUID.randomUUID().toString() is lowercase, so generated ids always pass.
     */
    private Path directory(String id) {
        if (!validId(id))
            throw new IllegalArgumentException("简历标识无效");
        return root.resolve(id);
    }

    private static boolean validId(String id) {
        return id != null
                && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * Restricts the folder to its owner; on file systems without POSIX permissions the step is
     * skipped.
     */
    private void privateRoot() throws IOException {
        Files.createDirectories(root);
        try {
            Files.setPosixFilePermissions(root, PosixFilePermissions.fromString("rwx------"));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Turns a failed recursive delete into an error, which importFile and delete pass to the
     * caller.
     */
    private void removeFiles(String id) {
        Path directory = directory(id);
        if (!deleteTree(directory))
            throw new IllegalStateException("简历文件正被占用，请关闭预览后重试");
    }

    /**
     * Returns false instead of throwing on the first failure, leaving whatever had not yet been
     * deleted.
     */
    private static boolean deleteTree(Path directory) {
        try (Stream<Path> walk = Files.walk(directory)) {
            // Deeper paths go first, so children are deleted before their parent directories; in a
            // directory resume.json goes last, so a file that can't be deleted leaves a readable entry.
            for (Path path : walk.sorted(Comparator.comparingInt(Path::getNameCount).reversed()
                    .thenComparing(path -> path.endsWith("resume.json"))).toList())
                Files.deleteIfExists(path);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Keeps only the last path segment and replaces control and reserved characters. For example,
     * "C:\docs\my:cv.PDF" becomes "my_cv.PDF". A dot at index 0, as in ".pdf", is rejected. A
     * 150-character name keeps its first 100 characters plus ".pdf".
     */
    static String safeName(String name) {
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("请选择简历文件");
        String clean =
                name.replace('\\', '/');
        clean = clean.substring(clean.lastIndexOf('/') + 1)
                .replaceAll("[\\p{Cntrl}:*?\"<>|]", "_")
                .strip();
        int dot = clean.lastIndexOf('.');
        if (dot < 1 || !List.of("pdf", "doc", "docx", "txt").contains(clean.substring(dot + 1).toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("请选择 PDF、DOC、DOCX 或 TXT 简历");
        return clean.length() <= 120 ? clean : clean.substring(0, 100) + clean.substring(dot);
    }

    /**
     * Lowercase hex SHA-256, 64 characters, stored at import and compared again by attachment.
     */
    private static String digest(byte[] data) {
        try {
            return HexFormat.of()
                    .formatHex(
                            MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * shutdownNow interrupts any running analysis; a RUNNING state left on disk is turned into
     * IDLE by get after the next start.
     */
    @PreDestroy
    public void shutdown() {
        worker.shutdownNow();
    }
}
