/*
 * Builds a short greeting locally from persona facts and the job card, with no model call. compose
 * splits the persona into first-person fact clauses. Up to MAX_TRIES times it then assembles
 * opener, job hook, the top-ranked fact, an optional second fact and a closing. Over-length or
 * duplicate candidates are rejected, and a candidate whose first four normalized characters differ
 * from the first three recent messages is preferred. The recent list feeds fact ranking, closing
 * choice, opener collisions and the duplicate check. All randomness comes from the caller's
 * Random. null means there were no facts or no candidate passed.
 */
package com.drametro.ai;

import com.drametro.delivery.JobCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 本地短句组装器 —— 打招呼的快速通道，不调用任何 LLM。
 *
 * <p>组装逻辑很简单：岗位反应 + 简历若干项事实 + 收尾。
 *
 * <p>本器返回 null 表示"没把握生成像样的一句"，调用方回退到其它通道。
 */
final class LocalGreetingComposer {

    /** 开头寒暄，含空串，避免每句都像广告词。 */
    private static final String[] OPENERS = {
            "您好，", "HR您好，", "你好，", "", "您好呀，", "打扰一下，"
    };

    // 岗位反应：最直接的钩子，点名岗位
    private static final String[] HOOKS_WITH_COMPANY = {
            "看到{公司}在招{岗位}",
            "刚看了{公司}的{岗位}岗位",
            "注意到{公司}这边在招{岗位}",
            "{公司}的{岗位}我挺感兴趣的",
            "想应聘一下{公司}的{岗位}",
    };
    private static final String[] HOOKS_JOB_ONLY = {
            "看到贵司在招{岗位}",
            "{岗位}这个岗位我挺感兴趣的",
            "对{岗位}这个岗位很感兴趣",
            "想了解下{岗位}这个岗位",
    };

    private static final String[] HOOKS_WITH_INDUSTRY = {
            "看到{公司}在做{行业}，{岗位}这块我想试试",
            "{行业}方向一直想进，看到{公司}在招{岗位}",
    };

    // 第二条事实的衔接语气词
    private static final String[] JOINERS = {
            "，也", "，另外", "，还"
    };
    // 专业特殊处理：用"是…的/，学的是…"，不加"也"
    private static final String[] MAJOR_JOINERS = {
            "，学的是", "，本身是"
    };

    // 收尾：探询、请求等
    private static final String[] CLOSINGS = {
            "方便的话想发份简历给您看看。",
            "请问这个岗位还在招吗？",
            "想进一步了解下岗位要求。",
            "有机会的话想和您详细聊聊。",
            "简历和作品可以随时发您。",
            "不知道合不合适，想听听您的意见。",
            "期待您的回复。",
            "可以的话想约个时间聊聊。",
    };

    /**
     * Measured with String.length, i.e. UTF-16 units.
     */
    private static final int MAX_LEN = 90;
    /** 自检失败最多重抽几次。 */
    private static final int MAX_TRIES = 16;

    private LocalGreetingComposer() {
    }

    /**
     * 组装一句打招呼语；返回 null 表示本器把握不足（调用方应走其它通道兜底）。
     * 内部做三道自检：长度上限、与近期相似去重、开头与最近 3 条撞车。
     */
    static String compose(JobCard card, String persona, List<String> recent, Random rnd) {
        List<String> facts = facts(persona, card);
        // Without facts no attempt is made at all.
        if (facts.isEmpty()) {
            return null;
        }
        String company = clean(card == null ? null : card.getBrandName());
        String job = clean(card == null ? null : card.getJobName());
        String industry = clean(card == null ? null : card.getIndustryName());
        Set<String> hotOpeners = hotOpeners(recent);
        String fallbackCandidate = null;

        for (int i = 0; i < MAX_TRIES; i++) {
            String text = once(facts, company, job, industry, card, recent, rnd);
            // Rejected candidates are skipped without becoming the fallback; only the first
            // passing one is kept as fallback.
            if (text.length() > MAX_LEN || GreetingService.isDuplicate(text, recent)) {
                continue;
            }
            if (fallbackCandidate == null) {
                fallbackCandidate = text;
            }
            // Compares the first four normalized characters against the set gathered from the
            // first three recent messages.
            if (!hotOpeners.contains(opener(text))) {
                return text;
            }
        }
        // 所有候选开头都撞车时退而求其次返回第一个合规的；连合规都没有才放弃（null）。
        return fallbackCandidate;
    }

