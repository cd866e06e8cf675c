/*
 * Finds the client IP through Hutool's ServletUtil, rewriting the full IPv6 loopback form to
 * 127.0.0.1. It labels private-range addresses with INNER_REGION and returns an empty string for
 * every other address. getClientIp and resolveAddress simply delegate to getIpAddress and
 * getIpRegion.
 */
package com.zenrovo.mark.sdk.mark.util;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.servlet.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端 IP 与归属地。不附带 IP 库：内网地址为“内网IP”，其余留空。均不抛异常。
 */
public class ClientIpUtil {

    private static final String INNER_REGION = "内网IP";

    private ClientIpUtil() {
    }

    public static String getIpAddress(HttpServletRequest request) {
        try {
            // Only the full uncompressed IPv6 loopback text is rewritten; other forms pass
            // through.
            String ip = ServletUtil.getClientIP(request);
            // IPv6 回环统一为 127.0.0.1
            return "0:0:0:0:0:0:0:1".equals(ip) ? "127.0.0.1" : ip;
        } catch (Exception e) {
            // Any failure yields an empty string instead of propagating.
            return "";
        }
    }

    public static String getClientIp(HttpServletRequest request) {
        return getIpAddress(request);
    }

    public static String getIpRegion(String ip) {
        try {
            // A blank IP returns "" without calling isInnerIP. A private-range address returns
            // INNER_REGION, and any public address returns "".
            return StrUtil.isNotBlank(ip) && NetUtil.isInnerIP(ip) ? INNER_REGION : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String resolveAddress(String ip) {
        return getIpRegion(ip);
    }
}
