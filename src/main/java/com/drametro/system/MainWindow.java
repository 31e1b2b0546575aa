/*
 * Swing client for the local HTTP server at base: two PlatformTab instances, a resume panel and an
 * AI settings tab, which reach the server only through the Http record. Requests run in
 * SwingWorkers through execute(), so the event thread never blocks, and results are applied back
 * on that thread in done(). Each PlatformTab loads its options and stored config once, saves by
 * editing a copy of that config, and polls status and recent deliveries every 1.5 seconds while it
 * is visible.
 */
package com.drametro.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/** The program's window: one tab per delivery platform, the resume catalog and the AI settings. */
public class MainWindow extends JFrame {

    /** Labels for the /options keys other than cities, and for the delivery statuses. */
    private static final Map<String, String> FILTER_LABELS = Map.of("recruitType", "招聘类型");
    /**
     * An unknown status code is shown as it was sent.
     */
    private static final Map<String, String> STATUS_LABELS = Map.of("DELIVERED", "已投递", "ALREADY_APPLIED", "已投过",
            "PREVIEW", "预演", "FAILED", "失败", "LIMIT", "达到上限", "UNCONFIRMED", "未确认");

    private final Http http;
    /**
     * Shared by the AI tab and the resume panel, which is handed this area's setText.
     */
    private final JTextArea persona = new JTextArea(8, 40);

    /** A combo entry; toString supplies the shown text. */
    private record Choice(String code, String name) { @Override public String toString() { return name; } }

