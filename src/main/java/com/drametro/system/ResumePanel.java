/*
 * Swing panel that lists resumes held by a local backend, shows each one's extracted text for
 * editing, and shows its AI profile report. Backend calls run on SwingWorkers through the Api
 * callback, except file import, which posts the raw file bytes straight to base. Shared flags keep
 * the panel consistent while calls are in flight: busy blocks overlapping actions, loading pauses
 * polling, loadVersion discards stale loads, and updatingList keeps the selection listener quiet.
 * Buttons are enabled or disabled by controls(), which is called after every state change. A
 * two-second timer reloads the selected resume while its analysis state is RUNNING.
 */
package com.drametro.system;

import com.drametro.resume.ResumeTextExtractor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Runtime resume catalog with editable extracted text and explicit persona adoption. */
public class ResumePanel extends JPanel {
    /**
     * Every backend call except import goes through this callback with an HTTP method, a path
     * relative to the backend and an optional body; the JsonNode it returns is read as the
     * payload, and a thrown exception is reported by execute.
     */
    @FunctionalInterface public interface Api { JsonNode request(String method, String path, Object body); }

    private final Api api;
    /**
     * Base URL used only by importFile, which builds its own HttpClient request instead of going
     * through api.
     */
    private final String base;
    private final Consumer<String> onPersonaApplied;
    private final Runnable onCatalogChanged;
    /**
     * toString returns only the name, so the JList shows file names while the id stays available
     * for API paths.
     */
    private record Item(String id, String name) { @Override public String toString() { return name; } }
    private final DefaultListModel<Item> model = new DefaultListModel<>();
    private final JList<Item> list = new JList<>(model);
    private final JTextArea text = area(true);
    private final JTextArea report = area(false);
    private final JTextField targetRole = new JTextField();
    private final JLabel status = new JLabel("导入简历后，可预览文本并开始 AI 分析");
    private final JLabel metadata = new JLabel("支持 PDF、Word（DOC/DOCX）、TXT · 每份最多 10 MB");
    private final JLabel quota = new JLabel();
    private final JButton analyze = new JButton("AI 分析画像");
    private final JButton save = new JButton("保存文本修正");
    private final JButton apply = new JButton("应用为 AI 话术背景");
    private final JButton replace = new JButton("替换所选简历");
    private final JButton remove = new JButton("删除本地副本");
    private final JButton upload = new JButton("导入简历");
    private final JButton refreshButton = new JButton("刷新");
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Last resume payload shown by fill; null while a non-polling load is pending, which makes
     * controls() treat nothing as selected.
     */
    private JsonNode current;
    /**
     * Text as last saved on the server; analyze compares the editor against it to decide whether
     * to PUT the edited text first.
     */
    private String loadedText = "";
    private boolean loading;
    private boolean busy, updatingList;
    /**
     * Incremented by each load, refresh and import so a slower earlier load can detect that it is
     * out of date and drop its result.
     */
    private int loadVersion;
    /**
     * Null until the first refresh, so the quota label omits the maximum until then.
     */
    private Integer catalogLimit;
    private final Timer timer;

