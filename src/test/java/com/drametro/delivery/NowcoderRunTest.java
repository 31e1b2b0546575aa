/*
 * Drives full Nowcoder runs through the real NowcoderService and web routes against the
 * NowcoderSite of a SiteStub started once per class, whose browser arguments become the
 * application's browser.args property before the context starts. One test walks a sequence that
 * builds on its own earlier steps: a first run waits for login and delivers up to the limit, a run
 * on the next day skips jobs already delivered, a dry run waits on the security check, and a last
 * run is stopped through its route. Each run starts asynchronously and await polls its status
 * until the expected state.
 */
package com.drametro.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametro.nowcoder.NowcoderProperties;
import com.drametro.nowcoder.NowcoderService;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.NowcoderSite;
import stubs.SiteStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NowcoderRunTest {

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
        // The supplier is read when the property is resolved, joining the arguments into one
        // comma-separated value.
        registry.add("browser.args", () -> String.join(",", SITE.browserArgs()));
    }

    @Autowired
    NowcoderService service;
    @Autowired
    TestRestTemplate rest;

    @Test
    void runLogsInDeliversUntilTheLimitAndPausesOnTheSecurityCheck() throws Exception {
        NowcoderSite site = SITE.nowcoder;
        service.clearDeliveries();
        configure(false, "Java", 0);
        assertNull(launch());
        // With no login yet the run waits for the browser; showing it through the route lets the
        // site complete the login, and while the run is active the running route lists nowcoder.
        await(() -> service.status().isWaitingForBrowser());
        assertFalse(service.status().isLoggedIn());
        assertEquals(true, rest.postForObject("/api/nowcoder/browser/show", null, Map.class).get("success"));
        assertTrue(rest.getForObject("/api/delivery/running", String.class).contains("\"key\":\"nowcoder\""));
        assertTrue(site.completeLogins() > 0);
        await(() -> service.status().getState() == RunStatus.RunState.IDLE);

        // Four deliverable cards a page: the fifth delivery is on page 2, the sixth meets the limit.
        // Each is confirmed in the real overlay, not on the apply button's positioned bar.
        List<String> logs = service.status().getLogs();
        // statuses() lists records oldest first, so the LIMIT outcome is the last of the six.
        assertEquals(List.of(DeliveryStatus.DELIVERED, DeliveryStatus.DELIVERED, DeliveryStatus.DELIVERED,
                DeliveryStatus.DELIVERED, DeliveryStatus.DELIVERED, DeliveryStatus.LIMIT), statuses());
        assertTrue(logs.stream().anyMatch(l -> l.contains("官网直投岗位，要去企业官网自己填表")), logs::toString);
        assertTrue(logs.stream().anyMatch(l -> l.contains("招聘类型不符（实习）")), logs::toString);
        assertTrue(logs.stream().anyMatch(l -> l.contains("第 2 页")), logs::toString);
        // Six apply requests in all: five DELIVERED plus the one answered with the limit.
        assertEquals(6, site.applyRequests());
        // recentDeliveries is newest first, so getLast is the first job delivered.
        Delivery first = service.recentDeliveries(100).getLast();
        assertEquals(List.of("Java后端开发工程师", "星河科技", "北京"),
                List.of(first.getJobName(), first.getCompany(), first.getCity()));

        // The next day: delivered jobs are skipped, the rest go out once.
        site.newDay();
        assertNull(launch());
        await(() -> service.status().getState() == RunStatus.RunState.IDLE);
        // The second day adds three deliveries to the first day's five: 8 DELIVERED records with 8
        // distinct job ids, and 6 + 3 = 9 apply requests.
        List<String> delivered = service.recentDeliveries(100).stream()
                .filter(d -> d.getStatus() == DeliveryStatus.DELIVERED).map(Delivery::getJobId).toList();
        assertEquals(8, delivered.size());
        assertEquals(8, delivered.stream().distinct().count());
        // The skip message is matched from character 9 of each log line, past a prefix of that
        // width.
        assertTrue(service.status().getLogs().stream().anyMatch(l -> l.startsWith("已投递过，跳过", 9)));
        assertEquals(9, site.applyRequests());

        // A dry run on a keyword that meets the security check waits for it, then applies nowhere;
        // companies over 999 people are skipped.
        configure(true, "验证", 999);
        assertNull(launch());
        // The session from the earlier runs is still logged in; this time the wait is for the
        // security check, which ends once the site marks it solved.
        await(() -> service.status().isWaitingForBrowser());
        assertTrue(service.status().isLoggedIn());
        site.solveSecurityCheck();
        await(() -> service.status().getState() == RunStatus.RunState.IDLE);
        // Four cards reach the delivery step and are filed PREVIEW; with a maximum of 999 people a
        // 1000-9999 company is skipped, and no apply request is sent, leaving the count at 9.
        assertEquals(4, service.recentDeliveries(100).stream()
                .filter(d -> d.getStatus() == DeliveryStatus.PREVIEW).count(), service.status().getLogs()::toString);
        assertTrue(service.status().getLogs().stream().anyMatch(l -> l.contains("企业规模 1000-9999人 不在所选人数范围内")));
        assertEquals(9, site.applyRequests());

        // The stop route ends a run.
        assertNull(launch());
        // Stopped through the HTTP route right after launch; the last log line must report the
        // stop.
        rest.postForObject("/api/nowcoder/stop", null, Map.class);
        await(() -> service.status().getState() == RunStatus.RunState.IDLE);
        assertTrue(service.status().getLogs().getLast().endsWith("已停止"));
        service.clearDeliveries();
    }

    /** start() past the licence (launch is DeliveryService's, not inherited outside this package). */
    private String launch() {
        return ((DeliveryService<?>) service).launch();
    }

    private void configure(boolean dryRun, String keyword, int maxCompanySize) {
        // Each call saves a whole new config, so nothing from the previous call carries over and
        // the recruit type is always 校招.
        NowcoderProperties.NowcoderConfig config = new NowcoderProperties.NowcoderConfig();
        config.setKeywords(List.of(keyword));
        config.setRecruitType("校招");
        config.setDryRun(dryRun);
        config.setMaxCompanySize(maxCompanySize);
        service.saveConfig(config);
    }

    private List<DeliveryStatus> statuses() {
        // Reversed so the list runs oldest first.
        return service.recentDeliveries(100).reversed().stream().map(Delivery::getStatus).toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms and fails with "timed out" once 90 s have passed.
        long deadline = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }
}
