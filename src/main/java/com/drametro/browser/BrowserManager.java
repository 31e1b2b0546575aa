package com.drametro.browser;

import com.drametro.delivery.LoginResult;
import com.drametro.delivery.ProgressListener;
import com.drametro.system.SystemPaths;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * One persistent Chromium profile per platform under {@code dataDir()/browser/<key>}, opened on
 * first use and kept until closed. Call it only from the thread that runs the platform's tasks.
 */
public class BrowserManager {

    private final BrowserProperties properties;
    private final String platformKey;
    private Playwright playwright;
    private BrowserContext context;

    public BrowserManager(BrowserProperties properties, String platformKey) {
        this.properties = properties;
        this.platformKey = platformKey;
    }

    /** The platform's browser context, launched again when it was never opened or was closed. */
    public synchronized BrowserContext context() {
        if (context != null) {
            return context;
        }
        if (playwright == null) {
            playwright = Playwright.create(new Playwright.CreateOptions()
                    .setEnv(Map.of("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1")));
        }
        BrowserType.LaunchPersistentContextOptions options = new BrowserType.LaunchPersistentContextOptions()
                .setHeadless(properties.isHeadless())
                .setArgs(properties.getArgs())
                .setViewportSize(null);
        if (properties.getExecutablePath() != null && !properties.getExecutablePath().isBlank()) {
            options.setExecutablePath(Path.of(properties.getExecutablePath()));
        }
        BrowserContext opened = playwright.chromium().launchPersistentContext(
                SystemPaths.dataDir().resolve("browser").resolve(platformKey), options);
        // The user may close the window; the next use opens it again.
        opened.onClose(closed -> {
            synchronized (this) {
                if (context == closed) {
                    context = null;
                }
            }
        });
        context = opened;
        return opened;
    }

    /** The context's first open page, or a new one. */
    public Page page() {
        BrowserContext current = context();
        return current.pages().isEmpty() ? current.newPage() : current.pages().getFirst();
    }

    /**
     * Waits, about one poll a second, while the user logs in on the page: LOGGED_IN once
     * {@code loggedIn} holds, TIMEOUT on the timeout or a stop. A browser request brings the page to
     * the front.
     */
    public static LoginResult waitForLogin(Page page, Predicate<Page> loggedIn, int timeoutMinutes,
                                           ProgressListener listener, BooleanSupplier stop) {
        listener.waitingForBrowser(true);
        try {
            for (int polls = Math.max(1, timeoutMinutes) * 60; polls > 0 && !stop.getAsBoolean(); polls--) {
                if (listener.takeBrowserRequest()) {
                    page.bringToFront();
                }
                page.waitForTimeout(1000);
                if (loggedIn.test(page)) {
                    return LoginResult.LOGGED_IN;
                }
            }
            return LoginResult.TIMEOUT;
        } finally {
            listener.waitingForBrowser(false);
        }
    }

    public synchronized void close() {
        try {
            if (context != null) {
                context.close();
            }
        } finally {
            context = null;
            if (playwright != null) {
                playwright.close();
                playwright = null;
            }
        }
    }

    /** Settings under {@code browser.*}. */
    @Data
    @ConfigurationProperties(prefix = "browser")
    public static class BrowserProperties {
        /** The Chromium to drive; Debian's by default. */
        private String executablePath = "/usr/bin/chromium";
        /** Off by default: the user logs in and passes checks in this window. */
        private boolean headless;
        /** Extra Chromium switches. */
        private List<String> args = new ArrayList<>();
    }
}
