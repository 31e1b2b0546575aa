/*
 * Holds the fields parsed from one Nowcoder job card and turns raw page text into them. The static
 * extractJobId pulls the numeric id out of a detail link, and isExternalText flags cards that send
 * applicants to the company site. applyTitle, applyTags and applyCompanyInfo each take raw
 * strings, normalise them through clean, and fill fields on this instance. Tags are classified by
 * an ordered chain of checks where the first match wins, so the city ends up as the first pill
 * that nothing else claimed.
 */
package com.drametro.nowcoder;

import com.drametro.delivery.JobCard;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/** 一张牛客卡片解析后的字段。 */
@Data
public class NowcoderJobCard implements JobCard {

    private static final Pattern JOB_ID = Pattern.compile("/jobs/detail/(\\d+)");
    /** pill 里的学历词。 */
    private static final Pattern DEGREE = Pattern.compile("^(博士|硕士|研究生|本科|大专|专科|高中|中专|学历不限)$");
    /** pill 里的经验词：届别/不限、带"年"的经验、"应届"或"在校"。 */
    private static final Pattern EXPERIENCE =
            Pattern.compile("(\\d{4}届|毕业不限|\\d+-\\d+年|\\d+年以[上下]|经验不限|应届|在校)");
    /** 实习周期说明：x天/周、最少x个月、有转正。 */
    private static final Pattern INTERN_ONLY = Pattern.compile("(\\d天/周|最少\\d+个月|有转正)");

    private String jobId;
    private String recruitType;      // 校招 / 实习
    private String jobName;
    private String salaryDesc;
    private String cityName;
    private String jobExperience;
    private String jobDegree;
    private String brandName;
    private String industryName;
    private String brandScaleName;
    private String bossActiveTimeDesc; // 活跃状态
    private String bossName;
    private String bossTitle;
    private String jobUrl;
    private String postDescription;
    /** "直投官网"：要去企业官网自己填表。 */
    private boolean external;

    @Override
    public String getBossId() {
        // Always null, since these cards carry no boss id.
        return null;
    }

    @Override
    public String getAreaDistrict() {
        // Always null; the card keeps only a city name, not a district.
        return null;
    }

    public static String extractJobId(String href) {
        if (href == null) {
            return null;
        }
        Matcher m = JOB_ID.matcher(href);
        return m.find() ? m.group(1) : null;
    }

    /** 把卡片标题 span 拆成招聘类型（校招/实习）与岗位名。 */
    public void applyTitle(String raw) {
        String title = clean(raw);
        if (title == null) {
            return;
        }
        int bar = title.indexOf('|');
        // Only a prefix of one to four characters before '|' counts as the recruit type, e.g.
        // "实习|Java开发" has bar=2 and gives recruitType "实习" and jobName "Java开发"; a bar at 0 or
        // past index 4 leaves the whole title as the job name.
        if (bar > 0 && bar <= 4) {
            this.recruitType = clean(title.substring(0, bar));
            this.jobName = clean(title.substring(bar + 1));
        } else {
            this.jobName = title;
        }
    }

    /** 解析灰色标签行（城市/学历/经验/HR活跃）。 */
    public void applyTags(List<String> rawTags) {
        if (rawTags == null) {
            return;
        }
        for (String raw : rawTags) {
            String tag = clean(raw);
            if (tag == null) {
                continue;
            }
            // Branch order matters: HR status is tested before the interaction words, so "HR今日在线"
            // is kept as activity rather than dropped, and only tags that fall through every check
            // can become the city.
            if (tag.startsWith("HR") || tag.contains("在线") || tag.contains("处理简历")) {
                this.bossActiveTimeDesc = tag;
            } else if (tag.contains("投递") || tag.contains("有人") || tag.startsWith("刚刚") || tag.contains("活跃")) {
                // 互动行：有人投递过 / 刚刚活跃，非城市
            } else if (DEGREE.matcher(tag).matches()) {
                // DEGREE uses matches(), so the whole tag must be a single degree word, while the
                // experience test below uses find() and accepts a partial match such as "2025届毕业".
                this.jobDegree = tag;
            } else if (EXPERIENCE.matcher(tag).find()) {
                // Only the first experience pill is kept; a later one is not taken as the city.
                if (this.jobExperience == null) {
                    this.jobExperience = tag;
                }
            } else if (INTERN_ONLY.matcher(tag).find()) {
                // 纯周期说明（x天/周 / 最少x个月 / 有转正）：丢弃，不当城市
            } else if (this.cityName == null) {
                this.cityName = tag; // 第一个未识别 pill 视作城市
            }
        }
    }

    /** 解析公司信息行：带"人"的为规模，其余第一个为行业。 */
    public void applyCompanyInfo(List<String> raw) {
        if (raw == null) {
            return;
        }
        for (String r : raw) {
            String info = clean(r);
            if (info == null) {
                continue;
            }
            // A tag such as "1000人以上" or "20-99人" is read as company size, and a later size tag
            // overwrites an earlier one; only the first non-size tag is kept as the industry.
            if (info.endsWith("人") || info.contains("人以")) {
                this.brandScaleName = info;
            } else if (this.industryName == null) {
                this.industryName = info;
            }
        }
    }

    public static boolean isExternalText(String cardText) {
        // Looks for either phrase anywhere in the card text; null text gives false.
        return cardText != null
                && (cardText.contains("直投官网") || cardText.contains("直达官网"));
    }

    static String clean(String raw) {
        if (raw == null) {
            return null;
        }
        // Runs of whitespace, including newlines, collapse to one space before trimming, and a
        // blank result becomes null so callers skip it.
        String s = raw.replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? null : s;
    }
}
