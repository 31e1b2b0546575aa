package com.drametro.liepin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.RequirementFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 猎聘筛选条件「eduLevel」拼装 —— 纯函数。
 *
 * <p>从筛选选项 JSON 的 {@code educations} 数组（各元素含 {code,name}）读出 <b>名称 → 编码</b>，
 * 按我的文化程度挑出同档编码，再拼到搜索 URL 上。
 *
 * <h3>调用方契约</h3>
 * {@code pick(options, myDegree)} 返回 null ⇒ 该档未被提供 ⇒ 不带 eduLevel（保守）。
 */
final class LiepinEduLevel {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** 过滤阈值：我的档位 rank ≤ 此值才值得过滤。 */
    private static final int MAX_RANK_TO_FILTER = 3;

    private LiepinEduLevel() {}

    /** 我的档位是否需要（并值得）过滤：仅 rank∈[1, MAX_RANK_TO_FILTER]（且 rank 必须能解析）。 */
    static boolean worthFiltering(String myDegree) {
        int rank = RequirementFilter.rankOfDegree(myDegree);
        return rank >= 1 && rank <= MAX_RANK_TO_FILTER;
    }

    /**
     * 解析筛选选项 JSON → <b>名称 → 编码</b>。取 {@code educations} 数组各元素的 {code,name}。
     * 解析失败 / 缺字段 → 不收录（pick 据此为 null ⇒ 不带，保守）。
     */
    static Map<String, String> parseOptions(String optionsJson) {
        Map<String, String> out = new LinkedHashMap<>();
        if (optionsJson == null || optionsJson.isBlank()) return out;
        try {
            JsonNode root = MAPPER.readTree(optionsJson);
            // findValue searches the whole tree and takes the first "educations" field at any
            // depth, so the array need not sit at the root.
            JsonNode edu = root.findValue("educations");
            if (edu == null || !edu.isArray()) return out;
            for (JsonNode n : edu) {
                String code = n.path("code").asText("").trim();
                String name = n.path("name").asText("").trim();
                // On a duplicate name the later code wins, but the entry keeps its first position
                // in iteration order.
                if (!code.isEmpty() && !name.isEmpty()) out.put(name, code);
            }
        } catch (Exception ignored) {
            // 解析失败：返回已收集到的选项
        }
        return out;
    }

    /**
     * 把我的文化程度解析为猎聘档位编码。返回与我同档的选项编码，<b>否则 null（不带、保守）</b>。
     */
    static String pick(Map<String, String> options, String myDegree) {
        int mine = RequirementFilter.rankOfDegree(myDegree);
        // A rank below 1 means the degree could not be ranked, so no option is picked.
        if (mine < 1 || options == null) return null;
        for (Map.Entry<String, String> e : options.entrySet()) {
            // The first option in JSON order with the same rank wins.
            if (RequirementFilter.rankOfDegree(e.getKey()) == mine) return e.getValue();
        }
        return null;
    }

    /** 在搜索 URL 拼上 {@code eduLevel=<code>}；已含 eduLevel / URL 或 code 为 null → 原样返回（不带）。 */
    static String withEduLevel(String baseUrl, String code) {
        // An existing eduLevel is never replaced or doubled.
        if (baseUrl == null || code == null || baseUrl.contains("eduLevel=")) return baseUrl;
        // For example, "/s" with code "c" becomes "/s?eduLevel=c", and "/s?k=1" becomes
        // "/s?k=1&eduLevel=c".
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + "eduLevel=" + code;
    }
}
