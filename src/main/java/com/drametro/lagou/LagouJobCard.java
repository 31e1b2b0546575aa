/*
 * Turns the JSON embedded in a Lagou search results page into job cards. parse reads the tree with
 * the shared MAPPER, walks down to positionResult, takes the reported total and passes each result
 * entry to from. from maps fields through text, which returns null for blank values, and cleans
 * the description with plain. Bad input never throws out of parse: it yields an empty or partial
 * page.
 */
package com.drametro.lagou;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.JobCard;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 从拉勾搜索结果页的 <code>__NEXT_DATA__</code> 提取职位卡片。
 *
 * <p>注意：搜索结果路径 props.pageProps.initData.content.positionResult.result。</p>
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class LagouJobCard implements JobCard {

    /**
     * One mapper is shared by every parse call, and only readTree is used on it, so no per-call
     * configuration is needed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String jobId;
    private String bossId;
    private String jobName;
    private String cityName;
    private String areaDistrict;
    private String salaryDesc;
    private String jobExperience;
    private String jobDegree;
    private String brandName;
    private String industryName;
    private String brandScaleName;
    private String postDescription;   // HTML 转纯文本
    private String jobUrl;

    /**
     * These three always return null, because no field of the job JSON is mapped to them.
     */
    @Override public String getBossName() { return null; }
    @Override public String getBossTitle() { return null; }
    @Override public String getBossActiveTimeDesc() { return null; }

    /** 一页解析结果。 */
    record Page(List<LagouJobCard> cards, int total) {
    }

    /**
     * Null or blank input gives an empty page with total 0. Missing keys along the path chain give
     * missing nodes rather than exceptions, so the total falls to 0 and the loop runs zero times.
     * Malformed JSON fails in readTree and also returns an empty page.
     */
    static Page parse(String nextDataJson) {
        List<LagouJobCard> out = new ArrayList<>();
        int total = 0;
        if (nextDataJson == null || nextDataJson.isBlank()) {
            return new Page(out, 0);
        }
        try {
            JsonNode positionResult = MAPPER.readTree(nextDataJson).path("props").path("pageProps")
                    .path("initData").path("content").path("positionResult");
            // The total is the server's count and is set before the loop, so it survives a later
            // failure and can exceed cards.size().
            total = positionResult.path("totalCount").asInt(0);
            for (JsonNode j : positionResult.path("result")) {
                LagouJobCard c = from(j);
                // Entries without a usable id are dropped, so out can be shorter than result.
                if (c != null) {
                    out.add(c);
                }
            }
        } catch (Exception ignored) {
            // 结构异常返回已收集部分
        }
        return new Page(out, total);
    }

    /** 单条职位 JSON 转卡片；缺少 positionId 或为 0 时返回 null。 */
    static LagouJobCard from(JsonNode j) {
        String id = text(j, "positionId");
        // text has already trimmed the id, so a value such as " 0 " is rejected as well.
        if (id == null || "0".equals(id)) {
            return null;
        }
        LagouJobCard c = new LagouJobCard();
        c.setJobId(id);
        c.setBossId(text(j, "publisherId"));
        c.setJobName(text(j, "positionName"));
        c.setCityName(text(j, "city"));
        c.setAreaDistrict(text(j, "district"));
        c.setSalaryDesc(text(j, "salary"));
        c.setJobExperience(text(j, "workYear"));
        c.setJobDegree(text(j, "education"));
        String full = text(j, "companyFullName");
        // Blank values come back from text as null, so an empty full name also falls back to the
        // short name.
        c.setBrandName(full != null ? full : text(j, "companyShortName"));
        c.setIndustryName(text(j, "industryField"));
        c.setBrandScaleName(text(j, "companySize"));
        c.setPostDescription(plain(text(j, "positionDetail")));
        c.setJobUrl("https://www.lagou.com/wn/jobs/" + id + ".html");
        return c;
    }

    /** HTML → 纯文本（剥标签、&nbsp;、折叠空白）。 */
    static String plain(String html) {
        if (html == null) {
            return null;
        }
        // <br> must become a newline before tags are stripped, or line breaks are lost. For
        // example, "a<br/>&nbsp;<br>b" becomes "a\n \nb" and then "a\nb".
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ")
                .replaceAll("[ \\t]+", " ")
                .replaceAll("\\n\\s*\\n+", "\n")
                .trim();
        // Markup-only input such as "<p></p>" ends up empty and is returned as null, which matches
        // how text treats blanks.
        return s.isEmpty() ? null : s;
    }

    /**
     * This returns the trimmed text, or null for a missing, JSON null or blank value. Numbers come
     * back in their text form, so 12345 becomes "12345".
     */
    private static String text(JsonNode n, String f) {
        JsonNode v = n.path(f);
        if (v.isMissingNode() || v.isNull()) {
            return null;
        }
        String s = v.asText("").trim();
        return s.isEmpty() ? null : s;
    }
}
