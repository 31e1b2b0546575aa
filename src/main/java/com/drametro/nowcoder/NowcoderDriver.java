/*
 * Drives the job site in a browser. ensureLogin waits for the user to log in when the logged-in
 * mark is missing. processKeyword walks the search result pages, reads every card with one script
 * call and hands each card that has a job id to the consumer. deliver opens a card in a new page,
 * clicks apply and polls for a known result text. Every navigation goes through open(), which
 * holds the run during a security check and ends it if the check stays unsolved.
 */
package com.drametro.nowcoder;

import com.drametro.browser.BrowserManager;
import com.drametro.browser.HumanVerification;
import com.drametro.browser.HumanVerification.BrowserRequired;
import com.drametro.browser.HumanVerification.PausedRun;
import com.drametro.browser.PageProbe;
import com.drametro.delivery.CardConsumer;
import com.drametro.delivery.DeliveryOutcome;
import com.drametro.delivery.DeliveryStatus;
import com.drametro.delivery.LoginResult;
import com.drametro.delivery.ProgressListener;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.PlaywrightException;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** The page work on 牛客. */
@Slf4j
@Component
public class NowcoderDriver {

    static final String SITE = "https://www.nowcoder.com";
    private static final String NAME = "牛客";
    /** Minutes a security check waits for the user before the run ends. */
    private static final int VERIFY_MINUTES = 10;
    /** Half-second polls for the overlay and the result after the apply click. */
    private static final int RESULT_POLLS = 20;
    private static final String LOGGED_IN_MARK = ".nav-user";
    /**
     * Either button text marks the apply button, and only the first match is clicked.
     */
    private static final String APPLY_BUTTON = "button:text-is('投递简历'), button:text-is('立即投递')";
    private static final String[] ALREADY_APPLIED = {"你已投递过", "已投递过该职位"};
    private static final String[] LIMIT = {"今日投递已达上限", "投递次数已达上限"};
    private static final String[] SUCCESS = {"投递成功", "已成功投递"};

    /**
     * Every card's detail link, title span, pills, company line and whole text, and the next
     * page's link, in one read.
     */
    private static final String READ_CARDS = """
            () => ({
              cards: [...document.querySelectorAll('.job-card')].map(c => {
                const one = s => { const e = c.querySelector(s); return e ? e.innerText : null; };
                const all = s => [...c.querySelectorAll(s)].map(e => e.innerText);
                const link = c.querySelector('a[href*="/jobs/detail/"]');
                return { href: link ? link.href : null, title: one('.job-title'), tags: all('.job-tags .tag'),
                         company: one('.company-name'), info: all('.company-info span:not(.company-name)'),
                         salary: one('.job-salary'), text: c.innerText };
              }),
              next: (document.querySelector('a.next-page') || {}).href || null
            })""";

    private final BrowserManager browser;

    public NowcoderDriver(@Qualifier("nowcoderBrowser") BrowserManager browser) {
        this.browser = browser;
    }

    public static String searchUrl(String keyword) {
        // Example: the keyword 'C++' is encoded as 'C%2B%2B' and a space as '+', so the keyword
        // stays one query value.
        return SITE + "/search/job?query=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8);
    }

    public LoginResult ensureLogin(int timeoutMinutes, ProgressListener listener, BooleanSupplier stop) {
        Page page = browser.page();
        page.navigate(SITE + "/");
        // The home page is checked first, so an existing session never reaches the login page.
        if (loggedIn(page)) {
            return LoginResult.LOGGED_IN;
        }
        page.navigate(SITE + "/login");
        listener.onProgress("请在浏览器里登录牛客（看不到窗口时点“打开浏览器处理”），登录后自动继续");
        // The wait's result is returned as it is, and only LOGGED_IN prints the success line.
        LoginResult result = BrowserManager.waitForLogin(page, NowcoderDriver::loggedIn, timeoutMinutes, listener, stop);
        if (result == LoginResult.LOGGED_IN) {
            listener.onProgress("牛客已登录");
        }
        return result;
    }

    public void processKeyword(String searchUrl, String keyword, int maxCards, ProgressListener listener,
                               BooleanSupplier stop, CardConsumer<NowcoderJobCard> consumer) {
        Page page = browser.page();
        String url = searchUrl;
        int taken = 0;
        // pageNo only numbers the progress line; the loop ends when there is no next link, when
        // stop is set, or through the return below.
        for (int pageNo = 1; url != null && !stop.getAsBoolean(); pageNo++) {
            open(page, url, listener, stop);
            // The script returns a map with cards, a list of maps of strings, and next, which is
            // the next page's absolute href or null.
            Map<?, ?> found = (Map<?, ?>) page.evaluate(READ_CARDS);
            List<?> cards = (List<?>) found.get("cards");
            listener.onProgress("「" + keyword + "」第 " + pageNo + " 页：" + cards.size() + " 个岗位");
            for (Object raw : cards) {
                // maxCards caps the cards handed to the consumer across all pages of this keyword,
                // not the cards read. With maxCards 30 and 20 usable cards per page, the search
                // ends at the tenth card of page two.
                if (taken >= maxCards || stop.getAsBoolean()) {
                    return;
                }
                NowcoderJobCard card = parse((Map<?, ?>) raw);
                // Cards without a job id are skipped and do not count toward maxCards.
                if (card.getJobId() == null) {
                    continue;
                }
                taken++;
                // The consumer also gets the list page; deliver opens its own page, so this one
                // stays where it was.
                consumer.accept(card, page);
            }
            // An empty page ends the search even when it links on.
            url = cards.isEmpty() ? null : (String) found.get("next");
        }
    }

