package com.drametro.wuba;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 58 搜索 URL 纯函数。基础页用城市子域名；薪资用路径段 {@code pve_5354_X/}。
 */
public final class WubaSearchUrl {

    private WubaSearchUrl() {
    }

    /**
     * @param citySub    城市子域名；空则回退 {@code www}
     * @param keyword    搜索关键字（URL 编码）
     * @param salaryCode 薪资代码；0 = 不限，否则插入路径段
     */
    public static String build(String citySub, String keyword, String salaryCode) {
        String sub = (citySub == null || citySub.isBlank()) ? "www" : citySub.trim();
        StringBuilder url = new StringBuilder("https://").append(sub).append(".58.com/quanzhizhaopin/");
        if (salaryCode != null && !salaryCode.isBlank() && !"0".equals(salaryCode.trim())) {
            url.append("pve_5354_").append(salaryCode.trim()).append('/');
        }
        // A null keyword still emits "?key=" with an empty value.
        url.append("?key=").append(URLEncoder.encode(keyword == null ? "" : keyword.trim(), StandardCharsets.UTF_8));
        return url.toString();
    }
}
