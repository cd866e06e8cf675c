/*
 * Wires stateless token authentication: users are loaded by name, passwords are hashed with
 * BCrypt, no session is created, and the token filter runs before the username-password filter so
 * it fills the security context first. The login, refresh, public config and error paths are open;
 * every other request needs an authentication and otherwise gets 401.
 */
package com.zenrovo.mark.sdk.mark.security;

import com.zenrovo.mark.sdk.mark.model.entity.SystemUserEntity;
import com.zenrovo.mark.sdk.mark.service.SysUserOnlineService;
import com.zenrovo.mark.sdk.mark.service.UserService;

import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * 无状态 JWT 安全配置
 */
@Configuration
public class SecurityConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public UserDetailsService userDetailsService(UserService userService) {
        // Loads the user by username and throws when none is found; the authorities are always an
        // empty list, so a loaded user carries no granted authorities from here.
        return username -> {
            SystemUserEntity user = userService.selectUserByName(username);
            if (user == null) {
                throw new UsernameNotFoundException("用户不存在: " + username);
            }
            return new CustomUserDetails(user.getUsername(), user.getPassword(), user.getStatus(),
                    user.getId(), Collections.emptyList());
        };
    }

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        // Exposes the manager Spring builds from the registered UserDetailsService and
        // PasswordEncoder beans, so it can be injected elsewhere.
        return configuration.getAuthenticationManager();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtUtils jwtUtils,
                                                   UserDetailsService userDetailsService,
                                                   SysUserOnlineService sysUserOnlineService) throws Exception {
        // The open patterns skip the authenticated() rule but still pass through the token filter,
        // which may set an authentication if a token is sent. An unauthenticated request to any
        // other path gets a bare 401 from the entry point, with no redirect.
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                .authorizeRequests()
                .antMatchers("/auth/login", "/auth/refresh", "/system/config/public", "/error").permitAll()
                .anyRequest().authenticated().and()
                .exceptionHandling().authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)).and()
                .addFilterBefore(new JwtAuthenticationFilter(jwtUtils, userDetailsService, sysUserOnlineService),
                        UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}