    public ResumePanel(String base, Api api, Consumer<String> onPersonaApplied, Runnable onCatalogChanged) {
        super(new BorderLayout(0, 14));
        this.base = base; this.api = api; this.onPersonaApplied = onPersonaApplied; this.onCatalogChanged = onCatalogChanged;
        setOpaque(false);
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0)); toolbar.setOpaque(false);
        toolbar.add(upload); toolbar.add(replace); toolbar.add(remove); toolbar.add(refreshButton); toolbar.add(quota); add(toolbar, BorderLayout.NORTH);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setFixedCellHeight(42); list.setBorder(new EmptyBorder(5, 8, 5, 8));
        JScrollPane files = new JScrollPane(list); files.setPreferredSize(new Dimension(210, 400));
        JPanel detail = new JPanel(new BorderLayout(0, 10)); detail.setOpaque(false);
        metadata.setForeground(new Color(105, 117, 139)); detail.add(metadata, BorderLayout.NORTH);
        tabs.addTab("简历文本 · 可修正", new JScrollPane(text));
        tabs.addTab("职业画像与优化建议", new JScrollPane(report));
        detail.add(tabs, BorderLayout.CENTER);
        JPanel actions = new JPanel(); actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS)); actions.setOpaque(false);
        JPanel target = new JPanel(new BorderLayout(12, 0)); target.setOpaque(false); target.add(new JLabel("目标岗位（选填）"), BorderLayout.WEST); target.add(targetRole, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 8)); buttons.setOpaque(false);
        buttons.add(save); buttons.add(analyze); buttons.add(apply);
        JLabel privacy = new JLabel("<html>点击分析会将当前文本提交给 AI 话术页所选服务；常见电话、邮箱、证件号会先隐藏。<br>可先修正文本或删除不需要提交的信息，原附件保持完整。</html>");
        privacy.setFont(privacy.getFont().deriveFont(12f)); privacy.setForeground(new Color(105, 117, 139));
        target.setAlignmentX(Component.LEFT_ALIGNMENT); buttons.setAlignmentX(Component.LEFT_ALIGNMENT); privacy.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.add(target); actions.add(buttons); actions.add(privacy); detail.add(actions, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, files, detail);
        split.setBorder(null); split.setResizeWeight(0); split.setDividerLocation(210); add(split, BorderLayout.CENTER);
        status.setBorder(new EmptyBorder(8, 2, 2, 2)); add(status, BorderLayout.SOUTH);
        text.setText("导入简历后，这里显示提取出的文字。扫描 PDF 也可手动补充文字后分析。");
        report.setText("AI 将给出职业方向、已有技能、优势、逐项优化建议和待补充信息。\n画像不会自动覆盖话术背景，请确认后点击“应用为 AI 话术背景”。");

        upload.addActionListener(event -> choose(false)); replace.addActionListener(event -> choose(true));
        refreshButton.addActionListener(event -> refresh());
        // Programmatic list rebuilds set updatingList so they do not start a duplicate load;
        // refresh and import load or fill explicitly instead.
        list.addListSelectionListener(event -> { if (!updatingList && !event.getValueIsAdjusting()) loadSelected(false); });
        save.addActionListener(event -> saveText());
        analyze.addActionListener(event -> {
            String id = selectedId(); if (id.isEmpty()) return;
            String content = text.getText();
            // Content under 30 non-blank characters is not sent; the user is pointed to the text
            // tab to add more.
            if (content.strip().length() < 30) { status.setText("可在“简历文本”中粘贴或补充至少 30 字，再点击 AI 分析画像"); tabs.setSelectedIndex(0); text.requestFocusInWindow(); return; }
            // role and previous are captured here on the EDT because the background task must not
            // read Swing components.
            String role = targetRole.getText(); String previous = loadedText; busy = true; controls();
            execute(() -> {
                // Unsaved edits are stored before analysis so the server analyzes exactly what the
                // editor shows.
                if (!content.equals(previous)) api.request("PUT", path(id, "/text"), Map.of("text", content));
                return api.request("POST", path(id, "/analyze"), Map.of("targetRole", role));
            }, data -> {
                busy = false; loadedText = data.path("text").asText();
                // The text is preserved because the editor already holds what was sent; the result
                // is only shown if the user has not switched to another resume meanwhile.
                if (id.equals(selectedId())) { fill(data, true); tabs.setSelectedIndex(1); }
                controls();
            });
        });
        apply.addActionListener(event -> {
            // Apply is only possible once a profile object exists, matching the enabled state set
            // by controls().
            String id = selectedId(); if (current == null || !current.path("profile").isObject()) return;
            // Persona is read before the request so the callback reports the value that was shown
            // when the user clicked.
            String persona = current.path("profile").path("persona").asText(); busy = true; controls();
            execute(() -> api.request("POST", path(id, "/apply-persona"), null), data -> {
                busy = false; controls(); onPersonaApplied.accept(persona); status.setText("已更新 AI 话术背景；接口、Key 和各平台话术选择保持原设置");
            });
        });
        remove.addActionListener(event -> {
            String id = selectedId(); if (id.isEmpty()) return;
            if (JOptionPane.showConfirmDialog(this, "删除此简历在 DrameTro 中的副本和分析结果？原文件保留。", "删除本地副本", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            // busy is cleared before refresh() because refresh returns immediately while busy is
            // set.
            busy = true; controls(); execute(() -> api.request("DELETE", path(id, ""), null), data -> { busy = false; current = null; refresh(); onCatalogChanged.run(); });
        });
        // Polls only when nothing else is in flight; loadSelected(true) keeps the user's text and
        // the current payload while it fetches.
        timer = new Timer(2000, event -> { if (isShowing() && !busy && !loading && current != null && "RUNNING".equals(current.path("analysisState").asText())) loadSelected(true); }); timer.start();
        controls();
    }

    public void refresh() {
        // loadVersion is bumped and loading cleared so any in-flight load is discarded and cannot
        // leave polling paused.
        if (busy) return; String previousId = selectedId(); busy = true; loadVersion++; loading = false; controls();
        execute(() -> api.request("GET", "/api/resumes", null), catalog -> {
            // The previous selection is restored by id; if it is gone, index 0 is selected. For
            // example, previousId "b" in items [a, b, c] gives index 1.
            updatingList = true; model.clear(); int selected = 0;
            for (JsonNode node : catalog.path("items")) { if (node.path("id").asText().equals(previousId)) selected = model.size(); model.addElement(new Item(node.path("id").asText(), node.path("name").asText())); }
            // A limit of 0 is shown with the unlimited label rather than as a number; an empty
            // catalog clears the editor and report.
            catalogLimit = catalog.path("limit").asInt(); updateQuota(); if (!model.isEmpty()) list.setSelectedIndex(selected); else { current = null; text.setText(""); report.setText("请先导入简历"); status.setText("导入简历后，可预览文本并开始 AI 分析"); }
            // The explicit load is needed because the selection listener was suppressed while
            // updatingList was true.
            updatingList = false; busy = false; if (!model.isEmpty()) loadSelected(false); controls();
        });
    }

    /**
     * Builds text such as 3 items with limit 5 into "已导入 3 / 5 份"; before any refresh the " / max"
     * part is left out.
     */
    private void updateQuota() { String max = catalogLimit == null ? "" : " / " + (catalogLimit == 0 ? "不限" : catalogLimit); quota.setText("已导入 " + model.size() + max + " 份"); }

    private void choose(boolean replace) {
        // Replace needs a selected resume, whose id becomes the replaceId sent to the server.
        if (replace && selectedId().isEmpty()) return;
        JFileChooser chooser = new JFileChooser(); chooser.setFileFilter(new FileNameExtensionFilter("简历（PDF / DOC / DOCX / TXT）", "pdf", "doc", "docx", "txt"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) importFile(chooser.getSelectedFile().toPath(), replace ? selectedId() : "");
    }

    /**
     * Package-private entry point that does nothing while another operation is busy; a replaceId
     * that is empty or blank imports a new resume instead of replacing one.
     */
    void importFile(Path file, String replaceId) {
        if (busy) return; loadVersion++; loading = false; busy = true; controls(); status.setText("正在导入和解析简历…");
        execute(() -> {
            try {
                // Files over MAX_FILE_BYTES (10 MiB) are rejected before any upload.
                if (Files.size(file) > ResumeTextExtractor.MAX_FILE_BYTES) throw new IllegalArgumentException("简历文件不能超过 10 MB");
                // The filename is URL-encoded as a query parameter because the request body
                // carries only the raw file bytes.
                String url = base + "/api/resumes/import?filename=" + URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8) + (replaceId.isBlank() ? "" : "&replaceId=" + replaceId);
                // The upload may take up to 45 seconds before HttpClient gives up with a timeout
                // exception.
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(45)).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofFile(file)).build();
                HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                JsonNode body = new ObjectMapper().readTree(response.body());
                // The server answers with a success flag, a message and a data object; a false
                // flag turns its message into the error shown to the user.
                if (!body.path("success").asBoolean()) throw new IllegalStateException(body.path("message").asText("导入失败"));
                return body.path("data");
            } catch (Exception error) { throw new IllegalStateException(error.getMessage()); }
        }, data -> {
            // For a replacement, the selected row is removed before the new entry is inserted at
            // the top, so the list does not show both versions.
            updatingList = true; if (!replaceId.isBlank()) model.removeElementAt(list.getSelectedIndex());
            model.add(0, new Item(data.path("id").asText(), data.path("name").asText())); list.setSelectedIndex(0); updatingList = false; busy = false;
            // Text is not preserved because a freshly imported resume should show its newly
            // extracted text.
            fill(data, false); updateQuota(); tabs.setSelectedIndex(0); onCatalogChanged.run();
        });
    }

    private void saveText() {
        String id = selectedId(); if (id.isEmpty()) return; String value = text.getText(); busy = true; controls();
        // fill runs only if the same resume is still selected, so a slow save cannot overwrite
        // another resume's view.
        execute(() -> api.request("PUT", path(id, "/text"), Map.of("text", value)), data -> { busy = false; if (id.equals(selectedId())) fill(data, false); status.setText("分析文本已保存，原附件内容未修改"); });
    }

    private void loadSelected(boolean polling) {
        // A user-driven load clears current so the action buttons stay disabled until the new
        // payload arrives; polling keeps it.
        String id = selectedId(); if (id.isEmpty()) return; int version = ++loadVersion; if (!polling) { current = null; status.setText("正在读取简历…"); } loading = true; controls();
        new SwingWorker<JsonNode, Void>() {
            @Override protected JsonNode doInBackground() { return api.request("GET", path(id, ""), null); }
            @Override protected void done() {
                // Results are dropped if a newer load, refresh or import has started, or if the
                // selection changed during the request.
                if (version != loadVersion || !id.equals(selectedId())) return;
                loading = false; try { fill(get(), polling); } catch (Exception error) { status.setText("简历读取失败，请点击刷新重试。" + errorMessage(error)); controls(); }
            }
        }.execute();
    }

    private void fill(JsonNode data, boolean preserveText) {
        // With preserveText set, only metadata, status and report are refreshed, so edits in
        // progress survive polling and analysis results.
        current = data; if (!preserveText) { loadedText = data.path("text").asText(); text.setText(loadedText); text.setCaretPosition(0); targetRole.setText(data.path("targetRole").asText()); }
        // Size is shown in KiB to one decimal, for example 2560 bytes gives "2.5 KB".
        metadata.setText(data.path("name").asText() + " · " + String.format("%.1f KB", data.path("size").asLong() / 1024.0));
        String state = data.path("analysisState").asText();
        // Status priority: RUNNING, then FAILED with its error, then a non-blank warning, then a
        // non-blank analysisError, then DONE, then the default prompt.
        status.setText("RUNNING".equals(state) ? "AI 正在分析，请稍候；无需停留在本页" : "FAILED".equals(state) ? "分析未完成：" + data.path("analysisError").asText() : !data.path("warning").asText().isBlank() ? data.path("warning").asText() : !data.path("analysisError").asText().isBlank() ? data.path("analysisError").asText() : "DONE".equals(state) ? "分析完成，确认画像后可应用到话术背景" : "可修正文本后开始 AI 分析");
        report.setText(renderProfile(data.path("profile"))); report.setCaretPosition(0); controls();
    }

    /**
     * Static, so the report can be rendered without a panel; a null or absent profile gives a
     * prompt instead of a report, and missing fields render as empty text.
     */
    public static String renderProfile(JsonNode profile) {
        if (profile.isNull() || profile.isMissingNode()) return "尚未生成画像，点击“AI 分析画像”开始。";
        StringBuilder out = new StringBuilder("职业画像\n").append(profile.path("summary").asText()).append("\n\n");
        append(out, "适合的岗位方向", profile.path("suitableRoles")); append(out, "已有技能", profile.path("skills")); append(out, "简历优势", profile.path("strengths"));
        // Each improvement prints its priority and issue, then its evidence and suggestion; the
        // rewrite example line appears only when it is not blank.
        out.append("优先优化点\n"); for (JsonNode item : profile.path("improvements")) {
            out.append("【").append(item.path("priority").asText()).append("】").append(item.path("issue").asText()).append('\n');
            out.append("依据：").append(item.path("evidence").asText()).append('\n'); out.append("建议：").append(item.path("suggestion").asText()).append('\n');
            if (!item.path("example").asText().isBlank()) out.append("改写参考：").append(item.path("example").asText()).append('\n'); out.append('\n');
        }
        append(out, "待补充信息", profile.path("missingInformation")); return out.append("可用于 AI 话术的背景（确认后应用）\n").append(profile.path("persona").asText()).toString();
    }
    /**
     * Adds a title, one bullet per array element and a blank line; a missing or non-array node
     * adds only the title and the blank line.
     */
    private static void append(StringBuilder out, String title, JsonNode lines) { out.append(title).append('\n'); lines.forEach(line -> out.append("• ").append(line.asText()).append('\n')); out.append('\n'); }
    /**
     * A resume counts as selected only when the loaded payload's id matches the list selection, so
     * stale payloads never enable actions; editing and actions are also locked while its analysis
     * is RUNNING.
     */
    private void controls() { boolean selected = current != null && current.path("id").asText().equals(selectedId()); boolean running = selected && "RUNNING".equals(current.path("analysisState").asText()); upload.setEnabled(!busy); replace.setEnabled(selected && !busy && !running); remove.setEnabled(selected && !busy && !running); list.setEnabled(!busy); refreshButton.setEnabled(!busy); save.setEnabled(selected && !busy && !running); analyze.setEnabled(selected && !busy && !running); apply.setEnabled(selected && !busy && !running && current.path("profile").isObject()); text.setEditable(selected && !busy && !running); }
    private String selectedId() { return list.getSelectedValue() == null ? "" : list.getSelectedValue().id(); }
    private static String path(String id, String suffix) { return "/api/resumes/" + id + suffix; }
    private static JTextArea area(boolean editable) { JTextArea area = new JTextArea(); area.setLineWrap(true); area.setWrapStyleWord(true); area.setEditable(editable); area.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14)); area.setMargin(new Insets(14, 14, 14, 14)); return area; }
    /**
     * SwingWorker.get wraps task failures in an ExecutionException, so the cause's message is
     * preferred; a null message falls back to a generic retry prompt.
     */
    private static String errorMessage(Exception error) { Throwable cause = error.getCause() == null ? error : error.getCause(); return cause.getMessage() == null ? "操作未完成，请重试" : cause.getMessage(); }
    private void execute(Supplier<JsonNode> task, Consumer<JsonNode> done) {
        // Failures in the task, and exceptions thrown by the done callback, land in the catch,
        // which clears busy and loading so the panel is usable again, then reports the message in
        // the status line and in a dialog.
        new SwingWorker<JsonNode, Void>() { @Override protected JsonNode doInBackground() { return task.get(); } @Override protected void done() { try { done.accept(get()); } catch (Exception error) { busy = false; loading = false; controls(); String message = errorMessage(error); status.setText(message); JOptionPane.showMessageDialog(ResumePanel.this, message, "简历与画像", JOptionPane.INFORMATION_MESSAGE); } } }.execute();
    }
}
