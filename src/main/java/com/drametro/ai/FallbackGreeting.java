/*
 * Turns a fixed greeting template into a message for one job card. The template may hold several
 * variants, one per line. Both entry points split the template into non-blank lines and prefer a
 * variant whose fixed wording is absent from the first recent messages. They then fill the
 * {公司}/{岗位} placeholders. render also makes sure the text names the job: it first rewrites generic
 * references in place and only otherwise prepends a random lead. A null or blank template comes
 * back unchanged, and all randomness comes from ThreadLocalRandom.
 */
package com.drametro.ai;

import com.drametro.delivery.JobCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 固定话术的填充 + 去重（由 {@link GreetingService} 调用）：
 * 填公司/岗位占位 → 避开最近用过的措辞 → 模板未点名岗位时注入一条具体引子。
 */
final class FallbackGreeting {

    private FallbackGreeting() {
    }

    // ---- 模板改写：按岗位内容轻度改写打招呼话术（无 AI，纯模板）----

    private static final Pattern LEADING_HELLO = Pattern.compile("^(您好|你好)[！!，,。.\\s]*");
    private static final String[] LEADS_FULL = {
            "看到{公司}在招{岗位}，",
            "注意到{公司}的{岗位}岗位，",
            "{公司}的{岗位}这个岗位我很关注，",
    };
    private static final String[] LEADS_JOB = {
            "看到贵司在招{岗位}，",
            "注意到{岗位}这个岗位，",
    };

    /**
     * 固定话术（有多版就先随机选一版）填充 + 避开近期措辞：确保点名岗位并带一条具体引子。
     * 话术为空时原样返回。
     */
    static String render(String sayHi, JobCard card, List<String> recent) {
        if (sayHi == null || sayHi.isBlank()) {
            return sayHi;
        }
        String chosen = pickVariant(variants(sayHi), recent);
        String company = card == null ? null : clean(card.getBrandName());
        String job = card == null ? null : clean(card.getJobName());
        boolean hasPlaceholder = chosen.contains("{公司}") || chosen.contains("{岗位}");
        String text = fill(chosen, company, job);
        // A placeholder template is left as filled, since its placeholders already hold the names
        // or the generic words. So is the text when the job is unknown or when it already contains
        // the company or job name literally.
        if (hasPlaceholder || job == null || mentions(text, company, job)) {
            return text;
        }
        // 未点名岗位：先把"这个岗位/贵公司"等换成具体名；换不了才注入一条引子。
        String named = nameGenericRefs(text, company, job);
        if (!named.equals(text)) {
            return named;
        }
        // Every lead ends with a comma so it joins straight onto the body; the company leads are
        // used only when a company name is known.
        String lead = fill(pick(company != null ? LEADS_FULL : LEADS_JOB), company, job);
        Matcher hello = LEADING_HELLO.matcher(text);
        return hello.find() ? hello.group(1) + "，" + lead + text.substring(hello.end()) : lead + text;
    }

    /**
     * 固定话术的渲染版：{@code \n} 分隔的多版里避开近期措辞随机选一版，只填公司/岗位占位，不注入引子。
     */
    static String renderFixed(String sayHi, JobCard card, List<String> recent) {
        if (sayHi == null || sayHi.isBlank()) {
            return sayHi;
        }
        String chosen = pickVariant(variants(sayHi), recent);
        return fill(chosen, card == null ? null : clean(card.getBrandName()),
                card == null ? null : clean(card.getJobName()));
    }

    private static final Pattern GENERIC_JOB =
            Pattern.compile("(这个|该|此|贵)(岗位|职位)");
    private static final Pattern GENERIC_COMPANY =
            Pattern.compile("贵(公司|司)");

    /** 模板没点名岗位时，把"这个岗位/该职位/贵公司"就地换成具体名，不丢原意（所以优于前置引子）。 */
    static String nameGenericRefs(String text, String company, String job) {
        String out = text;
        Matcher j = GENERIC_JOB.matcher(out);
        // Only the first generic job reference is rewritten, e.g. "对这个岗位很感兴趣" with job "数据分析"
        // becomes "对数据分析这个岗位很感兴趣".
        if (job != null && j.find()) {
            out = out.substring(0, j.start()) + job + "这个" + j.group(2) + out.substring(j.end());
        }
        // Matches against the already rewritten string, because the job replacement may have
        // shifted offsets.
        Matcher c = GENERIC_COMPANY.matcher(out);
        if (company != null && c.find()) {
            out = out.substring(0, c.start()) + company + out.substring(c.end());
        }
        return out;
    }

    /** 话术变体列表：{@code \n} 分隔的多版（一版就一个），空行忽略。 */
    static List<String> variants(String sayHi) {
        List<String> out = new ArrayList<>();
        for (String line : sayHi.split("\\R")) {
            String t = line.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        // Keeps the list non-empty so callers can always index it.
        return out.isEmpty() ? List.of(sayHi.trim()) : out;
    }

    /**
     * 选一版话术：在"未用过"的版本里随机；全都用过才在全部里随机。
     */
    private static String pickVariant(List<String> variants, List<String> recent) {
        // A single variant is returned without consulting the recent list.
        if (variants.size() == 1) {
            return variants.get(0);
        }
        List<String> fresh = new ArrayList<>();
        for (String v : variants) {
            // Placeholders are filled with empty strings so only the fixed wording is compared: its
            // pieces between placeholders must appear in order, whatever company or job an earlier
            // message named.
            String core = GreetingService.normalize(fill(v, "", ""));
            // Splits on the placeholders and joins the quoted pieces with ".*". "我对{岗位}很感兴趣"
            // yields a probe that matches any normalized recent text containing "我对" followed
            // later by "很感兴趣".
            Pattern probe = Pattern.compile(Arrays.stream(v.split("\\{公司}|\\{岗位}"))
                    .map(piece -> Pattern.quote(GreetingService.normalize(piece))).collect(Collectors.joining(".*")));
            // Only the first max(1, n-1) recent entries are checked, e.g. two entries for three
            // variants. So with several variants, at least one variant can still count as unused.
            // A variant whose fixed wording normalizes to nothing is never marked used.
            boolean used = recent != null && !core.isEmpty()
                    && recent.stream().limit(Math.max(1, variants.size() - 1))
                    .anyMatch(r -> probe.matcher(GreetingService.normalize(r)).find());
            if (!used) {
                fresh.add(v);
            }
        }
        // When every variant is marked used, the choice falls back to all of them.
        List<String> pool = fresh.isEmpty() ? variants : fresh;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    private static boolean mentions(String text, String company, String job) {
        return (company != null && text.contains(company))
                || (job != null && text.contains(job));
    }

    private static String fill(String template, String company, String job) {
        // Null values fall back to generic words; pickVariant passes empty strings to drop the
        // placeholders.
        return template
                .replace("{公司}", company == null ? "贵司" : company)
                .replace("{岗位}", job == null ? "这个岗位" : job);
    }

    private static String pick(String[] options) {
        return options[ThreadLocalRandom.current().nextInt(options.length)];
    }

    /**
     * Blank names become null so they count as unknown and fall back to the generic words.
     */
    private static String clean(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
