/*
 * Issues and checks HS256-signed tokens whose subject is the username, with a userId claim and a
 * type claim that keeps access and refresh tokens apart. Lifetimes are read from the system
 * configuration at each issue, so a config change affects only tokens issued afterwards.
 * Validation checks signature, type and expiry; reading the username does none of this, so callers
 * validate first.
 */
package com.zenrovo.mark.sdk.mark.security;

import cn.hutool.core.util.StrUtil;
import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;
import cn.hutool.jwt.JWTValidator;
import cn.hutool.jwt.signers.JWTSigner;
import cn.hutool.jwt.signers.JWTSignerUtil;

import com.zenrovo.mark.sdk.mark.service.SysConfigService;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * JWT 生成与校验（HS256）。访问 Token 与刷新 Token 以 type 区分，互不通用。
 */
@Component
public class JwtUtils {

    private static final String CLAIM_TYPE = "type";
    private static final String TYPE_ACCESS = "access";
    private static final String TYPE_REFRESH = "refresh";

    /**
     * Token 有效期配置键（秒）
     */
    private static final String KEY_TOKEN_EXPIRE = "sys.token.expire";

    /**
     * Built once from the jwt.secret property, so every token this instance issues and verifies
     * uses one key.
     */
    private final JWTSigner signer;

    /**
     * Injected as a lazy proxy, so the config service is resolved on first use rather than when
     * this bean is created.
     */
    @Autowired
    @Lazy
    private SysConfigService sysConfigService;

    public JwtUtils(@Value("${jwt.secret:mark-service-jwt-secret}") String secret) {
        this.signer = JWTSignerUtil.hs256(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 访问 Token 有效期（秒）
     */
    public Long getTokenExpiration() {
        // Falls back to 86400 seconds, one day, when the key is not configured.
        return sysConfigService.getConfigValueAsLong(KEY_TOKEN_EXPIRE, 86400L);
    }

    public String generateToken(CustomUserDetails userDetails) {
        return create(userDetails, TYPE_ACCESS, getTokenExpiration());
    }

    /**
     * 刷新 Token 的有效期为访问 Token 的 7 倍
     */
    public String generateRefreshToken(CustomUserDetails userDetails) {
        // With the default, 86400 * 7 = 604800 seconds.
        return create(userDetails, TYPE_REFRESH, getTokenExpiration() * 7);
    }

    public boolean validateToken(String token) {
        return validate(token, TYPE_ACCESS);
    }

    public boolean validateRefreshToken(String token) {
        return validate(token, TYPE_REFRESH);
    }

    /**
     * 请求头 Authorization: Bearer &lt;token&gt; 中的 Token；没有时为 null
     */
    public String getTokenFromRequest(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        // The prefix match is case-sensitive and needs the space: "Bearer abc " yields "abc",
        // while a missing header or "bearer abc" yields null.
        return StrUtil.startWith(header, "Bearer ") ? header.substring(7).trim() : null;
    }

    public String getUsernameFromToken(String token) {
        // Parses without verifying the signature or the expiry.
        return (String) JWTUtil.parseToken(token).getPayload(JWT.SUBJECT);
    }

    private String create(CustomUserDetails userDetails, String type, long seconds) {
        Date now = new Date();
        return JWT.create()
                .setSubject(userDetails.getUsername())
                .setPayload("userId", userDetails.getUserId())
                .setPayload(CLAIM_TYPE, type)
                // 同一秒内签发的 Token 也互不相同
                .setJWTId(cn.hutool.core.util.IdUtil.fastSimpleUUID())
                .setIssuedAt(now)
                .setExpiresAt(new Date(now.getTime() + seconds * 1000))
                .sign(signer);
    }

    /**
     * Parse errors and failed date checks throw inside the try and are turned into false.
     */
    private boolean validate(String token, String type) {
        try {
            JWT jwt = JWTUtil.parseToken(token);
            if (!jwt.setSigner(signer).verify() || !type.equals(jwt.getPayload(CLAIM_TYPE))) {
                return false;
            }
            JWTValidator.of(jwt).validateDate();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
