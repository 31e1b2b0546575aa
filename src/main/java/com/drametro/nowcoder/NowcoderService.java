/*
 * Fits Nowcoder into the DeliveryService template: the overrides give the platform name, settings,
 * city options and search URL, and hand login, card collection and delivery to NowcoderDriver.
 * Each card goes through filter, which first applies local hard rules (external application, city,
 * recruit type) and then JobScorer with the configured score rules. A card rejected by a local
 * rule gets no score. The public methods serve the config page and log view.
 */
package com.drametro.nowcoder;

import com.drametro.ai.GreetingService;
import com.drametro.browser.BrowserManager;
import com.drametro.delivery.CardConsumer;
import com.drametro.delivery.DeliveryCity;
import com.drametro.delivery.DeliveryMapper;
import com.drametro.delivery.DeliveryOutcome;
import com.drametro.delivery.DeliveryService;
import com.drametro.delivery.FilterResult;
import com.drametro.delivery.JobScorer;
import com.drametro.delivery.LoginResult;
import com.drametro.delivery.PlatformConfig;
import com.drametro.delivery.PlatformOptions;
import com.drametro.delivery.ProgressListener;
import com.drametro.delivery.RunCoordinator;
import com.drametro.delivery.ScoreResult;
import com.drametro.license.EntitlementService;
import com.drametro.license.LicenseService;
import com.microsoft.playwright.Page;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/** 牛客流程：采集（DeliveryService 模板）+ 硬规则过滤 + 一键投递。 */
@Service
public class NowcoderService extends DeliveryService<NowcoderJobCard> {

    private final NowcoderProperties properties;
    private final NowcoderDriver driver;
    private final NowcoderOptions options;

    public NowcoderService(NowcoderProperties properties,
                           NowcoderDriver driver,
                           DeliveryMapper mapper,
                           @Qualifier("nowcoderBrowser") BrowserManager browserManager,
                           RunCoordinator coordinator,
                           GreetingService greetingService,
                           LicenseService licenseService,
                           EntitlementService entitlementService,
                           NowcoderOptions options) {
        super(mapper, browserManager, coordinator, greetingService, licenseService, entitlementService);
        this.properties = properties;
        this.driver = driver;
        this.options = options;
    }

    @Override
    protected String platform() {
        return "nowcoder";
    }

    @Override
    protected String displayName() {
        return "牛客";
    }

    @Override
    protected PlatformConfig config() {
        // Settings are reloaded from storage on each call, so edits saved through saveConfig take
        // effect on the next call.
        return properties.get();
    }

    @Override
    protected String validate(PlatformConfig config) {
        return null; // 牛客无需额外校验
    }

    @Override
    protected PlatformOptions cityOptions() {
        return options;
    }

    @Override
    protected String cityCode(String city) {
        // The city name is returned unchanged because matching is by name, so searchUrl receives
        // that name and ignores it.
        return city; // 牛客按名字匹配，不用 code
    }

    @Override
    protected String searchUrl(String cityCode, String keyword, PlatformConfig config) {
        // The search URL depends only on the keyword; city and config play no part.
        return NowcoderDriver.searchUrl(keyword);
    }

    @Override
    protected LoginResult ensureLogin(PlatformConfig config, ProgressListener listener, BooleanSupplier stop) {
        return driver.ensureLogin(config.getLoginTimeoutMinutes(), listener, stop);
    }

    @Override
    protected void collect(String keyword, String searchUrl, DeliveryCity city,
                           PlatformConfig config, int maxCards, ProgressListener listener,
                           BooleanSupplier stop, CardConsumer<NowcoderJobCard> consumer) {
        // City and config are not used here; the driver collects up to maxCards cards for the
        // keyword, passes them to the consumer and checks stop.
        driver.processKeyword(searchUrl, keyword, maxCards, listener, stop, consumer);
    }

    @Override
    protected FilterResult filter(NowcoderJobCard card, PlatformConfig config) {
        // The cast depends on config having come from config(), which always returns a
        // NowcoderConfig.
        String local = localReject(card, (NowcoderProperties.NowcoderConfig) config);
        if (local != null) {
            // A local rejection is returned without a score, so the scorer never runs for that
            // card.
            return FilterResult.rejectNoScore(local);
        }
        // A new scorer is built for each card from the current rules.
        ScoreResult r = new JobScorer(config.getScoreRules()).score(card);
        if (!r.isPass()) {
            return FilterResult.reject(r.getReason(), r.getScore());
        }
        return FilterResult.pass(r.getScore());
    }

    /** 牛客本地硬规则：直投官网跳过 + 城市 + 招聘类型（校招/实习）。 */
    static String localReject(NowcoderJobCard card, NowcoderProperties.NowcoderConfig config) {
        if (card.isExternal()) {
            return "官网直投岗位，要去企业官网自己填表";
        }
        String city = config.getCity() == null ? "" : config.getCity().trim();
        // The single-city rule applies only when getCities() is null, and it uses a substring
        // match, so the city "北京" accepts a card showing "北京·海淀"; a card with no city name passes.
        if (config.getCities() == null && !city.isEmpty()
                && card.getCityName() != null && !card.getCityName().contains(city)) {
            return "城市不符（" + card.getCityName() + "）";
        }
        String type = config.getRecruitType() == null ? "" : config.getRecruitType().trim();
        // Only the configured value is trimmed, and the comparison is an exact equals, so "校招"
        // rejects a "实习" card; a card with no recruit type passes.
        if (!type.isEmpty() && card.getRecruitType() != null && !card.getRecruitType().equals(type)) {
            return "招聘类型不符（" + card.getRecruitType() + "）";
        }
        return null;
    }

    @Override
    protected DeliveryOutcome deliver(NowcoderJobCard card, Page listPage, PlatformConfig config,
                                      ProgressListener listener, BooleanSupplier stop) {
        // The list page is not passed on; the driver delivers using the card and the cast config.
        return driver.deliver(card, (NowcoderProperties.NowcoderConfig) config, listener, stop);
    }

    /** 配置页与日志查询用。 */
    public NowcoderProperties.NowcoderConfig configForPage() {
        return properties.get();
    }

    public void saveConfig(NowcoderProperties.NowcoderConfig config) {
        properties.save(config);
    }

    public List<String> recentLogs() {
        // The logs come from the status kept by the base class.
        return status().getLogs();
    }

    /** 测试钩子：单卡走完整处理流程。 */
    void processCardForTest(NowcoderJobCard card, String keyword, NowcoderProperties.NowcoderConfig config, Page listPage) {
        // Lets tests in the same package call the protected processCard.
        processCard(card, keyword, config, listPage);
    }
}
