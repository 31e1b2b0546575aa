/*
 * Finds wording repeated across recent greetings by counting character 5-grams over at most the
 * first ten messages. Each message counts each gram only once. Runs of frequent grams inside each
 * message are then extended into phrases, counted per message and ranked by count then length. The
 * top four that don't overlap by substring are returned.
 */
package com.drametro.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 从最近打招呼里找出被反复使用的套话短语。
 *
 * <p>纯子串频率统计，作用局限：只能抓字面套话（"可以发您"、"和您沟通"），
 * 跨词同义改写（"发份简历给您"/"简历随时发你"）抓不到——超出范围宁可漏抓。
 */
final class OverusedPhrases {

    private static final int WINDOW = 10;
    /** N-gram 长度。 */
    private static final int GRAM = 5;
    /** 一个 N-gram 至少在这么多条不同消息里出现才算套话。 */
    private static final int MIN_DOCS = 4;
    private static final int MAX_PHRASES = 4;
    /** 贪心扩展的最大长度，防止把多个相邻套话粘成一整句当成短语。 */
    private static final int MAX_PHRASE_LEN = 16;

    private OverusedPhrases() {
    }

    /**
     * 算法：
     * <ol>
     *   <li>标准化最近 WINDOW 条（去标点空格，太短的跳过）</li>
     *   <li>算每个 GRAM 字 N-gram 的"包含文档数"（多少条消息含它）</li>
     *   <li>不少于 MIN_DOCS 的算候选套话模式</li>
     *   <li>每条消息里贪心扩展最长的候选套话（只要扩展后仍满足 MIN_DOCS）</li>
     *   <li>按出现条数降序选最多 MAX_PHRASES 个，过滤彼此子串（保留排名靠前的）</li>
     * </ol>
     */
    static List<String> find(List<String> recent) {
        // Fewer than MIN_DOCS inputs cannot reach the threshold. Messages dropped as too short
        // later can still leave no qualifying gram, giving an empty list.
        if (recent == null || recent.size() < MIN_DOCS) {
            return List.of();
        }
        // 1. 标准化
        List<String> docs = new ArrayList<>();
        for (String message : recent.subList(0, Math.min(WINDOW, recent.size()))) {
            String n = GreetingService.normalize(message);
            if (n.length() >= GRAM) {
                docs.add(n);
            }
        }
        // 2. doc-级频率（每条消息最多贡献 1 次，避免单条长重复刷结果）
        Map<String, Integer> docFreq = new HashMap<>();
        for (String d : docs) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i + GRAM <= d.length(); i++) {
                String g = d.substring(i, i + GRAM);
                if (seen.add(g)) {
                    docFreq.merge(g, 1, Integer::sum);
                }
            }
        }
        // 3. 候选套话 N-gram（doc-freq ≥ MIN_DOCS），每条消息里贪心扩张最长套话
        Map<String, Integer> phrases = new LinkedHashMap<>();
        for (String d : docs) {
            Set<String> inThisDoc = new HashSet<>();
            int i = 0;
            while (i + GRAM <= d.length()) {
                if (docFreq.getOrDefault(d.substring(i, i + GRAM), 0) < MIN_DOCS) {
                    i++;
                    continue;
                }
                int end = i + GRAM;
                // Each extension step checks only the 5-gram ending at the new character. If
                // "可以发给您" and "以发给您看" both qualify, the phrase grows to "可以发给您看".
                while (end < d.length() && docFreq.getOrDefault(d.substring(end - GRAM + 1, end + 1), 0) >= MIN_DOCS) {
                    end++;
                }
                // Capped at MAX_PHRASE_LEN. Since the scan resumes at end, text past the cap in
                // that run is not sampled again.
                String found = d.substring(i, Math.min(end, i + MAX_PHRASE_LEN));
                inThisDoc.add(found);
                i = end; // 从下一段起步，避免重复采样
            }
            // The set makes each phrase count at most once per message.
            for (String p : inThisDoc) {
                phrases.merge(p, 1, Integer::sum);
            }
        }
        // 4. 排序：出现次数降序，相同就长度降序（长短语覆盖短子串）
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(phrases.entrySet());
        ranked.sort((a, b) -> b.getValue().intValue() != a.getValue().intValue()
                ? b.getValue() - a.getValue() : b.getKey().length() - a.getKey().length());
        // 5. 取前 MAX_PHRASES，并跳过已被高分段覆盖的子串
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : ranked) {
            String p = e.getKey();
            // A lower-ranked phrase that contains or sits inside an already chosen one is skipped.
            if (out.stream().anyMatch(o -> o.contains(p) || p.contains(o))) {
                continue;
            }
            out.add(p);
            if (out.size() >= MAX_PHRASES) {
                break;
            }
        }
        return out;
    }
}
