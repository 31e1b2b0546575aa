package com.drametro.nowcoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametro.browser.BrowserManager;
import com.drametro.delivery.ProgressListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.SiteStub;

class NowcoderDriverTest {

    private static final ProgressListener QUIET = new ProgressListener() {
        public void onProgress(String text) { }
        public void verificationRequired(String url) { }
        public void waitingForBrowser(boolean waiting) { }
        public boolean takeBrowserRequest() { return false; }
    };

    @Test
    void cardsOfBothListPagesAreParsedUpToMaxCards() throws Exception {
        SiteStub site = SiteStub.start(0);
        BrowserManager.BrowserProperties properties = new BrowserManager.BrowserProperties();
        properties.setHeadless(true);
        properties.setArgs(site.browserArgs());
        BrowserManager browser = new BrowserManager(properties, "nowcoder-driver-test");
        try {
            List<NowcoderJobCard> cards = new ArrayList<>();
            new NowcoderDriver(browser).processKeyword(NowcoderDriver.searchUrl("Java"), "Java", 8, QUIET,
                    () -> false, (card, page) -> cards.add(card));

            // Six cards a page, so eight come from both pages.
            assertEquals(8, cards.size());
            NowcoderJobCard first = cards.getFirst();
            assertEquals("校招", first.getRecruitType());
            assertEquals("Java后端开发工程师", first.getJobName());
            assertEquals("北京", first.getCityName());
            assertEquals("本科", first.getJobDegree());
            assertEquals("2026届", first.getJobExperience());
            assertEquals("星河科技", first.getBrandName());
            assertEquals("互联网", first.getIndustryName());
            assertEquals("500-999人", first.getBrandScaleName());
            assertTrue(first.getJobUrl().startsWith("https://www.nowcoder.com/jobs/detail/" + first.getJobId()));
            assertFalse(first.isExternal());
            assertTrue(cards.get(2).isExternal());
            NowcoderJobCard intern = cards.get(4);
            assertEquals("实习", intern.getRecruitType());
            assertEquals("广州", intern.getCityName());
        } finally {
            browser.close();
            site.stop();
        }
    }
}
