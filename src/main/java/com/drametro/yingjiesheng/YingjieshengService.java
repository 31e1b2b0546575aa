/*
 * Adapts the generic DeliveryService run to the Yingjiesheng job site. The base class drives the
 * run through the overridden hooks for identity, config, login, search URL, card collection,
 * filtering and delivery. This class hands browser work to YingjieshengDriver and config storage
 * to YingjieshengProperties. Filtering runs a local pre-check before JobScorer, so reprinted or
 * wrong-city cards are rejected without a score. deliver casts the config it receives to
 * YingjieshengConfig, matching the type that properties.get() supplies.
 */
package com.drametro.yingjiesheng;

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

@Service
public class YingjieshengService extends DeliveryService<YingjieshengJobCard> {

    private final YingjieshengProperties properties;
    private final YingjieshengDriver driver;
    private final YingjieshengOptions options;

    public YingjieshengService(YingjieshengProperties properties, YingjieshengDriver driver,
                              DeliveryMapper deliveryMapper,
                              @Qualifier("yingjieshengBrowser") BrowserManager browserManager,
                              RunCoordinator coordinator,
                              GreetingService greetingService,
                              LicenseService licenseService,
                              EntitlementService entitlementService,
                              YingjieshengOptions options) {
        super(deliveryMapper, browserManager, coordinator, greetingService, licenseService, entitlementService);
        this.properties = properties;
        this.driver = driver;
        this.options = options;
    }

    @Override
    protected String platform() {
        return "yingjiesheng";
    }

    @Override
    protected String displayName() {
        return "应届生求职网";
    }

    @Override
    protected PlatformConfig config() {
        return properties.get();
    }

    @Override
    protected String validate(PlatformConfig config) {
        // Always returns null, so no platform-specific checks are made on the config.
        return null;
    }

    @Override
    protected PlatformOptions cityOptions() {
        return options;
    }

    @Override
    protected String cityCode(String cityName) {
        // City names are used unchanged as codes; searchUrl ignores the code anyway.
        return cityName;
    }

    @Override
    protected String searchUrl(String cityCode, String keyword, PlatformConfig config) {
        // The URL depends only on the keyword, so city narrowing comes from the city name given to
        // processKeyword and from localReject.
        return YingjieshengDriver.searchUrl(keyword);
    }

    @Override
    protected LoginResult ensureLogin(PlatformConfig config, ProgressListener listener, BooleanSupplier stopRequested) {
        return driver.ensureLogin(config.getLoginTimeoutMinutes(), listener, stopRequested);
    }

    @Override
    protected void collect(String keyword, String searchUrl, DeliveryCity city, PlatformConfig config,
                           int maxCards, ProgressListener listener, BooleanSupplier stopRequested,
                           CardConsumer<YingjieshengJobCard> consumer) {
        // The driver receives the city's display name rather than a code, and maxCards caps how
        // many cards it collects.
        driver.processKeyword(searchUrl, keyword, city.name(), maxCards, listener, stopRequested, consumer);
    }

    @Override
    protected FilterResult filter(YingjieshengJobCard card, PlatformConfig config) {
        // A local rejection yields rejectNoScore, so the card is dropped without running the score
        // rules at all.
        String reject = localReject(card, config);
        if (reject != null) {
            return FilterResult.rejectNoScore(reject);
        }
        // A fresh JobScorer is built from the config's score rules on every call; a failing score
        // still records its reason and score in the rejection.
        ScoreResult scoreResult = new JobScorer(config.getScoreRules()).score(card);
        if (!scoreResult.isPass()) {
            return FilterResult.reject(scoreResult.getReason(), scoreResult.getScore());
        }
        return FilterResult.pass(scoreResult.getScore());
    }

    /**
     * 本地规则前置过滤，先挡掉转载岗位和城市不符的卡片，不消耗打分。
     * 返回拒绝原因；返回 null 表示放行，继续规则打分。
     */
    static String localReject(YingjieshengJobCard card, PlatformConfig config) {
        if (card.isReprint()) {
            return "转载岗位，要去原网站投";
        }
        // A null city is treated as empty, and trimming makes a whitespace-only city count as no
        // city filter.
        String city = config.getCity() == null ? "" : config.getCity().trim();
        // The check applies only when no city list is configured, a single city is set, the
        // platform did not mark the card as matched, and the card has a city name. It is a
        // substring test: city "Shanghai" passes a card in "Shanghai Pudong" but rejects one in
        // "Beijing".
        if (config.getCities() == null && !city.isEmpty() && !card.isCityMatchedByPlatform()
                && card.getCityName() != null && !card.getCityName().contains(city)) {
            return "城市不符（" + card.getCityName() + "）";
        }
        return null;
    }

    @Override
    protected DeliveryOutcome deliver(YingjieshengJobCard card, Page page, PlatformConfig config,
                                      ProgressListener listener, BooleanSupplier stopRequested) {
        // The cast assumes the config comes from properties.get(), which returns
        // YingjieshengConfig.
        return driver.deliver(card, page, (YingjieshengProperties.YingjieshengConfig) config, listener, stopRequested);
    }

    /**
     * Gives the page the same typed config that config() returns to the base class.
     */
    public YingjieshengProperties.YingjieshengConfig configForPage() {
        return properties.get();
    }

    public void saveConfig(YingjieshengProperties.YingjieshengConfig config) {
        properties.save(config);
    }

    public List<String> recentLogs() {
        // Logs come from the shared run status kept by the base class.
        return status().getLogs();
    }

    /** 测试用：处理单张卡片 */
    void processCardForTest(YingjieshengJobCard card, String keyword,
                            YingjieshengProperties.YingjieshengConfig config, Page page) {
        // Exposes the base class's per-card pipeline so one card can be run without a full search.
        processCard(card, keyword, config, page);
    }
}
