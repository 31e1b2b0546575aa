/*
 * Sends at most one WeChat-exchange request per account and recruiter pair from the BOSS web chat
 * page, and reports the outcome as a status message. The request method checks the settings, the
 * page address, the button state and the live conversation. It then hashes the account and
 * recruiter into a key and skips the pair if that key is already in the config table.
 * requestThroughChat clicks the button and checks the confirmation dialog before confirming. While
 * it runs, a route guard aborts every exchange call except one that matches the conversation and
 * whose key was first stored, and a response listener reads the server's reply to that call.
 */
package com.drametro.boss;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Response;
import com.microsoft.playwright.Route;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class BossWechatExchange {
  private static final String WECHAT_BUTTON = ".btn-weixin[d-c='62011']:visible";
  /**
   * Matches both the request and accept endpoints, with or without a query string, so the guard
   * can intercept either one; matchesRequest later narrows this to the request path.
   */
  private static final Pattern EXCHANGE = Pattern.compile(
      "https://www\\.zhipin\\.com/wapi/zpchat/exchange/(request|accept)(?:\\?.*)?");
  private static final String REQUEST_PATH = "/wapi/zpchat/exchange/request";
  /**
   * Used as the click timeout and as the length of both polling waits.
   */
  private static final int ACTION_TIMEOUT_MS = 4_000;
  private final JdbcTemplate database;
  private final ObjectMapper json;

  public BossWechatExchange(JdbcTemplate database, ObjectMapper json) {
    this.database = database;
    this.json = json;
  }

  /**
   * Returns null when the feature is off, in dry-run mode or stopped; every other outcome,
   * including any exception, becomes a status message.
   */
  String request(
      Page page, BossJobCard card, BossProperties.BossConfig config, BooleanSupplier stop) {
    if (!config.isRequestWechat() || config.isDryRun() || stop.getAsBoolean()) {
      return null;
    }
    try {
      var url = URI.create(page.url());
      if (!("https://www.zhipin.com"
              .equals(url.getScheme() + "://" + url.getAuthority()))
          || !"/web/geek/chat".equals(url.getPath())) {
        return "未进入 BOSS 聊天页，已跳过微信申请";
      }
      var wechatButton = page.locator(WECHAT_BUTTON);
      if (wechatButton.count() != 1 || wechatButton.getAttribute("class").contains("unable")
          || "true".equals(wechatButton.getAttribute("aria-disabled"))) {
        return "平台暂未开放换微信或已有申请，已跳过";
      }
      var conversation = conversation(wechatButton, card);
      if (conversation == null) {
        return "无法核对当前 BOSS 会话，已跳过微信申请";
      }
      // 用账号与招聘者身份的哈希为键，保证每组只申请一次。
      String key =
          "boss.wechat."
              + HexFormat.of()
                  .formatHex(
                      MessageDigest.getInstance("SHA-256")
                          .digest(
                              (conversation.account()
                                      + "\n"
                                      + card.getBossId())
                                  .getBytes(StandardCharsets.UTF_8)));
      // This is only an early check; the guard's INSERT OR IGNORE is what actually claims the key
      // before the request may leave.
      if (database.queryForObject(
              "SELECT COUNT(*) FROM config WHERE config_key = ?",
              Integer.class,
              key)
          > 0) {
        return "该 BOSS 会话已有微信申请记录，已跳过";
      }
      return requestThroughChat(page, wechatButton, card, conversation, key, stop);
    } catch (Exception ignored) {
      // 出错时无法确认结果，按未确认处理。
      return "微信申请结果未确认，请在 BOSS 聊天中核对";
    }
  }

  private String requestThroughChat(
      Page page,
      Locator wechatButton,
      BossJobCard card,
      Conversation conversation,
      String key,
      BooleanSupplier stop) {
    // tried means one request was let through after its key was stored, sent means the server
    // confirmed success, blocked means some exchange call was aborted, and confirming is set just
    // before the confirm click so that calls fired by the first button click are aborted.
    AtomicBoolean tried = new AtomicBoolean();
    AtomicBoolean sent = new AtomicBoolean();
    AtomicBoolean blocked = new AtomicBoolean();
    AtomicBoolean confirming = new AtomicBoolean();
    // 只放行确认后产生的那一次由当前会话核对过的申请，其余同类请求一律拦截。
    Consumer<Route> guard =
        route -> {
          if (!confirming.get()
              || stop.getAsBoolean()
              || tried.get()
              || !matchesRequest(
                  route.request().url(),
                  route.request().method(),
                  route.request().postData(),
                  conversation.securityId())) {
            blocked.set(true);
            route.abort();
            return;
          }
          // An insert count of 0 means the key already existed or the insert failed; in both cases
          // the call is aborted, so no request goes out without a stored record.
          int inserted;
          try {
            inserted = database.update(
                "INSERT OR IGNORE INTO config (config_key, config_value, updated_at) VALUES (?, ?, ?)",
                key,
                "attempted",
                Instant.now().toString());
          } catch (RuntimeException ignored) {
            inserted = 0;
          }
          if (inserted == 0) {
            blocked.set(true);
            route.abort();
            return;
          }
          tried.set(true);
          // Passes the call on to any other handlers or to the network unchanged.
          route.fallback();
        };
    Consumer<Response> receipt =
        response -> {
          // Replies are ignored until a request has been let through, and they must describe the
          // same POST body as the guarded call.
          if (!tried.get()
              || !EXCHANGE.matcher(response.url()).matches()
              || !matchesRequest(
                  response.url(),
                  response.request().method(),
                  response.request().postData(),
                  conversation.securityId())) {
            return;
          }
          try {
            JsonNode body = json.readTree(response.text());
            // A missing code or status reads as -1, so success needs an HTTP ok together with both
            // fields equal to 0; a body that cannot be parsed leaves sent false.
            sent.set(response.ok()
                && body.path("code").asInt(-1) == 0
                && body.path("zpData").path("status").asInt(-1) == 0);
          } catch (Exception ignored) {
          }
        };
    // Both handlers are registered before the first click so that any exchange call the button
    // triggers is seen.
    page.route(EXCHANGE, guard);
    page.onResponse(receipt);
    try {
      if (stop.getAsBoolean()) {
        return null;
      }
      wechatButton.click(new Locator.ClickOptions().setTimeout(ACTION_TIMEOUT_MS));
      var dialog = wechatButton.locator("xpath=..").locator(".panel-wechat:visible");
      // The long literal keeps the product in range: 4000 × 1,000,000 = 4,000,000,000 ns would
      // overflow an int, whose maximum is about 2.1 billion.
      long deadline = System.nanoTime() + ACTION_TIMEOUT_MS * 1_000_000L;
      while (dialog.count() == 0 && !blocked.get() && !stop.getAsBoolean()
          && System.nanoTime() < deadline) {
        page.waitForTimeout(100);
      }
      var confirm = dialog.locator(
          ".btn-sure-v2:text-is('确定'):visible");
      // Re-reading the conversation and requiring it to equal the first reading makes sure the
      // dialog still belongs to the checked recruiter and job; a dialog with an input or a
      // secure-exchange element is treated as non-standard.
      if (blocked.get() || stop.getAsBoolean() || dialog.count() != 1
          || confirm.count() != 1
          || dialog.locator(
                  ".title:text-is('确认与对方交换微信吗？'):visible")
              .count() != 1 || dialog.locator("input, .secure-exchange").count() > 0
              || !conversation.equals(conversation(wechatButton, card))) {
        return "平台未提供标准换微信确认，请在 BOSS 聊天中查看";
      }
      confirming.set(true);
      confirm.click(new Locator.ClickOptions().setTimeout(ACTION_TIMEOUT_MS));
      deadline = System.nanoTime() + ACTION_TIMEOUT_MS * 1_000_000L;
      while (!sent.get() && !blocked.get() && !stop.getAsBoolean()
          && System.nanoTime() < deadline) {
        page.waitForTimeout(100);
      }
      if (sent.get()) {
        return "已发出 BOSS 交换微信申请，等待对方确认";
      }
      // The wait ended without any call being let through, for example because the guard aborted
      // it or the time ran out.
      if (!tried.get()) {
        return "未发出微信申请，请在 BOSS 聊天中查看平台提示";
      }
      // 请求已放行但结果无法确认。
      return "微信申请结果未确认，请在 BOSS 聊天中核对";
    } finally {
      // Removing both handlers in finally stops them from affecting later traffic on the same
      // page, whichever path returns.
      page.offResponse(receipt);
      page.unroute(EXCHANGE, guard);
    }
  }

  /**
   * Returns null unless both ids are present and the page script confirms that the button's
   * component, a numeric account, the active recruiter and job, and a chat with no pending WeChat
   * request and a non-empty securityId all line up.
   */
  private static Conversation conversation(
      Locator wechatButton, BossJobCard card) {
    if (card.getBossId() == null || card.getJobId() == null) {
      return null;
    }
    // 从页面状态读取当前账号与会话，仅在招聘者与岗位一致时返回。
    var data = wechatButton.evaluate(
        """
(button, ids) => {
  const component = button.parentElement?.__vue__;
  const active = window._reportData;
  const account = String(window._PAGE?.uid ?? '');
  if (component?.$options?.name !== 'WeChatBtn' || !/^\\d+$/.test(account)
      || active?.reportedId !== ids.recruiter || active?.targetId !== ids.job) return null;
  const chat = component.conversation$;
  if (!chat || chat.requestWeiXin || typeof chat.securityId !== 'string' || !chat.securityId) return null;
  return { account, securityId: chat.securityId };
}
""",
        Map.of("recruiter", card.getBossId(), "job", card.getJobId()));
    // The script returns a plain object, which arrives as a Map; a null result or any other type
    // yields null.
    return data instanceof Map<?, ?> values
        ? new Conversation(
            (String) values.get("account"),
            (String) values.get("securityId"))
        : null;
  }

  /**
   * Accepts only a POST to the request path whose form body decodes cleanly and holds no duplicate
   * keys. For example, "type=2&securityId=abc" matches when securityId is abc, while
   * "type=2&type=2" is rejected.
   */
  private static boolean matchesRequest(
      String url, String method, String body, String securityId) {
    if (!"POST".equals(method)
        || !REQUEST_PATH.equals(URI.create(url).getPath())
        || body == null) {
      return false;
    }
    var fields = new HashMap<String, String>();
    try {
      // An empty body splits into one empty field with no '=', so it is rejected.
      for (var field : body.split("&")) {
        var pair = field.split("=", 2);
        if (pair.length != 2) {
          return false;
        }
        if (fields.putIfAbsent(
                URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                URLDecoder.decode(pair[1], StandardCharsets.UTF_8))
            != null) {
          return false;
        }
      }
      // 仅认可类型为 2 且 securityId 与当前会话一致的申请。
      return "2".equals(fields.get("type"))
          && securityId.equals(fields.get("securityId"));
    } catch (IllegalArgumentException ignored) {
      // URLDecoder throws this on a malformed percent escape, which is treated as a mismatch.
      return false;
    }
  }

  /**
   * Record equality compares both account and securityId, which the dialog check relies on.
   */
  private record Conversation(String account, String securityId) {
  }
}
