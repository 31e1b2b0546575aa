/*
 * Supplies the platform hooks of its DeliveryService parent for 58.com. It fills in the platform
 * id and display name, reads config from WubaProperties, turns city names into subdomains and
 * builds search URLs with WubaSearchUrl. Login, card collection and delivery go to WubaDriver, and
 * filtering scores each card with a JobScorer built from the config's rules. Public methods let
 * pages read and save the config and see recent logs.
 */
package com.drametro.wuba;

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

/**
 * 58 的编排——实现 {@link DeliveryService} 的模板方法钩子，页面操作交给 {@link WubaDriver}。
 */
@Service
public class WubaService extends DeliveryService<WubaJobCard> {

    private final WubaProperties properties;
    private final WubaDriver driver;
    private final WubaOptions options;

    public WubaService(WubaProperties properties, WubaDriver driver, WubaOptions options,
                       DeliveryMapper mapper, @Qualifier("wubaBrowser") BrowserManager browserManager,
                       RunCoordinator coordinator, GreetingService greetingService,
                       LicenseService licenseService, EntitlementService entitlementService) {
        // The browser manager is the bean qualified "wubaBrowser".
        super(mapper, browserManager, coordinator, greetingService, licenseService, entitlementService);
        this.properties = properties;
        this.driver = driver;
        this.options = options;
    }

    @Override
    protected String platform() {
        return "wuba";
    }

    @Override
    protected String displayName() {
        return "58同城";
    }

    @Override
    protected PlatformConfig config() {
        // Fetched fresh each time, so a saved change applies on the next call.
        return properties.get();
    }

    @Override
    protected String validate(PlatformConfig config) {
        return null; // 58 无需额外校验
    }

    @Override
    protected PlatformOptions cityOptions() {
        return options;
    }

    @Override
    protected String cityCode(String city) {
        if (city == null || city.isBlank()) {
            return null;
        }
        String c = city.trim();
        // 已是子域名（小写字母）则直接用，否则按城市名查表
        if (c.matches("[a-z]{2,10}")) {
            return c;
        }
        return options.cityCode(c);
    }

    @Override
    protected String searchUrl(String cityCode, String keyword, PlatformConfig config) {
        // If the city code is null or blank, WubaSearchUrl falls back to the www subdomain, so a
        // URL is still built.
        return WubaSearchUrl.build(cityCode, keyword, config.getSalary());
    }

    @Override
    protected LoginResult ensureLogin(PlatformConfig config, ProgressListener listener, BooleanSupplier stop) {
        // The login wait uses the config's timeout in minutes, and the first argument is passed as
        // null.
        return driver.ensureLogin(null, config.getLoginTimeoutMinutes(), listener, stop);
    }

    @Override
    protected void collect(String keyword, String searchUrl, DeliveryCity city, PlatformConfig config,
                           int maxCards, ProgressListener listener, BooleanSupplier stop,
                           CardConsumer<WubaJobCard> consumer) {
        // The config is not forwarded; the driver gets the search URL, keyword, city, card limit,
        // listener, stop flag and consumer.
        driver.processKeyword(searchUrl, keyword, city, maxCards, listener, stop, consumer);
    }

    @Override
    protected FilterResult filter(WubaJobCard card, PlatformConfig config) {
        // A new scorer is built from the current rules for each card. A pass carries only the
        // score, and a reject also carries the reason.
        ScoreResult r = new JobScorer(config.getScoreRules()).score(card);
        return r.isPass() ? FilterResult.pass(r.getScore()) : FilterResult.reject(r.getReason(), r.getScore());
    }

    @Override
    protected DeliveryOutcome deliver(WubaJobCard card, Page listPage, PlatformConfig config,
                                      ProgressListener listener, BooleanSupplier stop) {
        // The cast holds for configs from config() above, which returns a WubaConfig; any other
        // PlatformConfig subclass would throw ClassCastException.
        return driver.deliver(card, listPage, (WubaProperties.WubaConfig) config, listener, stop);
    }

    /** 公开配置（页面 GET）。 */
    public WubaProperties.WubaConfig configForPage() {
        return properties.get();
    }

    /** 保存配置。 */
    public void saveConfig(WubaProperties.WubaConfig config) {
        properties.save(config);
    }

    /** 最近日志。 */
    public List<String> recentLogs() {
        // The log lines come from the inherited status().
        return status().getLogs();
    }

    /** 测试入口：直接处理单张卡片。 */
    void processCardForTest(WubaJobCard card, String keyword, WubaProperties.WubaConfig config, Page listPage) {
        // Calls the inherited processCard directly, skipping login and collection.
        processCard(card, keyword, config, listPage);
    }
}
