/*
 * Reads the User-Agent header and parses it with Hutool's UserAgentUtil to name the browser and
 * the operating system. A missing header becomes an empty string, and a parse exception makes both
 * names "Unknown", so callers get a string from each method.
 */
package com.zenrovo.mark.sdk.mark.util;

import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 从 User-Agent 解析浏览器与操作系统。均不抛异常。
 */
public class ClientInfoUtil {

    private ClientInfoUtil() {
    }

    public static String getUserAgent(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        // A null header is normalised to an empty string, so parse never receives null.
        return userAgent == null ? "" : userAgent;
    }

    public static String getBrowser(HttpServletRequest request) {
        UserAgent userAgent = parse(request);
        // A parse failure falls back to "Unknown".
        return userAgent == null ? "Unknown" : userAgent.getBrowser().getName();
    }

    public static String getOperatingSystem(HttpServletRequest request) {
        UserAgent userAgent = parse(request);
        return userAgent == null ? "Unknown" : userAgent.getOs().getName();
    }

    private static UserAgent parse(HttpServletRequest request) {
        try {
            return UserAgentUtil.parse(getUserAgent(request));
        } catch (Exception e) {
            // Any exception from parsing is swallowed and reported as null, which the public
            // methods turn into "Unknown".
            return null;
        }
    }
}
