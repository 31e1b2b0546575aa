/*
 * Stand-in for the 牛客 site (www.nowcoder.com), served by SiteStub: the login page and its session
 * cookie, the job search list (two pages of cards), the job page with its apply button and confirm
 * overlay, the daily application limit, and the security check a search can run into. State is
 * kept in memory; the test-facing methods stand for what the user does in the browser.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NowcoderSite implements HttpHandler {

    static final String SESSION = "NC_SESSION";
    /** Applications the site accepts per day. */
    static final int DAILY_LIMIT = 5;
    static final int PAGE_SIZE = 6;
    static final int PAGES = 2;

    private static final Pattern DETAIL = Pattern.compile("^/jobs/detail/(\\d+)$");
    private static final Pattern APPLY = Pattern.compile("^/api/apply/(\\d+)$");
    private static final String[] TITLES = {"后端开发工程师", "开发工程师", "服务端开发", "研发工程师", "开发实习生", "平台开发工程师"};
    private static final String[] COMPANIES = {"星河科技", "云帆网络", "蓝鲸数据", "极光游戏", "青松金融", "远山电商",
            "南风智能", "北辰软件", "东湖信息", "西岭互娱", "长河云", "明月科技"};
    private static final String[] CITIES = {"北京", "上海", "深圳", "杭州", "广州", "成都"};
    private static final String[] INDUSTRIES = {"互联网", "游戏", "金融科技", "电子商务"};
    private static final String[] SCALES = {"500-999人", "1000-9999人", "10000人以上", "100-499人"};

    /** Session id → logged in. A session starts on the login page. */
    private final Map<String, Boolean> sessions = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Set<String> applied = new HashSet<>();
    private int appliedToday;
    private int applyRequests;
    private boolean securityPassed;

    record Job(String id, String type, String name, String company, String city, String degree,
               String industry, String scale, String salary, boolean external) {
    }

    /** The user logs in in the browser: every session that opened the login page is logged in. */
    public synchronized int completeLogins() {
        sessions.replaceAll((id, loggedIn) -> true);
        return sessions.size();
    }

    /** The user passes the security check in the browser. */
    public synchronized void solveSecurityCheck() {
        securityPassed = true;
    }

    /** A new day: the daily limit starts over. */
    public synchronized void newDay() {
        appliedToday = 0;
    }

    /** Applications posted so far, accepted or not. */
    public synchronized int applyRequests() {
        return applyRequests;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String session = SiteStub.cookie(exchange, SESSION);
        boolean loggedIn = session != null && Boolean.TRUE.equals(sessions.get(session));
        Matcher detail = DETAIL.matcher(path);
        Matcher apply = APPLY.matcher(path);
        if (path.equals("/")) {
            page(exchange, "牛客网", nav(loggedIn) + "<h2>求职就上牛客</h2><a href=\"/search/job?query=Java\">找工作</a>");
        } else if (path.equals("/login") && post) {
            String account = SiteStub.query(SiteStub.body(exchange)).getOrDefault("account", "");
            if (session != null && sessions.containsKey(session) && !account.isBlank()) {
                sessions.put(session, true);
            }
            SiteStub.redirect(exchange, "/");
        } else if (path.equals("/login")) {
            if (loggedIn) {
                SiteStub.redirect(exchange, "/");
                return;
            }
            if (session == null || !sessions.containsKey(session)) {
                session = UUID.randomUUID().toString();
                sessions.put(session, false);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/; Secure; HttpOnly");
            }
            page(exchange, "登录 - 牛客网", """
                    <h2>登录牛客</h2>
                    <form method="post" action="/login">
                      <input name="account" placeholder="手机号/邮箱"><input name="password" type="password" placeholder="密码">
                      <button type="submit">登录</button>
                    </form>
                    <script>setInterval(async () => {
                      const r = await fetch('/api/login/status'); if ((await r.json()).loggedIn) location.href = '/';
                    }, 500);</script>""");
        } else if (path.equals("/api/login/status")) {
            SiteStub.send(exchange, 200, "application/json", "{\"loggedIn\":" + loggedIn + "}");
        } else if (path.equals("/search/job")) {
            search(exchange, loggedIn);
        } else if (path.equals("/security-check") && post) {
            securityPassed = true;
            SiteStub.redirect(exchange, SiteStub.query(exchange.getRequestURI().getRawQuery()).getOrDefault("from", "/"));
        } else if (path.equals("/security-check")) {
            page(exchange, "安全验证 - 牛客网", """
                    <h2>请完成安全验证后继续访问</h2>
                    <form method="post"><button type="submit">点击进行验证</button></form>
                    <script>setInterval(async () => {
                      const r = await fetch('/api/security-check/status');
                      if ((await r.json()).passed) location.href = new URLSearchParams(location.search).get('from') || '/';
                    }, 500);</script>""");
        } else if (path.equals("/api/security-check/status")) {
            SiteStub.send(exchange, 200, "application/json", "{\"passed\":" + securityPassed + "}");
        } else if (detail.matches() && jobs.containsKey(detail.group(1))) {
            if (!loggedIn) {
                SiteStub.redirect(exchange, "/login");
                return;
            }
            jobPage(exchange, jobs.get(detail.group(1)));
        } else if (apply.matches() && post && jobs.containsKey(apply.group(1))) {
            if (!loggedIn) {
                SiteStub.send(exchange, 401, "application/json", "{\"message\":\"请先登录\"}");
                return;
            }
            applyRequests++;
            SiteStub.send(exchange, 200, "application/json", "{\"message\":\"" + apply(apply.group(1)) + "\"}");
        } else {
            SiteStub.send(exchange, 404, "text/plain", "not found");
        }
    }

    private String apply(String id) {
        if (applied.contains(id)) {
            return "你已投递过该职位";
        }
        if (appliedToday >= DAILY_LIMIT) {
            return "今日投递已达上限，请明天再来";
        }
        applied.add(id);
        appliedToday++;
        return "投递成功，请留意消息通知";
    }

    /** A keyword with 验证 in it asks for the security check until it is passed. */
    private void search(HttpExchange exchange, boolean loggedIn) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = SiteStub.query(rawQuery);
        String keyword = query.getOrDefault("query", "");
        if (keyword.contains("验证") && !securityPassed) {
            SiteStub.redirect(exchange, "/security-check?from="
                    + URLEncoder.encode("/search/job?" + rawQuery, StandardCharsets.UTF_8));
            return;
        }
        int pageNo = Math.max(1, Math.min(PAGES, Integer.parseInt(query.getOrDefault("page", "1"))));
        StringBuilder html = new StringBuilder("<h2>「" + SiteStub.esc(keyword) + "」相关职位</h2><div class=\"job-list\">");
        int base = Math.floorMod(keyword.hashCode(), 90_000) + 10_000;
        for (int i = (pageNo - 1) * PAGE_SIZE; i < pageNo * PAGE_SIZE; i++) {
            Job job = job(base, keyword, i);
            jobs.putIfAbsent(job.id(), job);
            html.append(card(job));
        }
        html.append("</div><div class=\"pager\">");
        if (pageNo < PAGES) {
            html.append("<a class=\"next-page\" href=\"/search/job?query=")
                    .append(URLEncoder.encode(keyword, StandardCharsets.UTF_8)).append("&page=").append(pageNo + 1)
                    .append("\">下一页</a>");
        }
        page(exchange, SiteStub.esc(keyword) + " - 职位搜索 - 牛客网", nav(loggedIn) + html + "</div>");
    }

    /** The i-th result of a search: every sixth from the third is 直投官网, from the fifth 实习. */
    private static Job job(int base, String keyword, int i) {
        boolean intern = i % PAGE_SIZE == 4;
        return new Job(String.valueOf(base * 100L + i), intern ? "实习" : "校招", SiteStub.esc(keyword) + TITLES[i % TITLES.length],
                COMPANIES[i], CITIES[i % CITIES.length], i % 3 == 1 ? "硕士" : "本科",
                INDUSTRIES[i % INDUSTRIES.length], SCALES[i % SCALES.length],
                i % 2 == 0 ? "15-25K·15薪" : "薪资面议", i % PAGE_SIZE == 2);
    }

    private static String card(Job job) {
        String tags = "<span class=\"tag\">" + job.city() + "</span><span class=\"tag\">" + job.degree() + "</span>"
                + ("实习".equals(job.type())
                ? "<span class=\"tag\">4天/周</span><span class=\"tag\">最少3个月</span>"
                : "<span class=\"tag\">2026届</span>");
        return "<div class=\"job-card\">"
                + "<a class=\"job-link\" href=\"/jobs/detail/" + job.id() + "?from=search\">"
                + "<span class=\"job-title\">" + job.type() + "|" + job.name() + "</span></a>"
                + "<span class=\"job-salary\">" + job.salary() + "</span>"
                + "<div class=\"job-tags\">" + tags + "</div>"
                + "<div class=\"company-info\"><span class=\"company-name\">" + job.company() + "</span>"
                + "<span>" + job.industry() + "</span><span>" + job.scale() + "</span></div>"
                + "<span class=\"apply-way\">" + (job.external() ? "直投官网" : "站内投递") + "</span></div>";
    }

    /**
     * The apply button, in a positioned bar with no z-index, opens the confirm overlay; its 确认投递
     * posts the application.
     */
    private void jobPage(HttpExchange exchange, Job job) throws IOException {
        String head = "<h2>" + job.name() + "</h2><p>" + job.company() + " · " + job.city() + " · " + job.salary() + "</p>"
                + "<p>岗位职责：参与" + job.name() + "相关系统的设计与开发。</p>";
        if (applied.contains(job.id())) {
            page(exchange, job.name() + " - 牛客网", nav(true) + head
                    + "<button class=\"apply-btn\" disabled>已投递</button><p>你已投递过该职位</p>");
            return;
        }
        page(exchange, job.name() + " - 牛客网", nav(true) + head + """
                <div class="apply-bar" style="position:absolute;right:40px;top:120px"><button class="apply-btn">投递简历</button></div>
                <div class="dialog-mask" style="display:none;position:fixed;inset:0;z-index:1000;background:rgba(0,0,0,.4)">
                  <div class="apply-dialog" style="position:absolute;z-index:1001;left:20%;top:20%;width:420px;background:#fff;padding:20px">
                    <p>确认投递简历？将使用你的在线简历投递该职位</p>
                    <button class="cancel">取消</button><button class="confirm">确认投递</button>
                  </div>
                </div>
                <div class="apply-result"></div>
                <script>
                  const mask = document.querySelector('.dialog-mask');
                  document.querySelector('.apply-btn').onclick = () => mask.style.display = 'block';
                  document.querySelector('.cancel').onclick = () => mask.style.display = 'none';
                  document.querySelector('.confirm').onclick = async () => {
                    const r = await fetch('/api/apply/{id}', {method: 'POST'});
                    if (r.status === 401) { location.href = '/login'; return; }
                    mask.style.display = 'none';
                    document.querySelector('.apply-result').textContent = (await r.json()).message;
                  };
                </script>""".replace("{id}", job.id()));
    }

    private static String nav(boolean loggedIn) {
        return "<div class=\"nav\"><a href=\"/\">牛客网</a> "
                + (loggedIn ? "<a class=\"nav-user\" href=\"/profile\">我的主页</a>" : "<a class=\"nav-login\" href=\"/login\">登录</a>")
                + "</div>";
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        SiteStub.send(exchange, 200, "text/html", "<!doctype html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body>" + body + "</body></html>");
    }
}
