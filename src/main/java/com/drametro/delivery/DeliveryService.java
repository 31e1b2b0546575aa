package com.drametro.delivery;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.drametro.ai.GreetingService;
import com.drametro.browser.BrowserManager;
import com.drametro.browser.HumanVerification.PausedRun;
import com.drametro.license.EntitlementService;
import com.drametro.license.LicenseBuild;
import com.drametro.license.LicenseService;
import com.drametro.system.IdleSleepGuard;
import com.microsoft.playwright.Page;

import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * The delivery run every platform shares: log in, search each keyword and city, and hand each card
 * through the filters to the platform's deliver step. Runs on one long-lived thread per service, so
 * the browser objects stay on the thread that made them.
 *
 * @param <C> the platform's job card type
 */
@Slf4j
public abstract class DeliveryService<C extends JobCard> {

    private static final int MAX_LOGS = 500;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    protected final DeliveryMapper deliveryMapper;
    protected final BrowserManager browserManager;
    protected final RunCoordinator coordinator;
    protected final GreetingService greetingService;
    protected final LicenseService licenseService;
    protected final EntitlementService entitlements;

    private final RunStatus status = new RunStatus();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drametro-" + platform());
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean stopRequested;
    /** Set by a LIMIT outcome: the run ends as if stopped. */
    private volatile boolean ended;
    private volatile boolean browserRequested;

    private final ProgressListener listener = new ProgressListener() {
        @Override
        public void onProgress(String text) {
            log(text);
        }

        @Override
        public void verificationRequired(String url) {
            log.debug("{} 需要人工验证：{}", platform(), url);
        }

        @Override
        public void waitingForBrowser(boolean waiting) {
            synchronized (DeliveryService.this) {
                status.setWaitingForBrowser(waiting);
            }
            if (!waiting) {
                browserRequested = false;
            }
        }

        @Override
        public boolean takeBrowserRequest() {
            boolean requested = browserRequested;
            browserRequested = false;
            return requested;
        }
    };

    protected DeliveryService(DeliveryMapper deliveryMapper, BrowserManager browserManager,
                              RunCoordinator coordinator, GreetingService greetingService,
                              LicenseService licenseService, EntitlementService entitlements) {
        this.deliveryMapper = deliveryMapper;
        this.browserManager = browserManager;
        this.coordinator = coordinator;
        this.greetingService = greetingService;
        this.licenseService = licenseService;
        this.entitlements = entitlements;
    }

    protected abstract String platform();

    protected abstract String displayName();

    protected abstract PlatformConfig config();

    /** @return a refusal message, or null when the config can run. */
    protected abstract String validate(PlatformConfig config);

    protected abstract PlatformOptions cityOptions();

    protected abstract String cityCode(String city);

    protected abstract String searchUrl(String cityCode, String keyword, PlatformConfig config);

    protected abstract LoginResult ensureLogin(PlatformConfig config, ProgressListener listener, BooleanSupplier stop);

    protected abstract void collect(String keyword, String searchUrl, DeliveryCity city, PlatformConfig config,
                                    int maxCards, ProgressListener listener, BooleanSupplier stop,
                                    CardConsumer<C> consumer);

    protected abstract FilterResult filter(C card, PlatformConfig config);

    protected abstract DeliveryOutcome deliver(C card, Page page, PlatformConfig config,
                                               ProgressListener listener, BooleanSupplier stop);

    /** @return a refusal message, or null once the run has started. */
    public String start() {
        if (LicenseBuild.ENFORCEMENT && !licenseService.isAllowed()) {
            return "卡密未激活或已失效，请先激活";
        }
        if (!entitlements.allows(platform())) {
            return "当前授权不包含「" + displayName() + "」投递";
        }
        return launch();
    }

