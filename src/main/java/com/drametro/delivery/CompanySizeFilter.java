/*
 * Decides whether a job card's company-size text falls inside the headcount range from the
 * configuration. reject reads the minimum and maximum, lets every card through when both are zero,
 * and otherwise relies on parse to turn the display text into [lower, upper] bounds. Text that
 * parse cannot read is rejected rather than passed.
 */
package com.drametro.delivery;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Company size policy taken from the user's configuration.
 */
public final class CompanySizeFilter {

    private static final String NUMBER = "(\\d+(?:\\.\\d+)?)(万)?";
    private static final Pattern RANGE =
            Pattern.compile("^" + NUMBER + "[-~至到]" + NUMBER + "人?$");
    private static final Pattern SINGLE =
            Pattern.compile("^" + NUMBER + "人?(以下|以内|以上|及以上|及以下|\\+)?$");

    private CompanySizeFilter() {
    }

    /** @return rejection reason, or null when the card passes the configured size. */
    public static String reject(JobCard card, PlatformConfig config) {
        int min = config.getMinCompanySize();
        int max = config.getMaxCompanySize();
        if (min == 0 && max == 0) {
            return null;
        }
        long[] range = parse(card.getBrandScaleName());
        if (range == null) {
            return "企业规模未公开或无法识别，已按人数筛选跳过";
        }
        // The lower bound must reach min, and a max of zero or less means no upper limit. For
        // example, "100-499人" with min 100 and max 500 passes, while an open-ended "1000人以上" has
        // an upper bound of Long.MAX_VALUE and fails any positive max.
        if (range[0] >= min && (max <= 0 || range[1] <= max)) {
            return null;
        }
        return "企业规模 " + card.getBrandScaleName() + " 不在所选人数范围内";
    }

    /** Convert a platform scale display into uniform [lower, upper] personnel bounds. */
    static long[] parse(String value) {
        if (value == null) {
            return null;
        }
        // NFKC folds full-width digits and symbols. Whitespace and both kinds of comma are then
        // removed, and dash variants are mapped to '-' so the RANGE pattern sees a single
        // separator.
        String compact = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .replaceAll("[\\s,，]", "")
                .replace('—', '-')
                .replace('–', '-')
                .replace('－', '-');
        Matcher range = RANGE.matcher(compact);
        if (range.matches()) {
            String lowerUnit = range.group(2);
            // A unit on only the upper number is copied to the lower one when the lower number is
            // smaller. "1-5万" becomes [10000, 50000], while "500-1万" keeps 500 as plain people,
            // giving [500, 10000].
            if (lowerUnit == null && range.group(4) != null
                    && Double.parseDouble(range.group(1)) < Double.parseDouble(range.group(3))) {
                lowerUnit = range.group(4);
            }
            long lower = number(range.group(1), lowerUnit);
            long upper = number(range.group(3), range.group(4));
            // A reversed range yields null, so reject treats it as unreadable.
            return lower <= upper ? new long[]{lower, upper} : null;
        }
        Matcher single = SINGLE.matcher(compact);
        if (!single.matches()) {
            return null;
        }
        long headcount = number(single.group(1), single.group(2));
        String suffix = single.group(3);
        if (suffix == null) {
            return new long[]{headcount, headcount};
        }
        // A suffix containing 以下, or equal to 以内, bounds the count from above. Every other suffix,
        // including '+', makes it a lower bound.
        return suffix.contains("以下") || suffix.equals("以内")
                ? new long[]{0, headcount}
                : new long[]{headcount, Long.MAX_VALUE};
    }

    private static long number(String digits, String unit) {
        // 万 multiplies the number by 10,000 before rounding, so "1.5万" gives 15000.
        return Math.round(Double.parseDouble(digits) * (unit == null ? 1 : 10_000));
    }
}
