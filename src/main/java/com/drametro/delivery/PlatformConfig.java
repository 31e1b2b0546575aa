/*
 * Holds the settings a platform run reads: search keywords, one city or a list of cities, a
 * company size range, word-based scoring rules, and limits on login waiting and cards per search.
 * Lombok generates the getters and setters, and every collection starts non-null except cities.
 */
package com.drametro.delivery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** The settings every platform shares, stored as JSON. */
@Data
public class PlatformConfig {
    private List<String> keywords = new ArrayList<>();
    private String city = "";
    /** Null means not set; the single city field applies then. */
    private List<String> cities;
    /** Zero on both bounds means no company size filter. */
    private int minCompanySize;
    private int maxCompanySize;
    private ScoreRules scoreRules = new ScoreRules();
    private int loginTimeoutMinutes = 10;
    /** Cards taken from one search. */
    private int maxCards = 30;
    /**
     * The window's 预演 box writes this flag; its label says such a run only records and does not
     * deliver.
     */
    private boolean dryRun;

    /** Word points over job name and description, blocked words, and the score needed to pass. */
    @Data
    public static class ScoreRules {
        private Map<String, Integer> words = new LinkedHashMap<>();
        private List<String> blockedWords = new ArrayList<>();
        private int passScore;
    }
}
