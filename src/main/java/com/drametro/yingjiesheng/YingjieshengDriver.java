/*
 * Drives a browser page through 应届生求职网 for a delivery run. ensureLogin waits until the header
 * shows a logged-in user. processKeyword loads one search and hands each parsed job card, with the
 * search page, to a CardConsumer. deliver opens a card's job in its own tab and clicks through the
 * application. All pages come from the injected BrowserManager. verified handles verification
 * prompts: it returns false on a stop and throws PausedRun when the wait fails without one, so
 * callers must let that exception end the run.
 */
package com.drametro.yingjiesheng;

import com.drametro.browser.BrowserManager;
import com.drametro.browser.HumanVerification;
import com.drametro.browser.HumanVerification.PausedRun;
import com.drametro.browser.PageProbe;
import com.drametro.delivery.CardConsumer;
import com.drametro.delivery.DeliveryCity;
import com.drametro.delivery.DeliveryOutcome;
import com.drametro.delivery.DeliveryStatus;
import com.drametro.delivery.LoginResult;
import com.drametro.delivery.ProgressListener;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.PlaywrightException;
import com.microsoft.playwright.Response;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** The page work on 应届生求职网. */
@Component
public class YingjieshengDriver {

    private static final String NAME = "应届生求职网";
    private static final String BASE = "https://q.yingjiesheng.com";
    /** The JSON the search page's own script loads; its jobarea parameter is the site's city choice. */
    private static final String SEARCH_API = "/api/jobs/search";
    /** Shown in the header only while logged in. */
    private static final String LOGGED_IN_MARK = ".user-name";
    private static final Pattern APPLY_BUTTON = Pattern.compile("^\\s*(投递简历|立即投递|申请职位)\\s*$");
    private static final String[] APPLIED_TEXT = {"已投递", "已申请"};
    /** Checked in this order: the limit text first. */
    private static final String[] RESULT_TEXT = {"已达上限", "投递成功"};
    private static final int VERIFY_MINUTES = 10;

    private final BrowserManager browser;

    public YingjieshengDriver(@Qualifier("yingjieshengBrowser") BrowserManager browser) {
        this.browser = browser;
    }

    /** Keyword only: one search serves every city of a run, and the city rules run locally. */
    public static String searchUrl(String keyword) {
        // The keyword is UTF-8 form-encoded, so a space becomes + and Chinese characters become
        // percent escapes.
        return BASE + "/jobs/search/?keyword=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8);
    }

    /**
     * Checks the home page first, so a session already logged in returns at once without visiting
     * the login page. Otherwise the wait, timeout, stop and progress handling belong to
     * BrowserManager.waitForLogin, which polls loggedIn, and any result other than LOGGED_IN is
     * passed back unchanged.
     */
    public LoginResult ensureLogin(int timeoutMinutes, ProgressListener listener, BooleanSupplier stop) {
        Page page = browser.page();
        page.navigate(BASE + "/");
        if (loggedIn(page)) {
            return LoginResult.LOGGED_IN;
        }
        page.navigate(BASE + "/login");
        listener.onProgress("请在浏览器里登录应届生求职网，登录后自动继续");
        LoginResult result = BrowserManager.waitForLogin(page, YingjieshengDriver::loggedIn, timeoutMinutes, listener, stop);
        if (result == LoginResult.LOGGED_IN) {
            listener.onProgress("已登录应届生求职网");
        }
        return result;
    }

    public void processKeyword(String searchUrl, String keyword, String cityName, int maxCards,
                               ProgressListener listener, BooleanSupplier stop,
                               CardConsumer<YingjieshengJobCard> consumer) {
        Page page = browser.page();
        // The page's script fetches the list after load; keep the last such response it gets.
        Response[] captured = new Response[1];
        Consumer<Response> capture = response -> {
            if (searchJson(response.url())) {
                captured[0] = response;
            }
        };
        page.onResponse(capture);
        Response json;
        try {
            page.navigate(searchUrl);
            if (!verified(page, listener, stop)) {
                return;
            }
            // If nothing arrived during navigation and verification, this waits up to 30 seconds
            // for the next matching response with an empty action; a timeout throws out of this
            // method.
            json = captured[0] != null ? captured[0]
                    : page.waitForResponse(response -> searchJson(response.url()),
                            new Page.WaitForResponseOptions().setTimeout(30_000), () -> { });
        } finally {
            // Removed on every path, including the early return, so repeated calls leave no
            // capturing listener behind on the page.
            page.offResponse(capture);
        }
        List<YingjieshengJobCard> cards = YingjieshengJobCard.parseList(json.text());
        // The site keeps its own city choice; it limits the list only when it names the run's city.
        String area = queryParam(json.request().url(), "jobarea");
        // An empty cityName, a request without jobarea, or a jobarea naming another city all leave
        // matched false, and every card is told the result before it is handed on.
        boolean matched = !cityName.isEmpty() && area != null && DeliveryCity.sameCity(cityName, area);
        listener.onProgress("「" + keyword + "」找到 " + cards.size() + " 个岗位"
                + (matched ? "（平台已按" + cityName + "筛选）" : ""));
        // handed counts cards given to the consumer. stop and maxCards are checked before each
        // card, so maxCards 0 hands none and a stop takes effect between cards.
        int handed = 0;
        for (YingjieshengJobCard card : cards) {
            if (stop.getAsBoolean() || handed >= maxCards) {
                return;
            }
            card.setCityMatchedByPlatform(matched);
            consumer.accept(card, page);
            handed++;
        }
    }

