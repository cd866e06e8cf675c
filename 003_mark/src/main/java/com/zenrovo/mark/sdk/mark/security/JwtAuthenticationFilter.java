/*
 * Authenticates each request from its bearer token. The token must be a valid access token with an
 * online-session record, and the named user must load and be enabled. Only then is an
 * authentication placed in the security context; otherwise the request goes on unauthenticated and
 * the security rules decide.
 */
package com.zenrovo.mark.sdk.mark.security;

import com.zenrovo.mark.sdk.mark.service.SysUserOnlineService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 将 Authorization: Bearer &lt;token&gt; 转为已登录的 CustomUserDetails；Token 须仍在线（未被强制下线）
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final JwtUtils jwtUtils;

    private final UserDetailsService userDetailsService;

    private final SysUserOnlineService sysUserOnlineService;

    public JwtAuthenticationFilter(JwtUtils jwtUtils, UserDetailsService userDetailsService,
                                   SysUserOnlineService sysUserOnlineService) {
        this.jwtUtils = jwtUtils;
        this.userDetailsService = userDetailsService;
        this.sysUserOnlineService = sysUserOnlineService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String token = jwtUtils.getTokenFromRequest(request);
        // The checks short-circuit in order, so the online-session lookup runs only for a token
        // whose signature, type and expiry already passed; a refresh token fails here.
        if (token != null && jwtUtils.validateToken(token) && sysUserOnlineService.getOnlineUserByToken(token) != null) {
            UserDetails user = userDetailsService.loadUserByUsername(jwtUtils.getUsernameFromToken(token));
            // A disabled account leaves the context empty even when its token is valid and online.
            if (user.isEnabled()) {
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
            }
        }
        // Runs whether or not an authentication was set.
        chain.doFilter(request, response);
    }
}