    private static String once(List<String> facts, String company, String job,
            String industry, JobCard card, List<String> recent, Random rnd) {
        StringBuilder sb = new StringBuilder();
        sb.append(OPENERS[rnd.nextInt(OPENERS.length)]);
        // With no job name the sentence goes straight from opener to fact; the hook ends randomly
        // in "。" or "，".
        if (job != null) {
            sb.append(hook(company, job, industry, rnd)).append(rnd.nextBoolean() ? "。" : "，");
        }
        List<String> ranked = rankFacts(facts, card, recent, rnd);
        // ranked is never empty here because compose returned early on no facts.
        sb.append(ranked.get(0));
        if (ranked.size() > 1 && rnd.nextInt(3) > 0) { // 2/3 概率加第二条
            sb.append(joinSecond(ranked.get(1), rnd));
        }
        // 收尾句与前文经常讲同一件事（"了解岗位要求"），换 closing 而不是砍事实
        String textSoFar = sb.toString();
        sb.append("。").append(closing(textSoFar, recent, rnd));
        return sb.toString().replace("，。", "。").replace("。。", "。");
    }

    /** "我是统计专业的" 接 "，学的是统计专业"；普通事实接 "，也xxx"，均去掉事实首词的"我"或"我的情况是"。 */
    static String joinSecond(String second, Random rnd) {
        // "我是统计专业的" gives major "统计专业", then either "，学的是统计专业" or "，本身是统计专业的".
        if (second.startsWith("我是") && second.endsWith("的")) {
            // "我是统计专业的" → "，学的是统计专业" / "，本身是统计专业的"
            String major = second.substring(2, second.length() - 1);
            String joiner = MAJOR_JOINERS[rnd.nextInt(MAJOR_JOINERS.length)];
            return joiner.equals("，学的是") ? joiner + major : joiner + major + "的";
        }
        // "我会Python" becomes "，也会Python"; "我的情况是三年经验" becomes e.g. "，另外三年经验".
        String body = second.replaceFirst("^我(的情况是)?", "");
        return JOINERS[rnd.nextInt(JOINERS.length)] + body;
    }

    /**
     * 收尾句：排除与前文用词重复的（前文已说"了解"/"感兴趣"就不再用同词收尾）
     * 和最近 2 条刚用过的，从剩下里随机；全被排除时退到全集。
     */
    private static String closing(String before, List<String> recent, Random rnd) {
        // Assumes the head of recent holds the latest messages; a closing counts as just used only
        // if one of them ends with it verbatim.
        List<String> lastTwo = recent == null ? List.of() : recent.subList(0, Math.min(2, recent.size()));
        List<String> pool = new ArrayList<>();
        for (String c : CLOSINGS) {
            boolean echoes = (before.contains("了解") && c.contains("了解"))
                    || (before.contains("感兴趣") && c.contains("感兴趣"));
            boolean justUsed = lastTwo.stream().anyMatch(r -> r.endsWith(c));
            if (!echoes && !justUsed) {
                pool.add(c);
            }
        }
        if (pool.isEmpty()) {
            pool = List.of(CLOSINGS);
        }
        return pool.get(rnd.nextInt(pool.size()));
    }

    private static String hook(String company, String job, String industry, Random rnd) {
        // Job-only hooks are always eligible, company hooks need a company, and industry hooks
        // need both. With everything known the pool holds 4+5+2 = 11 entries.
        List<String> pool = new ArrayList<>(List.of(HOOKS_JOB_ONLY));
        if (company != null) {
            pool.addAll(List.of(HOOKS_WITH_COMPANY));
            if (industry != null) {
                pool.addAll(List.of(HOOKS_WITH_INDUSTRY));
            }
        }
        String t = pool.get(rnd.nextInt(pool.size()));
        return t.replace("{公司}", company == null ? "贵司" : company)
                .replace("{岗位}", job)
                .replace("{行业}", industry == null ? "" : industry);
    }

    /** 拆出 persona 里的事实子句（去掉求职意向、薪资待遇等表述，统一成第一人称）。 */
    static List<String> facts(String persona, JobCard card) {
        List<String> out = new ArrayList<>();
        if (persona == null || persona.isBlank()) {
            return out;
        }
        // Splits on Chinese and ASCII commas, periods, semicolons, 、 and newlines.
        // "统计专业，做过两个数据分析项目，期望薪资8k" gives "我是统计专业的" and "我做过两个数据分析项目", and the third clause is
        // dropped by the prefix rule.
        for (String raw : persona.split("[，,。；;、\\n]+")) {
            // A trailing 等 is removed before the length check; clauses outside 2 to 30 characters
            // are dropped.
            String c = raw.trim().replaceAll("等$", "");
            if (c.length() < 2 || c.length() > 30) {
                continue;
            }
            if (c.matches("^(意向|期望|希望|目标城市|求职意向|期待).*")) {
                continue;
            }
            // Drops any clause mentioning salary, benefits or start date wherever the word
            // appears.
            if (c.matches(".*(薪资|待遇|到岗).*")) {
                continue;
            }
            out.add(firstPerson(c));
        }
        return out;
    }

