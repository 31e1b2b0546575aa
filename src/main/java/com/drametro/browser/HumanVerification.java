package com.drametro.browser;

import com.drametro.delivery.ProgressListener;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.impl.TargetClosedError;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Recognises human-verification and restriction pages and pauses automation until the user has
 * dealt with them in the browser.
 */
public final class HumanVerification {
    /**
     * Matched against the lower-cased host and path only, so markers must be lower case; the query
     * string and fragment are never examined.
     */
    private static final String[] URL_MARKERS = {
            "antibot", "verifycode", "captcha", "/verify", "security-check", "punish"
    };

    /**
     * Matched case-sensitively as substrings of the raw title. Any hit makes the page a CHALLENGE.
     */
    private static final String[] TITLE_MARKERS = {
            "滑动验证", "访问验证", "请输入验证码", "安全验证", "人机验证", "验证码"
    };

    /** Verification copy while the user is still expected to act. */
    private static final String[] TEXT_MARKERS = {
            "请按住滑块", "拖动到最右边", "请完成安全验证", "请进行安全验证", "请先进行安全验证",
            "请在五分钟内完成验证", "请完成下方验证", "拖动滑块完成拼图", "请完成验证",
            "验证后继续", "请先完成验证", "请输入验证码", "点击进行验证", "立即验证",
            "请进行验证", "请完成身份验证"
    };

    /** Copy that means the account is restricted or rate-limited rather than asked for a human check. */
    private static final String[] RESTRICTION_MARKERS = {
            "账号异常", "账户异常", "账号存在异常", "账号状态异常", "账号行为异常",
            "账号被限制", "账号已封禁", "账号存在风险",
            "访问过于频繁", "操作过于频繁", "操作太频繁", "操作频繁", "请求过于频繁"
    };

    /** Dialog copy of a failed verification attempt; still treated as a challenge. */
    private static final String[] FAILED_VERIFICATION_MARKERS = {
            "验证失败", "验证不通过", "验证码错误"
    };

    /** Reads page title, body head, visible overlay texts and visible iframe URLs in one call. */
    private static final String SIGNALS = """
            () => {
              const visible = el => {
                const css = getComputedStyle(el);
                return el.getClientRects().length && css.visibility === 'visible' && css.opacity !== '0';
              };
              const overlays = '[role="dialog"], [aria-modal="true"], [class*="dialog"], [class*="popup"], [class*="modal"], [class*="toast"]';
              const texts = Array.from(document.querySelectorAll(overlays)).filter(visible)
                .map(e => (e.innerText || '').trim()).filter(t => t.length && t.length <= 1200);
              const frames = Array.from(document.querySelectorAll('iframe[src]')).filter(visible).map(e => e.src);
              const body = document.body?.innerText?.trim() || '';
              const head = body.slice(0, 300);
              return [document.title, head, texts, frames];
            }
            """;

    private HumanVerification() {}

    /** How inspect() classifies a page. */
    enum State { CLEAR, CHALLENGE, RESTRICTED, UNREADABLE }

    /** A paused run; actionUnconfirmed marks that an interrupted action's result is unknown. */
    public static class PausedRun extends RuntimeException {
        /**
         * Extends RuntimeException so a pause can unwind through page and listener callbacks
         * without being declared.
         */
        private final boolean actionUnconfirmed;

        public PausedRun(String message) {
            this(message, false);
        }

        private PausedRun(String message, boolean actionUnconfirmed) {
            super(message);
            this.actionUnconfirmed = actionUnconfirmed;
        }

        public boolean actionUnconfirmed() {
            return actionUnconfirmed;
        }

        /** Copy of this pause marked as having interrupted an action whose result is unknown. */
        public PausedRun afterAction() {
            // The suffix is appended on every call, so marking an already-marked pause adds it a
            // second time.
            return new PausedRun(getMessage()
                    + "。本岗位的操作结果请到平台核对", true);
        }
    }

    /** Carries the page that needs manual verification back to the platform runner. */
    public static final class BrowserRequired extends PausedRun {
        private final String verificationUrl;