    public DeliveryOutcome deliver(YingjieshengJobCard card, Page page,
                                   YingjieshengProperties.YingjieshengConfig config,
                                   ProgressListener listener, BooleanSupplier stop) {
        // The search list already says so; no need to open the job.
        if (card.isApplied()) {
            return new DeliveryOutcome(DeliveryStatus.ALREADY_APPLIED, "搜索列表标记已投递");
        }
        // A new tab in the search page's browser context shares its session, and the finally block
        // closes it on every exit, PausedRun included.
        Page job = page.context().newPage();
        try {
            job.navigate(card.getJobUrl());
            if (!verified(job, listener, stop)) {
                throw new PausedRun("已停止，本岗位未投递");
            }
            Locator apply = job.locator("a, button").filter(new Locator.FilterOptions().setHasText(APPLY_BUTTON));
            // With no apply button, the page counts as already applied when it shows an applied
            // text; otherwise it is an error for the caller to handle.
            if (apply.count() == 0) {
                if (PageProbe.bodyHit(job, APPLIED_TEXT) != null) {
                    return new DeliveryOutcome(DeliveryStatus.ALREADY_APPLIED, "职位页显示已投递");
                }
                throw new IllegalStateException("职位页没有投递按钮");
            }
            apply.first().click();
            // Confirm the overlay once, then wait for the site's answer for about ten seconds.
            boolean confirmed = false;
            // 20 passes with a 500 ms wait each give the roughly ten seconds. The result text is
            // read before any confirm click, and once clickConfirm reports a click, confirmed
            // stays true so the overlay is not clicked again.
            for (int i = 0; i < 20; i++) {
                String hit = PageProbe.bodyHit(job, RESULT_TEXT);
                if (RESULT_TEXT[0].equals(hit)) {
                    return new DeliveryOutcome(DeliveryStatus.LIMIT, "今日投递已达上限");
                }
                if (RESULT_TEXT[1].equals(hit)) {
                    return new DeliveryOutcome(DeliveryStatus.DELIVERED, null);
                }
                if (!confirmed) {
                    confirmed = PageProbe.clickConfirm(job);
                }
                job.waitForTimeout(500);
            }
            // On timeout the overlay's shape is reported to the listener so an unknown dialog can
            // be seen, and the outcome says whether a confirm was clicked.
            String shape = PageProbe.overlayShape(job);
            if (shape != null) {
                listener.onProgress("投递后的弹层：" + shape);
            }
            return new DeliveryOutcome(DeliveryStatus.UNCONFIRMED,
                    confirmed ? "已确认投递，但页面没有给出结果" : "没有找到确认投递的弹层");
        } finally {
            job.close();
        }
    }

    /** Waits out a verification on the page; false when the run was stopped meanwhile. */
    private static boolean verified(Page page, ProgressListener listener, BooleanSupplier stop) {
        if (HumanVerification.waitIfShowing(page, NAME, VERIFY_MINUTES, listener, stop)) {
            return true;
        }
        if (stop.getAsBoolean()) {
            return false;
        }
        // A false wait without a stop ends the whole run, not just this page.
        throw new PausedRun("「" + NAME + "」验证未完成，本次任务已结束");
    }

    private static boolean loggedIn(Page page) {
        try {
            return page.locator(LOGGED_IN_MARK).count() > 0;
        } catch (PlaywrightException e) {
            // The page may be mid-navigation (the login page moves on once logged in).
            return false;
        }
    }

    /**
     * Matches the API path exactly or followed by a query, so a longer path such as
     * /api/jobs/search2 is not taken for it.
     */
    private static boolean searchJson(String url) {
        return url.startsWith(BASE + SEARCH_API + "?") || url.equals(BASE + SEARCH_API);
    }

    private static String queryParam(String url, String name) {
        // Splitting the raw query before decoding keeps an encoded & or = inside a value from
        // breaking the pairs. The first non-empty match wins, an empty value is skipped, and null
        // means none; for example, jobarea=a%20b gives "a b".
        String query = URI.create(url).getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
