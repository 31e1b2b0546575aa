/*
 * Runs the real YingjieshengService against the YingjieshengSite of a SiteStub started once per
 * class and stopped after all tests, with the stub's browser arguments passed in through
 * browser.args. One test makes two runs on consecutive days: the first must wait for login and for
 * a challenge on the search, then deliver until the daily limit while logging the jobs it skips;
 * the second adds a cities list and a company-size range to the same config. Results are checked
 * both in the stored deliveries and in the jobs the site recorded as applied.
 */
package com.drametro.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.drametro.yingjiesheng.YingjieshengProperties.YingjieshengConfig;
import com.drametro.yingjiesheng.YingjieshengService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.SiteStub;
import stubs.YingjieshengSite;

/** 应届生求职网 runs through the real service against the site's stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class YingjieshengRunTest {

    static final SiteStub SITE;

    static {
        try {
            SITE = SiteStub.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void browser(DynamicPropertyRegistry registry) {
        registry.add("browser.args", () -> String.join(",", SITE.browserArgs()));
    }

    @AfterAll
    static void stopSite() {
        SITE.stop();
    }

    @Autowired
    YingjieshengService service;

    @Test
    void runWaitsForLoginAppliesUntilTheLimitThenHonoursCitiesAndCompanySize() throws Exception {
        YingjieshengSite site = SITE.yingjiesheng;
        service.clearDeliveries();
        YingjieshengConfig config = new YingjieshengConfig();
        config.setKeywords(List.of("开发"));
        config.setCity("北京");
        service.saveConfig(config);
        // The next search meets a challenge, so the run must log that it waits for manual
        // verification and hold until passChallenge.
        site.challengeNextSearch();
        assertNull(((DeliveryService<?>) service).launch());
        await(() -> service.status().isWaitingForBrowser());
        assertFalse(service.status().isLoggedIn());
        // The run waits for the browser while not logged in; completing the login on the site lets
        // it go on to the search.
        site.completeLogins();
        // The search meets the security check: the run waits for it, then reads the list.
        await(() -> logs().contains("等待手动验证"));
        site.passChallenge();
        await(() -> service.status().getState() == RunStatus.RunState.IDLE);

        String logs = logs();
        assertTrue(logs.contains("数据开发工程师 · 远帆数据（转载岗位，要去原网站投）"), logs);
        assertTrue(logs.contains("（城市不符（上海））") && logs.contains("（城市不符（深圳））"), logs);
        // 1004 is applied on the site; the fourth application meets the daily limit and ends the run.
        assertEquals(Map.of("1001", DeliveryStatus.DELIVERED, "1004", DeliveryStatus.ALREADY_APPLIED,
                "1005", DeliveryStatus.DELIVERED, "1007", DeliveryStatus.DELIVERED,
                "1008", DeliveryStatus.LIMIT), statuses());
        // The site's applied set holds 1004, which it already had and the service filed
        // ALREADY_APPLIED, but not 1008, which was filed LIMIT.
        assertEquals(Set.of("1001", "1004", "1005", "1007"), site.appliedJobs());

        // The next day, with a cities list and 100-1000 people: Shenzhen and the sizes outside are skipped.
        site.newDay();
        // The same config object is changed and saved again, so the keyword and the single city
        // from the first run stay set.
        config.setCities(List.of("北京", "上海"));
        config.setMinCompanySize(100);
        config.setMaxCompanySize(1000);
        service.saveConfig(config);
        assertNull(((DeliveryService<?>) service).launch());
        await(() -> service.status().getState() == RunStatus.RunState.IDLE);
        logs = logs();
        assertTrue(logs.contains("（城市不符（深圳））"), logs);
        assertTrue(logs.contains("企业规模 50-150人 不在所选人数范围内")
                && logs.contains("企业规模 10000人以上 不在所选人数范围内"), logs);
        // 1002 was not applied on the first day and 1008 met the limit there, so these two go out
        // now and the applied set grows by exactly them.
        assertEquals(DeliveryStatus.DELIVERED, statuses().get("1002"));
        assertEquals(DeliveryStatus.DELIVERED, statuses().get("1008"));
        assertEquals(Set.of("1001", "1002", "1004", "1005", "1007", "1008"), site.appliedJobs());
        service.clearDeliveries();
    }

    private String logs() {
        return String.join("\n", service.status().getLogs());
    }

    /** The newest record of each job. */
    private Map<String, DeliveryStatus> statuses() {
        Map<String, DeliveryStatus> statuses = new TreeMap<>();
        // recentDeliveries is newest first, so putIfAbsent keeps each job's newest status; the
        // TreeMap orders entries by job id.
        service.recentDeliveries(100).forEach(d -> statuses.putIfAbsent(d.getJobId(), d.getStatus()));
        return statuses;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms; after 90 s it fails with the run's logs in the message.
        for (long end = System.currentTimeMillis() + 90_000; !condition.getAsBoolean(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; logs:\n" + logs());
            }
        }
    }
}
