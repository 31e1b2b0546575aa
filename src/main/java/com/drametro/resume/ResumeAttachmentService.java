/*
 * Sends a stored resume attachment into a job-site chat through a Playwright page, for two
 * platforms keyed "boss" and "liepin". send checks the config and resolves a recipient. It then
 * looks the conversation up in the document's sent-to memory, keyed by platform and a SHA-256
 * hash, so the same resume is not sent twice. Each platform flow uploads the file once in a
 * separate page when no upload id is remembered, then opens the chat's resume dialog and picks the
 * matching attachment. A route aborts any send request for a different attachment, and a response
 * listener turns the site's JSON reply into a SENT or REQUESTED receipt.
 */
package com.drametro.resume;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.browser.BrowserManager;
import com.drametro.delivery.JobCard;
import com.drametro.delivery.PlatformConfig;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.PlaywrightException;
import com.microsoft.playwright.Response;
import com.microsoft.playwright.Route;
import com.microsoft.playwright.options.AriaRole;
import com.microsoft.playwright.options.FilePayload;
import com.microsoft.playwright.options.WaitUntilState;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class ResumeAttachmentService {
    /**
     * Used twice: as the route pattern that filters outgoing exchange requests, and to recognise
     * exchange responses. A request response later becomes REQUESTED and an accept response
     * becomes SENT.
     */
    static final Pattern BOSS_EXCHANGE = Pattern.compile(
            "https://www\\.zhipin\\.com/wapi/zpchat/exchange/(request|accept)(?:\\?.*)?");
    // Any liepin.com subdomain may serve the send endpoints.
    static final Pattern LIEPIN_SEND = Pattern.compile(
            "https://[a-z0-9-]+\\.liepin\\.com/api/com\\.liepin\\.im\\.c\\."
                    + "(?:chat\\.send-resume|exchangenew\\.(?:send-exchange|accept-refuse))(?:\\?.*)?");
    /**
     * Matched with contains rather than a full pattern, so any host or query string passes. Its
     * responses fill the reviewed-attachment map in liepin and the before/candidate tracking in
     * uploadLiepin.
     */
    static final String LIEPIN_LIST = "/api/com.liepin.cresume.attachment.list-attachment-resume";
    private final ResumeService resumes;
    private final ObjectMapper mapper;

    public ResumeAttachmentService(ResumeService resumes, ObjectMapper mapper) {
        this.resumes = resumes;
        this.mapper = mapper;
    }

    /**
     * Returns null when sending is off or the configured attachment resolves. Otherwise it returns
     * the exception message from ResumeService.attachment, so a non-null result means the
     * configuration cannot be used.
     */
    public String validate(PlatformConfig config) {
        if (!config.isSendResume()) return null;
        try {
            resumes.attachment(config.getResumeId());
            return null;
        } catch (RuntimeException error) {
            return error.getMessage();
        }
    }

    /**
     * Returns null only when sending is disabled; every other path returns a user-facing message.
     * Dry run and stop are checked before any lookup or browser work, and any exception thrown
     * later collapses into one generic failure message.
     */
    public String send(String platform, Page page, PlatformConfig config, JobCard card, BooleanSupplier stop) {
        if (!config.isSendResume()) return null;
        if (config.isDryRun()) return "预演：未上传或发送简历附件";
        if (stop.getAsBoolean()) return "已停止，未发送简历附件";
        try {
            var document = resumes.get(config.getResumeId());
            resumes.attachment(document.getId()); // revalidate immediately before browser use
            // A blank or null boss id falls back to the job id, so cards without a boss id are
            // keyed per job.
            String recipient = card.getBossId() == null || card.getBossId().isBlank()
                    ? card.getJobId() : card.getBossId();
            if (recipient == null || recipient.isBlank()) {
                return "无法核对联系人，未发送简历附件";
            }
            // Gives "platform:" plus 64 hex characters, the key format stored in the document's
            // sent-to map.
            String conversation = conversationKey(platform, recipient);
            String rememberedSend = document.getSentTo().get(conversation);
            // Any remembered status, UNCONFIRMED included, blocks another attempt to this contact;
            // a retry needs that entry to be gone.
            if (rememberedSend != null) {
                return rememberedSend.equals("SENT") ? "本简历此前已发送给该联系人，跳过重复附件"
                        : rememberedSend.equals("REQUESTED") ? "本简历此前已提交发送申请，等待对方同意；跳过重复申请"
                        : "本简历此前已尝试发送但未获回执，请在聊天中核对；不自动重复上传";
            }
            // Any platform string other than "boss" takes the liepin flow.
            String result = "boss".equals(platform) ? boss(page, document, stop) : liepin(page, document, config, stop);
            // Only the three status tokens are persisted. Every other result is a refusal message,
            // which leaves the memory untouched so a later run may try again.
            if (List.of("SENT", "REQUESTED", "UNCONFIRMED").contains(result)) {
                resumes.rememberSent(document.getId(), conversation, result);
            }
            return switch (result) {
                case "SENT" -> "平台已确认发送简历附件：" + document.getName();
                case "REQUESTED" -> "已提交简历发送申请，等待平台或对方确认：" + document.getName();
                case "UNCONFIRMED" -> "已尝试上传简历，但发送未确认；请在聊天中核对，不自动重复上传";
                default -> result;
            };
        } catch (Exception error) {
            return "简历附件未确认发送，请检查所选文件、网站提示或附件权限";
        }
    }

    /**
     * Returns a status token (SENT, REQUESTED, UNCONFIRMED) or a refusal message. It requires the
     * chat URL and a single visible send button that is not marked unable or aria-disabled before
     * anything is uploaded.
     */
    private String boss(Page page, ResumeDocument document, BooleanSupplier stop) throws Exception {
        if (!page.url().startsWith("https://www.zhipin.com/web/geek/chat")) {
            return "未进入当前岗位聊天页，未发送简历附件";
        }
        var button = page.locator("[d-c='62009']");
        if (button.count() != 1 || !button.isVisible()) return "网站简历发送入口未就绪，未发送附件";
        String klass = button.getAttribute("class");
        if ((klass != null && klass.contains("unable")) || "true".equals(button.getAttribute("aria-disabled"))) {
            return "平台暂未开放简历发送（可能需对方回复或同意），未上传附件";
        }
        // Starts from the remembered boss upload id or "". It is an AtomicReference because both
        // lambdas read it and it changes once an upload succeeds.
        var uploadId = new AtomicReference<>(document.getPlatformUploadIds().getOrDefault("boss", ""));
        var receipt = new AtomicReference<>("");
        var wrongAttachmentBlocked = new AtomicReference<>(false);
        var attempted = new AtomicBoolean();
        // Every request to an exchange endpoint passes through here. It is aborted and flagged
        // when stop is set, when no upload id exists, or when the body's resume id differs.
        // Example: remembered "A", site posts "B" gives an abort, and the loop then returns the
        // mismatch message. Only a matching request marks attempted and falls through.
        Consumer<Route> routeFallback = route -> {
            if (stop.getAsBoolean() || uploadId.get().isBlank()
                    || !uploadId.get().equals(resumeId(route.request().postData()))) {
                wrongAttachmentBlocked.set(true);
                route.abort();
                return;
            }
            attempted.set(true);
            route.fallback();
        };
        // Ignores other URLs and responses for other resume ids. A receipt needs a 2xx status and
        // both code and zpData.status equal to 0; missing fields read as -1 and therefore fail.
        Consumer<Response> readResult = (Response response) -> {
            if (!BOSS_EXCHANGE.matcher(response.url()).matches()) return;
            if (uploadId.get().isBlank()
                    || !uploadId.get().equals(resumeId(response.request().postData()))) return;
            try {
                var result = mapper.readTree(response.text());
                if (response.status() < 200 || response.status() >= 300
                        || result.path("code").asInt(-1) != 0
                        || result.path("zpData").path("status").asInt(-1) != 0) return;
                // Only an accepted exchange counts as a sent receipt.
                receipt.set(response.url().contains("/accept") ? "SENT" : "REQUESTED");
            } catch (Exception ignored) {}
        };

        // Registered before the route and removed in the finally block, so the listener does not
        // outlive this card on the shared chat page.
        page.onResponse(readResult);
        try {
            // The route is tied to this try block's resource, which is closed when the block exits
            // by any path, including the early returns below.
            try (AutoCloseable ignored = page.route(BOSS_EXCHANGE, routeFallback)) {
                // The new upload id is stored before the button is clicked, so a failure later in
                // the send does not lead to a second upload.
                if (uploadId.get().isBlank()) {
                    String uploaded = uploadBoss(page.context(), document, stop);
                    if (uploaded == null || uploaded.isBlank()) return "网站简历上传未确认，可能需要登录、验证或处理附件上限";
                    resumes.rememberUpload(document.getId(), "boss", uploaded);
                    uploadId.set(uploaded);
                }
                if (stop.getAsBoolean()) return "已停止，未发送简历附件";
                button.click(new Locator.ClickOptions().setTimeout(10_000));
                long selectionDeadline = System.currentTimeMillis() + 20_000;
                boolean selectingResume = false;
                boolean confirmingResume = false;
                // Each pass checks the receipt before the blocked flag, so a receipt that has
                // already arrived wins; the deadline is 20 s from the click.
                while (System.currentTimeMillis() < selectionDeadline && !stop.getAsBoolean() && !page.isClosed()) {
                    if (!receipt.get().isBlank()) return receipt.get();
                    if (wrongAttachmentBlocked.get()) return "网站默认附件与所选简历不一致，已拦截发送；请在网站中手动选择当前简历";
                    var chooser = firstVisible(page.locator(".choose-resume-dialog"));
                    // selectingResume makes the chooser handled once; later passes only wait for
                    // the route or the receipt.
                    if (chooser != null && !selectingResume) {
                        if (needsExtraConsent(chooser)) return "网站需要额外授权确认，请手动处理后发送简历";
                        var filesMatched = new AtomicInteger();
                        var matchedFile = new AtomicReference<Locator>();
                        var files = chooser.locator(".resume-list .list-item");
                        for (int i = 0; i < files.count(); i++) {
                            var file = files.nth(i);
                            var name = file.locator(".resume-name");
                            // A file counts only when its single name element, stripped, equals
                            // the document name exactly.
                            if (name.count() != 1 || !document.getName().equals(name.innerText().strip())) continue;
                            filesMatched.incrementAndGet();
                            matchedFile.set(file);
                        }
                        // Zero matches or two same-named files are refused rather than guessed.
                        if (filesMatched.get() != 1) return "网站附件名称无法唯一匹配，未自动发送；请在网站中检查当前简历";
                        matchedFile.get().click(new Locator.ClickOptions().setTimeout(10_000));
                        Locator confirm = chooser.locator("button.btn-confirm");
                        if (confirm.count() != 1 || !confirm.isEnabled()) return "平台尚未允许发送当前附件";
                        confirm.click(new Locator.ClickOptions().setTimeout(10_000));
                        selectingResume = true;
                    }
                    var consent = firstVisible(page.locator(".panel-resume"));
                    // The consent panel is clicked at most once, and not at all if it shows
                    // agreement text or an unchecked checkbox.
                    if (consent != null && !confirmingResume) {
                        if (needsExtraConsent(consent)) return "网站需要额外授权确认，请手动处理后发送简历";
                        Locator confirm = consent.locator(".btn-sure-v2");
                        if (confirm.count() == 1 && confirm.isVisible()) {
                            confirm.click(new Locator.ClickOptions().setTimeout(10_000));
                            confirmingResume = true;
                        }
                    }
                    page.waitForTimeout(250);
                }
                // A send that passed the route without a receipt is reported as unconfirmed so it is not repeated.
                return attempted.get() ? "UNCONFIRMED" : "简历发送未获平台确认，请在聊天中核对";
            }
        } catch (Exception error) {
            // If a matching request already went out, the failure still yields a status that send
            // will remember, which prevents a repeat. Otherwise the error propagates and send
            // turns it into its generic message.
            if (attempted.get()) return receipt.get().isBlank() ? "UNCONFIRMED" : receipt.get();
            throw error;
        } finally {
            page.offResponse(readResult);
        }
    }

    /**
     * Uploads the file on the resume page in a background page and returns zpData.resumeId from a
     * save.json reply with code 0. It returns "" on timeout or stop, and always closes the page.
     */
    private String uploadBoss(BrowserContext context, ResumeDocument document, BooleanSupplier stop)
            throws Exception {
        Page manager = BrowserManager.newBackgroundPage(context);
        var uploadId = new AtomicReference<>("");
        Consumer<Response> readResult = (Response response) -> {
            // startsWith lets a query string follow the save.json path.
            if (!response.url().startsWith("https://www.zhipin.com/wapi/zpgeek/resume/attachment/save.json")) return;
            try {
                var result = mapper.readTree(response.text());
                if (response.status() >= 200 && response.status() < 300 && result.path("code").asInt(-1) == 0) {
                    uploadId.set(result.path("zpData").path("resumeId").asText(""));
                }
            } catch (Exception ignored) {}
        };
        manager.onResponse(readResult);
        try {
            manager.navigate("https://www.zhipin.com/web/geek/resume",
                    new Page.NavigateOptions().setWaitUntil(WaitUntilState.DOMCONTENTLOADED).setTimeout(30_000));
            // Either the navigation link or the file input is enough; the link is clicked only
            // when the input is not already present.
            if (!waitFor(manager, stop, 20_000, () -> firstVisible(manager.locator(".nav-up-file a")) != null
                    || manager.locator("input[ka='user-resume-upload-file']").count() == 1)) return "";
            if (manager.locator("input[ka='user-resume-upload-file']").count() == 0) {
                firstVisible(manager.locator(".nav-up-file a")).click(new Locator.ClickOptions().setTimeout(10_000));
            }
            if (!waitFor(manager, stop, 15_000,
                    () -> manager.locator("input[ka='user-resume-upload-file']").count() == 1)) return "";
            manager.locator("input[ka='user-resume-upload-file']").setInputFiles(payload(document));
            // The long 90 s wait covers the file upload before the add-confirm button appears.
            if (!waitFor(manager, stop, 90_000, () -> firstVisible(
                    manager.locator("button[ka='user_resume_add_sure']")) != null)) return "";
            firstVisible(manager.locator("button[ka='user_resume_add_sure']"))
                    .click(new Locator.ClickOptions().setTimeout(10_000));
            // The result of this wait is ignored; an empty return value is what tells the caller
            // the upload was not confirmed.
            waitFor(manager, stop, 30_000, () -> !uploadId.get().isBlank());
            return uploadId.get();
        } finally {
            manager.offResponse(readResult);
            if (!manager.isClosed()) manager.close();
        }
    }

    /**
     * Returns a status token or a refusal. It requires a liepin chat URL, a visible chat wrapper
     * and an enabled resume button.
     */
    private String liepin(Page page, ResumeDocument document, PlatformConfig config, BooleanSupplier stop)
            throws Exception {
        if (!page.url().startsWith("https://www.liepin.com/") && !page.url().startsWith("https://c.liepin.com/")) {
            return "未进入猎聘聊天，未发送简历附件";
        }
        var chat = firstVisible(page.locator(".im-ui-basic-chat-wrapper"));
        if (chat == null) return "猎聘聊天窗口未就绪，未发送简历附件";
        var button = firstVisible(chat.locator(".action-resume"));
        if (button == null || !button.isEnabled() || "true".equals(button.getAttribute("aria-disabled"))) {
            return "猎聘暂未开放简历发送入口";
        }

        String uploadId = document.getPlatformUploadIds().getOrDefault("liepin", "");
        if (uploadId.isBlank()) {
            // Uploading needs the liepin resume-sync setting; an already remembered upload id
            // skips this check.
            if (!config.isLiepinResumeSync()) {
                return "未上传：请先开启“允许猎聘解析附件并完善在线简历”；猎聘上传有此网站规则";
            }
            // Set by uploadLiepin when a save succeeded but no new id was identified; it blocks
            // re-upload until cleared.
            if (document.getPlatformUploadIds().containsKey("liepin-pending")) {
                return "猎聘此前上传尚未核对完成，请在网站附件管理中检查，未重复上传";
            }
            // Length counts UTF-16 code units of the name before its last dot, e.g. "简历.pdf" gives
            // 2.
            if (baseName(document.getName()).length() > 20) {
                return "猎聘附件名称限 1–20 字，请在本地重命名后重新导入";
            }
            uploadId = uploadLiepin(page.context(), document, stop);
            if (uploadId.isBlank()) return "猎聘附件上传或审核尚未确认，请在网站附件管理中检查";
            resumes.rememberUpload(document.getId(), "liepin", uploadId);
        }

        // An effectively final copy of uploadId so the lambdas can capture it.
        String selectedId = uploadId;
        // Maps an encrypted attachment id to its fileId, for reviewed attachments only. It fills
        // from list responses that arrive after the listener is attached, i.e. once the button
        // click loads the list.
        Map<String, String> radios = new LinkedHashMap<>();
        var receipt = new AtomicReference<>("");
        var wrongAttachmentBlocked = new AtomicBoolean();
        var attempted = new AtomicBoolean();
        // Aborts any send request whose attachmentId parameter is not the chosen id, so the site's
        // default attachment cannot go out.
        Consumer<Route> routeFallback = route -> {
            if (stop.getAsBoolean() || !selectedId.equals(parameter(route.request().postData(), "attachmentId"))) {
                wrongAttachmentBlocked.set(true);
                route.abort();
                return;
            }
            attempted.set(true);
            route.fallback();
        };
        Consumer<Response> readResult = (Response response) -> {
            try {
                if (response.url().contains(LIEPIN_LIST)) {
                    for (var item : attachmentList(mapper.readTree(response.text()))) {
                        if (item.path("auditStatus").asInt(-1) == 1) { // only attachments that passed review
                            radios.put(item.path("encryAttachmentId").asText(), item.path("fileId").asText());
                        }
                    }
                }
                // A send-exchange reply means REQUESTED; send-resume or accept-refuse with flag 1
                // means SENT.
                if (LIEPIN_SEND.matcher(response.url()).matches()
                        && selectedId.equals(parameter(response.request().postData(), "attachmentId"))
                        && response.status() >= 200 && response.status() < 300
                        && mapper.readTree(response.text()).path("flag").asInt(-1) == 1) {
                    receipt.set(response.url().contains("send-exchange") ? "REQUESTED" : "SENT");
                }
            } catch (Exception ignored) {}
        };

        page.onResponse(readResult);
        try {
            try (AutoCloseable ignored = page.route(LIEPIN_SEND, routeFallback)) {
                button.click(new Locator.ClickOptions().setTimeout(10_000));
                long deadline = System.currentTimeMillis() + 25_000;
                boolean confirming = false;
                while (!stop.getAsBoolean() && !page.isClosed() && System.currentTimeMillis() < deadline) {
                    if (!receipt.get().isBlank()) return receipt.get();
                    if (wrongAttachmentBlocked.get()) return "猎聘默认附件与所选简历不一致，已拦截发送";
                    // Any visible modal containing the authorization keyword stops the flow
                    // instead of being accepted.
                    if (firstVisible(page.locator(".ant-im-modal-content, .ant-modal-content")
                            .filter(new Locator.FilterOptions().setHasText("授权"))) != null) {
                        return "猎聘要求额外授权，请手动处理，未自动同意";
                    }
                    var picker = firstVisible(page.locator("._11156ZZr1k"));
                    if (picker != null && !confirming) {
                        // Picker radio values are fileIds, so the encrypted id is translated
                        // through the reviewed list.
                        String radioId = radios.get(selectedId);
                        // Missing means the list never reported this id as reviewed; refusing here
                        // keeps a different default from being sent.
                        if (radioId == null || radioId.isBlank()) return "所选猎聘附件未通过审核或已移除，未发送网站默认简历";
                        var inputs = picker.locator("input[type=radio]");
                        Locator selected = null;
                        // If several radios carry the same value, the last one wins.
                        for (int i = 0; i < inputs.count(); i++) {
                            if (radioId.equals(inputs.nth(i).getAttribute("value"))) selected = inputs.nth(i);
                        }
                        if (selected == null) return "猎聘附件选择器无法核对当前简历，未发送";
                        selected.check(new Locator.CheckOptions().setTimeout(10_000));
                        var send = picker.getByRole(AriaRole.BUTTON, new Locator.GetByRoleOptions()
                                .setName("立即投递").setExact(true));
                        if (send.count() != 1 || !send.isEnabled()) return "猎聘暂不允许发送该附件";
                        send.click(new Locator.ClickOptions().setTimeout(10_000));
                        confirming = true;
                    }
                    page.waitForTimeout(250);
                }
                // 25 s after the click: a request that passed the route counts as UNCONFIRMED,
                // otherwise nothing is remembered.
                return attempted.get() ? "UNCONFIRMED" : "猎聘未确认发送，请在聊天中核对平台提示";
            }
        } catch (Exception error) {
            if (attempted.get()) return receipt.get().isBlank() ? "UNCONFIRMED" : receipt.get();
            throw error;
        } finally {
            page.offResponse(readResult);
        }
    }

    /**
     * Records attachment ids seen before the upload, then takes a new id whose base name and
     * extension match. It accepts that id only once a save with the same fileName returned flag 1.
     * Example: before {a,b}, list after upload {a,b,c} with c matching gives candidate c, which
     * becomes the upload id when the save confirms.
     */
    private String uploadLiepin(BrowserContext context, ResumeDocument document, BooleanSupplier stop)
            throws Exception {
        Page manager = context.newPage();
        Set<String> before = new HashSet<>();
        var saved = new AtomicBoolean();
        var listKnown = new AtomicBoolean();
        var afterUpload = new AtomicBoolean();
        var uploadId = new AtomicReference<>("");
        var candidate = new AtomicReference<>("");
        Consumer<Response> readResult = (Response response) -> {
            try {
                if (response.url().contains("/api/com.liepin.cresume.attachment.save-attachment-resume")
                        && baseName(document.getName()).equals(parameter(response.request().postData(), "fileName"))
                        && mapper.readTree(response.text()).path("flag").asInt(-1) == 1) {
                    saved.set(true);
                }
                if (response.url().contains(LIEPIN_LIST)
                        || response.url().contains("/api/com.liepin.cresume.web-resume-detail")) {
                    for (var item : attachmentList(mapper.readTree(response.text()))) {
                        String id = item.path("encryAttachmentId").asText("");
                        if (!afterUpload.get()) {
                            before.add(id);
                            continue;
                        }
                        if (!id.isBlank() && !before.contains(id)
                                && baseName(document.getName()).equals(item.path("fileName").asText())
                                && document.getExtension().equalsIgnoreCase(item.path("originalExtension").asText())) {
                            candidate.set(id);
                        }
                    }
                    listKnown.set(true);
                }
                if (saved.get() && !candidate.get().isBlank()) {
                    uploadId.set(candidate.get());
                }
            } catch (Exception ignored) {}
        };
        manager.onResponse(readResult);
        try {
            manager.navigate("https://c.liepin.com/resume/edit",
                    new Page.NavigateOptions().setWaitUntil(WaitUntilState.DOMCONTENTLOADED).setTimeout(30_000));
            // Waiting for listKnown ensures before holds the existing ids before afterUpload
            // flips.
            if (!waitFor(manager, stop, 25_000, () -> listKnown.get() && firstVisible(
                    manager.locator("[data-testid='attachment-resume-add-btn']")) != null)) return "";
            firstVisible(manager.locator("[data-testid='attachment-resume-add-btn']"))
                    .click(new Locator.ClickOptions().setTimeout(10_000));
            var input = manager.locator("[class*='uploadResumeModal--'] input[type=file]");
            if (!waitFor(manager, stop, 10_000, () -> input.count() == 1)) return "";
            if (stop.getAsBoolean()) return "";
            // Flipped just before files are set, so lists loaded earlier count as pre-existing and
            // only later lists can yield a candidate.
            afterUpload.set(true);
            input.setInputFiles(payload(document));
            // The new attachment id is accepted only once the save succeeded and it appears in the list.
            waitFor(manager, stop, 100_000, () -> !uploadId.get().isBlank());
            // A confirmed save with no identified id leaves a pending marker that makes liepin
            // refuse future uploads.
            if (saved.get() && uploadId.get().isBlank()) {
                resumes.rememberUpload(document.getId(), "liepin-pending", "true");
            }
            return uploadId.get();
        } finally {
            manager.offResponse(readResult);
            if (!manager.isClosed()) manager.close();
        }
    }

    /**
     * Takes everything before the last dot, so "a.b.pdf" gives "a.b"; a name without a dot throws
     * StringIndexOutOfBoundsException.
     */
    private static String baseName(String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * Accepts bodies with or without a data wrapper and either list key; when neither exists, a
     * missing node iterates as empty.
     */
    private static JsonNode attachmentList(JsonNode body) {
        JsonNode data = body.has("data") ? body.path("data") : body;
        return data.has("attachmentResumeList") ? data.path("attachmentResumeList") : data.path("list");
    }

    /**
     * Reads a field from a JSON or form-encoded body, decoding form keys and values as UTF-8.
     * Example: "a=1&attachmentId=x%2By" gives "x+y". Null, absent or unparsable input gives "".
     */
    private String parameter(String data, String name) {
        if (data == null) return "";
        try {
            if (data.stripLeading().startsWith("{")) return mapper.readTree(data).path(name).asText("");
            for (String parameter : data.split("&")) {
                String[] parts = parameter.split("=", 2);
                if (parts.length == 2 && name.equals(URLDecoder.decode(parts[0], StandardCharsets.UTF_8))) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
            return "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Extensions other than doc and pdf are sent with the docx MIME type. The bytes come through
     * resumes.attachment, which resolves the file again at upload time.
     */
    private FilePayload payload(ResumeDocument document) throws Exception {
        String mime = switch (document.getExtension()) {
            case "doc" -> "application/msword";
            case "pdf" -> "application/pdf";
            default -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        };
        return new FilePayload(document.getName(), mime, Files.readAllBytes(resumes.attachment(document.getId())));
    }

    /**
     * True when the dialog text has the agreement or authorization keyword, or when any checkbox
     * inside it is unchecked.
     */
    private static boolean needsExtraConsent(com.microsoft.playwright.Locator dialog) {
        String text = dialog.innerText();
        return text.contains("协议") || text.contains("授权")
                || dialog.locator("input[type=checkbox]:not(:checked)").count() > 0;
    }

    /**
     * Returns the first visible match in locator order, or null when there is none.
     */
    static Locator firstVisible(Locator candidates) {
        for (int i = 0; i < candidates.count(); i++) {
            if (candidates.nth(i).isVisible()) return candidates.nth(i);
        }
        return null;
    }

    /**
     * Polls every 250 ms and returns true as soon as the condition holds. A PlaywrightException
     * from the condition counts as not yet. Stop, a closed page or the deadline return false.
     */
    private static boolean waitFor(Page page, BooleanSupplier stop, long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (!stop.getAsBoolean() && !page.isClosed() && System.currentTimeMillis() < deadline) {
            try { if (condition.getAsBoolean()) return true; } catch (PlaywrightException ignored) {}
            page.waitForTimeout(250);
        }
        return false;
    }

    /**
     * For JSON, encryptResumeId is preferred and resumeId is the fallback. For form data, the
     * first of either key in body order wins. Null or unparsable input gives "".
     */
    String resumeId(String data) {
        if (data == null) return "";
        try {
            if (data.stripLeading().startsWith("{")) {
                JsonNode body = mapper.readTree(data);
                return body.path("encryptResumeId").asText(body.path("resumeId").asText(""));
            }
            for (String parameter : data.split("&")) {
                String[] parts = parameter.split("=", 2);
                if (parts.length == 2 && List.of("encryptResumeId", "resumeId")
                        .contains(URLDecoder.decode(parts[0], StandardCharsets.UTF_8))) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
            return "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Example: ("boss", "x") gives "boss:" followed by the 64 hex characters of the SHA-256 of
     * "x". SHA-256 is required on every Java platform, so getInstance does not fail in practice.
     */
    static String conversationKey(String platform, String recipient) throws Exception {
        return platform + ":" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(recipient.getBytes(StandardCharsets.UTF_8)));
    }
}
