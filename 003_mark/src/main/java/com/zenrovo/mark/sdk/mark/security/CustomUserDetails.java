/*
 * Wraps Spring Security's User to also carry an application user ID, turning a numeric enabled
 * flag into the boolean User expects.
 */
package com.zenrovo.mark.sdk.mark.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class CustomUserDetails extends User {
    private final String userId;

    public CustomUserDetails(String username, String password, 
                            Integer enabled, String userId,
                            Collection<? extends GrantedAuthority> authorities) {
        // Only an enabled value of 1 enables the account, and a null value fails on unboxing. The
        // expiry and lock flags are always passed as true.
        super(username, password, enabled == 1, true, true, true, authorities);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