    /** One card read off the list, through the card's own parsers. */
    static NowcoderJobCard parse(Map<?, ?> raw) {
        NowcoderJobCard card = new NowcoderJobCard();
        String href = (String) raw.get("href");
        card.setJobId(NowcoderJobCard.extractJobId(href));
        card.setJobUrl(href);
        card.applyTitle((String) raw.get("title"));
        card.applyTags(strings(raw.get("tags")));
        card.setBrandName(NowcoderJobCard.clean((String) raw.get("company")));
        card.applyCompanyInfo(strings(raw.get("info")));
        card.setSalaryDesc(NowcoderJobCard.clean((String) raw.get("salary")));
        card.setExternal(NowcoderJobCard.isExternalText((String) raw.get("text")));
        return card;
    }

    public DeliveryOutcome deliver(NowcoderJobCard card, NowcoderProperties.NowcoderConfig config,
                                   ProgressListener listener, BooleanSupplier stop) {
        // A page of its own, so the list page keeps its place.
        Page page = browser.context().newPage();
        try {
            open(page, card.getJobUrl(), listener, stop);
            // A redirect to the login page before the click means the session has ended; no
            // application was attempted, so a plain BrowserRequired is thrown.
            if (onLoginPage(page)) {
                throw new BrowserRequired(null);
            }
            // A page that already says the job was applied to is reported without clicking.
            if (PageProbe.bodyHit(page, ALREADY_APPLIED) != null) {
                return new DeliveryOutcome(DeliveryStatus.ALREADY_APPLIED, "此前已投递");
            }
            Locator apply = page.locator(APPLY_BUTTON);
            if (apply.count() == 0) {
                // A page without an apply button ends this card with an exception the caller must
                // handle.
                throw new IllegalStateException("岗位页没有投递按钮");
            }
            apply.first().click();
            boolean confirmed = false;
            // Twenty polls of 500 ms give the page about ten seconds to show a result.
            for (int i = 0; i < RESULT_POLLS; i++) {
                page.waitForTimeout(500);
                // From here on the application may have gone out, so a pause leaves it unconfirmed.
                if (onLoginPage(page)) {
                    throw new BrowserRequired(null).afterAction();
                }
                if (HumanVerification.isShowing(page)) {
                    throw new BrowserRequired(page.url()).afterAction();
                }
                // The matched text is mapped below: LIMIT texts first, then the already-applied
                // texts, and any other hit counts as delivered.
                String hit = PageProbe.bodyHit(page, concat(LIMIT, ALREADY_APPLIED, SUCCESS));
                if (hit != null) {
                    return List.of(LIMIT).contains(hit) ? new DeliveryOutcome(DeliveryStatus.LIMIT, hit)
                            : List.of(ALREADY_APPLIED).contains(hit) ? new DeliveryOutcome(DeliveryStatus.ALREADY_APPLIED, hit)
                            : new DeliveryOutcome(DeliveryStatus.DELIVERED, null);
                }
                // Once a confirm click succeeds, no more clicks are tried; until then, every poll
                // tries again.
                if (!confirmed) {
                    // The overlay shape is read before the click, so the debug line describes the
                    // dialog that was confirmed.
                    String shape = PageProbe.overlayShape(page);
                    confirmed = PageProbe.clickConfirm(page);
                    if (confirmed) {
                        log.debug("牛客确认弹层：{}", shape);
                    }
                }
            }
            log.info("牛客投递未确认 {}，弹层：{}", card.getJobUrl(), PageProbe.overlayShape(page));
            // After about ten seconds without a result text, the reason tells whether a confirm
            // dialog was clicked.
            return new DeliveryOutcome(DeliveryStatus.UNCONFIRMED,
                    confirmed ? "已确认投递，但未看到投递结果" : "未出现投递确认");
        } finally {
            // The detail page is closed on every path, including the BrowserRequired throws.
            page.close();
        }
    }

    /** Opens the URL; a security check waits for the user and, left unsolved, ends the run. */
    private static void open(Page page, String url, ProgressListener listener, BooleanSupplier stop) {
        page.navigate(url);
        if (!HumanVerification.isShowing(page)) {
            return;
        }
        // If waitIfShowing returns false, the run ends with PausedRun, and the message depends on
        // whether stop was set.
        if (!HumanVerification.waitIfShowing(page, NAME, VERIFY_MINUTES, listener, stop)) {
            throw new PausedRun(stop.getAsBoolean() ? "已停止，浏览器页面已保留"
                    : "牛客安全验证未完成，请在浏览器里完成后重新开始");
        }
        // The check page leads back by itself; when it did not, open the URL again.
        if (!Objects.equals(URI.create(page.url()).getPath(), URI.create(url).getPath())) {
            page.navigate(url);
        }
    }

    private static boolean loggedIn(Page page) {
        try {
            // The mark counts only when the page is not the login page.
            return !onLoginPage(page) && page.locator(LOGGED_IN_MARK).count() > 0;
        } catch (PlaywrightException e) {
            // A page between two documents reads as not yet logged in.
            return false;
        }
    }

    private static boolean onLoginPage(Page page) {
        // Any path that begins with '/login' counts, whatever its query.
        return URI.create(page.url()).getPath().startsWith("/login");
    }

    private static List<String> strings(Object values) {
        // Each item is turned into text with String.valueOf, and a missing list becomes an empty
        // one.
        return values == null ? List.of() : ((List<?>) values).stream().map(String::valueOf).toList();
    }

    private static String[] concat(String[]... groups) {
        // Joins the groups in order, so concat(LIMIT, ALREADY_APPLIED, SUCCESS) holds six texts.
        return Arrays.stream(groups).flatMap(Arrays::stream).toArray(String[]::new);
    }
}