    /** Everything start() checks past the licence, then the run on the service's thread. */
    synchronized String launch() {
        if (status.getState() != RunStatus.RunState.IDLE) {
            return "「" + displayName() + "」正在投递，请先停止";
        }
        PlatformConfig config = config();
        String invalid = validate(config);
        if (invalid != null) {
            return invalid;
        }
        List<String> keywords = config.getKeywords() == null ? List.of()
                : config.getKeywords().stream().filter(k -> k != null && !k.isBlank()).map(String::strip).toList();
        if (keywords.isEmpty()) {
            return "请先填写搜索关键词";
        }
        List<DeliveryCity> cities;
        try {
            cities = DeliveryCity.resolve(config, cityOptions(), this::cityCode);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        String busy = coordinator.acquire(platform());
        if (busy != null) {
            return "“" + busy + "”正在运行，请先停止或等待完成";
        }
        stopRequested = false;
        ended = false;
        browserRequested = false;
        status.setState(RunStatus.RunState.RUNNING);
        status.setLoggedIn(false);
        status.setWaitingForBrowser(false);
        status.getLogs().clear();
        try {
            worker.submit(() -> run(config, keywords, cities));
        } catch (RuntimeException e) {
            status.setState(RunStatus.RunState.IDLE);
            coordinator.release(platform());
            throw e;
        }
        return null;
    }

    private void run(PlatformConfig config, List<String> keywords, List<DeliveryCity> cities) {
        Set<String> searched = new HashSet<>();
        try (IdleSleepGuard guard = IdleSleepGuard.acquire()) {
            log("开始投递「" + displayName() + "」" + (config.isDryRun() ? "（预演，不会真的投递）" : ""));
            if (ensureLogin(config, listener, this::stopping) == LoginResult.TIMEOUT) {
                if (!stopRequested) {
                    log("登录等待超时，本次任务已结束");
                }
                return;
            }
            synchronized (this) {
                status.setLoggedIn(true);
            }
            int maxCards = Math.max(1, config.getMaxCards());
            for (String keyword : keywords) {
                for (DeliveryCity city : cities) {
                    if (stopping()) {
                        return;
                    }
                    String url = searchUrl(city.code(), keyword, config);
                    if (!searched.add(url)) {
                        continue;
                    }
                    log("搜索「" + keyword + "」" + (city.name().isEmpty() ? "" : "（" + city.name() + "）"));
                    collect(keyword, url, city, config, maxCards, listener, this::stopping,
                            (card, page) -> processCard(card, keyword, config, page));
                }
            }
        } catch (PausedRun paused) {
            log(paused.getMessage());
        } catch (Exception e) {
            log("投递中断：" + FailReasons.clean(String.valueOf(e.getMessage())));
            log.warn("{} run failed", platform(), e);
        } finally {
            coordinator.release(platform());
            log(stopRequested ? "已停止" : "本次投递结束");
            synchronized (this) {
                status.setState(RunStatus.RunState.IDLE);
                status.setWaitingForBrowser(false);
            }
        }
    }

    /** One card through the rules, then the platform's deliver step, and its record. */
    protected void processCard(C card, String keyword, PlatformConfig config, Page page) {
        if (stopping()) {
            return;
        }
        String label = card.getJobName() + " · " + card.getBrandName();
        if (deliveryMapper.selectCount(new LambdaQueryWrapper<Delivery>()
                .eq(Delivery::getPlatform, platform())
                .eq(Delivery::getJobId, card.getJobId())
                .in(Delivery::getStatus, DeliveryStatus.DELIVERED, DeliveryStatus.ALREADY_APPLIED)) > 0) {
            log("已投递过，跳过：" + label);
            return;
        }
        String reject = CompanySizeFilter.reject(card, config);
        if (reject == null && config.getCities() != null) {
            reject = DeliveryCity.reject(DeliveryCity.resolve(config, cityOptions(), this::cityCode),
                    card.getCityName());
        }
        if (reject != null) {
            log("跳过：" + label + "（" + reject + "）");
            return;
        }
        FilterResult verdict = filter(card, config);
        if (!verdict.isPass()) {
            log("跳过：" + label + "（" + verdict.getReason() + "）");
            return;
        }
        if (config.isDryRun()) {
            record(card, keyword, DeliveryStatus.PREVIEW, "预演，未投递", verdict.getScore());
            log("预演：" + label);
            return;
        }
        DeliveryOutcome outcome;
        try {
            outcome = deliver(card, page, config, listener, this::stopping);
        } catch (PausedRun paused) {
            if (paused.actionUnconfirmed()) {
                record(card, keyword, DeliveryStatus.UNCONFIRMED, paused.getMessage(), verdict.getScore());
            }
            throw paused;
        } catch (RuntimeException e) {
            String reason = FailReasons.clean(String.valueOf(e.getMessage()));
            record(card, keyword, DeliveryStatus.FAILED, reason, verdict.getScore());
            log("投递失败：" + label + "（" + reason + "）");
            return;
        }
        record(card, keyword, outcome.status(), outcome.message(), verdict.getScore());
        String done = switch (outcome.status()) {
            case DELIVERED -> "已投递";
            case ALREADY_APPLIED -> "平台显示已投递过";
            case LIMIT -> "平台投递上限";
            case UNCONFIRMED -> "投递结果未确认";
            default -> outcome.status().name();
        };
        log(done + "：" + label + (outcome.message() == null ? "" : "（" + outcome.message() + "）"));
        if (outcome.status() == DeliveryStatus.LIMIT) {
            ended = true;
            log("平台今日投递已达上限，本次任务结束");
        }
    }

    private void record(C card, String keyword, DeliveryStatus deliveryStatus, String reason, Integer score) {
        Delivery delivery = new Delivery();
        delivery.setPlatform(platform());
        delivery.setJobId(card.getJobId());
        delivery.setJobName(card.getJobName());
        delivery.setCompany(card.getBrandName());
        delivery.setCity(card.getCityName());
        delivery.setSalary(card.getSalaryDesc());
        delivery.setUrl(card.getJobUrl());
        delivery.setKeyword(keyword);
        delivery.setStatus(deliveryStatus);
        delivery.setReason(reason);
        delivery.setScore(score);
        delivery.setCreatedAt(LocalDateTime.now().toString());
        deliveryMapper.insert(delivery);
    }

    private boolean stopping() {
        return stopRequested || ended || Thread.currentThread().isInterrupted();
    }

    private void log(String text) {
        log.info("[{}] {}", platform(), text);
        synchronized (this) {
            List<String> logs = status.getLogs();
            logs.add(LocalTime.now().format(CLOCK) + " " + text);
            if (logs.size() > MAX_LOGS) {
                logs.subList(0, logs.size() - MAX_LOGS).clear();
            }
        }
    }

    public synchronized void stop() {
        if (status.getState() == RunStatus.RunState.RUNNING) {
            stopRequested = true;
            status.setState(RunStatus.RunState.STOPPING);
        }
    }

    /** A copy of the run's status. */
    public synchronized RunStatus status() {
        RunStatus copy = new RunStatus();
        copy.setState(status.getState());
        copy.setLoggedIn(status.isLoggedIn());
        copy.setWaitingForBrowser(status.isWaitingForBrowser());
        copy.setLogs(new ArrayList<>(status.getLogs()));
        return copy;
    }

    /** The newest records first. */
    public List<Delivery> recentDeliveries(int limit) {
        return deliveryMapper.selectList(new LambdaQueryWrapper<Delivery>()
                        .eq(Delivery::getPlatform, platform())
                        .orderByDesc(Delivery::getId))
                .stream().limit(Math.max(0, limit)).toList();
    }

    /** @return how many records were removed. */
    public int clearDeliveries() {
        return deliveryMapper.delete(new LambdaQueryWrapper<Delivery>().eq(Delivery::getPlatform, platform()));
    }

    /** True only while the run waits for the user; the waiting page comes to the front. */
    public synchronized boolean requestBrowser() {
        if (!status.isWaitingForBrowser()) {
            return false;
        }
        browserRequested = true;
        return true;
    }

    @PreDestroy
    public void shutdown() {
        stopRequested = true;
        worker.submit(browserManager::close);
        worker.shutdown();
        try {
            worker.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
