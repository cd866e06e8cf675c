/*
 * Reads the current user's id and name from the security context, returning null when no one is
 * authenticated.
 */
package com.zenrovo.mark.sdk.mark.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户信息；未登录时返回 null
 */
public class SecurityUtil {

    private SecurityUtil() {
    }

    public static String getUserId() {
        CustomUserDetails user = currentUser();
        return user == null ? null : user.getUserId();
    }

    public static String getUserName() {
        CustomUserDetails user = currentUser();
        return user == null ? null : user.getUsername();
    }

    private static CustomUserDetails currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Any principal that is not a CustomUserDetails, such as a plain string, also yields null.
        if (authentication != null && authentication.getPrincipal() instanceof CustomUserDetails) {
            return (CustomUserDetails) authentication.getPrincipal();
        }
        return null;
    }
}
