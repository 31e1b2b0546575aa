/*
 * Immutable profile record with nested improvement entries; nothing is checked on construction,
 * and only validate() enforces length and count limits, throwing IllegalArgumentException at the
 * first violation.
 */
package com.drametro.resume;

import java.util.List;

/**
 * 简历画像
 */
public record ResumeProfile(
        String summary,
        List<String> suitableRoles,
        List<String> skills,
        List<String> strengths,
        List<Improvement> improvements,
        List<String> missingInformation,
        String persona
) {
    /**
     * 简历改进建议
     */
    public record Improvement(
            String priority,
            String issue,
            String evidence,
            String suggestion,
            String example
    ) {
    }

    /**
     * 验证简历画像
     * （边界条件）
     */
    public void validate() {
        // Lengths are String.length(), so limits count UTF-16 units.
        bounded(summary, 1800, true);
        bounded(persona, 4000, true);
        // Lists may be empty but not null, and each element must be non-blank and at most 800
        // characters.
        list(suitableRoles, 12);
        list(skills, 30);
        list(strengths, 12);
        list(missingInformation, 15);
        // Unlike the other lists, improvements must hold 1 to 15 items.
        if (improvements == null || improvements.isEmpty() || improvements.size() > 15) {
            invalid();
        }
        for (Improvement item : improvements) {
            if (item == null) {
                invalid();
            }
            bounded(item.priority(), 20, true);
            bounded(item.issue(), 500, true);
            // Evidence and example may be blank but not null.
            bounded(item.evidence(), 900, false);
            bounded(item.suggestion(), 1400, true);
            bounded(item.example(), 1400, false);
        }
    }

    private static void list(List<String> items, int max) {
        // invalid() always throws, so forEach never runs on a null list.
        if (items == null || items.size() > max) {
            invalid();
        }
        items.forEach(item -> bounded(item, 800, true));
    }

    private static void bounded(String value, int max, boolean required) {
        // With required true, "   " fails as blank; with required false, "" passes.
        if (value == null || value.length() > max || (required && value.isBlank())) {
            invalid();
        }
    }

    private static void invalid() {
        // Every failure throws this same message, so callers cannot tell which field failed.
        throw new IllegalArgumentException("AI 返回的画像格式不完整，请重试或更换模型");
    }
}