    public MainWindow(String base) {
        super("DrameTro");
        // One ObjectMapper both writes request bodies and reads replies.
        http = new Http(base, HttpClient.newHttpClient(), new ObjectMapper());
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("牛客", new PlatformTab("nowcoder"));
        tabs.addTab("应届生求职网", new PlatformTab("yingjiesheng"));
        // The resume panel gets the same Http, the persona setter and an empty callback.
        ResumePanel resumes = new ResumePanel(base, http, persona::setText, () -> { });
        resumes.setBorder(new EmptyBorder(12, 12, 12, 12));
        tabs.addTab("简历", resumes);
        tabs.addTab("AI 话术", aiTab());
        setContentPane(tabs);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 720);
        setLocationRelativeTo(null);
        // The resume list is loaded only after the frame has been set up.
        resumes.refresh();
    }

    /**
     * The local server's JSON answers: {@code data} when {@code success}, else an exception with
     * {@code message}. The body is read whatever the HTTP status, so a 402 keeps its message.
     */
    private record Http(String base, HttpClient client, ObjectMapper mapper) implements ResumePanel.Api {
        @Override
        public JsonNode request(String method, String path, Object body) {
            HttpResponse<String> response;
            try {
                // A null body sends no body at all; any other value is written as JSON.
                HttpRequest.BodyPublisher payload = body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body));
                HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60))
                        .header("Content-Type", "application/json").method(method, payload).build();
                // The 60-second timeout covers the whole exchange; connection and interrupt errors
                // become an IllegalStateException with a readable message.
                response = client.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("请求已中断");
            } catch (Exception error) {
                throw new IllegalStateException("无法连接本地服务：" + error.getMessage());
            }
            JsonNode reply;
            try {
                reply = mapper.readTree(response.body());
            } catch (Exception error) {
                // A body that is not JSON reads as an empty object, which has no success field and
                // so falls through to the HTTP status message.
                reply = mapper.createObjectNode();
            }
            // Only an explicit true success returns normally, and the caller gets data, which is a
            // missing node when the reply has none.
            if (reply.path("success").asBoolean()) return reply.path("data");
            String message = reply.path("message").asText("");
            throw new IllegalStateException(message.isBlank() ? "请求失败（HTTP " + response.statusCode() + "）" : message);
        }
    }

    /** Runs the request off the Swing thread; a failure shows its message in a dialog. */
    private void execute(Supplier<JsonNode> task, Consumer<JsonNode> done) {
        new SwingWorker<JsonNode, Void>() {
            @Override protected JsonNode doInBackground() { return task.get(); }
            @Override protected void done() {
                try {
                    done.accept(get());
                } catch (Exception error) {
                    // SwingWorker.get wraps the task's exception in an ExecutionException, and its
                    // cause holds the server's message.
                    Throwable cause = error.getCause() == null ? error : error.getCause();
                    JOptionPane.showMessageDialog(MainWindow.this, cause.getMessage(), "DrameTro", JOptionPane.WARNING_MESSAGE);
                }
            }
        }.execute();
    }

    /** One delivery platform: settings, run buttons, the run's log and its recent deliveries. */
    private final class PlatformTab extends JPanel {
        private final String api;
        private final JTextField keywords = new JTextField(40);
        private final CityPicker cities = new CityPicker();
        /**
         * load fills this map with one combo per options key other than cities, in the order the
         * server sent them.
         */
        private final Map<String, JComboBox<Choice>> filters = new LinkedHashMap<>();
        private final JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        private final JCheckBox dryRun = new JCheckBox("预演（只记录，不投递）");
        private final JButton save = new JButton("保存设置");
        private final JButton start = new JButton("开始投递");
        private final JButton stop = new JButton("停止");
        private final JButton browser = new JButton("打开浏览器处理");
        private final JButton clear = new JButton("清空记录");
        private final JLabel state = new JLabel();
        private final JLabel note = new JLabel();
        private final JTextArea log = new JTextArea(14, 0);
        private final DefaultTableModel deliveries = new DefaultTableModel(new Object[] {"时间", "状态", "岗位", "公司", "原因"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        /**
         * Null until load runs; save stays disabled until then, because saveConfig copies it.
         */
        private ObjectNode config;
        /**
         * Read and written only on the event thread, by the timer, poll and done, so it needs no
         * lock.
         */
        private boolean polling;

        PlatformTab(String platform) {
            super(new BorderLayout(0, 8));
            // All of this tab's requests go under /api/ plus the platform key, such as
            // /api/nowcoder/status.
            api = "/api/" + platform;
            setBorder(new EmptyBorder(12, 12, 12, 12));
            JPanel form = new JPanel();
            form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
            JPanel words = new JPanel(new BorderLayout(8, 0));
            words.add(new JLabel("关键词（逗号或空格分隔）"), BorderLayout.WEST);
            words.add(keywords, BorderLayout.CENTER);
            filterRow.add(new JLabel("城市"));
            filterRow.add(cities);
            filterRow.add(dryRun);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
            for (JComponent item : List.of(save, start, stop, browser, clear, state, note)) buttons.add(item);
            form.add(words);
            form.add(filterRow);
            form.add(buttons);
            for (JComponent row : List.of(words, filterRow, buttons)) row.setAlignmentX(LEFT_ALIGNMENT);
            add(form, BorderLayout.NORTH);
            log.setEditable(false);
            log.setLineWrap(true);
            JTable table = new JTable(deliveries);
            table.getColumnModel().getColumn(0).setPreferredWidth(140);
            table.getColumnModel().getColumn(4).setPreferredWidth(260);
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(log), new JScrollPane(table));
            split.setResizeWeight(0.5);
            add(split, BorderLayout.CENTER);

            // Disabled until both the options and the stored config have arrived.
            save.setEnabled(false);
            save.addActionListener(event -> saveConfig());
            // Each button polls right after the server answers, so the new state shows without
            // waiting for the timer.
            start.addActionListener(event -> execute(() -> http.request("POST", api + "/start", null), data -> poll()));
            stop.addActionListener(event -> execute(() -> http.request("POST", api + "/stop", null), data -> poll()));
            browser.addActionListener(event -> execute(() -> http.request("POST", "/api/" + platform + "/browser/show", null), data -> poll()));
            clear.addActionListener(event -> {
                if (JOptionPane.showConfirmDialog(this, "清空本平台的投递记录？清空后已投过的岗位可能再次投递。", "清空记录", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
                // The note shows the count the server returns as the number of cleared rows.
                execute(() -> http.request("DELETE", api + "/deliveries", null), data -> { note.setText("已清空 " + data.asInt() + " 条记录"); poll(); });
            });
            // Options and config are fetched one after the other in a single worker, and load runs
            // only when both requests succeed.
            execute(() -> {
                ObjectNode both = http.mapper().createObjectNode();
                both.set("options", http.request("GET", api + "/options", null));
                both.set("config", http.request("GET", api + "/config", null));
                return both;
            }, both -> load(both.path("options"), (ObjectNode) both.path("config")));
            // Polls only while the tab is on screen, one request pair at a time.
            new Timer(1500, event -> { if (isShowing() && !polling) poll(); }).start();
        }

        private void load(JsonNode options, ObjectNode stored) {
            config = stored;
            List<String> words = new ArrayList<>();
            stored.path("keywords").forEach(word -> words.add(word.asText("")));
            // Keywords are joined with a full-width comma, which saveConfig's split accepts again.
            keywords.setText(String.join("，", words));
            cities.load(options.path("cities"), stored);
            // Every options key but cities becomes a combo, added before the 预演 box.
            options.properties().forEach(entry -> {
                if (entry.getKey().equals("cities")) return;
                JComboBox<Choice> combo = new JComboBox<>();
                entry.getValue().forEach(option -> {
                    // A missing code or name reads as an empty string.
                    Choice choice = new Choice(option.path("code").asText(""), option.path("name").asText(""));
                    combo.addItem(choice);
                    // A combo whose stored code matches no option keeps its first item selected.
                    if (choice.code().equals(stored.path(entry.getKey()).asText(""))) combo.setSelectedItem(choice);
                });
                filters.put(entry.getKey(), combo);
                // Inserting at the count minus one keeps 预演 last. With 城市, the picker and 预演 in
                // the row, the label goes to index 2 and then the combo to index 3, both before
                // 预演.
                filterRow.add(new JLabel(FILTER_LABELS.getOrDefault(entry.getKey(), entry.getKey())), filterRow.getComponentCount() - 1);
                filterRow.add(combo, filterRow.getComponentCount() - 1);
            });
            dryRun.setSelected(stored.path("dryRun").asBoolean());
            filterRow.revalidate();
            save.setEnabled(true);
        }

        /** The edited fields go into the fetched config, so the fields this tab does not show are kept. */
        private void saveConfig() {
            // Edits go into a deep copy, so a failed save leaves config as it was last stored.
            ObjectNode edited = config.deepCopy();
            ArrayNode words = edited.putArray("keywords");
            // Example: 'java, 后端；测试' splits into java, 后端 and 测试; a leading separator gives an
            // empty first piece, which isBlank drops.
            for (String word : keywords.getText().split("[,，、;；\\s]+")) if (!word.isBlank()) words.add(word);
            // putArray replaces the old array, so cities holds exactly the picker's selection.
            ArrayNode chosen = edited.putArray("cities");
            cities.selectedCities().forEach(chosen::add);
            filters.forEach((key, combo) -> edited.put(key, ((Choice) combo.getSelectedItem()).code()));
            edited.put("dryRun", dryRun.isSelected());
            // On success, the server's reply becomes the base for later saves.
            execute(() -> http.request("PUT", api + "/config", edited), data -> { config = (ObjectNode) data; note.setText("设置已保存"); });
        }

        private void poll() {
            polling = true;
            new SwingWorker<JsonNode[], Void>() {
                @Override protected JsonNode[] doInBackground() {
                    // Status and deliveries are fetched in sequence; if either request fails,
                    // neither is shown.
                    return new JsonNode[] {http.request("GET", api + "/status", null), http.request("GET", api + "/deliveries?limit=50", null)};
                }
                @Override protected void done() {
                    // Cleared before get, so a failed poll does not block later ones.
                    polling = false;
                    try {
                        // get() is called twice but returns the same finished array both times.
                        show(get()[0], get()[1]);
                    } catch (Exception error) {
                        Throwable cause = error.getCause() == null ? error : error.getCause();
                        state.setText(cause.getMessage());
                    }
                }
            }.execute();
        }

        private void show(JsonNode status, JsonNode recent) {
            // The state label joins the run state with the logged-in and waiting notes, for
            // example '投递中 · 已登录'.
            String run = status.path("state").asText("");
            // Start is enabled only when idle and stop only when running, so STOPPING disables
            // both.
            start.setEnabled("IDLE".equals(run));
            stop.setEnabled("RUNNING".equals(run));
            browser.setEnabled(status.path("waitingForBrowser").asBoolean());
            state.setText(switch (run) { case "RUNNING" -> "投递中"; case "STOPPING" -> "正在停止"; default -> "空闲"; }
                    + (status.path("loggedIn").asBoolean() ? " · 已登录" : "")
                    + (status.path("waitingForBrowser").asBoolean() ? " · 等待在浏览器中处理" : ""));
            List<String> lines = new ArrayList<>();
            status.path("logs").forEach(line -> lines.add(line.asText("")));
            String text = String.join("\n", lines);
            // Rewriting the same text would jump the scroll position on every poll.
            if (!text.equals(log.getText())) { log.setText(text); log.setCaretPosition(text.length()); }
            // The table is rebuilt from the latest 50 rows on every poll.
            deliveries.setRowCount(0);
            recent.forEach(row -> deliveries.addRow(new Object[] {row.path("createdAt").asText(""),
                    STATUS_LABELS.getOrDefault(row.path("status").asText(""), row.path("status").asText("")),
                    row.path("jobName").asText(""), row.path("company").asText(""), row.path("reason").asText("")}));
        }
    }

    /** Mode, endpoint, key, model and persona; 保存 keeps the other fields of the fetched config. */
    private JPanel aiTab() {
        // Index 0 is platform and index 1 is custom; the load below relies on that order.
        JComboBox<Choice> mode = new JComboBox<>(new Choice[] {
                new Choice("platform", "平台 AI（需激活卡密）"), new Choice("custom", "自己的接口（OpenAI 兼容）")});
        JTextField baseUrl = new JTextField(40);
        JPasswordField apiKey = new JPasswordField(40);
        JTextField model = new JTextField(40);
        JButton save = new JButton("保存");
        JLabel note = new JLabel();
        persona.setLineWrap(true);
        persona.setWrapStyleWord(true);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new EmptyBorder(16, 16, 16, 16));
        String[] labels = {"模式", "接口地址", "API Key", "模型", "话术背景"};
        JComponent[] fields = {mode, baseUrl, apiKey, model, new JScrollPane(persona)};
        for (int row = 0; row < labels.length; row++) {
            GridBagConstraints at = new GridBagConstraints();
            at.gridy = row;
            at.insets = new Insets(4, 4, 4, 8);
            at.anchor = GridBagConstraints.NORTHWEST;
            form.add(new JLabel(labels[row]), at);
            at.gridx = 1;
            at.weightx = 1;
            // Only the last row, the persona area, fills both ways and takes the spare height.
            at.fill = row == labels.length - 1 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
            at.weighty = row == labels.length - 1 ? 1 : 0;
            form.add(fields[row], at);
        }
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        actions.add(save);
        actions.add(note);
        GridBagConstraints at = new GridBagConstraints();
        at.gridx = 1;
        at.gridy = labels.length;
        at.anchor = GridBagConstraints.WEST;
        form.add(actions, at);

        // A one-element array lets the lambdas replace the config once it has been fetched.
        ObjectNode[] config = new ObjectNode[1];
        // Save stays disabled until the config has loaded, because the listener copies config[0].
        save.setEnabled(false);
        execute(() -> http.request("GET", "/api/ai/config", null), data -> {
            config[0] = (ObjectNode) data;
            // A missing mode goes through the platform, as the resume analysis reads it.
            mode.setSelectedIndex("custom".equals(data.path("mode").asText("")) ? 1 : 0);
            baseUrl.setText(data.path("baseUrl").asText(""));
            apiKey.setText(data.path("apiKey").asText(""));
            model.setText(data.path("model").asText(""));
            persona.setText(data.path("persona").asText(""));
            save.setEnabled(true);
        });
        save.addActionListener(event -> {
            ObjectNode edited = config[0].deepCopy();
            // The selected Choice supplies its code, not the name the combo shows.
            edited.put("mode", ((Choice) mode.getSelectedItem()).code());
            edited.put("baseUrl", baseUrl.getText().strip());
            // The key is read from the password field's char array and stripped like the other
            // fields; persona is saved without stripping.
            edited.put("apiKey", new String(apiKey.getPassword()).strip());
            edited.put("model", model.getText().strip());
            edited.put("persona", persona.getText());
            // A reply that is not an object leaves the edited copy as the new base.
            execute(() -> http.request("PUT", "/api/ai/config", edited), data -> { config[0] = data.isObject() ? (ObjectNode) data : edited; note.setText("已保存"); });
        });
        return form;
    }
}