    /** 统一第一人称：已是"我xxx"不动；"xxx专业"→"我是xxx专业的"；"做过/拿过…"→"我…"；"xxx毕业/xx届"→"我是…的"；其余→"我的情况是…"。 */
    static String firstPerson(String clause) {
        if (clause.startsWith("我")) {
            return clause;
        }
        // Checked before the 毕业 rule, so "统计专业毕业" becomes "我是统计专业的" rather than "我是统计专业毕业的".
        if (clause.endsWith("专业") || clause.endsWith("专业毕业")) {
            return "我是" + clause.replaceAll("毕业$", "") + "的";
        }
        if (clause.matches("^(做过|参与过|参加过|负责过|有|会|熟悉|擅长|精通|懂|能|学过|在|曾|拿过|获得).*")) {
            return "我" + clause;
        }
        if (clause.endsWith("毕业") || clause.endsWith("届")) {
            return "我是" + clause + "的";
        }
        // Anything unmatched is wrapped, which joinSecond later strips again.
        return "我的情况是" + clause;
    }

    /** 事实排序：与岗位名和JD的相关度为主，命中近期的扣分（轮换），再靠打乱的随机顺序打破平局。 */
    private static List<String> rankFacts(List<String> facts, JobCard card, List<String> recent, Random rnd) {
        String target = "";
        if (card != null) {
            // Target text is the job name plus at most the first 400 characters of the
            // description.
            target = (card.getJobName() == null ? "" : card.getJobName())
                    + (card.getPostDescription() == null ? "" : card.getPostDescription().substring(0,
                    Math.min(400, card.getPostDescription().length())));
        }
        Set<String> targetGrams = grams(GreetingService.normalize(target));
        Map<String, Integer> score = new HashMap<>();
        for (String f : facts) {
            // Relevance counts shared bigrams capped at 3, doubled, so 0 to 6, and each recent hit
            // costs 3. A fact sharing 5 bigrams and seen once scores min(5,3)*2 - 3 = 3.
            int rel = Math.min(overlap(grams(GreetingService.normalize(f)), targetGrams), 3) * 2;
            // 每命中一条近期消息 -3（近期为空时恒0）：同一事实反复用得越多越沉，自动退化成轮换
            int freshness = -3 * recentUses(f, recent);
            score.put(f, rel + freshness);
        }
        List<String> shuffled = new ArrayList<>(facts); // 先打乱定平局的随机态
        Collections.shuffle(shuffled, rnd);
        shuffled.sort((a, b) -> score.get(b) - score.get(a)); // 稳定排序：同分保持随机
        return shuffled;
    }

    /** 事实的"可识别痕迹"（去掉"我是/我的情况是"前缀和末尾"的"，取前6字）在最近 4 条消息里出现的条数。 */
    private static int recentUses(String fact, List<String> recent) {
        if (recent == null || recent.isEmpty()) {
            return 0;
        }
        // Strips the prefixes and trailing 的 that joinSecond also drops, so "我是统计专业的" probes with
        // "统计专业" as it appears inside sent messages.
        String core = GreetingService.normalize(fact.replaceFirst("^我(是|的情况是)?", "").replaceAll("的$", ""));
        if (core.length() < 3) { // 极短事实无区分度，不参与惩罚
            return 0;
        }
        // At most six characters are compared, and only the first four recent messages are
        // scanned.
        String probe = core.substring(0, Math.min(6, core.length()));
        int n = 0;
        for (String r : recent.subList(0, Math.min(4, recent.size()))) {
            if (GreetingService.normalize(r).contains(probe)) {
                n++;
            }
        }
        return n;
    }

    private static Set<String> grams(String s) {
        Set<String> g = new HashSet<>();
        // Overlapping two-character grams; a string shorter than 2 gives an empty set and so zero
        // overlap.
        for (int i = 0; i + 2 <= s.length(); i++) {
            g.add(s.substring(i, i + 2));
        }
        return g;
    }

    private static int overlap(Set<String> a, Set<String> b) {
        int n = 0;
        for (String x : a) {
            if (b.contains(x)) {
                n++;
            }
        }
        return n;
    }

    private static Set<String> hotOpeners(List<String> recent) {
        Set<String> hot = new HashSet<>();
        if (recent == null) {
            return hot;
        }
        for (String r : recent.subList(0, Math.min(3, recent.size()))) {
            hot.add(opener(r));
        }
        return hot;
    }

    private static String opener(String text) {
        String n = GreetingService.normalize(text);
        // The opener is the first four normalized characters, or the whole text when shorter.
        return n.length() < 4 ? n : n.substring(0, 4);
    }

    private static String clean(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