        public BrowserRequired(String verificationUrl) {
            this(verificationUrl, false);
        }

        private BrowserRequired(String verificationUrl, boolean actionUnconfirmed) {
            // An unconfirmed action takes precedence over the other messages. A null URL means the
            // wait is for a login, not for a verification.
            super(actionUnconfirmed ? "平台验证打断投递，请在官网核对结果"
                    : verificationUrl == null ? "等待登录" : "等待平台人工验证", actionUnconfirmed);
            this.verificationUrl = verificationUrl;
        }

        public String verificationUrl() {
            return verificationUrl;
        }

        @Override
        public BrowserRequired afterAction() {
            // Overridden so the subtype and the URL survive. The message is rebuilt by the
            // constructor rather than suffixed.
            return new BrowserRequired(verificationUrl, true);
        }
    }

    /** URL, title and body head are matched against the verification markers. */
    static boolean looksLikeVerification(String url, String title, String head) {
        return verificationUrl(url) || contains(title, TITLE_MARKERS) || contains(head, TEXT_MARKERS);
    }

    static boolean verificationUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            // URI.create rejects malformed input with IllegalArgumentException, which counts as
            // "not a verification URL".
            URI uri = URI.create(value);
            // A null host or path becomes the text "null" in the concatenation, which matches no
            // marker.
            return contains((uri.getHost() + " " + uri.getPath()).toLowerCase(Locale.ROOT), URL_MARKERS);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Boss's access-denied (403) page, treated as a restriction rather than a challenge. */
    public static boolean bossAccessDenied(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(value);
            // Requires an exact scheme, host and path. The query is ignored, and plain http never
            // counts.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && ("www.zhipin.com".equalsIgnoreCase(uri.getHost()) || "zhipin.com".equalsIgnoreCase(uri.getHost()))
                    && "/web/passport/zp/403.html".equals(uri.getPath());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * This is a plain substring test where the first hit wins. A null value never matches.
     */
    private static boolean contains(String value, String[] markers) {
        if (value == null) {
            return false;
        }
        for (String marker : markers) {
            if (value.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies the page from its URL first, then from a single DOM probe. A closed page throws
     * TargetClosedError; any other failure while reading counts as unreadable.
     */
    static State inspect(Page page) {
        // Checked before evaluating so that a closed page surfaces as closed rather than as
        // UNREADABLE.
        if (page.isClosed()) {
            throw new TargetClosedError();
        }
        // The 403 page is classified from its URL alone, before any DOM read.
        if (bossAccessDenied(page.url())) {
            return State.RESTRICTED;
        }
        if (verificationUrl(page.url())) {
            return State.CHALLENGE;
        }
        try {
            // This is one round trip, and the result is the four-element list built by SIGNALS. A
            // shape mismatch throws and lands in the UNREADABLE catch. Only the first 300
            // characters of the body are seen; anything later is found only inside a visible
            // overlay.
            List<?> values = (List<?>) page.evaluate(SIGNALS);
            String title = String.valueOf(values.get(0));
            String head = String.valueOf(values.get(1));
            List<?> texts = (List<?>) values.get(2);
            List<?> frameUrls = (List<?>) values.get(3);
            // Challenge is checked before restriction.
            if (looksLikeVerification(null, title, head)
                    || texts.stream().anyMatch(t -> contains(String.valueOf(t), TEXT_MARKERS)
                            || contains(String.valueOf(t), FAILED_VERIFICATION_MARKERS))
                    || frameUrls.stream().anyMatch(src -> verificationUrl(String.valueOf(src)))) {
                return State.CHALLENGE;
            }
            if (contains(title, RESTRICTION_MARKERS) || contains(head, RESTRICTION_MARKERS)
                    || texts.stream().anyMatch(t -> contains(String.valueOf(t), RESTRICTION_MARKERS))) {
                return State.RESTRICTED;
            }
            // A blank body means the page could not be read yet, not that it is clear.
            return head.isBlank() ? State.UNREADABLE : State.CLEAR;
        } catch (TargetClosedError e) {
            // TargetClosedError is a RuntimeException, so without this rethrow the next catch
            // would turn a closed page into UNREADABLE.
            throw e;
        } catch (RuntimeException e) {
            return State.UNREADABLE;
        }
    }

    /**
     * UNREADABLE counts as not showing. A closed page throws TargetClosedError.
     */
    public static boolean isShowing(Page page) {
        State state = inspect(page);
        return state == State.CHALLENGE || state == State.RESTRICTED;
    }

    /**
     * Waits on a single page for a showing verification to be solved, up to the given minutes.
     * Returns false when stopped or when a pause other than BrowserRequired ends the wait.
     */
    public static boolean waitIfShowing(Page page, String platformName, int timeoutMinutes,
            ProgressListener listener, BooleanSupplier stopped) {
        try {
            // Minutes below 1 are clamped to 1. The timeout counts polls of about one second, so 5
            // minutes allows 300 polls. A cooldown of 0 returns on the second clear poll.
            waitForUser(() -> List.of(page), platformName, listener, stopped,
                    Math.max(1, timeoutMinutes) * 60, 0);
            // The waitForUser result is ignored: this returns true whenever not stopped, including
            // when nothing was showing.
            return !stopped.getAsBoolean();
        } catch (BrowserRequired required) {
            // BrowserRequired propagates to the caller unchanged. Any other pause is reported and
            // turns into false.
            throw required;
        } catch (PausedRun e) {
            listener.onProgress(e.getMessage());
            return false;
        }
    }

    /**
     * Waits across a changing set of pages until a verification is solved. Returns false when no
     * verification was showing; throws PausedRun on restriction, closed verification window,
     * timeout or stop during a pending verification.
     */
    public static boolean waitForUser(Supplier<List<Page>> pages,
            String platformName, ProgressListener listener, BooleanSupplier stopped) {
        // No timeout, and a 20-second cooldown after the verification clears.
        return waitForUser(pages, platformName, listener, stopped, 0, 20);
    }

    /**
     * A timeoutSeconds of 0 means no limit. The active field is the page last seen showing the
     * challenge, and its closing ends the wait with a pause.
     */
    static boolean waitForUser(Supplier<List<Page>> pages,
            String platformName, ProgressListener listener, BooleanSupplier stopped,
            int timeoutSeconds, int cooldownSeconds) {
        Page active = null;
        int attempts = 0, healthyPolls = 0;
        while (!stopped.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
            List<Page> snapshot = pages.get();
            if (active != null && active.isClosed()) {
                throw new PausedRun("验证窗口已关闭，请确认平台账号状态后重新开始");
            }
            Page challenge = null, restricted = null;
            boolean activeReadable = true;
            // When several pages match, the last one in the snapshot wins for each state.
            for (Page p : snapshot) {
                // A closed page only matters when it is the one showing the verification.
                if (p.isClosed()) {
                    continue;
                }
                State state;
                try {
                    state = inspect(p);
                } catch (TargetClosedError e) {
                    if (p == active) {
                        throw new PausedRun("验证窗口已关闭，请确认平台账号状态后重新开始");
                    }
                    continue;
                }
                if (state == State.CHALLENGE) {
                    challenge = p;
                }
                if (state == State.RESTRICTED) {
                    restricted = p;
                }
                if (p == active && state == State.UNREADABLE) {
                    activeReadable = false;
                }
            }
            // A challenge on any page takes precedence over a restriction on another.
            if (challenge != null) {
                listener.verificationRequired(challenge.url());
                // The prompt is raised only for a new challenge page, or when a challenge
                // reappears after waitingForBrowser(false) was sent. verificationRequired fires on
                // every poll.
                if (active != challenge || healthyPolls >= 2) {
                    listener.waitingForBrowser(true);
                    listener.onProgress("等待手动验证，请点“打开浏览器处理”");
                }
                active = challenge;
                healthyPolls = 0;
            } else if (restricted != null) {
                listener.verificationRequired(restricted.url());
                if (bossAccessDenied(restricted.url())) {
                    throw new PausedRun("BOSS 官网拒绝访问（403），本次操作暂停。请在浏览器里确认能正常搜索岗位后再试");
                }
                throw new PausedRun("「" + platformName + "」提示账号异常或操作受限，浏览器页面已保留。请切到浏览器处理后再开始");
            } else if (active == null) {
                return false;
            } else if (!activeReadable) {
                // An unreadable poll resets the stability count.
                healthyPolls = 0;
            } else {
                // Two clear polls end the verification, followed by the cooldown.
                if (++healthyPolls == 2) {
                    listener.waitingForBrowser(false);
                    if (cooldownSeconds == 0) {
                        return true;
                    }
                    listener.onProgress("验证页面已恢复，等待 " + cooldownSeconds + " 秒后继续投递");
                }
                if (healthyPolls >= 2 + cooldownSeconds) {
                    listener.onProgress("验证后等待结束，继续处理岗位");
                    return true;
                }
            }
            // The timeout is checked after classification, so a verification cleared on the last
            // poll still succeeds. With 300, the pause is thrown on pass 301.
            if (timeoutSeconds > 0 && attempts >= timeoutSeconds) {
                throw new PausedRun("验证尚未完成，本次任务已结束");
            }
            if (active != null) {
                try {
                    // A browser request is consumed here even when no bring-to-front is needed
                    // later.
                    if (listener.takeBrowserRequest()) {
                        active.bringToFront();
                    }
                    // The sleep runs on the active page, so a window closed during the wait
                    // surfaces as TargetClosedError. Without an active page the loop never sleeps.
                    active.waitForTimeout(1000);
                } catch (TargetClosedError e) {
                    throw new PausedRun("验证窗口已关闭，请确认平台账号状态后重新开始");
                }
            }
            attempts++;
        }
        // Reached on stop or thread interrupt. The pause is thrown only if a verification was
        // pending.
        if (active == null) {
            return false;
        }
        throw new PausedRun("已停止，浏览器页面已保留。请在平台处理后重新开始");
    }

    /**
     * Waits on the page the user is working in. After Boss access denial the page must be back on
     * the Boss job search.
     */
    public static boolean waitInVisibleWindow(Page page, ProgressListener listener, BooleanSupplier stopped) {
        // Whether the access denial has to be confirmed is decided from the URL at entry.
        return waitInVisibleWindow(page, listener, stopped, bossAccessDenied(page.url()));
    }

    public static boolean waitInVisibleWindow(Page page, ProgressListener listener, BooleanSupplier stopped,
            boolean afterAccessDenial) {
        boolean seenChallenge = false, requested = false, ready = false;
        int healthyPolls = 0;
        // No timeout: this runs until resolved or stopped. inspect can still throw
        // TargetClosedError if the page closes between checks.
        while (!stopped.getAsBoolean()) {
            if (page.isClosed()) {
                throw new PausedRun("验证窗口已关闭，请重新开始该平台任务");
            }
            State state = inspect(page);
            if (state == State.CHALLENGE || state == State.RESTRICTED) {
                seenChallenge = true;
            }
            // After an access denial, a page only counts as clear once it is back on the Boss job
            // search.
            boolean clear = state == State.CLEAR
                    && (!afterAccessDenial || bossSearchPage(page.url()));
            // The browser request is consumed on every poll; it only counts while the page stays clear.
            boolean now = listener.takeBrowserRequest();
            requested = clear && (now || requested);
            healthyPolls = clear ? healthyPolls + 1 : 0;
            // Three clear polls resolve the wait after an explicit request, or after a seen
            // challenge when no access denial has to be confirmed.
            if (healthyPolls >= 3 && (requested || seenChallenge && !afterAccessDenial)) {
                return true;
            }
            // This throws if the page closes during the sleep.
            page.waitForTimeout(1000);
        }
        return false;
    }

    private static boolean bossSearchPage(String value) {
        // Reached only for a clear page after an access denial. A malformed URL throws
        // IllegalArgumentException out of the wait.
        URI uri = URI.create(value);
        return "https".equalsIgnoreCase(uri.getScheme()) && "www.zhipin.com".equalsIgnoreCase(uri.getHost())
                && "/web/geek/jobs".equals(uri.getPath());
    }
}
