/*
 * Handles authentication under /auth: password login, logout, token refresh, current-user info,
 * password change and paged queries of login and operation logs. Login authenticates through
 * Spring Security's AuthenticationManager, checks the stored user's status, issues an access token
 * and a refresh token with JwtUtils, writes a login log, and stores an online-session record keyed
 * by the token through saveOnlineUser. Refresh repeats the status check and saves a new online
 * record for the new token, and logout deletes the record for the request's token. SecurityUtil
 * supplies the current user id for logout, info and password change.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.zenrovo.mark.sdk.mark.annotation.OperationLog;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserOnlineEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SystemUserEntity;
import com.zenrovo.mark.sdk.mark.model.request.ChangePasswordRequest;
import com.zenrovo.mark.sdk.mark.model.request.LoginLogQueryRequest;
import com.zenrovo.mark.sdk.mark.model.request.LoginRequest;
import com.zenrovo.mark.sdk.mark.model.request.OperationLogQueryRequest;
import com.zenrovo.mark.sdk.mark.model.request.RefreshTokenRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.LoginLogVo;
import com.zenrovo.mark.sdk.mark.model.rsp.LoginVo;
import com.zenrovo.mark.sdk.mark.model.rsp.OperationLogVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserDetailVo;
import com.zenrovo.mark.sdk.mark.security.CustomUserDetails;
import com.zenrovo.mark.sdk.mark.security.JwtUtils;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysLoginLogService;
import com.zenrovo.mark.sdk.mark.service.SysOperationLogService;
import com.zenrovo.mark.sdk.mark.service.SysUserOnlineService;
import com.zenrovo.mark.sdk.mark.service.UserService;
import com.zenrovo.mark.sdk.mark.util.ClientInfoUtil;
import com.zenrovo.mark.sdk.mark.util.ClientIpUtil;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("authController")
@RequestMapping("/auth")
public class AuthController {

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private JwtUtils jwtUtils;

    @Autowired
    private UserService userService;

    @Autowired
    private SysLoginLogService loginLogService;

    @Autowired
    private SysOperationLogService operationLogService;

    @Autowired
    private SysUserOnlineService sysUserOnlineService;

    /**
     * 用户登录
     */
    @PostMapping("/login")
    public ResultVo<LoginVo> login(@RequestBody @Valid LoginRequest request, HttpServletRequest httpRequest) {
        String username = request.getUsername();
        String password = request.getPassword();
        // Client details are gathered before the try so the failure branch can log the same IP,
        // browser, OS and location as a success would.
        String loginIp = ClientIpUtil.getIpAddress(httpRequest);
        String userAgent = ClientInfoUtil.getUserAgent(httpRequest);
        String browser = ClientInfoUtil.getBrowser(httpRequest);
        String os = ClientInfoUtil.getOperatingSystem(httpRequest);
        String loginLocation = ClientIpUtil.getIpRegion(loginIp);

        try {
            // Bad credentials make authenticate throw, which lands in the catch below and is
            // logged as a failure.
            Authentication authentication = authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(username, password)
            );
            SecurityContextHolder.getContext().setAuthentication(authentication);

            CustomUserDetails userDetails = (CustomUserDetails) authentication.getPrincipal();

            // 验证用户状态
            SystemUserEntity user = userService.selectUserByName(username);
            // The user is loaded again by name after authentication to read the status, id and
            // profile fields used below.
            if (user == null) {
                throw new RuntimeException("用户不存在");
            }
            // Only a status of exactly 0 blocks login; a null status is treated as enabled.
            if (user.getStatus() != null && user.getStatus() == 0) {
                throw new RuntimeException("用户已被禁用");
            }

            String token = jwtUtils.generateToken(userDetails);
            String refreshToken = jwtUtils.generateRefreshToken(userDetails);

            // 记录登录成功日志
            loginLogService.recordLoginLog(user.getId(), username, 1, "PASSWORD",
                    loginIp, browser, os, userAgent, loginLocation, "登录成功", token);

            // Saving the online record comes after the success log but before the response. A
            // failure here still reaches the catch and is reported as a login failure, even though
            // a success log was already written.
            saveOnlineUser(token, user, httpRequest);

            // 更新用户最后登录信息
            userService.updateLastLoginInfo(user.getId(), loginIp);

            LoginVo loginVo = new LoginVo();
            loginVo.setToken(token);
            loginVo.setRefreshToken(refreshToken);
            // expiresIn is the same value that saveOnlineUser adds, in seconds, to the login time.
            loginVo.setExpiresIn(jwtUtils.getTokenExpiration());
            loginVo.setUsername(username);
            loginVo.setUserId(user.getId());
            loginVo.setRealName(user.getRealName());
            loginVo.setAvatar(user.getAvatar());
            loginVo.setRoles(userService.getUserRoleCodes(user.getId()));
            loginVo.setPermissions(userService.getUserPermissions(user.getId()));

            return ResultVo.success(loginVo);
        } catch (Exception e) {
            // 记录登录失败日志
            loginLogService.recordLoginLog(null, username, 0, "PASSWORD",
                    loginIp, browser, os, userAgent, loginLocation,
                    "登录失败：" + e.getMessage(), null);
            // Every exception, including not-found, disabled, and logging or storage errors, is
            // replaced by the same credentials message. The real reason survives only in the
            // failure log, which records a null user id.
            throw new RuntimeException("用户名或密码错误");
        }
    }

    /**
     * 退出登录
     */
    @PostMapping("/logout")
    public ResultVo<Void> logout(HttpServletRequest httpRequest) {
        String userId = SecurityUtil.getUserId();
        // A blank id skips the logout log, but the token's online record is still removed.
        if (StrUtil.isNotBlank(userId)) {
            loginLogService.recordLogoutLog(userId, "MANUAL");
        }
        // 移除本次请求 Token 的在线记录，此后该 Token 失效
        String token = jwtUtils.getTokenFromRequest(httpRequest);
        if (token != null) {
            sysUserOnlineService.forceLogout(token);
        }
        // Clearing the context affects only the current request's thread.
        SecurityContextHolder.clearContext();
        return ResultVo.success();
    }

    /**
     * 刷新Token
     */
    @PostMapping("/refresh")
    public ResultVo<Map<String, Object>> refreshToken(@RequestBody @Valid RefreshTokenRequest request, HttpServletRequest httpRequest) {
        String refreshToken = request.getRefreshToken();

        // The refresh token alone authorises this call; the user is reloaded by the name it
        // carries, so a deleted or disabled account is rejected.
        if (!jwtUtils.validateRefreshToken(refreshToken)) {
            throw new RuntimeException("无效的刷新Token");
        }

        String username = jwtUtils.getUsernameFromToken(refreshToken);
        SystemUserEntity user = userService.selectUserByName(username);
        if (user == null) {
            throw new RuntimeException("用户不存在");
        }

        if (user.getStatus() != null && user.getStatus() == 0) {
            throw new RuntimeException("用户已被禁用");
        }

        // 创建临时UserDetails用于生成Token
        CustomUserDetails userDetails = new CustomUserDetails(
                user.getUsername(),
                user.getPassword(),
                user.getStatus(),
                user.getId(),
                Collections.emptyList()
        );

        // Tokens are built from a details object with an empty authority list, unlike login, which
        // uses the principal returned by authentication.
        String newToken = jwtUtils.generateToken(userDetails);
        String newRefreshToken = jwtUtils.generateRefreshToken(userDetails);
        // Only the new access token gets an online record here; the record of the token used
        // before the refresh is not touched.
        saveOnlineUser(newToken, user, httpRequest);

        Map<String, Object> result = new HashMap<>();
        result.put("token", newToken);
        result.put("refreshToken", newRefreshToken);
        result.put("expiresIn", jwtUtils.getTokenExpiration());

        return ResultVo.success(result);
    }

    /**
     * 记录在线用户，Token 只在在线记录存在时有效
     */
    private void saveOnlineUser(String token, SystemUserEntity user, HttpServletRequest httpRequest) {
        // Recomputes the IP and client info from the request instead of taking them from the
        // caller, so login and refresh share one path.
        String loginIp = ClientIpUtil.getIpAddress(httpRequest);
        SysUserOnlineEntity online = new SysUserOnlineEntity();
        online.setToken(token);
        online.setUserId(user.getId());
        online.setUsername(user.getUsername());
        online.setIpAddress(loginIp);
        online.setLocation(ClientIpUtil.getIpRegion(loginIp));
        online.setBrowser(ClientInfoUtil.getBrowser(httpRequest));
        online.setOs(ClientInfoUtil.getOperatingSystem(httpRequest));
        online.setLoginTime(LocalDateTime.now());
        // Expiry is the login time plus getTokenExpiration seconds; for instance, a value of 7200
        // at 10:00:00 gives 12:00:00.
        online.setExpireTime(online.getLoginTime().plusSeconds(jwtUtils.getTokenExpiration()));
        sysUserOnlineService.saveOnlineUser(online);
    }

    /**
     * 获取当前用户信息
     */
    @GetMapping("/info")
    public ResultVo<UserDetailVo> getUserInfo() {
        String userId = SecurityUtil.getUserId();
        UserDetailVo userInfo = userService.getUserDetail(userId);
        if (userInfo == null) {
            throw new RuntimeException("用户不存在");
        }
        return ResultVo.success(userInfo);
    }

    /**
     * 修改密码
     */
    @PutMapping("/password")
    public ResultVo<Void> changePassword(@RequestBody @Valid ChangePasswordRequest request) {
        String userId = SecurityUtil.getUserId();
        // The password change is applied first, then a logout log with reason PASSWORD_CHANGE is
        // written; this method removes no online record.
        userService.changePassword(request, userId);

        // 记录因修改密码产生的登出日志
        loginLogService.recordLogoutLog(userId, "PASSWORD_CHANGE");
        return ResultVo.success();
    }

    // ========== 系统日志 ==========

    /**
     * 查询登录日志列表
     */
    @PostMapping("/log/login/list")
    @RequiresPermission("log:login")
    @OperationLog(module = "日志管理", action = ActionType.LOG_LOGIN)
    public ResultVo<IPage<LoginLogVo>> queryLoginLogList(@RequestBody LoginLogQueryRequest request) {
        // Both log queries need a permission and are themselves recorded through the OperationLog
        // annotation with the matching ActionType.
        return ResultVo.success(loginLogService.queryLoginLogList(request));
    }

    /**
     * 查询操作日志列表
     */
    @PostMapping("/log/operation/list")
    @RequiresPermission("log:operation")
    @OperationLog(module = "日志管理", action = ActionType.LOG_OPERATION)
    public ResultVo<IPage<OperationLogVo>> queryOperationLogList(@RequestBody OperationLogQueryRequest request) {
        return ResultVo.success(operationLogService.queryOperationLogList(request));
    }
}
