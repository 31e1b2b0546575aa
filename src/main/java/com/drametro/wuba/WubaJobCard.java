/*
 * Turns one scraped 58.com listing, given as a map of raw string fields, into a JobCard for the
 * delivery pipeline. fromFields runs each field through clean, splits the title into district and
 * job name, strips the query from the link, and gets the HR id from the URL-encoded zpim field via
 * userIdFrom. The industry is taken from the category field, and the four HR getters always return
 * null.
 */
package com.drametro.wuba;

import com.drametro.delivery.JobCard;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 一条 58 招聘卡片。{@code bossId} 取自 zpim 中的 userid；{@link #getBossName()} 等 HR 信息恒为 {@code null}。
 */
@Data
public class WubaJobCard implements JobCard {

    /**
     * Captures the digits of a quoted userid value, with spaces allowed around the colon; for
     * example {"userid" : "8812"} yields 8812.
     */
    private static final Pattern USER_ID = Pattern.compile("\"userid\"\\s*:\\s*\"(\\d+)\"");

    private String jobId;     // infoid
    private String bossId;    // zpim 里的 userid，缺失为 null
    private String jobName;   // title 里 "区|职位" 的职位部分
    private String areaDistrict;
    private String cityName;
    private String salaryDesc;
    private String brandName; // company
    private String category;  // cate，当作行业
    private String jobDegree; // xueli
    private String jobExperience; // jingyan
    private String jobUrl;    // 脱 query 的岗位页地址
    private String postDescription;
    private boolean applied;  // btn 里出现"已申请/已投递"

    @Override
    public String getIndustryName() {
        return category;
    }

    @Override
    public String getBossName() {
        return null;
    }

    @Override
    public String getBossTitle() {
        return null;
    }

    @Override
    public String getBrandScaleName() {
        return null;
    }

    @Override
    public String getBossActiveTimeDesc() {
        return null;
    }

    /** 从一条卡片数据组装；infoid 缺失返回 null。 */
    static WubaJobCard fromFields(Map<String, Object> f, String cityName) {
        // Each field is cast to String, so a non-string value throws ClassCastException; only a
        // missing or blank infoid makes the method return null.
        String id = clean((String) f.get("infoid"));
        if (id == null) {
            return null;
        }
        WubaJobCard c = new WubaJobCard();
        c.setJobId(id);
        c.setCityName(cityName);
        String title = clean((String) f.get("title"));
        if (title != null) { // "区|职位"
            int bar = title.indexOf('|');
            // Splits only when the bar sits at index 1 to 11: "朝阳|销售" has the bar at 2, giving
            // district 朝阳 and job 销售. A leading bar or one at index 12 or later leaves the whole
            // title as the job name.
            if (bar > 0 && bar < 12) {
                c.setAreaDistrict(clean(title.substring(0, bar)));
                c.setJobName(clean(title.substring(bar + 1)));
            } else {
                c.setJobName(title);
            }
        }
        c.setSalaryDesc(clean((String) f.get("salary")));
        c.setBrandName(clean((String) f.get("company")));
        c.setCategory(clean((String) f.get("cate")));
        c.setJobDegree(clean((String) f.get("xueli")));
        c.setJobExperience(clean((String) f.get("jingyan")));
        String href = clean((String) f.get("href"));
        if (href != null) {
            int q = href.indexOf('?');
            // A query starting at index 0, or no query at all, keeps the href as it is.
            c.setJobUrl(q > 0 ? href.substring(0, q) : href);
        }
        // zpim 含 {"userid":...}，作为 HR 身份
        c.setBossId(userIdFrom((String) f.get("zpim")));
        String btn = clean((String) f.get("btn"));
        // A missing button text counts as not applied.
        c.setApplied(btn != null && (btn.contains("已申请") || btn.contains("已投递")));
        return c;
    }

    /** 从 URL 编码的 zpim 串里抽 {"userid":"…"}；缺失返回 null。 */
    static String userIdFrom(String zpim) {
        if (zpim == null || zpim.isBlank()) {
            return null;
        }
        try {
            // Decodes first, then takes the first userid match.
            Matcher m = USER_ID.matcher(URLDecoder.decode(zpim, StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String clean(String s) {
        if (s == null) {
            return null;
        }
        String t = s.replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
        return t.isEmpty() ? null : t;
    }
}
