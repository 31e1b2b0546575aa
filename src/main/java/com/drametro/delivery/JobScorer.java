package com.drametro.delivery;

import java.util.Map;
import java.util.Objects;

/** Scores a card's job name and description by the user's word rules. */
public class JobScorer {

    private final PlatformConfig.ScoreRules rules;

    public JobScorer(PlatformConfig.ScoreRules rules) {
        this.rules = rules == null ? new PlatformConfig.ScoreRules() : rules;
    }

    public ScoreResult score(JobCard card) {
        String text = Objects.toString(card.getJobName(), "") + "\n"
                + Objects.toString(card.getPostDescription(), "");
        for (String word : rules.getBlockedWords()) {
            if (word != null && !word.isBlank() && text.contains(word.strip())) {
                return new ScoreResult(false, 0, "命中屏蔽词「" + word.strip() + "」");
            }
        }
        int score = 0;
        for (Map.Entry<String, Integer> rule : rules.getWords().entrySet()) {
            if (!rule.getKey().isBlank() && rule.getValue() != null && text.contains(rule.getKey().strip())) {
                score += rule.getValue();
            }
        }
        if (score < rules.getPassScore()) {
            return new ScoreResult(false, score, "匹配分 " + score + " 低于 " + rules.getPassScore());
        }
        return new ScoreResult(true, score, null);
    }
}
