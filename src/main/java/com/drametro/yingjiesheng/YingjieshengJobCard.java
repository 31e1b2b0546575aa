/*
 * Turns a search response JSON body into job cards that implement the shared JobCard interface.
 * parseList walks resultbody.searchData.joblist.items and hands each item to parse, which maps its
 * fields onto a card. Along the way, splitArea breaks the area string into city and district, and
 * text reduces every field to a trimmed string or null. extractJobId separately pulls the numeric
 * id out of a detail-page link.
 */
package com.drametro.yingjiesheng;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.JobCard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 应届生职位（从搜索结果 JSON 抽取）。
 * jobId 来自 resultbody.searchData.joblist.items[].jobid。
 * recruiterId 即招聘方账号 ID（hrUid），
 * 对应 {@link com.drametro.delivery.JobCard#getBossId()}。
 */
@Data
public class YingjieshengJobCard implements JobCard {

    /**
     * One static reader is shared by every call; ObjectMapper can be reused across threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** 从详情页链接抽职位 id：/jobdetail/{id}.html 或 ?jobid={id} */
    private static final Pattern JOB_ID =
            Pattern.compile("/jobdetail/(\\d+)\\.html|[?&]jobid=(\\d+)");

    private String jobId;
    /** 招聘方账号 ID（hrUid），即通用 bossId。 */
    private String recruiterId;
    private String jobName;
    private String salaryDesc;
    private String cityName;
    private String areaDistrict;
    private String jobExperience;
    /** 学历要求（degree）。 */
    private String jobDegree;
    private String brandName;
    private String industryName;
    private String brandScaleName;
    private String bossName;
    private String bossTitle;
    /** 招聘方在线状态（hrActiveStatus）。 */
    private String bossActiveTimeDesc;
    private String jobUrl;
    private String postDescription;
    /** 是否转载职位。 */
    private boolean reprint;
    /** 是否已投递。 */
    private boolean applied;
    private boolean cityMatchedByPlatform;

    /** 招聘方账号（hrUid）作为 bossId。 */
    @Override
    public String getBossId() {
        return recruiterId;
    }

    /** 解析搜索响应：resultbody.searchData.joblist.items 即职位列表。 */
    public static List<YingjieshengJobCard> parseList(String body) {
        List<YingjieshengJobCard> cards = new ArrayList<>();
        if (body == null || body.isBlank()) return cards;
        try {
            // path() never throws on absent keys: a missing level yields a MissingNode, which
            // iterates as empty, so a body without this structure gives an empty list.
            JsonNode items = MAPPER.readTree(body)
                    .path("resultbody").path("searchData").path("joblist").path("items");
            for (JsonNode item : items) {
                YingjieshengJobCard card = parse(item);
                // Items without a usable jobid are dropped, so the list can be shorter than items.
                if (card != null) cards.add(card);
            }
        } catch (Exception ignore) {
            // 解析失败返回空列表即可
        }
        return cards;
    }

    /** 单条 item → 卡片；无 jobid 或 jobid 为 "0" 视为无效。 */
    static YingjieshengJobCard parse(JsonNode item) {
        String jobId = text(item, "jobid");
        // The "0" check runs on the trimmed text, so " 0 " is rejected too.
        if (jobId == null || "0".equals(jobId)) return null;
        YingjieshengJobCard card = new YingjieshengJobCard();
        card.setJobId(jobId);
        card.setRecruiterId(text(item, "hrUid"));
        card.setJobName(text(item, "jobname"));
        card.setSalaryDesc(text(item, "providesalary"));
        splitArea(card, text(item, "jobarea"));
        card.setJobExperience(text(item, "workyear"));
        card.setJobDegree(text(item, "degree"));
        card.setBrandName(text(item, "coname"));
        String industry = text(item, "coIndustryText");
        // Industry falls back to indtype when coIndustryText is missing or blank.
        card.setIndustryName(industry != null ? industry : text(item, "indtype"));
        card.setBrandScaleName(text(item, "cosize"));
        card.setBossName(text(item, "hrName"));
        card.setBossTitle(text(item, "hrPosition"));
        card.setBossActiveTimeDesc(text(item, "hrActiveStatus"));
        card.setPostDescription(text(item, "jobDescribe"));
        // The link uses the /jobdetail/{id}.html form that extractJobId's first alternative
        // matches.
        card.setJobUrl("https://q.yingjiesheng.com/jobdetail/" + jobId + ".html");
        // reprint is true when isReprintJob is "1" or when reprintFromUrl holds any non-blank
        // value.
        card.setReprint("1".equals(text(item, "isReprintJob"))
                || text(item, "reprintFromUrl") != null);
        // A numeric 1 also matches, since text renders it as "1"; any other value, or no value,
        // means false.
        card.setApplied("1".equals(text(item, "isapply")));
        return card;
    }

    /** jobarea 形如 "北京-海淀区" → cityName/areaDistrict；无细分区时 areaDistrict 为 null。 */
    static void splitArea(YingjieshengJobCard card, String area) {
        if (area == null) return;
        int dash = area.indexOf('-');
        // dash > 0 makes a leading dash count as no separator. "北京-海淀区" gives dash 2, city "北京"
        // and district "海淀区", and "北京-" gives a null district. Only the first dash splits, so
        // "A-B-C" gives district "B-C".
        if (dash > 0) {
            card.setCityName(area.substring(0, dash).trim());
            String district = area.substring(dash + 1).trim();
            card.setAreaDistrict(district.isEmpty() ? null : district);
        } else {
            // With no usable dash, the whole trimmed string becomes the city and areaDistrict is
            // left unset.
            card.setCityName(area.trim());
        }
    }

    /** 从职位链接抽取 jobId；匹配不到返回 null。 */
    public static String extractJobId(String href) {
        if (href == null) return null;
        Matcher m = JOB_ID.matcher(href);
        // find searches anywhere in href, so both absolute and relative links match, and the first
        // match wins.
        if (!m.find()) return null;
        // Only the group of the alternative that matched is set; "list?page=2&jobid=123" leaves
        // group 1 null and returns group 2, "123".
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** 取文本字段；缺失/null/空串返回 null。 */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.path(field);
        if (v.isMissingNode() || v.isNull()) return null;
        // asText renders numeric nodes as text, so a numeric jobid 123 becomes "123".
        String s = v.asText("").trim();
        return s.isEmpty() ? null : s;
    }
}
