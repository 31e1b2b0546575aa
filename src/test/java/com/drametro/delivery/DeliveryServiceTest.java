/*
 * Exercises the DeliveryService template through TestService, a subclass whose site is a scripted
 * card list plus a per-card outcome function, while the real DeliveryMapper stores results under
 * platform "test". The RunCoordinator and the mocked LicenseService and EntitlementService are
 * fields of the test instance handed to every TestService built in setUp, so a test can stub them
 * or hold a coordinator slot between calls. Runs are launched asynchronously: runToEnd polls the
 * status until it is IDLE, and statuses reads back the stored outcome of each job id.
 */
package com.drametro.delivery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.drametro.browser.HumanVerification.PausedRun;
import com.drametro.license.EntitlementService;
import com.drametro.license.LicenseService;
import com.drametro.nowcoder.NowcoderJobCard;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.playwright.Page;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The run template: its refusals, a failed or paused delivery, the coordinator and the score rules. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DeliveryServiceTest {

    @Autowired
    DeliveryMapper mapper;
    @Autowired
    ObjectMapper objectMapper;

    /**
     * JUnit creates a new test instance per test method, so every test gets a fresh coordinator
     * and slots held in one test never block another.
     */
    private final RunCoordinator coordinator = new RunCoordinator();
    /**
     * An unstubbed Mockito mock returns false from boolean methods and 0 from int methods, which
     * is what makes start() refuse until a test stubs isAllowed.
     */
    private final LicenseService license = mock(LicenseService.class);
    private final EntitlementService entitlements = mock(EntitlementService.class);
    private TestService service;

    @BeforeEach
    void setUp() {
        service = new TestService();
        // Stored deliveries outlive a test, so they are cleared first and statuses() sees only
        // this test's rows.
        service.clearDeliveries();
        // A non-blank keyword is set so launch() passes its keyword check unless a test blanks it.
        service.config.setKeywords(List.of("Java"));
    }

    @Test
    void startRefusesInOrder() {
        // start() refuses on the licence first and then on the entitlement for this platform's
        // display name; launch() skips both and checks keywords, cities and the coordinator, each
        // refusal coming back as a message instead of a run.
        assertThat(service.start()).isEqualTo("卡密未激活或已失效，请先激活");
        when(license.isAllowed()).thenReturn(true);
        assertThat(service.start()).isEqualTo("当前授权不包含「测试」投递");

        // A keyword list holding only whitespace counts as no keyword.
        service.config.setKeywords(List.of(" "));
        assertThat(service.launch()).isEqualTo("请先填写搜索关键词");
        service.config.setKeywords(List.of("Java"));
        // cityCode passes the name through unchanged, and an unknown city is refused with its name
        // in the message.
        service.config.setCities(List.of("mars"));
        assertThat(service.launch()).isEqualTo("城市「mars」无法识别，请重新选择城市");
        service.config.setCities(null);
        // While an exclusive task holds the coordinator, launch refuses and names that task; the
        // slot lives only as long as this test instance.
        coordinator.acquire("简历分析");
        assertThat(service.launch()).isEqualTo("“简历分析”正在运行，请先停止或等待完成");
    }

    @Test
    void aFailedDeliveryIsFiledAndThePauseAfterApplyingEndsTheRunUnconfirmed() throws Exception {
        // Job 1's delivery throws: the run must file it FAILED, put the exception message in the
        // logs and still go on to deliver job 2.
        service.cards = List.of(card("1", "Java", "北京", "1000人"), card("2", "Java", "北京", "1000人"));
        service.outcome = c -> switch (c.getJobId()) {
            case "1" -> throw new IllegalStateException("boom");
            default -> new DeliveryOutcome(DeliveryStatus.DELIVERED, null);
        };
        runToEnd();
        assertThat(statuses()).isEqualTo(Map.of("1", "FAILED", "2", "DELIVERED"));
        assertThat(String.join("\n", service.status().getLogs())).contains("boom");

        service.clearDeliveries();
        // A PausedRun marked afterAction stops the run after the apply step, so job 1 is filed
        // UNCONFIRMED, job 2 is never reached, and the platform's coordinator slot is released.
        service.outcome = c -> {
            throw new PausedRun("等待平台人工验证").afterAction();
        };
        runToEnd();
        assertThat(statuses()).isEqualTo(Map.of("1", "UNCONFIRMED"));
        assertThat(coordinator.activePlatforms()).isEmpty();
    }

    @Test
    void coordinatorLetsPlatformsRunTogetherButNotBesideExclusiveTasks() {
        // acquire returns null when the slot is granted and otherwise the name of the holder that
        // blocks it. Two platforms may run together, but the same platform twice, or an exclusive
        // task while a platform runs, is refused; once all is released, an exclusive task such as
        // 软件更新 blocks every other task and platform.
        assertThat(coordinator.acquire("nowcoder")).isNull();
        assertThat(coordinator.acquire("yingjiesheng")).isNull();
        assertThat(coordinator.acquire("nowcoder")).isEqualTo("nowcoder");
        assertThat(coordinator.acquire("简历分析")).isEqualTo("nowcoder");
        assertThat(coordinator.activePlatforms()).containsExactly("nowcoder", "yingjiesheng");
        coordinator.release("nowcoder");
        coordinator.release("yingjiesheng");
        assertThat(coordinator.acquire("软件更新")).isNull();
        assertThat(coordinator.acquire("简历管理")).isEqualTo("软件更新");
        assertThat(coordinator.acquire("nowcoder")).isEqualTo("软件更新");
    }

    @Test
    void scoreRulesSumWordsAndRejectBlockedOrLowCards() {
        PlatformConfig.ScoreRules rules = new PlatformConfig.ScoreRules();
        // Default ScoreRules with no words configured let any card pass.
        assertThat(new JobScorer(rules).score(card("1", "Java", "北京", null)).isPass()).isTrue();
        // With Java=3, Spring=2 and Go=5, the card matches Java in its name and Spring in its
        // description but not Go, so it scores 3 + 2 = 5: rejected against a pass score of 6,
        // passed at 5, and rejected by a blocked word whatever its score.
        rules.setWords(Map.of("Java", 3, "Spring", 2, "Go", 5));
        rules.setPassScore(6);
        NowcoderJobCard card = card("1", "Java开发", "北京", null);
        card.setPostDescription("熟悉 Spring");
        assertThat(new JobScorer(rules).score(card)).extracting("pass", "score", "reason")
                .containsExactly(false, 5, "匹配分 5 低于 6");
        rules.setPassScore(5);
        assertThat(new JobScorer(rules).score(card).isPass()).isTrue();
        rules.setBlockedWords(List.of("Spring"));
        assertThat(new JobScorer(rules).score(card).getReason()).isEqualTo("命中屏蔽词「Spring」");
    }

    private void runToEnd() throws InterruptedException {
        assertThat(service.launch()).isNull();
        // Waits at most 100 × 100 ms = 10 s for the asynchronous run to return to IDLE before the
        // final assertion fails it.
        for (int i = 0; i < 100 && service.status().getState() != RunStatus.RunState.IDLE; i++) {
            Thread.sleep(100);
        }
        assertThat(service.status().getState()).isEqualTo(RunStatus.RunState.IDLE);
    }

    private Map<String, String> statuses() {
        Map<String, String> out = new java.util.HashMap<>();
        // Only rows of platform "test" are read; if a job id had two rows, the later one in the
        // list would overwrite the earlier in the map.
        mapper.selectList(new LambdaQueryWrapper<Delivery>().eq(Delivery::getPlatform, "test"))
                .forEach(d -> out.put(d.getJobId(), d.getStatus().name()));
        return out;
    }

    private static NowcoderJobCard card(String id, String name, String city, String scale) {
        NowcoderJobCard card = new NowcoderJobCard();
        card.setJobId(id);
        card.setJobName(name);
        card.setCityName(city);
        card.setBrandName("公司" + id);
        card.setBrandScaleName(scale);
        return card;
    }

    /** The template with a scripted site: its cards and the outcome of delivering each. */
    private class TestService extends DeliveryService<NowcoderJobCard> {
        /**
         * Returned by config(); tests change it directly, since setUp builds a new service and
         * config each time.
         */
        final PlatformConfig config = new PlatformConfig();
        final PlatformOptions options = new PlatformOptions("nowcoder-options.json", objectMapper);
        List<NowcoderJobCard> cards = List.of(card("1", "Java", "北京", "1000人"));
        Function<NowcoderJobCard, DeliveryOutcome> outcome = c -> new DeliveryOutcome(DeliveryStatus.DELIVERED, null);

        TestService() {
            // The coordinator and both mocks are the enclosing test's fields, so test methods stub
            // and inspect exactly what this service uses.
            super(mapper, null, DeliveryServiceTest.this.coordinator, null, license,
                    DeliveryServiceTest.this.entitlements);
        }

        @Override
        protected String platform() {
            return "test";
        }

        @Override
        protected String displayName() {
            return "测试";
        }

        @Override
        protected PlatformConfig config() {
            return config;
        }

        @Override
        protected String validate(PlatformConfig config) {
            return null;
        }

        @Override
        protected PlatformOptions cityOptions() {
            return options;
        }

        @Override
        protected String cityCode(String city) {
            return city;
        }

        @Override
        protected String searchUrl(String cityCode, String keyword, PlatformConfig config) {
            return keyword;
        }

        @Override
        protected LoginResult ensureLogin(PlatformConfig config, ProgressListener listener, BooleanSupplier stop) {
            return LoginResult.LOGGED_IN;
        }

        @Override
        protected void collect(String keyword, String searchUrl, DeliveryCity city, PlatformConfig config,
                               int maxCards, ProgressListener listener, BooleanSupplier stop,
                               CardConsumer<NowcoderJobCard> consumer) {
            // The stop flag is checked before each card, so a run that pauses or is stopped is fed
            // no further cards.
            for (NowcoderJobCard card : cards) {
                if (stop.getAsBoolean()) {
                    return;
                }
                consumer.accept(card, null);
            }
        }

        @Override
        protected FilterResult filter(NowcoderJobCard card, PlatformConfig config) {
            // Maps the scorer's verdict to the template's filter result, carrying the score on
            // both pass and reject.
            ScoreResult score = new JobScorer(config.getScoreRules()).score(card);
            return score.isPass() ? FilterResult.pass(score.getScore())
                    : FilterResult.reject(score.getReason(), score.getScore());
        }

        @Override
        protected DeliveryOutcome deliver(NowcoderJobCard card, Page page, PlatformConfig config,
                                          ProgressListener listener, BooleanSupplier stop) {
            // Whatever function the test installed decides each card, including throwing to
            // produce a failed delivery.
            return outcome.apply(card);
        }
    }
}
